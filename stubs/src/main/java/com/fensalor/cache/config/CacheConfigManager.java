/* Stand-in for the cache module: keeps a cache cluster's member list (its interfaces) in step with its instances. */
package com.fensalor.cache.config;

import com.fensalor.cache.CacheException;
import com.sun.enterprise.config.serverbeans.CacheCluster;
import com.sun.enterprise.config.serverbeans.CacheInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jvnet.hk2.config.ConfigSupport;
import org.jvnet.hk2.config.SingleConfigCode;
import org.jvnet.hk2.config.TransactionFailure;

public class CacheConfigManager {

    private final CacheInstance cacheInstance;

    public CacheConfigManager(CacheInstance cacheInstance) {
        this.cacheInstance = cacheInstance;
    }

    /** Removes the instance's ip:port from its cache cluster's interfaces. */
    public void removeInterfaceOnRelationCacheConfigFiles() throws CacheException {
        CacheCluster cacheCluster = cacheInstance.getCacheCluster();
        String member = cacheInstance.getRealAgentIp() + ":" + cacheInstance.getPort();
        if (cacheCluster.getInterfaces() == null) {
            return;
        }
        List<String> members = new ArrayList<>(Arrays.asList(cacheCluster.getInterfaces().split(",")));
        if (!members.remove(member)) {
            return;
        }
        try {
            ConfigSupport.apply((SingleConfigCode<CacheCluster>) writable -> {
                writable.setInterfaces(String.join(",", members));
                return null;
            }, cacheCluster);
        } catch (TransactionFailure e) {
            throw new CacheException(e.getMessage(), e);
        }
    }
}
