/* Stand-in for the application server's Config config bean: a named configuration with system properties, listeners and security service. */
package com.sun.enterprise.config.serverbeans;

import com.fensalor.aas.grizzly.config.dom.NetworkConfig;
import java.beans.PropertyVetoException;
import java.util.List;

import org.jvnet.hk2.config.Attribute;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.Configured;
import org.jvnet.hk2.config.DuckTyped;
import org.jvnet.hk2.config.Element;

@Configured
public interface Config extends ConfigBeanProxy {

    @Attribute(key = true)
    String getName();

    @Element
    List<SystemProperty> getSystemProperty();

    @Element
    NetworkConfig getNetworkConfig();

    @Element
    SecurityService getSecurityService();

    @DuckTyped
    SystemProperty getSystemProperty(String name);

    @DuckTyped
    String getSystemPropertyValue(String name);

    class Duck {
        public static SystemProperty getSystemProperty(Config me, String name) {
            for (SystemProperty property : me.getSystemProperty()) {
                if (property.getName().equals(name)) {
                    return property;
                }
            }
            return null;
        }

        public static String getSystemPropertyValue(Config me, String name) {
            SystemProperty property = getSystemProperty(me, name);
            return property == null ? null : property.getValue();
        }
    }
}
