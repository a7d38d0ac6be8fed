/* Stand-in for the application server's RestEndpoint annotation: the REST path of a command (not served by the stand-in). */
package com.fensalor.aas.api.admin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RestEndpoint {
    enum OpType { GET, POST, DELETE }

    Class<?> configBean();

    OpType opType() default OpType.GET;

    String path() default "";

    String description() default "";

    RestParam[] params() default {};
}
