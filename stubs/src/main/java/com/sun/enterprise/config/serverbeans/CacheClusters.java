/* Stand-in for the application server's CacheClusters config bean: the <cache-cluster> elements of domain.xml. */
package com.sun.enterprise.config.serverbeans;

import java.beans.PropertyVetoException;
import java.util.List;

import org.jvnet.hk2.config.Attribute;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.Configured;
import org.jvnet.hk2.config.DuckTyped;
import org.jvnet.hk2.config.Element;

@Configured
public interface CacheClusters extends ConfigBeanProxy {

    @Element
    List<CacheCluster> getCacheCluster();

    @DuckTyped
    CacheCluster getCacheCluster(String name);

    class Duck {
        public static CacheCluster getCacheCluster(CacheClusters me, String name) {
            for (CacheCluster each : me.getCacheCluster()) {
                if (each.getName().equals(name)) {
                    return each;
                }
            }
            return null;
        }
    }
}
