/*
 * Creates several cache instances in one cluster at the same time by running create-cache-instance
 * once per requested instance. execute first checks that the cluster exists through the injected
 * CacheClusters. It then starts one thread per name=port entry, each with its own sub-report, and
 * records the names whose runs fail in a shared synchronized list. The calling thread joins every
 * worker and sets SUCCESS only if that list stays empty.
 */
package com.fensalor.enterprise.v10.admin.cluster;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.Param;
import com.fensalor.aas.api.admin.AdminCommand;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.fensalor.aas.api.admin.CommandRunner;
import com.fensalor.aas.api.admin.ExecuteOn;
import com.fensalor.aas.api.admin.ParameterMap;
import com.fensalor.aas.api.admin.RestEndpoint;
import com.fensalor.aas.api.admin.RestEndpoints;
import com.fensalor.aas.api.admin.RuntimeType;
import com.sun.enterprise.config.serverbeans.CacheCluster;
import com.sun.enterprise.config.serverbeans.CacheClusters;
import com.sun.enterprise.config.serverbeans.CacheInstances;
import com.sun.enterprise.config.serverbeans.Domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.inject.Inject;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

@Service(name = "create-multi-cache-instance")
@ExecuteOn(RuntimeType.DAS)
@PerLookup
@RestEndpoints({
    @RestEndpoint(configBean=Domain.class,
            opType=RestEndpoint.OpType.POST,
            path="create-multi-cache-instance",
            description="Multi-Thread Create Cache Instances" ),
    @RestEndpoint(configBean=CacheInstances.class,
            opType=RestEndpoint.OpType.POST,
            path="create-multi-cache-instance",
            description="Multi-Thread Create Cache Instances" )
})
public class CreateMultiCacheInstanceCommand implements AdminCommand{

    @Param(name = "cluster", primary = true)
    private String clusterName;

    @Param(name = "node")
    private String nodeRef;

    // Each Properties element maps instance names (keys) to port strings (values). execute walks
    // every key of every element, so one element may hold several instances.
    @Param(name = "nameandports", separator = ',') 
    List<Properties> nameAndPorts;


    @Inject
    CacheClusters cacheClusters;
    
    // Set on each execute from the cluster lookup; only its null check is used here.
    CacheCluster cacheCluster;

    @Inject
    CommandRunner commandRunner;

    @Override
    public void execute(AdminCommandContext context) {
        ActionReport report = context.getActionReport();
        cacheCluster=cacheClusters.getCacheCluster(clusterName);
        if (cacheCluster == null) {
            String msg = Strings.get("no.cache.cluster", clusterName);
            context.getLogger().warning(msg);
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            report.setMessage(msg);
            return;
        }
        // Each name=port pair is created by create-cache-instance on its own thread, with its own
        // sub-report.
        List<String> failed = Collections.synchronizedList(new ArrayList<String>());
        List<Thread> threads = new ArrayList<>();
        for (Properties pairs : nameAndPorts) {
            for (String name : pairs.stringPropertyNames()) {
                // The sub-report is created on the calling thread before the worker starts, so
                // sub-reports appear in iteration order and each worker writes only to its own.
                ActionReport subReport = report.addSubActionsReport();
                ParameterMap params = new ParameterMap();
                params.set("cluster", clusterName);
                params.set("node", nodeRef);
                params.set("port", pairs.getProperty(name));
                // The instance name goes in as the DEFAULT entry, the operand of
                // create-cache-instance, while cluster, node and port are named options.
                params.set("DEFAULT", name);
                Thread thread = new Thread(() -> {
                    commandRunner.getCommandInvocation("create-cache-instance", subReport, context.getSubject())
                            .parameters(params).execute();
                    // Only FAILURE marks the name as failed; a WARNING from the sub-command still
                    // counts as created.
                    if (subReport.getActionExitCode() == ActionReport.ExitCode.FAILURE) {
                        failed.add(name);
                    }
                }, "Multi-Thread Create Cache Instances");
                threads.add(thread);
                thread.start();
            }
        }
        try {
            // Joins in start order, so the wait ends when the slowest worker finishes.
            for (Thread thread : threads) {
                thread.join();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting failure, so callers further up still
            // see the interrupt.
            Thread.currentThread().interrupt();
            report.failure(context.getLogger(), e.getMessage());
            return;
        }
        // An empty nameandports starts no threads and ends here with SUCCESS. If instances a and b
        // both fail, the message receives "a,b" in the order their threads finished.
        if (failed.isEmpty()) {
            report.setActionExitCode(ActionReport.ExitCode.SUCCESS);
        } else {
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            report.setMessage(Strings.get("create.multi.cache.instance.failed", String.join(",", failed)));
        }
    }
    
}
