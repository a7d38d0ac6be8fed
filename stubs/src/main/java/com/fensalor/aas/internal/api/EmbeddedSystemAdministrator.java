/* Stand-in for the application server's EmbeddedSystemAdministrator: the subject that internal, user-less command runs use. */
package com.fensalor.aas.internal.api;

import java.security.Principal;

import javax.security.auth.Subject;

import org.jvnet.hk2.annotations.Service;

@Service
public class EmbeddedSystemAdministrator {

    public Subject getSubject() {
        Subject subject = new Subject();
        Principal admin = () -> "embedded-system-administrator";
        subject.getPrincipals().add(admin);
        return subject;
    }
}
