/*
 * Stand-in for the application server's ClusterOperationUtil, which sends a command to
 * instances. The stand-in has no instance processes: a target that is not running gets the
 * offline policy; for a running one the line that would be sent is logged.
 */
package com.sun.enterprise.admin.util;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.fensalor.aas.api.admin.FailurePolicy;
import com.fensalor.aas.api.admin.ParameterMap;
import com.sun.enterprise.config.serverbeans.Domain;
import com.sun.enterprise.config.serverbeans.Server;

import java.util.Collection;
import java.util.logging.Logger;

import org.glassfish.hk2.api.ServiceLocator;

public final class ClusterOperationUtil {

    private static final Logger LOGGER = Logger.getLogger(ClusterOperationUtil.class.getName());

    private ClusterOperationUtil() {
    }

    /**
     * failPolicy and neverStartedPolicy are never read in this stub, unlike GlassFish, which
     * applies neverStartedPolicy to instances that were never started and failPolicy to instances
     * where the command fails; here every missing or stopped target takes offlinePolicy.
     */
    public static ActionReport.ExitCode replicateCommand(String commandName, FailurePolicy failPolicy,
            FailurePolicy offlinePolicy, FailurePolicy neverStartedPolicy, Collection<String> targetNames,
            AdminCommandContext context, ParameterMap parameters, ServiceLocator habitat) {
        ActionReport report = context.getActionReport();
        ActionReport.ExitCode result = ActionReport.ExitCode.SUCCESS;
        Domain domain = habitat.getService(Domain.class);
        for (String name : targetNames) {
            Server server = domain.getServerNamed(name);
            if (server == null || !server.isRunning()) {
                result = worst(result, apply(offlinePolicy, report,
                        "Instance " + name + " is not running: " + commandName + " was not sent to it."));
            } else {
                LOGGER.info("to instance " + name + ": " + commandName + " " + parameters);
            }
        }
        return result;
    }

    private static ActionReport.ExitCode apply(FailurePolicy policy, ActionReport report, String message) {
        if (policy == FailurePolicy.Ignore) {
            return ActionReport.ExitCode.SUCCESS;
        }
        ActionReport.ExitCode code = policy == FailurePolicy.Error ? ActionReport.ExitCode.FAILURE : ActionReport.ExitCode.WARNING;
        if (report.getActionExitCode().ordinal() < code.ordinal()) {
            report.setActionExitCode(code);
        }
        report.setMessage(report.getMessage() == null ? message : report.getMessage() + "\n" + message);
        return code;
    }

    private static ActionReport.ExitCode worst(ActionReport.ExitCode a, ActionReport.ExitCode b) {
        return a.ordinal() >= b.ordinal() ? a : b;
    }
}
