/*
 * Adds a cache instance's network address to the cache member list kept on applications, for every
 * server cluster that cites a given cache cluster, and sends the same change to that cluster's
 * server instances. execute looks up the cache cluster and the cache instance by name and builds
 * an "ip:port" address. Then, for each citing server cluster, it first edits the domain
 * configuration through updateApplicationProperty and only then replicates
 * "_update-cluster-applications-property-at-instance" with action "add" to that cluster's servers.
 * It runs on the admin server as a supplemental step after create-cache-instance. execute sets
 * report and logger before the helper uses them, so the helper must only be reached through
 * execute.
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
import com.sun.enterprise.config.util.InstanceRegisterCacheInstanceCommandParameters;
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

/**
 * 增加hazelcast地址
 */

@Service(name = "_post-register-cache-instance")
@Supplemental(value = "create-cache-instance", ifFailure = FailurePolicy.Warn)
@PerLookup
@ExecuteOn(RuntimeType.DAS)
public class PostRegisterCacheInstanceCommand implements AdminCommand {
    /**
     * Primary operand, the name looked up in cacheInstances.
     */
    @Param(name = "name", primary = true)
    public String instanceName;
    
    /**
     * When omitted (null), execute does nothing and leaves the report untouched.
     */
    @Param(name = "cluster", optional = true)
    public String cacheClusterName;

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
    /**
     * report and logger are assigned first in execute, and updateApplicationProperty writes its
     * failures to them, so that helper relies on execute having run.
     */
    private Logger logger;
    
    @Override
    public void execute(AdminCommandContext context) {
        this.report = context.getActionReport();
        this.logger = context.getLogger();
        InstanceRegisterCacheInstanceCommandParameters suppInfo = context.getActionReport().getResultType(
				InstanceRegisterCacheInstanceCommandParameters.class);
        if(cacheClusterName!=null){
        	try{
                ParameterMap paramMap = null;
                List<String> targets = null;

                // A missing cache cluster or a missing cache instance each ends the command with
                // FAILURE before any configuration is changed.
                this.cacheCluster = target.getCacheCluster(cacheClusterName);
                if(cacheCluster==null){
                    String msg = Strings.get("no.cache.cluster", cacheClusterName);
                    logger.log(Level.SEVERE,msg);
                    report.setActionExitCode(ActionReport.ExitCode.FAILURE);
                    report.setMessage(msg);
                    return;
                }
                this.cacheInstance = cacheInstances.getCacheInstance(instanceName);
                if(cacheInstance==null){
                    String msg = Strings.get("no.cache.instance", instanceName);
                    logger.log(Level.SEVERE,msg);
                    report.setActionExitCode(ActionReport.ExitCode.FAILURE);
                    report.setMessage(msg);
                    return;
                }
                
                //端口为0时直接返回不更新
                if( cacheInstance.getPort()==0 ){
                 	// Returns without marking a failure and without editing or replicating
                 	// anything.
                 	return;
                }
                
                String memberAddress = cacheInstance.getRealAgentIp() + ":" + cacheInstance.getPort();
                // Every server cluster that cites this cache cluster gets the same two steps: the
                // configuration edit, then replication. An empty list changes nothing.
                List<String> serverClusters = cacheCluster.getCiteByList();
                String cacheClusterType = cacheCluster.getType();
                for(String serverCluster : serverClusters){
                    // A failure inside the helper only sets FAILURE on the report. The loop still
                    // replicates to this cluster and goes on to the next one.
                    updateApplicationProperty(serverCluster, cacheClusterType, memberAddress);
                 
                    //派发到集群中的instance
                    targets = new ArrayList<String>();
                    // Target names are rebuilt for each cluster, so each replicated call reaches
                    // only that cluster's servers.
                    List<Server> servers = target.getInstances(serverCluster);
                    for( Server s : servers){
                        targets.add(s.getName());
                    }
                    paramMap= new ParameterMap();
                    // The server cluster goes in as the primary (DEFAULT) operand, and action
                    // "add" asks the instance-side command to append the member.
                    paramMap.add("DEFAULT",serverCluster);
                    paramMap.add("member",memberAddress);
                    paramMap.add("type",cacheClusterType);
                    paramMap.add("action","add");   
                    ClusterOperationUtil.replicateCommand("_update-cluster-applications-property-at-instance",
                                                         FailurePolicy.Warn,
                                                         FailurePolicy.Warn,
                                                         FailurePolicy.Ignore,                                                 
                                                         targets,context, 
                                                         paramMap, habitat);
                }
                
        	}catch(Exception e){
        		// Any exception from lookup, the helper or replication becomes a failure carrying
        		// the exception's message, and the remaining server clusters are skipped.
        		report.failure(logger,e.getMessage());
        	}
        }
    }
    
	/**
	 * Appends member to the "hazelcastClusterAddress" property of each application the named
	 * server cluster references. This happens only when type is "hazelcast" and the application
	 * has inheritedSession "true" and sessionStore "hazelcast". A missing cluster, or one with no
	 * application refs, sets FAILURE and returns.
	 */
	private void updateApplicationProperty(String serverCluster, final String type, final String member){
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
				// All applications are changed inside one config transaction on Applications, so
				// they commit together. A TransactionFailure is logged and marks the report failed.
				ConfigSupport.apply(new SingleConfigCode<ConfigBeanProxy>() {

					@Override
					public Object run(ConfigBeanProxy param) throws PropertyVetoException, TransactionFailure {

						Applications applications = (Applications) param;
						Transaction t = Transaction.getTransaction(param);					
						for(ApplicationRef ref : appRefs){

							// References whose application is not found in Applications are
							// skipped without error.
							Application application =  applications.getApplication(ref.getRef());
							if(application!=null) {
								// The application is enrolled so that its property list can be
								// changed inside the transaction.
								Application writableApplication = t.enroll(application);
								List<Property> props = writableApplication.getProperty();
								// Values are compared case-sensitively, so only the exact string
								// "true" qualifies.
								if(props.stream().anyMatch(p->p.getName().equals("inheritedSession") && p.getValue().equals("true"))) {
									//以hazelcast为例，实现更新应用hazelcastClusterAddress属性
									if("hazelcast".equals(type)&&props.stream().anyMatch(p->p.getName().equals("sessionStore") && p.getValue().equals("hazelcast")) ) {	
										// A matching property is reused only when exactly one
										// exists. With none, or with several, a new property is
										// created below.
										List<Property> tmp = props.stream().filter(p->p.getName().equals("hazelcastClusterAddress")).collect(Collectors.toList());
										Property hazelcastClusterAddressProperty = null;
										if(tmp!=null && tmp.size()==1) {
											hazelcastClusterAddressProperty = tmp.get(0);
										}								
										if(hazelcastClusterAddressProperty==null) {
											// The new property is created as a child of the
											// writable application, starts with member as its only
											// entry, and is appended to the property list.
											hazelcastClusterAddressProperty = writableApplication.createChild(Property.class);
											hazelcastClusterAddressProperty.setName("hazelcastClusterAddress");
											hazelcastClusterAddressProperty.setValue(member);
											props.add(hazelcastClusterAddressProperty);
										} else {
											// Writes go through this enrolled copy, while the
											// checks below read the original.
											Property hazelcastClusterAddressPropertyWritable = t.enroll(hazelcastClusterAddressProperty);
											if( !StringUtils.ok(hazelcastClusterAddressProperty.getName())){

											} else {
												String hazelcastClusterAddress = hazelcastClusterAddressProperty.getValue();
												// A null or empty current value is replaced by
												// member alone.
												if (!StringUtils.ok(hazelcastClusterAddress)) {
													hazelcastClusterAddressPropertyWritable.setValue(member);
												} else {
													if(("," + hazelcastClusterAddress + ",").indexOf("," + member + ",")==-1) {
														hazelcastClusterAddressPropertyWritable.setValue(hazelcastClusterAddress + "," + member);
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
				// The exception is printed and logged, and its message becomes the report's
				// failure message.
				e.printStackTrace();
				logger.log(Level.SEVERE,"",e);
				report.setActionExitCode(ActionReport.ExitCode.FAILURE);
				report.setMessage(e.getMessage());
			}
		}else{
			// A cluster with no application refs counts as a failure, even though there was
			// nothing to change.
			String msg = "no application in this cluster";
			report.setActionExitCode(ActionReport.ExitCode.FAILURE);
			report.setMessage(msg);
			logger.log(Level.SEVERE,msg);
		}
	}
    
}
