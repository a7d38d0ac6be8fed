/* Stand-in for the application server's Cluster config bean: a server cluster with its instances, applications and properties. */
package com.sun.enterprise.config.serverbeans;

import java.util.ArrayList;

import org.jvnet.hk2.config.Dom;
import org.jvnet.hk2.config.types.Property;
import org.jvnet.hk2.config.types.PropertyBag;
import java.beans.PropertyVetoException;
import java.util.List;

import org.jvnet.hk2.config.Attribute;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.Configured;
import org.jvnet.hk2.config.DuckTyped;
import org.jvnet.hk2.config.Element;

@Configured
public interface Cluster extends ConfigBeanProxy, PropertyBag {

    @Attribute(key = true)
    String getName();

    void setName(String name) throws PropertyVetoException;

    @Attribute
    String getConfigRef();

    @Attribute
    String getCacheClusterRef();

    void setCacheClusterRef(String cacheClusterRef) throws PropertyVetoException;

    @Element
    List<ServerRef> getServerRef();

    @Element
    List<ApplicationRef> getApplicationRef();

    @Element
    List<Property> getProperty();

    @DuckTyped
    List<Server> getInstances();

    class Duck {
        public static List<Server> getInstances(Cluster me) {
            Domain domain = Dom.unwrap(me).getHabitat().getService(Domain.class);
            List<Server> result = new ArrayList<>();
            for (ServerRef ref : me.getServerRef()) {
                Server server = domain.getServerNamed(ref.getRef());
                if (server != null) {
                    result.add(server);
                }
            }
            return result;
        }
    }
}
