/* Stand-in for the application server's NetworkListener config bean: a listener's port and whether it speaks AJP (jk-enabled). */
package com.fensalor.aas.grizzly.config.dom;

import java.beans.PropertyVetoException;
import java.util.List;

import org.jvnet.hk2.config.Attribute;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.Configured;
import org.jvnet.hk2.config.DuckTyped;
import org.jvnet.hk2.config.Element;

@Configured
public interface NetworkListener extends ConfigBeanProxy {

    @Attribute(key = true)
    String getName();

    @Attribute
    String getPort();

    @Attribute(defaultValue = "false")
    String getJkEnabled();
}
