/* Stand-in for the application server's Supplemental annotation: the command runs after the named one, on its report. */
package com.fensalor.aas.api.admin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Supplemental {
    String value();

    FailurePolicy ifFailure() default FailurePolicy.Error;
}
