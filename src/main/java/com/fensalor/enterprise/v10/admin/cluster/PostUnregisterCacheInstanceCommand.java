/*
 * Removes a departing cache instance's address from the cache member list kept on applications,
 * for every server cluster that cites its cache cluster, and sends the removal to that cluster's
 * server instances. It runs on the admin server after _unregister-cache-instance. It takes the
 * cache cluster name and the member address from a Map left as the action report's result, not
 * from command parameters. For each citing server cluster, removeApplicationProperty edits the
 * domain configuration first, then "_update-cluster-applications-property-at-instance" is
 * replicated with action "del". execute sets report and logger, which the helper then uses.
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
import com.sun.enterprise.config.serverbeans.Cluster;
import com.sun.enterprise.config.serverbeans.Server;
import com.sun.enterprise.util.StringUtils;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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

@Service(name = "_post-unregister-cache-instance")
@Supplemental(value = "_unregister-cache-instance", ifFailure = FailurePolicy.Warn)
@PerLookup
@ExecuteOn(RuntimeType.DAS)
public class PostUnregisterCacheInstanceCommand implements AdminCommand {
    /**
     * Declared as the primary operand, but the removal itself is driven by the values in the
     * report's Map.
     */
    @Param(name = "name", primary = true)
    public String instanceName;

    @Inject
    private ServiceLocator habitat;
    
    @Inject
    private Target target;
    
    private CacheCluster cacheCluster;
    
    @Inject
    private Applications applications;

    private ActionReport report;
    private Logger logger;
    
    @Override
    public void execute(AdminCommandContext context) {
        this.report = context.getActionReport();
        this.logger = context.getLogger();
        // The Map is expected to carry "cacheClusterName" and "memberAddress". A null cluster name
        // makes the command do nothing.
        Map<String, String> map = context.getActionReport().getResultType(Map.class);
        String cacheClusterName = map.get("cacheClusterName");
        // The address is used exactly as given, so it must match the stored entry character for
        // character.
        String memberAddress = map.get("memberAddress");
        if(cacheClusterName!=null){
        	try{
                ParameterMap paramMap = null;
                List<String> targets = null;

                this.cacheCluster = target.getCacheCluster(cacheClusterName);
                // When the cache cluster is not found, nothing is changed and FAILURE is set in
                // the else branch.
                if(cacheCluster!=null){
                    List<String> serverClusters = cacheCluster.getCiteByList();
                    String cacheClusterType = cacheCluster.getType();
                    // For each server cluster the configuration edit comes before replication, as
                    // in registration.
                    for(String serverCluster : serverClusters){
                        removeApplicationProperty(serverCluster, cacheClusterType, memberAddress);
                     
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
                        // Action "del" asks the instance-side command to drop the member from its
                        // copy.
                        paramMap.add("action","del");   

                        ClusterOperationUtil.replicateCommand("_update-cluster-applications-property-at-instance",
                                                             FailurePolicy.Warn,
                                                             FailurePolicy.Warn,
                                                             FailurePolicy.Ignore,                                                 
                                                             targets,context, 
                                                             paramMap, habitat);
                    }
                }else{
                    String msg = Strings.get("no.cache.cluster", cacheClusterName);
                    logger.log(Level.SEVERE,msg);
                    report.setActionExitCode(ActionReport.ExitCode.FAILURE);
                    report.setMessage(msg);
                }
                
        	}catch(Exception e){
        		// Any exception becomes a failure carrying its message, and the remaining server
        		// clusters are skipped.
        		report.failure(logger,e.getMessage());
        	}
    	}

    }
    
	/**
	 * Removes member from the "hazelcastClusterAddress" property of each referenced application.
	 * The same gates as registration apply: type "hazelcast", inheritedSession "true" and
	 * sessionStore "hazelcast". A missing cluster, or one with no application refs, sets FAILURE.
	 */
	private void removeApplicationProperty(String serverCluster, final String type, final String member){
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
												// A null or empty value has nothing to remove.
												if (StringUtils.ok(hazelcastClusterAddress)) {
													// Thanks to the leading comma, the index in the
													// wrapped string equals the entry's start in the raw
													// value. For value "a:1,b:2,c:3" and member "b:2",
													// ",b:2," is found at 4, which is where "b:2"
													// starts.
													int index = ("," + hazelcastClusterAddress + ",").indexOf("," + member + ",");
													// Only the first entry equal to the member is cut
													// out.
													if( index!=-1) {
														// Cutting member's characters out of the example
														// leaves "a:1," + ",c:3" = "a:1,,c:3", and the
														// double comma is collapsed on the next line.
														String newAddress =hazelcastClusterAddress.substring(0, index)+ hazelcastClusterAddress.substring(index+member.length(), hazelcastClusterAddress.length());                								
														newAddress= newAddress.replace(",,", ",");
														// Removing the first entry leaves a leading comma
														// (",b:2,c:3"), and removing the last leaves a
														// trailing one. Both are trimmed. Removing the only
														// entry yields an empty string.
														if(newAddress.startsWith(",")) {
															newAddress = newAddress.substring(1);
														}
														if(newAddress.endsWith(",")) {
															newAddress = newAddress.substring(0, newAddress.length()-1);
														}
														// The result is written through the enrolled copy so
														// that it commits with the transaction.
														hazelcastClusterAddressPropertyWritable.setValue(newAddress);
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
			// A cluster with no application refs counts as a failure.
			String msg = "no application in this cluster";
			report.setActionExitCode(ActionReport.ExitCode.FAILURE);
			report.setMessage(msg);
			logger.log(Level.SEVERE,msg);
		}
	}
    
}
