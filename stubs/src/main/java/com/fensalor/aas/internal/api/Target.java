/* Stand-in for the application server's Target service: resolves cluster and cache-cluster names and a cluster's instances. */
package com.fensalor.aas.internal.api;

import com.sun.enterprise.config.serverbeans.CacheCluster;
import com.sun.enterprise.config.serverbeans.Cluster;
import com.sun.enterprise.config.serverbeans.Domain;
import com.sun.enterprise.config.serverbeans.Server;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.jvnet.hk2.annotations.Service;

@Service
public class Target {

    @Inject
    private Domain domain;

    public Cluster getCluster(String name) {
        return domain.getClusterNamed(name);
    }

    public CacheCluster getCacheCluster(String name) {
        return domain.getCacheClusters().getCacheCluster(name);
    }

    /** The instances of a cluster, or the one server of that name. */
    public List<Server> getInstances(String name) {
        Cluster cluster = getCluster(name);
        if (cluster != null) {
            return cluster.getInstances();
        }
        List<Server> result = new ArrayList<>();
        Server server = domain.getServerNamed(name);
        if (server != null) {
            result.add(server);
        }
        return result;
    }
}
