/* Stand-in for the application server's SshAuth config bean: the user and key (or password) of an SSH node. */
package com.sun.enterprise.config.serverbeans;

import java.beans.PropertyVetoException;
import java.util.List;

import org.jvnet.hk2.config.Attribute;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.Configured;
import org.jvnet.hk2.config.DuckTyped;
import org.jvnet.hk2.config.Element;

@Configured
public interface SshAuth extends ConfigBeanProxy {

    @Attribute
    String getUserName();

    @Attribute
    String getKeyfile();

    @Attribute
    String getPassword();
}
