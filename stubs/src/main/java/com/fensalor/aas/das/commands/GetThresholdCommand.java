/*
 * Stand-in for the server's get-threshold command, which the elastic scaling task calls: one
 * sub-report whose extra property "threshold" is, for CPU and Memory, a Double (the target
 * server's system property LOAD_CPU / LOAD_MEMORY when the domain sets one, since the stand-in has
 * no instance processes to measure, else this machine's CPU load or used memory as a fraction)
 * and, for Port, an int: the port of the jk-enabled network listener of the target's config.
 */
package com.fensalor.aas.das.commands;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.Param;
import com.fensalor.aas.api.admin.AdminCommand;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.fensalor.aas.grizzly.config.dom.NetworkListener;
import com.sun.enterprise.config.serverbeans.Domain;
import com.sun.enterprise.config.serverbeans.Server;
import com.sun.enterprise.config.serverbeans.SystemProperty;

import java.lang.management.ManagementFactory;

import javax.inject.Inject;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

@Service(name = "get-threshold")
@PerLookup
public class GetThresholdCommand implements AdminCommand {

    @Param(name = "target")
    private String target;

    @Param(name = "ESType")
    private String esType;

    @Inject
    private Domain domain;

    @Override
    public void execute(AdminCommandContext context) {
        ActionReport report = context.getActionReport();
        Server server = domain.getServerNamed(target);
        if (server == null) {
            report.failure(context.getLogger(), "No server named " + target + " exists.");
            return;
        }
        Object threshold;
        switch (esType) {
            case "CPU":
                threshold = load(server, "LOAD_CPU", true);
                break;
            case "Memory":
                threshold = load(server, "LOAD_MEMORY", false);
                break;
            case "Port":
                threshold = jkPort(server);
                if (threshold == null) {
                    report.failure(context.getLogger(), "The config of " + target + " has no jk-enabled network listener.");
                    return;
                }
                break;
            default:
                report.failure(context.getLogger(), "Unknown ESType " + esType + ": CPU, Memory or Port.");
                return;
        }
        report.addSubActionsReport().getExtraProperties().put("threshold", threshold);
        report.setActionExitCode(ActionReport.ExitCode.SUCCESS);
    }

    private static Double load(Server server, String property, boolean cpu) {
        SystemProperty set = server.getSystemProperty(property);
        if (set != null) {
            return Double.valueOf(set.getValue());
        }
        com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        if (cpu) {
            return Math.max(0.0, os.getCpuLoad());
        }
        return (double) (os.getTotalMemorySize() - os.getFreeMemorySize()) / os.getTotalMemorySize();
    }

    private Integer jkPort(Server server) {
        for (NetworkListener listener : domain.getConfigNamed(server.getConfigRef()).getNetworkConfig().getNetworkListeners().getNetworkListener()) {
            if (Boolean.parseBoolean(listener.getJkEnabled())) {
                return Integer.valueOf(listener.getPort());
            }
        }
        return null;
    }
}
