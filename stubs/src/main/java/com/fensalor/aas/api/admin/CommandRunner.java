/* Stand-in for the application server's CommandRunner contract: runs a command by name, as asadmin would. */
package com.fensalor.aas.api.admin;

import com.fensalor.aas.api.ActionReport;

import javax.security.auth.Subject;

import org.jvnet.hk2.annotations.Contract;

@Contract
public interface CommandRunner {

    CommandInvocation getCommandInvocation(String name, ActionReport report, Subject subject);

    interface CommandInvocation {
        CommandInvocation parameters(ParameterMap parameters);

        ActionReport report();

        void execute();
    }
}
