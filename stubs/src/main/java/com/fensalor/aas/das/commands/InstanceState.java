/* Part of the stand-in's start-instance, stop-instance and restart-instance: sets an instance's running state. */
package com.fensalor.aas.das.commands;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.fensalor.aas.das.RunningInstances;
import com.sun.enterprise.config.serverbeans.Domain;
import com.sun.enterprise.config.serverbeans.Server;

final class InstanceState {

    private InstanceState() {
    }

    static void set(Domain domain, AdminCommandContext context, String name, boolean running, String done) {
        ActionReport report = context.getActionReport();
        Server server = domain.getServerNamed(name);
        if (server == null || !server.isInstance()) {
            report.failure(context.getLogger(), "No instance named " + name + " exists.");
            return;
        }
        RunningInstances.setRunning(name, running);
        report.setMessage("Instance " + name + " was " + done + ".");
        report.setActionExitCode(ActionReport.ExitCode.SUCCESS);
    }
}
