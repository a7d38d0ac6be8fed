/*
 * Stand-in for the application server's create-cache-instance: adds the cache instance to the
 * domain and its ip:port to its cache cluster's interfaces, and makes its folder under its node's
 * dir (node-dir, else install-dir/aas/nodes; the SSH node's is on this machine too). The
 * _post-register-cache-instance supplemental then runs on the same report.
 */
package com.fensalor.aas.das.commands;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.Param;
import com.fensalor.aas.api.admin.AdminCommand;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.sun.enterprise.config.serverbeans.CacheCluster;
import com.sun.enterprise.config.serverbeans.CacheInstance;
import com.sun.enterprise.config.serverbeans.CacheInstances;
import com.sun.enterprise.config.serverbeans.Domain;
import com.sun.enterprise.config.serverbeans.Node;
import com.sun.enterprise.config.util.InstanceRegisterCacheInstanceCommandParameters;
import com.sun.enterprise.util.StringUtils;

import java.io.File;

import javax.inject.Inject;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;
import org.jvnet.hk2.config.ConfigCode;
import org.jvnet.hk2.config.ConfigSupport;
import org.jvnet.hk2.config.TransactionFailure;

@Service(name = "create-cache-instance")
@PerLookup
public class CreateCacheInstanceCommand implements AdminCommand {

    @Param(name = "name", primary = true)
    private String name;

    @Param(name = "cluster")
    private String cluster;

    @Param(name = "node")
    private String node;

    @Param(name = "port")
    private int port;

    @Inject
    private Domain domain;

    @Override
    public void execute(AdminCommandContext context) {
        ActionReport report = context.getActionReport();
        CacheInstances cacheInstances = domain.getCacheInstances();
        CacheCluster cacheCluster = domain.getCacheClusters().getCacheCluster(cluster);
        Node theNode = domain.getNodeNamed(node);
        String problem = cacheInstances.getCacheInstance(name) != null ? "Cache instance " + name + " already exists."
                : cacheCluster == null ? "No cache cluster named " + cluster + " exists."
                : theNode == null ? "No node named " + node + " exists." : null;
        if (problem != null) {
            report.failure(context.getLogger(), problem);
            return;
        }
        String member = theNode.getNodeHost() + ":" + port;
        try {
            ConfigSupport.apply((ConfigCode) params -> {
                CacheInstances writableInstances = (CacheInstances) params[0];
                CacheInstance instance = writableInstances.createChild(CacheInstance.class);
                instance.setName(name);
                instance.setPort(port);
                instance.setNodeRef(node);
                instance.setCacheClusterRef(cluster);
                writableInstances.getCacheInstance().add(instance);
                CacheCluster writableCluster = (CacheCluster) params[1];
                String interfaces = writableCluster.getInterfaces();
                writableCluster.setInterfaces(StringUtils.ok(interfaces) ? interfaces + "," + member : member);
                return null;
            }, cacheInstances, cacheCluster);
        } catch (TransactionFailure e) {
            report.failure(context.getLogger(), e.getMessage(), e);
            return;
        }
        String nodeDir = theNode.getNodeDirAbsolute() != null ? theNode.getNodeDirAbsolute()
                : theNode.getInstallDir() + File.separator + "aas" + File.separator + "nodes";
        new File(nodeDir, node + File.separator + name).mkdirs();
        report.setResultType(InstanceRegisterCacheInstanceCommandParameters.class, new InstanceRegisterCacheInstanceCommandParameters());
        report.setActionExitCode(ActionReport.ExitCode.SUCCESS);
        report.setMessage("Cache instance " + name + " was created on node " + node + ".");
    }
}
