/*
 * Stand-in for the application server's _unregister-cache-instance: removes the cache instance
 * from the domain and hands its cache cluster's name and its member address on, as the report's
 * Map result, to the _post-unregister-cache-instance supplemental.
 */
package com.fensalor.aas.das.commands;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.Param;
import com.fensalor.aas.api.admin.AdminCommand;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.sun.enterprise.config.serverbeans.CacheInstance;
import com.sun.enterprise.config.serverbeans.CacheInstances;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;
import org.jvnet.hk2.config.ConfigSupport;
import org.jvnet.hk2.config.SingleConfigCode;
import org.jvnet.hk2.config.TransactionFailure;

@Service(name = "_unregister-cache-instance")
@PerLookup
public class UnregisterCacheInstanceCommand implements AdminCommand {

    @Param(name = "name", primary = true)
    private String name;

    @Inject
    private CacheInstances cacheInstances;

    @Override
    public void execute(AdminCommandContext context) {
        ActionReport report = context.getActionReport();
        CacheInstance instance = cacheInstances.getCacheInstance(name);
        if (instance == null) {
            report.failure(context.getLogger(), "No cache instance named " + name + " exists.");
            return;
        }
        Map<String, String> result = new HashMap<>();
        result.put("cacheClusterName", instance.getCacheClusterRef());
        result.put("memberAddress", instance.getRealAgentIp() + ":" + instance.getPort());
        try {
            ConfigSupport.apply((SingleConfigCode<CacheInstances>) writable -> writable.getCacheInstance().remove(instance), cacheInstances);
        } catch (TransactionFailure e) {
            report.failure(context.getLogger(), e.getMessage(), e);
            return;
        }
        report.setResultType(Map.class, result);
        report.setActionExitCode(ActionReport.ExitCode.SUCCESS);
    }
}
