/* Stand-in for the application server's Domain config bean: the root of domain.xml, with the lookups by name. */
package com.sun.enterprise.config.serverbeans;

import java.util.ArrayList;
import java.beans.PropertyVetoException;
import java.util.List;

import org.jvnet.hk2.config.Attribute;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.Configured;
import org.jvnet.hk2.config.DuckTyped;
import org.jvnet.hk2.config.Element;

@Configured
public interface Domain extends ConfigBeanProxy {

    @Element
    Applications getApplications();

    @Element
    CacheClusters getCacheClusters();

    @Element
    CacheInstances getCacheInstances();

    @Element
    Nodes getNodes();

    @Element
    Servers getServers();

    @Element
    Clusters getClusters();

    @Element
    Configs getConfigs();

    @DuckTyped
    Node getNodeNamed(String name);

    @DuckTyped
    Server getServerNamed(String name);

    @DuckTyped
    Cluster getClusterNamed(String name);

    @DuckTyped
    Config getConfigNamed(String name);

    @DuckTyped
    List<Server> getInstancesOnNode(String nodeName);

    class Duck {
        public static Node getNodeNamed(Domain me, String name) {
            return me.getNodes().getNode(name);
        }

        public static Server getServerNamed(Domain me, String name) {
            return me.getServers().getServer(name);
        }

        public static Cluster getClusterNamed(Domain me, String name) {
            return me.getClusters().getCluster(name);
        }

        public static Config getConfigNamed(Domain me, String name) {
            return me.getConfigs().getConfig(name);
        }

        public static List<Server> getInstancesOnNode(Domain me, String nodeName) {
            List<Server> result = new ArrayList<>();
            for (Server server : me.getServers().getServer()) {
                if (nodeName != null && nodeName.equals(server.getNodeRef())) {
                    result.add(server);
                }
            }
            return result;
        }
    }
}
