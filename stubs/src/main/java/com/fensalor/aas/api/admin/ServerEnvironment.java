/* Stand-in for the application server's ServerEnvironment: this process is the DAS; its instance root is the domain folder. */
package com.fensalor.aas.api.admin;

import java.io.File;

import org.jvnet.hk2.annotations.Service;

@Service
public class ServerEnvironment {

    public boolean isDas() {
        return true;
    }

    public File getInstanceRoot() {
        return new File(System.getProperty("com.fensalor.aas.instanceRoot"));
    }
}
