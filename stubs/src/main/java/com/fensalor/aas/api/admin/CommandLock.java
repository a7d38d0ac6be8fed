/* Stand-in for the application server's CommandLock annotation. */
package com.fensalor.aas.api.admin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandLock {
    enum LockType { NONE, SHARED, EXCLUSIVE }

    LockType value();
}
