/* Stand-in for the application server's CacheCluster config bean: a cache cluster, the server clusters citing it and its member interfaces. */
package com.sun.enterprise.config.serverbeans;

import java.util.ArrayList;
import java.util.Arrays;
import java.beans.PropertyVetoException;
import java.util.List;

import org.jvnet.hk2.config.Attribute;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.Configured;
import org.jvnet.hk2.config.DuckTyped;
import org.jvnet.hk2.config.Element;

@Configured
public interface CacheCluster extends ConfigBeanProxy {

    @Attribute(key = true)
    String getName();

    void setName(String name) throws PropertyVetoException;

    @Attribute(defaultValue = "hazelcast")
    String getType();

    /** The server clusters linked to this cache cluster, comma-joined. */
    @Attribute
    String getCited();

    void setCited(String cited) throws PropertyVetoException;

    /** The members' ip:port, comma-joined. */
    @Attribute
    String getInterfaces();

    void setInterfaces(String interfaces) throws PropertyVetoException;

    @DuckTyped
    List<String> getCiteByList();

    class Duck {
        public static List<String> getCiteByList(CacheCluster me) {
            List<String> result = new ArrayList<>();
            if (me.getCited() != null) {
                for (String name : Arrays.asList(me.getCited().split(","))) {
                    if (!name.trim().isEmpty()) {
                        result.add(name.trim());
                    }
                }
            }
            return result;
        }
    }
}
