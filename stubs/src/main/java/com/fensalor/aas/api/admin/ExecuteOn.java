/* Stand-in for the application server's ExecuteOn annotation: where a command runs and its failure policies. */
package com.fensalor.aas.api.admin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExecuteOn {
    RuntimeType[] value() default { RuntimeType.DAS, RuntimeType.INSTANCE };

    FailurePolicy ifFailure() default FailurePolicy.Error;

    FailurePolicy ifOffline() default FailurePolicy.Warn;

    FailurePolicy ifNeverStarted() default FailurePolicy.Ignore;
}
