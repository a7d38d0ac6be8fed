/* Stand-in for the application server's Node config bean: a host where instances live (type CONFIG is local, SSH is reached over SSH). */
package com.sun.enterprise.config.serverbeans;

import java.io.File;
import java.beans.PropertyVetoException;
import java.util.List;

import org.jvnet.hk2.config.Attribute;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.Configured;
import org.jvnet.hk2.config.DuckTyped;
import org.jvnet.hk2.config.Element;

@Configured
public interface Node extends ConfigBeanProxy {

    @Attribute(key = true)
    String getName();

    void setName(String name) throws PropertyVetoException;

    @Attribute(defaultValue = "CONFIG")
    String getType();

    @Attribute
    String getNodeHost();

    @Attribute
    String getInstallDir();

    @Attribute
    String getNodeDir();

    /** The node agent's port. */
    @Attribute
    String getPort();

    @Element
    SshConnector getSshConnector();

    @DuckTyped
    boolean isLocal();

    @DuckTyped
    String getNodeDirAbsolute();

    class Duck {
        public static boolean isLocal(Node me) {
            return "CONFIG".equals(me.getType());
        }

        public static String getNodeDirAbsolute(Node me) {
            return me.getNodeDir() == null ? null : new File(me.getNodeDir()).getAbsolutePath();
        }
    }
}
