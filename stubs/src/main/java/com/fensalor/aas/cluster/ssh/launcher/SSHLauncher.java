/* Stand-in for the application server's SSHLauncher (skeleton, filled by the SSH work). */
package com.fensalor.aas.cluster.ssh.launcher;

import com.fensalor.aas.cluster.ssh.sftp.SFTPClient;
import com.sun.enterprise.config.serverbeans.Node;

import java.util.List;
import java.util.logging.Logger;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

@Service
@PerLookup
public class SSHLauncher {
    public void init(Node node, Logger logger) { }
    public SFTPClient getSFTPClient() throws Exception { throw new UnsupportedOperationException(); }
    public int runCommand(List<String> command, StringBuilder output) throws Exception { throw new UnsupportedOperationException(); }
}
