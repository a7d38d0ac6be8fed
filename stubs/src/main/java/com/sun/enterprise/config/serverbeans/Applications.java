/* Stand-in for the application server's Applications config bean: the <application> elements of domain.xml. */
package com.sun.enterprise.config.serverbeans;

import java.beans.PropertyVetoException;
import java.util.List;

import org.jvnet.hk2.config.Attribute;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.Configured;
import org.jvnet.hk2.config.DuckTyped;
import org.jvnet.hk2.config.Element;

@Configured
public interface Applications extends ConfigBeanProxy {

    @Element
    List<Application> getApplication();

    @DuckTyped
    Application getApplication(String name);

    class Duck {
        public static Application getApplication(Applications me, String name) {
            for (Application each : me.getApplication()) {
                if (each.getName().equals(name)) {
                    return each;
                }
            }
            return null;
        }
    }
}
