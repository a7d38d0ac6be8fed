/* Stand-in for the server's start-instance command: marks the instance running (the state Server.isRunning() reads). */
package com.fensalor.aas.das.commands;

import com.fensalor.aas.api.Param;
import com.fensalor.aas.api.admin.AdminCommand;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.sun.enterprise.config.serverbeans.Domain;

import javax.inject.Inject;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

@Service(name = "start-instance")
@PerLookup
public class StartInstanceCommand implements AdminCommand {

    @Param(name = "instance_name", primary = true)
    private String instanceName;

    @Inject
    private Domain domain;

    @Override
    public void execute(AdminCommandContext context) {
        InstanceState.set(domain, context, instanceName, true, "started");
    }
}
