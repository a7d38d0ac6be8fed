/* Stand-in for the application server's CacheInstance config bean: a member of a cache cluster on a node. */
package com.sun.enterprise.config.serverbeans;

import org.jvnet.hk2.config.Dom;
import java.beans.PropertyVetoException;
import java.util.List;

import org.jvnet.hk2.config.Attribute;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.Configured;
import org.jvnet.hk2.config.DuckTyped;
import org.jvnet.hk2.config.Element;

@Configured
public interface CacheInstance extends ConfigBeanProxy {

    @Attribute(key = true)
    String getName();

    void setName(String name) throws PropertyVetoException;

    @Attribute(defaultValue = "0")
    int getPort();

    void setPort(int port) throws PropertyVetoException;

    @Attribute
    String getNodeRef();

    void setNodeRef(String nodeRef) throws PropertyVetoException;

    @Attribute
    String getAgentIp();

    @Attribute
    String getCacheClusterRef();

    void setCacheClusterRef(String cacheClusterRef) throws PropertyVetoException;

    @Attribute(defaultValue = "false")
    boolean isExternal();

    @DuckTyped
    String getRealAgentIp();

    @DuckTyped
    CacheCluster getCacheCluster();

    class Duck {
        public static String getRealAgentIp(CacheInstance me) {
            if (me.getAgentIp() != null && !me.getAgentIp().isEmpty()) {
                return me.getAgentIp();
            }
            Node node = domain(me).getNodeNamed(me.getNodeRef());
            return node == null ? null : node.getNodeHost();
        }

        public static CacheCluster getCacheCluster(CacheInstance me) {
            return domain(me).getCacheClusters().getCacheCluster(me.getCacheClusterRef());
        }

        private static Domain domain(CacheInstance me) {
            return Dom.unwrap(me).getHabitat().getService(Domain.class);
        }
    }
}
