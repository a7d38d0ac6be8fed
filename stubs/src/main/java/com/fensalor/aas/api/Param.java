/* Stand-in for the application server's Param annotation: marks a command field that the command runner fills. */
package com.fensalor.aas.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Param {
    /** The option name; empty means the field name. */
    String name() default "";

    /** Filled from the operand when true. */
    boolean primary() default false;

    boolean optional() default false;

    String defaultValue() default "";

    /** Splits the value into the elements of an array or list. */
    char separator() default ',';
}
