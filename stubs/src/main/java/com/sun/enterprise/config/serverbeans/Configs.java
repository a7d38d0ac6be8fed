/* Stand-in for the application server's Configs config bean: the <config> elements of domain.xml. */
package com.sun.enterprise.config.serverbeans;

import java.beans.PropertyVetoException;
import java.util.List;

import org.jvnet.hk2.config.Attribute;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.Configured;
import org.jvnet.hk2.config.DuckTyped;
import org.jvnet.hk2.config.Element;

@Configured
public interface Configs extends ConfigBeanProxy {

    @Element
    List<Config> getConfig();

    @DuckTyped
    Config getConfig(String name);

    class Duck {
        public static Config getConfig(Configs me, String name) {
            for (Config each : me.getConfig()) {
                if (each.getName().equals(name)) {
                    return each;
                }
            }
            return null;
        }
    }
}
