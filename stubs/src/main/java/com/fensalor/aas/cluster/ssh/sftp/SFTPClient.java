/* Stand-in for the application server's SFTPClient: an open SFTP channel of one JSch session to an SSH node. */
package com.fensalor.aas.cluster.ssh.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

public class SFTPClient {

    private final Session session;
    private final ChannelSftp sftpChannel;

    public SFTPClient(Session session, ChannelSftp sftpChannel) {
        this.session = session;
        this.sftpChannel = sftpChannel;
    }

    /** Whether the remote path names a file or folder; other SFTP errors are thrown. */
    public boolean exists(String path) throws SftpException {
        try {
            sftpChannel.stat(path);
            return true;
        } catch (SftpException e) {
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                return false;
            }
            throw e;
        }
    }

    public ChannelSftp getSftpChannel() {
        return sftpChannel;
    }

    /** Closes the channel and its session. */
    public void close() {
        sftpChannel.disconnect();
        session.disconnect();
    }
}
