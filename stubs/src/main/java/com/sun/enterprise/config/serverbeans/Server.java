/* Stand-in for the application server's Server config bean: the DAS "server" or an instance; isRunning reads the stand-in's running state. */
package com.sun.enterprise.config.serverbeans;

import com.fensalor.aas.das.RunningInstances;

import org.jvnet.hk2.config.Dom;
import java.beans.PropertyVetoException;
import java.util.List;

import org.jvnet.hk2.config.Attribute;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.Configured;
import org.jvnet.hk2.config.DuckTyped;
import org.jvnet.hk2.config.Element;

/**
 * Exposes a server's attributes and elements, and derives from its name whether it is running,
 * whether it is an instance, and which cluster lists it in its server refs, giving null when none
 * does.
 */
@Configured
public interface Server extends ConfigBeanProxy {

    @Attribute(key = true)
    String getName();

    void setName(String name) throws PropertyVetoException;

    @Attribute
    String getConfigRef();

    void setConfigRef(String configRef) throws PropertyVetoException;

    @Attribute
    String getNodeRef();

    void setNodeRef(String nodeRef) throws PropertyVetoException;

    @Attribute(defaultValue = "100")
    String getLbWeight();

    void setLbWeight(String lbWeight) throws PropertyVetoException;

    @Element
    List<SystemProperty> getSystemProperty();

    @Element
    List<ApplicationRef> getApplicationRef();

    @DuckTyped
    SystemProperty getSystemProperty(String name);

    @DuckTyped
    boolean isRunning();

    @DuckTyped
    boolean isInstance();

    @DuckTyped
    Cluster getCluster();

    class Duck {
        public static SystemProperty getSystemProperty(Server me, String name) {
            for (SystemProperty property : me.getSystemProperty()) {
                if (property.getName().equals(name)) {
                    return property;
                }
            }
            return null;
        }

        public static boolean isRunning(Server me) {
            return "server".equals(me.getName()) || RunningInstances.isRunning(me.getName());
        }

        public static boolean isInstance(Server me) {
            return !"server".equals(me.getName());
        }

        public static Cluster getCluster(Server me) {
            Domain domain = Dom.unwrap(me).getHabitat().getService(Domain.class);
            for (Cluster cluster : domain.getClusters().getCluster()) {
                for (ServerRef ref : cluster.getServerRef()) {
                    if (ref.getRef().equals(me.getName())) {
                        return cluster;
                    }
                }
            }
            return null;
        }
    }
}
