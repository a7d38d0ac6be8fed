/*
 * Stand-in for the server's create-system-properties command, which the elastic scaling task
 * calls: sets the operand's NAME=value pairs (joined by ':') as system properties of the target
 * server, adding new ones and changing existing ones in one config transaction.
 */
package com.fensalor.aas.das.commands;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.Param;
import com.fensalor.aas.api.admin.AdminCommand;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.sun.enterprise.config.serverbeans.Domain;
import com.sun.enterprise.config.serverbeans.Server;
import com.sun.enterprise.config.serverbeans.SystemProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.ConfigSupport;
import org.jvnet.hk2.config.TransactionFailure;

@Service(name = "create-system-properties")
@PerLookup
public class CreateSystemPropertiesCommand implements AdminCommand {

    @Param(name = "name_value", primary = true, separator = ':')
    private String[] properties;

    @Param(name = "target")
    private String target;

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
        Map<String, String> values = new LinkedHashMap<>();
        for (String property : properties) {
            int eq = property.indexOf('=');
            if (eq < 1) {
                report.failure(context.getLogger(), "Invalid property " + property + ": NAME=value expected.");
                return;
            }
            values.put(property.substring(0, eq), property.substring(eq + 1));
        }
        // Properties that exist already are changed through their own writable views.
        List<ConfigBeanProxy> beans = new ArrayList<>();
        beans.add(server);
        for (String name : values.keySet()) {
            if (server.getSystemProperty(name) != null) {
                beans.add(server.getSystemProperty(name));
            }
        }
        try {
            ConfigSupport.apply(writables -> {
                Server writable = (Server) writables[0];
                for (int i = 1; i < writables.length; i++) {
                    SystemProperty property = (SystemProperty) writables[i];
                    property.setValue(values.remove(property.getName()));
                }
                for (Map.Entry<String, String> value : values.entrySet()) {
                    SystemProperty property = writable.createChild(SystemProperty.class);
                    property.setName(value.getKey());
                    property.setValue(value.getValue());
                    writable.getSystemProperty().add(property);
                }
                return null;
            }, beans.toArray(new ConfigBeanProxy[0]));
        } catch (TransactionFailure e) {
            report.failure(context.getLogger(), "Cannot set system properties of " + target + ": " + e.getMessage(), e);
            return;
        }
        report.setMessage("System properties " + String.join(":", properties) + " of " + target + " were set.");
        report.setActionExitCode(ActionReport.ExitCode.SUCCESS);
    }
}
