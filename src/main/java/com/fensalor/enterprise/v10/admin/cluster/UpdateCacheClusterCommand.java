package com.fensalor.enterprise.v10.admin.cluster;

import com.fensalor.aas.api.I18n;
import com.fensalor.aas.api.Param;
import com.fensalor.aas.api.admin.AdminCommand;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.fensalor.aas.api.admin.ExecuteOn;
import com.fensalor.aas.api.admin.RestEndpoint;
import com.fensalor.aas.api.admin.RestEndpoints;
import com.fensalor.aas.api.admin.RuntimeType;
import com.sun.enterprise.config.serverbeans.CacheCluster;
import com.sun.enterprise.config.serverbeans.CacheClusters;
import com.sun.enterprise.config.serverbeans.Domain;

import java.util.List;

import javax.inject.Inject;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;
import org.jvnet.hk2.config.TransactionFailure;

/**
 * Registers the _update-cache-cluster command, which runs on the DAS. It is reachable over REST
 * both from a cache cluster and from the domain, under the same path.
 */
@Service(name="_update-cache-cluster")
@I18n("cache.cluster.update")
@PerLookup
@ExecuteOn({RuntimeType.DAS})
@RestEndpoints({
	@RestEndpoint(configBean=CacheCluster.class,
            opType=RestEndpoint.OpType.POST,
            path="update-cache-cluster",
	        description="Update Cache Cluster"),
	@RestEndpoint(configBean=Domain.class,
	            opType=RestEndpoint.OpType.POST,
	            path="update-cache-cluster",
		        description="Update Cache Cluster")
        })
public class UpdateCacheClusterCommand implements AdminCommand {
	@Param(name = "name", primary = true)
	private String clusterName;
	
    // Optional list of references, given on the command line as one comma-separated value.
    @Param(name = "refs", separator = ',', optional = true)
	List<String> refList;
    
    @Inject
    CacheClusters cacheClusters;
    
    CacheCluster cacheCluster;
    
	public void execute(AdminCommandContext context) {
		
	}
	
    private void updateElement(final String clusterName) throws TransactionFailure {
    }
}
