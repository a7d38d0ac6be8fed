package com.fensalor.enterprise.v10.admin.cluster;

import com.fensalor.aas.api.Param;
import com.fensalor.aas.api.admin.AdminCommand;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.fensalor.aas.api.admin.ExecuteOn;
import com.fensalor.aas.api.admin.RestEndpoint;
import com.fensalor.aas.api.admin.RestEndpoints;
import com.fensalor.aas.api.admin.RuntimeType;
import com.sun.enterprise.config.serverbeans.CacheCluster;
import com.sun.enterprise.config.serverbeans.CacheClusters;
import com.sun.enterprise.config.serverbeans.CacheInstances;
import com.sun.enterprise.config.serverbeans.Domain;

import java.util.List;
import java.util.Properties;

import javax.inject.Inject;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

/**
 * Admin command that runs on the DAS, with a new instance per lookup so the fields hold no state
 * between runs. It is reachable over REST from both the Domain and the CacheInstances config
 * beans.
 */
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

    // The values are split on commas, and each element becomes one Properties entry in the list.
    @Param(name = "nameandports", separator = ',') 
    List<Properties> nameAndPorts;


    @Inject
    CacheClusters cacheClusters;
    
    CacheCluster cacheCluster;

    @Override
    public void execute(AdminCommandContext context) {
        // A null result means no cache cluster has that name.
        cacheCluster=cacheClusters.getCacheCluster(clusterName);
        if (cacheCluster == null) {}
    }
    
}
