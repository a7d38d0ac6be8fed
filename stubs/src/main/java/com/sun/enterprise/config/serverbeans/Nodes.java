/* Stand-in for the application server's Nodes config bean: the <node> elements of domain.xml. */
package com.sun.enterprise.config.serverbeans;

import java.beans.PropertyVetoException;
import java.util.List;

import org.jvnet.hk2.config.Attribute;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.Configured;
import org.jvnet.hk2.config.DuckTyped;
import org.jvnet.hk2.config.Element;

/**
 * Looks up a node by scanning the node list for the first matching name, giving null when none
 * matches.
 */
@Configured
public interface Nodes extends ConfigBeanProxy {

    @Element
    List<Node> getNode();

    @DuckTyped
    Node getNode(String name);

    class Duck {
        public static Node getNode(Nodes me, String name) {
            for (Node each : me.getNode()) {
                if (each.getName().equals(name)) {
                    return each;
                }
            }
            return null;
        }
    }
}
