/* Stand-in for the application server's Clusters config bean: the <cluster> elements of domain.xml. */
package com.sun.enterprise.config.serverbeans;

import java.beans.PropertyVetoException;
import java.util.List;

import org.jvnet.hk2.config.Attribute;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.Configured;
import org.jvnet.hk2.config.DuckTyped;
import org.jvnet.hk2.config.Element;

@Configured
public interface Clusters extends ConfigBeanProxy {

    @Element
    List<Cluster> getCluster();

    @DuckTyped
    Cluster getCluster(String name);

    class Duck {
        public static Cluster getCluster(Clusters me, String name) {
            for (Cluster each : me.getCluster()) {
                if (each.getName().equals(name)) {
                    return each;
                }
            }
            return null;
        }
    }
}
