/*
 * Admin command that changes the port of a named cache instance on the DAS. execute rejects runs
 * elsewhere and unknown names, then records the instance's current port as the command's String
 * result. updateElement then writes the new port inside a config transaction over CacheInstances.
 * The port is written only when greater than zero, so leaving the option out keeps the stored
 * port.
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
import com.fensalor.aas.api.admin.RestParam;
import com.fensalor.aas.api.admin.RuntimeType;
import com.fensalor.aas.api.admin.ServerEnvironment;
import com.sun.enterprise.config.serverbeans.CacheInstance;
import com.sun.enterprise.config.serverbeans.CacheInstances;

import java.beans.PropertyVetoException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.ConfigSupport;
import org.jvnet.hk2.config.SingleConfigCode;
import org.jvnet.hk2.config.Transaction;
import org.jvnet.hk2.config.TransactionFailure;

@Service(name = "_update-cache-instance")
@PerLookup
@I18n("cache.instance.update")
@ExecuteOn({ RuntimeType.DAS })
@RestEndpoints({ @RestEndpoint(configBean = CacheInstance.class, opType = RestEndpoint.OpType.POST, path = "_update-cache-instance", description = "Update Cache Instance", params = {
        @RestParam(name = "id", value = "$parent") }) })
public class UpdateCacheInstanceCommand implements AdminCommand {

	@Param(name = "name", primary = true)
	private String instanceName;

	// An optional int with no default value stays 0 when omitted, which updateElement treats as
	// "leave unchanged".
	@Param(name = "port", optional = true)
	private int port;

	@Inject
	ServerEnvironment env; // env.isDas()

	@Inject
	CacheInstances cacheInstances;

	// Assigned in execute for the existence check and for reading the current port; the write uses
	// a separate enrolled copy.
	CacheInstance cacheInstance;

	@Override
	public void execute(AdminCommandContext context) {
		final ActionReport report = context.getActionReport();
		Logger logger = context.getLogger();

		if (!env.isDas()) {
			String msg = Strings.get("notAllowed");
			logger.warning(msg);
			report.setActionExitCode(ActionReport.ExitCode.FAILURE);
			report.setMessage(msg);
			return;
		}
		cacheInstance = cacheInstances.getCacheInstance(instanceName);
		if (cacheInstance == null) {
			String msg = Strings.get("no.cache.instance", instanceName);
			logger.log(Level.SEVERE, msg);
			report.setActionExitCode(ActionReport.ExitCode.FAILURE);
			report.setMessage(msg);
			return;
		}

		// This local shadows the port field and holds the value before the update; a
		// NullPointerException while reading it leaves 0 as the reported value.
		int port = 0;
		try {
			port = cacheInstance.getPort();
		} catch (NullPointerException e) {
			// pass
		}
		// The result is the old port: with 11211 stored and port=11300 requested, the caller
		// receives "11211" while 11300 is written.
		context.getActionReport().setResultType(String.class, String.valueOf(port));
		try {
			updateElement(instanceName);
			String msg = Strings.get("update.cache.instance.success", instanceName);
			report.setActionExitCode(ActionReport.ExitCode.SUCCESS);
			report.setMessage(msg);
		} catch (TransactionFailure e) {
			String msg = Strings.get("update.cache.instance.fail", instanceName);
			logger.log(Level.SEVERE, msg, e);
			report.setActionExitCode(ActionReport.ExitCode.FAILURE);
			report.setMessage(e.getMessage());
		}
	}

	private void updateElement(final String instanceName) throws TransactionFailure {
		// Typed on ConfigBeanProxy, but the bean passed is cacheInstances, so the cast inside run
		// holds.
		ConfigSupport.apply(new SingleConfigCode<ConfigBeanProxy>() {
			public Object run(ConfigBeanProxy param) throws PropertyVetoException, TransactionFailure {
				Transaction t = Transaction.getTransaction(param);
				// With no transaction for the bean nothing is enrolled or written, yet run still
				// returns TRUE and execute reports success.
				if (t != null) {
					CacheInstances instances = (CacheInstances) param;
					CacheInstance instance = instances.getCacheInstance(instanceName);
					CacheInstance writeableInstance = t.enroll(instance);
					// Reads the port field, not the local in execute; zero or a negative value
					// leaves the stored port as it is.
					if (port > 0) {
						writeableInstance.setPort(port);
					}
				}
				return Boolean.TRUE;
			}
		}, cacheInstances);
	}

}
