/* Stand-in for the application server's ApplicationRef config bean: a reference by name. */
package com.sun.enterprise.config.serverbeans;

import java.beans.PropertyVetoException;
import java.util.List;

import org.jvnet.hk2.config.Attribute;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.Configured;
import org.jvnet.hk2.config.DuckTyped;
import org.jvnet.hk2.config.Element;

@Configured
public interface ApplicationRef extends ConfigBeanProxy {

    @Attribute(key = true)
    String getRef();

    void setRef(String ref) throws PropertyVetoException;
}
