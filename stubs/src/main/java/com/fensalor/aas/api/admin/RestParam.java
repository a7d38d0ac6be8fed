/* Stand-in for the application server's RestParam annotation. */
package com.fensalor.aas.api.admin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface RestParam {
    String name();

    String value();
}
