/*
 * After _update-cache-instance changes a cache instance's port, rewrites the instance's old
 * "ip:port" entry to the new port in the cache member list kept on applications, for every server
 * cluster that cites its cache cluster. It also sends a "mod" action carrying both addresses to
 * each of those clusters' server instances. The old port comes from a String left as the action
 * report's result, and the new port comes from the port parameter. The cache cluster is taken from
 * the instance itself. execute sets report and logger, which modifyApplicationProperty then uses.
 */
package com.fensalor.enterprise.v10.admin.cluster;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.Param;
import com.fensalor.aas.api.admin.AdminCommand;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.fensalor.aas.api.admin.ExecuteOn;
import com.fensalor.aas.api.admin.FailurePolicy;
import com.fensalor.aas.api.admin.ParameterMap;
import com.fensalor.aas.api.admin.RuntimeType;
import com.fensalor.aas.api.admin.Supplemental;
import com.fensalor.aas.common.util.admin.ParameterMapExtractor;
import com.fensalor.aas.internal.api.Target;
import com.sun.enterprise.admin.util.ClusterOperationUtil;
import com.sun.enterprise.config.serverbeans.Application;
import com.sun.enterprise.config.serverbeans.ApplicationRef;
import com.sun.enterprise.config.serverbeans.Applications;
import com.sun.enterprise.config.serverbeans.CacheCluster;
import com.sun.enterprise.config.serverbeans.CacheInstance;
import com.sun.enterprise.config.serverbeans.CacheInstances;
import com.sun.enterprise.config.serverbeans.Cluster;
import com.sun.enterprise.config.serverbeans.Server;
import com.sun.enterprise.util.StringUtils;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.glassfish.hk2.api.PerLookup;
import org.glassfish.hk2.api.ServiceLocator;
import org.jvnet.hk2.annotations.Service;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.ConfigSupport;
import org.jvnet.hk2.config.SingleConfigCode;
import org.jvnet.hk2.config.Transaction;
import org.jvnet.hk2.config.TransactionFailure;
import org.jvnet.hk2.config.types.Property;

@Service(name = "_post-update-cache-instance")
@Supplemental(value = "_update-cache-instance")
@PerLookup
@ExecuteOn(RuntimeType.DAS)
public class PostUpdateCacheInstanceCommand implements AdminCommand {	
	@Param(name = "name", primary = true)
    private String instanceName;
	
	/**
	 * Optional. When it is null, zero or negative, execute returns before any address is computed.
	 */
	@Param(name = "port", optional = true )
	private Integer port;
	
	@Inject
	private ServiceLocator habitat;
	
	@Inject
	private Target target;
	
	private CacheCluster cacheCluster;
	
	@Inject
	private CacheInstances cacheInstances;
	
	private CacheInstance cacheInstance;
	
	@Inject
	private Applications applications;
	
	private ActionReport report;
	private Logger logger;
	
	@Override
	public void execute(AdminCommandContext context) {
		this.report = context.getActionReport();
		this.logger = context.getLogger();
		
		// An unknown instance name ends the command with FAILURE.
		this.cacheInstance = cacheInstances.getCacheInstance(instanceName);
		if(cacheInstance==null){
			String msg = Strings.get("no.cache.instance", instanceName);
			logger.log(Level.SEVERE, msg);
			report.setActionExitCode(ActionReport.ExitCode.FAILURE);
			report.setMessage(msg);
			return;
		}
						
		// The cache cluster is read from the instance's own configuration rather than supplied as
		// a parameter. If none is found, FAILURE is set.
		this.cacheCluster = cacheInstance.getCacheCluster();
		if(cacheCluster==null){
			String msg = "缓存实例不存在所属集群";
			logger.log(Level.SEVERE, msg);
			report.setActionExitCode(ActionReport.ExitCode.FAILURE);
			report.setMessage(msg);
			return;
		}

		// Without a port above 0 the stored port is unchanged, so there is no address to swap.
		if(port==null || port<=0){
			return;
		}

		String oldPort = context.getActionReport().getResultType(String.class);
		String memberAddress = cacheInstance.getRealAgentIp() + ":" + port;
		String oldMemberAddress = cacheInstance.getRealAgentIp() + ":" + oldPort;
		try{
			ParameterMapExtractor pme= new ParameterMapExtractor(this);
			ParameterMap paramMap = pme.extract();
			List<String> targets = null;
            List<String> serverClusters = cacheCluster.getCiteByList();
            String cacheClusterType = cacheCluster.getType();
            // For each citing server cluster, the configuration is edited first, then the change
            // is replicated.
            for(String serverCluster : serverClusters){
            	modifyApplicationProperty(serverCluster, cacheClusterType, memberAddress, oldMemberAddress);
                //派发到集群中的instance
                targets = new ArrayList<String>();
                List<Server> servers = target.getInstances(serverCluster);
                for( Server s : servers){
                	targets.add(s.getName());
                }
                paramMap= new ParameterMap();
                paramMap.add("DEFAULT",serverCluster);
                paramMap.add("member",memberAddress);
                paramMap.add("type",cacheClusterType);
                paramMap.add("action","mod");
                // The instance-side command gets both addresses, so it can swap the entry rather
                // than append one.
                paramMap.add("oldMember", oldMemberAddress);
                ClusterOperationUtil.replicateCommand("_update-cluster-applications-property-at-instance",
    	                                       FailurePolicy.Warn,
    	                                       FailurePolicy.Warn,
    	                                       FailurePolicy.Ignore,                                                 
    	                                       targets,context, 
    	                                       paramMap, habitat);
            }
		}catch( Exception e){
			// Any exception becomes a failure carrying its message, and the remaining server
			// clusters are skipped.
			report.failure(logger,e.getMessage());
		}					
	}
	
	/**
	 * Replaces oldMember with member in the "hazelcastClusterAddress" property of each referenced
	 * application. The same gates apply: type "hazelcast", inheritedSession "true" and
	 * sessionStore "hazelcast". A missing cluster, or one with no application refs, sets FAILURE.
	 */
	private void modifyApplicationProperty(String serverCluster, final String type, final String member, final String oldMember){
		Cluster cluster = target.getCluster(serverCluster);
		if (cluster == null) {
			String msg = "no this cluster";
			report.setActionExitCode(ActionReport.ExitCode.FAILURE);
			report.setMessage(msg);
			logger.log(Level.SEVERE,msg);
			return;
		}
	
		final List<ApplicationRef> appRefs = cluster.getApplicationRef();
		if(appRefs!=null && appRefs.size()>0){
			try {
				ConfigSupport.apply(new SingleConfigCode<ConfigBeanProxy>() {

					@Override
					public Object run(ConfigBeanProxy param) throws PropertyVetoException, TransactionFailure {

						Applications applications = (Applications) param;
						Transaction t = Transaction.getTransaction(param);					
						for(ApplicationRef ref : appRefs){

							Application application =  applications.getApplication(ref.getRef());
							if(application!=null) {
								Application writableApplication = t.enroll(application);
								List<Property> props = writableApplication.getProperty();
								if(props.stream().anyMatch(p->p.getName().equals("inheritedSession") && p.getValue().equals("true"))) {
									//以hazelcast为例，实现更新应用hazelcastClusterAddress属性
									if("hazelcast".equals(type)&&props.stream().anyMatch(p->p.getName().equals("sessionStore") && p.getValue().equals("hazelcast")) ) {
										List<Property> tmp = props.stream().filter(p->p.getName().equals("hazelcastClusterAddress")).collect(Collectors.toList());
										Property hazelcastClusterAddressProperty = null;
										// Only a single matching property is edited. With none, or
										// with several, the application is left unchanged.
										if(tmp!=null && tmp.size()==1) {
											hazelcastClusterAddressProperty = tmp.get(0);
										}
										
										if(hazelcastClusterAddressProperty!=null) {
											Property hazelcastClusterAddressPropertyWritable = t.enroll(hazelcastClusterAddressProperty);
											if( !StringUtils.ok(hazelcastClusterAddressProperty.getName())){

											} else {
												String hazelcastClusterAddress = hazelcastClusterAddressProperty.getValue();
												if (StringUtils.ok(hazelcastClusterAddress)) {
													// Both lookups use the comma-wrapped form, so each
													// index is also the entry's start in the raw value.
													int index0 = ("," + hazelcastClusterAddress + ",").indexOf("," + member + ",");
													int index1 = ("," + hazelcastClusterAddress + ",").indexOf("," + oldMember + ",");
													// The swap happens only when the new address is
													// absent and the old one is present, which avoids
													// listing the same member twice. Whole entries are
													// compared, and only the old entry is rewritten.
													if( index0==-1 && index1!=-1){
														hazelcastClusterAddressPropertyWritable.setValue(hazelcastClusterAddress.substring(0, index1) + member + hazelcastClusterAddress.substring(index1 + oldMember.length()));
													}
												}							
											}
										}								
									} else if("redis".equals(type)) {
										
									}
								}
							} 
						}
						return null;
					}
				}, applications);
			} catch (TransactionFailure e) {
				// Here a transaction failure is only printed and logged, and the report's exit
				// code and message are left as they were.
				e.printStackTrace();
				logger.log(Level.SEVERE,"",e);
			}
		}else{
			// A cluster with no application refs counts as a failure.
			String msg = "no application in this cluster";
			report.setActionExitCode(ActionReport.ExitCode.FAILURE);
			report.setMessage(msg);
			logger.log(Level.SEVERE,msg);
		}
	}

}
