/*
 * Admin command that replaces the set of server clusters cited by a named cache cluster. execute
 * first confirms the cache cluster exists. updateElement then runs a config transaction on the
 * CacheClusters parent, enrolls the child to get a writable copy, and stores the refs joined by
 * commas. When refs is omitted the transaction still runs and commits without changing anything,
 * and a TransactionFailure becomes a FAILURE report carrying the exception message.
 */
package com.fensalor.enterprise.v10.admin.cluster;

import com.fensalor.aas.api.ActionReport;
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

import java.beans.PropertyVetoException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;
import org.jvnet.hk2.config.ConfigSupport;
import org.jvnet.hk2.config.SingleConfigCode;
import org.jvnet.hk2.config.Transaction;
import org.jvnet.hk2.config.TransactionFailure;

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
	// Primary operand naming the cache cluster; the same name is looked up again inside the
	// transaction.
	@Param(name = "name", primary = true)
	private String clusterName;
	
    // The framework splits the option on commas, so "c1,c2" arrives as [c1, c2] and is joined back
    // to "c1,c2" when written.
    @Param(name = "refs", separator = ',', optional = true)
	List<String> refList;
    
    @Inject
    CacheClusters cacheClusters;
    
    // Assigned in execute only to check that the cluster exists; the write works on a copy
    // enrolled inside the transaction.
    CacheCluster cacheCluster;
    
	public void execute(AdminCommandContext context) {
		final ActionReport report = context.getActionReport();
		Logger logger = context.getLogger();

		// A missing cluster is reported and logged at SEVERE, and no transaction is started.
		cacheCluster = cacheClusters.getCacheCluster(clusterName);
		if (cacheCluster == null) {
			String msg = Strings.get("no.cache.cluster", clusterName);
			logger.log(Level.SEVERE, msg);
			report.setActionExitCode(ActionReport.ExitCode.FAILURE);
			report.setMessage(msg);
			return;
		}
		// Success is set only after updateElement returns, which is after the transaction has
		// committed.
		try {
			updateElement(clusterName);
			report.setActionExitCode(ActionReport.ExitCode.SUCCESS);
			report.setMessage(Strings.get("update.cache.cluster.success", clusterName));
		} catch (TransactionFailure e) {
			logger.log(Level.SEVERE, Strings.get("update.cache.cluster.fail", clusterName), e);
			report.setActionExitCode(ActionReport.ExitCode.FAILURE);
			report.setMessage(e.getMessage());
		}
	}
	
    private void updateElement(final String clusterName) throws TransactionFailure {
		// The refs become the cited server clusters, comma-joined, as getCiteByList reads them.
		ConfigSupport.apply(new SingleConfigCode<CacheClusters>() {
			public Object run(CacheClusters param) throws PropertyVetoException, TransactionFailure {
				// Config beans are read-only outside a transaction; enroll returns the writable
				// copy whose changes are committed when run returns.
				CacheCluster writeableCluster = Transaction.getTransaction(param).enroll(param.getCacheCluster(clusterName));
				// A null refList leaves the cited value unchanged, while an empty list writes an
				// empty string.
				if (refList != null) {
					writeableCluster.setCited(String.join(",", refList));
				}
				return Boolean.TRUE;
			}
		}, cacheClusters);
    }
}
