/* Stand-in for the application server's CacheInstances config bean: the <cache-instance> elements of domain.xml. */
package com.sun.enterprise.config.serverbeans;

import java.beans.PropertyVetoException;
import java.util.List;

import org.jvnet.hk2.config.Attribute;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.Configured;
import org.jvnet.hk2.config.DuckTyped;
import org.jvnet.hk2.config.Element;

@Configured
public interface CacheInstances extends ConfigBeanProxy {

    @Element
    List<CacheInstance> getCacheInstance();

    @DuckTyped
    CacheInstance getCacheInstance(String name);

    class Duck {
        public static CacheInstance getCacheInstance(CacheInstances me, String name) {
            for (CacheInstance each : me.getCacheInstance()) {
                if (each.getName().equals(name)) {
                    return each;
                }
            }
            return null;
        }
    }
}
