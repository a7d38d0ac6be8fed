/* Stand-in for the application server's Servers config bean: the <server> elements of domain.xml. */
package com.sun.enterprise.config.serverbeans;

import java.beans.PropertyVetoException;
import java.util.List;

import org.jvnet.hk2.config.Attribute;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.Configured;
import org.jvnet.hk2.config.DuckTyped;
import org.jvnet.hk2.config.Element;

/**
 * Looks up a server by scanning the server list for the first matching name, giving null when none
 * matches.
 */
@Configured
public interface Servers extends ConfigBeanProxy {

    @Element
    List<Server> getServer();

    @DuckTyped
    Server getServer(String name);

    class Duck {
        public static Server getServer(Servers me, String name) {
            for (Server each : me.getServer()) {
                if (each.getName().equals(name)) {
                    return each;
                }
            }
            return null;
        }
    }
}
