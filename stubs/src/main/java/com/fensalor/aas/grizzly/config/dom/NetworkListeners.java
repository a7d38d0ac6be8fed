/* Stand-in for the application server's NetworkListeners config bean. */
package com.fensalor.aas.grizzly.config.dom;

import java.beans.PropertyVetoException;
import java.util.List;

import org.jvnet.hk2.config.Attribute;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.Configured;
import org.jvnet.hk2.config.DuckTyped;
import org.jvnet.hk2.config.Element;

@Configured
public interface NetworkListeners extends ConfigBeanProxy {

    @Element
    List<NetworkListener> getNetworkListener();
}
