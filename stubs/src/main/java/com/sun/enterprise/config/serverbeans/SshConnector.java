/* Stand-in for the application server's SshConnector config bean: how an SSH node is reached. */
package com.sun.enterprise.config.serverbeans;

import java.beans.PropertyVetoException;
import java.util.List;

import org.jvnet.hk2.config.Attribute;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.Configured;
import org.jvnet.hk2.config.DuckTyped;
import org.jvnet.hk2.config.Element;

@Configured
public interface SshConnector extends ConfigBeanProxy {

    @Attribute
    String getSshHost();

    @Attribute(defaultValue = "22")
    String getSshPort();

    @Element
    SshAuth getSshAuth();
}
