/* Stand-in for the application server's Application config bean: an application, whose properties hold its session settings. */
package com.sun.enterprise.config.serverbeans;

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
public interface Application extends ConfigBeanProxy, PropertyBag {

    @Attribute(key = true)
    String getName();

    @Element
    List<Property> getProperty();
}
