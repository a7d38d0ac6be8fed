/* Stand-in for the application server's TargetType annotation: the targets a command accepts. */
package com.fensalor.aas.config.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface TargetType {
    CommandTarget[] value();
}
