/*
 * Stand-in for the server's create-instance command, which the elastic scaling task calls: adds a
 * server on the node, with the cluster's config, to the domain and a server-ref to the cluster,
 * in one config transaction (so domain.xml is written back).
 */
package com.fensalor.aas.das.commands;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.Param;
import com.fensalor.aas.api.admin.AdminCommand;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.sun.enterprise.config.serverbeans.Cluster;
import com.sun.enterprise.config.serverbeans.Domain;
import com.sun.enterprise.config.serverbeans.Server;
import com.sun.enterprise.config.serverbeans.ServerRef;
import com.sun.enterprise.config.serverbeans.Servers;

import javax.inject.Inject;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;
import org.jvnet.hk2.config.ConfigSupport;
import org.jvnet.hk2.config.TransactionFailure;

@Service(name = "create-instance")
@PerLookup
public class CreateInstanceCommand implements AdminCommand {

    @Param(name = "node")
    private String node;

    @Param(name = "cluster")
    private String clusterName;

    @Param(name = "instance_name", primary = true)
    private String instanceName;

    @Inject
    private Domain domain;

    @Override
    public void execute(AdminCommandContext context) {
        ActionReport report = context.getActionReport();
        Cluster cluster = domain.getClusterNamed(clusterName);
        if (domain.getNodeNamed(node) == null) {
            report.failure(context.getLogger(), "No node named " + node + " exists.");
            return;
        }
        if (cluster == null) {
            report.failure(context.getLogger(), "No cluster named " + clusterName + " exists.");
            return;
        }
        if (domain.getServerNamed(instanceName) != null) {
            report.failure(context.getLogger(), "A server named " + instanceName + " already exists.");
            return;
        }
        try {
            ConfigSupport.apply(writables -> {
                Server server = writables[0].createChild(Server.class);
                server.setName(instanceName);
                server.setConfigRef(cluster.getConfigRef());
                server.setNodeRef(node);
                ((Servers) writables[0]).getServer().add(server);
                ServerRef ref = writables[1].createChild(ServerRef.class);
                ref.setRef(instanceName);
                ((Cluster) writables[1]).getServerRef().add(ref);
                return server;
            }, domain.getServers(), cluster);
        } catch (TransactionFailure e) {
            report.failure(context.getLogger(), "Cannot create instance " + instanceName + ": " + e.getMessage(), e);
            return;
        }
        report.setMessage("Instance " + instanceName + " was created on node " + node + " in cluster " + clusterName + ".");
        report.setActionExitCode(ActionReport.ExitCode.SUCCESS);
    }
}
