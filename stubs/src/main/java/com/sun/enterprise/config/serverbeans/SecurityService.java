/* Stand-in for the application server's SecurityService config bean: the security service, whose properties bound the audit log. */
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
public interface SecurityService extends ConfigBeanProxy, PropertyBag {

    @Element
    List<Property> getProperty();
}
