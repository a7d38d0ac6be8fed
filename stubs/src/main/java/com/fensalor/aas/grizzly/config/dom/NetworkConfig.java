/* Stand-in for the application server's NetworkConfig config bean. */
package com.fensalor.aas.grizzly.config.dom;

import java.beans.PropertyVetoException;
import java.util.List;

import org.jvnet.hk2.config.Attribute;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.Configured;
import org.jvnet.hk2.config.DuckTyped;
import org.jvnet.hk2.config.Element;

@Configured
public interface NetworkConfig extends ConfigBeanProxy {

    @Element
    NetworkListeners getNetworkListeners();

    @DuckTyped
    NetworkListener getNetworkListener(String name);

    class Duck {
        public static NetworkListener getNetworkListener(NetworkConfig me, String name) {
            for (NetworkListener listener : me.getNetworkListeners().getNetworkListener()) {
                if (listener.getName().equals(name)) {
                    return listener;
                }
            }
            return null;
        }
    }
}
