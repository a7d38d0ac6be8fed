/*
 * Links a server cluster to a cache cluster, or unlinks it when no cache cluster name is given,
 * then pushes the resulting application properties to the cluster's instances. execute validates
 * the request on the domain admin server. changeCacheClusterLink then rewrites, in one config
 * transaction, the cluster's cache reference, the cited lists of the old and new cache clusters,
 * and the properties of each application the cluster references. For a hazelcast cache cluster it
 * fills the supplementProperties field, which updateServerClusterAppsProps serialises and
 * replicates to the instances; replication runs only if the config step did not mark the report as
 * failed.
 */
package com.fensalor.enterprise.v10.admin.cluster;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.Param;
import com.fensalor.aas.api.admin.AdminCommand;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.fensalor.aas.api.admin.ExecuteOn;
import com.fensalor.aas.api.admin.FailurePolicy;
import com.fensalor.aas.api.admin.ParameterMap;
import com.fensalor.aas.api.admin.RestEndpoint;
import com.fensalor.aas.api.admin.RestEndpoints;
import com.fensalor.aas.api.admin.RuntimeType;
import com.fensalor.aas.api.admin.ServerEnvironment;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.enterprise.admin.util.ClusterOperationUtil;
import com.sun.enterprise.config.serverbeans.Application;
import com.sun.enterprise.config.serverbeans.ApplicationRef;
import com.sun.enterprise.config.serverbeans.Applications;
import com.sun.enterprise.config.serverbeans.CacheCluster;
import com.sun.enterprise.config.serverbeans.CacheClusters;
import com.sun.enterprise.config.serverbeans.Cluster;
import com.sun.enterprise.config.serverbeans.Clusters;
import com.sun.enterprise.config.serverbeans.Domain;
import com.sun.enterprise.config.serverbeans.Server;
import com.sun.enterprise.util.StringUtils;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.glassfish.hk2.api.PerLookup;
import org.glassfish.hk2.api.ServiceLocator;
import org.jvnet.hk2.annotations.Service;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.ConfigCode;
import org.jvnet.hk2.config.ConfigSupport;
import org.jvnet.hk2.config.Transaction;
import org.jvnet.hk2.config.TransactionFailure;
import org.jvnet.hk2.config.types.Property;

/**
 * PerLookup gives each invocation a fresh instance, so the mutable fields below that execute fills
 * are not shared between runs.
 */
@Service(name = "link-cache-cluster")
@ExecuteOn(value = RuntimeType.DAS)
@PerLookup
@RestEndpoints({
  @RestEndpoint(configBean = Domain.class,
  opType = RestEndpoint.OpType.GET,
  path = "link-cache-cluster",
  description = "Cache Cluster link to Server Cluster"
  )
})
public class LinkCacheClusterCommand implements AdminCommand {

  // Required primary operand naming the server cluster to link or unlink.
  @Param(name = "servercluster", primary = true)
  private String serverClusterName;

  // The empty default means unlink, since execute only looks up a cache cluster for a non-empty
  // name.
  @Param(name = "cachecluster", optional = true, defaultValue = "")
  private String newCacheClusterName;

  @Inject
  ServiceLocator habitat;

  @Inject
  ServerEnvironment env;

  @Inject
  Clusters clusters;
  // Set by execute and passed to ConfigSupport.apply as the first bean.
  Cluster serverCluster;

  @Inject
  CacheClusters cacheClusters;
  // Set only when a cache cluster name was given; the run method declares its own local of the
  // same name and does not use this field.
  CacheCluster newCacheCluster;

  @Inject
  Applications applications;
  // Overwritten for each application reference inside the transaction loop.
  Application application;

  // ctx, report and logger are captured by execute so both helper methods can report failures and
  // replicate the command.
  AdminCommandContext ctx;
  ActionReport report;
  Logger logger;

  // Stays null on unlink or for non-hazelcast links, so replication then sends no properties
  // parameter.
  private List<Property> supplementProperties = null;

  // Used when replacing inherited values, so an existing inheritedSession marker is kept.
  private static final String[] hazelcastPropertiesWithoutMarker = {"sessionStore", "hazelcastClusterName", "hazelcastClusterAddress"};
  // Used on unlink, so the marker is removed together with the three values.
  private static final String[] hazelcastProperties = {"inheritedSession", "sessionStore", "hazelcastClusterName", "hazelcastClusterAddress"};

  @Override
  public void execute(AdminCommandContext context) {
    ctx = context;
    report = context.getActionReport();
    logger = context.getLogger();

    // Stops with a failure before any lookup when not running on the DAS.
    if (!env.isDas()) {
        final String msg = Strings.get("notAllowed");
        logger.warning(msg);
        report.setActionExitCode(ActionReport.ExitCode.FAILURE);
        report.setMessage(msg);
        return;
    }

    // An unknown server cluster fails the command before any config change.
    serverCluster = clusters.getCluster(serverClusterName);
    if(serverCluster == null) {
        report.setActionExitCode(ActionReport.ExitCode.FAILURE);
        report.setMessage("集群不存在");
        return;
    }

    // Validating the cache cluster here lets the transaction assume the named cluster exists.
    if(StringUtils.ok(newCacheClusterName)) {
        newCacheCluster = cacheClusters.getCacheCluster(newCacheClusterName);
        if(newCacheCluster == null) {
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            report.setMessage(Strings.get("no.cache.cluster", newCacheClusterName));
            return;
        }
    }

    changeCacheClusterLink(serverCluster, newCacheClusterName);
    // A transaction failure is reported through report; replicating after it would push properties
    // for a link that was not stored.
    if(report.getActionExitCode() == ActionReport.ExitCode.FAILURE) {
        return;
    }

    // supplementProperties is non-null here only if the link step built hazelcast properties for
    // at least one application.
    updateServerClusterAppsProps(serverCluster, supplementProperties);
  }

  // Edits are made through the writable beans inside one transaction, so the cluster reference,
  // the cited lists and the application properties are committed together.
  private void changeCacheClusterLink(Cluster serverCluster, String cacheClusterName) {
    try {
        ConfigSupport.apply(new ConfigCode() {
            @Override
            public Object run(ConfigBeanProxy... params) throws PropertyVetoException, TransactionFailure {
                // params holds the beans given to apply, in order: server cluster, cache clusters,
                // applications.
                if(params.length > 0) {
                    boolean mod = false;
                    boolean del = false;

                    Cluster writableCluster = (Cluster)params[0];

                    CacheClusters originCacheClusters = (CacheClusters)params[1];
                    // Individual cache clusters are enrolled through this transaction so their
                    // cited edits commit with the cluster change.
                    Transaction t1 = Transaction.getTransaction(originCacheClusters);

                    String cacheClusterRef = "";
                    CacheCluster oldCacheCluster = null;
                    CacheCluster newCacheCluster = null;

                    // A failing getter leaves cacheClusterRef empty, which is treated as no
                    // previous link.
                    try {
                    cacheClusterRef = writableCluster.getCacheClusterRef();
                    } catch (Exception e) {
                    }

                    if(StringUtils.ok(cacheClusterRef)) {
                        oldCacheCluster = originCacheClusters.getCacheCluster(cacheClusterRef);
                    }

                    // Read before any edits; these references decide which applications get
                    // property changes below.
                    List<ApplicationRef> appRefs = writableCluster.getApplicationRef();

                    // A non-empty name links and records this cluster in the target's cited list.
                    // An empty name, or a name other than cacheClusterRef, unlinks from whatever
                    // cacheClusterRef pointed to.
                    if(StringUtils.ok(cacheClusterName)) {
                        mod = true;

                        writableCluster.setCacheClusterRef(cacheClusterName);

                        newCacheCluster = originCacheClusters.getCacheCluster(cacheClusterName);
                        // Edits go to the enrolled writable copy, not to the looked-up bean.
                        CacheCluster writableCacheCluster = t1.enroll(newCacheCluster);
                        String citeBy = "";
                        try {
                            citeBy = writableCacheCluster.getCited();
                        } catch (Exception e) {
                        }
                        if (StringUtils.ok(citeBy)) {
                            // Avoids appending the same name twice; whole names are compared, so
                            // with cited "c10", linking "c1" gives "c10,c1".
                            if (!("," + citeBy + ",").contains("," + serverClusterName + ",")) {
                            writableCacheCluster.setCited(citeBy +"," + serverClusterName);
                            }
                        } else {
                            writableCacheCluster.setCited(serverClusterName);
                        }
                    }
                    // Re-linking the same name skips this block, so del stays false and the cited
                    // entry is kept. For example, ref "c1" and name "c1" give mod true and equal
                    // names, so nothing is removed. On unlink, the short-circuit keeps equals from
                    // being called.
                    if(!mod || !cacheClusterName.equals(cacheClusterRef)) {
                        // On re-link the old inherited properties are dropped unless a hazelcast
                        // link replaces them below.
                        del = !mod || !"hazelcast".equals(newCacheCluster.getType());

                        if(oldCacheCluster != null) {
                            CacheCluster writableCacheCluster = t1.enroll(oldCacheCluster);
                            String citeBy = "";
                            try {
                            citeBy = writableCacheCluster.getCited();
                            } catch(Exception e) {
                            }
                            if(StringUtils.ok(citeBy)) {
                            String result = "";
                            // Removes this server cluster's name, as a whole entry, from the
                            // comma-separated cited list. With cited "a,b,c" and name "b", the index
                            // is 2 and the char before it is ',', so the result is "a" + ",c" =
                            // "a,c". With name "a" at index 0 followed by ',', the result is "b,c".
                            // A name not in the list leaves it as it is.
                            int index = ("," + citeBy + ",").indexOf("," + serverClusterName + ",");
                            if(index == -1) {
                                result = citeBy;
                            } else if(index == 0) {
                                 // With cited "a,b" and name "a", the char at 1 is ',' so the
                                 // result is "b"; with cited "a" alone the length check fails and
                                 // the result is "".
                                 if ((citeBy.length() > serverClusterName.length()) && citeBy.charAt(serverClusterName.length()) == ',') {
                                result = citeBy.substring(serverClusterName.length() + 1, citeBy.length());
                                 } else {
                                result = citeBy.substring(serverClusterName.length(), citeBy.length());
                                 }
                            } else {
                                 // With cited "a,b" and name "b", the padded index is 2 and the
                                 // char at 1 is ',', so the result is "a" plus an empty tail, "a".
                                 if (citeBy.charAt(index - 1) == ',') {
                                result = citeBy.substring(0, index - 1) + citeBy.substring(index + serverClusterName.length(), citeBy.length());
                                 } else {
                                result = citeBy.substring(0, index) + citeBy.substring(index + serverClusterName.length(), citeBy.length());
                                 }
                            }
                            writableCacheCluster.setCited(result);
                            }
                        }

                        // Clears the reference on unlink; on a link to a different name it
                        // rewrites the value already set above.
                        writableCluster.setCacheClusterRef(mod ? cacheClusterName : "");
                    }

                    // applications properties
                    Applications applications = (Applications)params[2];
                    // Applications are enrolled in the same way so their property edits join the
                    // transaction.
                    Transaction t2 = Transaction.getTransaction(applications);

                    // Each application the cluster references is enrolled and its property list
                    // edited in place.
                    for(ApplicationRef appRef : appRefs) {
                        application = applications.getApplication(appRef.getRef());
                        Application writableApplication = t2.enroll(application);
                        List<Property> props = writableApplication.getProperty();
                        if(mod) {
                            // Only a resolved cache cluster can supply the values written below.
                            if(newCacheCluster == null) {
                                continue;
                            }

                            String cacheClusterType = newCacheCluster.getType();
                            switch (cacheClusterType) {
                                case "hazelcast":
                                    // Children created from the writable application belong to the
                                    // transaction and take effect only once added to props.
                                    Property sessionStore = writableApplication.createChild(Property.class);
                                    sessionStore.setName("sessionStore");
                                    sessionStore.setValue("hazelcast");

                                    Property clusterName = writableApplication.createChild(Property.class);
                                    clusterName.setName("hazelcastClusterName");
                                    clusterName.setValue(newCacheCluster.getName());

                                    Property clusterAddress = writableApplication.createChild(Property.class);
                                    clusterAddress.setName("hazelcastClusterAddress");
                                    clusterAddress.setValue(newCacheCluster.getInterfaces());

                                    // A new list is built for each application, so after the loop
                                    // the field holds the last one built. It includes
                                    // inheritedSession only when that application received the
                                    // marker in the branch below.
                                    supplementProperties = new ArrayList<>();
                                    supplementProperties.add(sessionStore);
                                    supplementProperties.add(clusterName);
                                    supplementProperties.add(clusterAddress);

                                    // An application with no sessionStore gets the three values
                                    // plus inheritedSession=true. One with its own sessionStore
                                    // and no true marker is left unchanged.
                                    if (props.stream().noneMatch(p -> p.getName().equals("sessionStore"))) {
                                        if (supplementProperties != null && supplementProperties.size() > 0) {
                                            Property inheritedSession = writableApplication.createChild(Property.class);
                                            inheritedSession.setName("inheritedSession");
                                            inheritedSession.setValue("true");
                                            supplementProperties.add(inheritedSession);
                                            props.addAll(supplementProperties);
                                        }
                                    } else {
                                        // Only inherited values are replaced.
                                        // hazelcastPropertiesWithoutMarker leaves out inheritedSession,
                                        // so the existing marker survives and the new list is added
                                        // without a second one.
                                        if (props.stream().anyMatch(p -> p.getName().equals("inheritedSession") && p.getValue().equals("true"))) {
                                            // Removes the old inherited values by name before
                                            // adding the new ones, so each name appears once.
                                            List<Property> removeTargets = props.stream().filter(p -> Arrays.asList(hazelcastPropertiesWithoutMarker).contains(p.getName())).collect(Collectors.toList());
                                            props.removeAll(removeTargets);
                                            props.addAll(supplementProperties);
                                        }
                                    }
                                    break;
                                case "redis":
                                default:
                                    break;
                            }
                        }

                        // del is true on unlink, or on a link to a different, non-hazelcast cache
                        // cluster; in both cases the properties inherited from the old cluster are
                        // cleaned up.
                        if(del) {
                            // Without a previous link there are no inherited properties to remove.
                            if(oldCacheCluster == null) {
                                continue;
                            }

                            String cacheClusterType = oldCacheCluster.getType();
                            // Only hazelcast links wrote properties, so the other types need no
                            // cleanup.
                            switch (cacheClusterType) {
                                case "hazelcast":
                                    // On unlink, or a re-link that does not replace them, all four
                                    // inherited properties, marker included, are dropped. An
                                    // application's own sessionStore settings are left alone.
                                    if (props.stream().anyMatch(p -> p.getName().equals("inheritedSession") && p.getValue().equals("true"))) {
                                        List<Property> removeTargets = props.stream().filter(p -> Arrays.asList(hazelcastProperties).contains(p.getName())).collect(Collectors.toList());
                                        props.removeAll(removeTargets);
                                    }
                                    break;
                                case "redis": // 删除时不考虑
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // The caller ignores the return value.
                return null;
            }
            }, serverCluster, cacheClusters, applications);
            } catch (TransactionFailure e) {
            // execute sees this failure code and skips replication.
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            report.setMessage("command executed failed");
            report.setFailureCause(e);
            logger.log(Level.SEVERE, "", e);
 	}
  }

  // Sends the new properties to every instance of the cluster, so running instances can apply
  // them.
  private void updateServerClusterAppsProps(Cluster serverCluster, List<Property> supplementProperties) {
    try {
            ParameterMap paramMap = new ParameterMap();
            // Passes the server cluster name as the command's unnamed operand.
            paramMap.add("DEFAULT", serverClusterName);

            // On unlink, or when no hazelcast properties were built, only the cluster name is
            // sent.
            if(serverCluster != null && supplementProperties != null && supplementProperties.size() > 0) {
                List<String> pairs = new ArrayList<>();
                for(Property property : supplementProperties) {
                    pairs.add(property.getName()+ "="+ property.getValue());
                }

                // Serialises the pairs as a JSON array of strings, for example
                // ["sessionStore=hazelcast","hazelcastClusterName=c1","hazelcastClusterAddress=…","inheritedSession=true"].
                paramMap.add("properties", new ObjectMapper().writeValueAsString(pairs));
            }

            // Targets are the instance names of the server cluster; a cluster with no instances
            // gives an empty list.
            List<String> targets = new ArrayList<>();
            List<Server> instances = serverCluster.getInstances();
            for(Server s : instances) {
                targets.add(s.getName());
            }

            // The three FailurePolicy arguments set how failing or unreachable instances are
            // handled, instead of letting them abort the whole command.
            ClusterOperationUtil.replicateCommand("_update-cluster-applications-properties-at-instance",
                                                FailurePolicy.Warn,
                                                FailurePolicy.Warn,
                                                FailurePolicy.Ignore, targets, ctx, paramMap, habitat);
        } catch (Exception e) {
            // Any exception, including a JSON serialisation error, marks the report as failed with
            // its message.
            report.failure(logger, e.getMessage());
        }
  }
}
