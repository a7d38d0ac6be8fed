/* Stand-in for the application server's SFTPClient (skeleton, filled by the SSH work). */
package com.fensalor.aas.cluster.ssh.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

public class SFTPClient {
    public boolean exists(String path) throws SftpException { throw new UnsupportedOperationException(); }
    public ChannelSftp getSftpChannel() { throw new UnsupportedOperationException(); }
    public void close() { }
}
