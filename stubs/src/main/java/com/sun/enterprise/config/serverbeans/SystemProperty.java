/* Stand-in for the application server's SystemProperty config bean. */
package com.sun.enterprise.config.serverbeans;

import java.beans.PropertyVetoException;
import java.util.List;

import org.jvnet.hk2.config.Attribute;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.Configured;
import org.jvnet.hk2.config.DuckTyped;
import org.jvnet.hk2.config.Element;

/**
 * Holds one system property, keyed by name, with a settable value.
 */
@Configured
public interface SystemProperty extends ConfigBeanProxy {

    @Attribute(key = true)
    String getName();

    void setName(String name) throws PropertyVetoException;

    @Attribute
    String getValue();

    void setValue(String value) throws PropertyVetoException;
}
