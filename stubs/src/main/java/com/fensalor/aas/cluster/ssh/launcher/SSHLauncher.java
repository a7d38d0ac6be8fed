/*
 * Stand-in for the application server's SSHLauncher: reaches an SSH node with JSch, from the
 * node's ssh-connector (host, port) and ssh-auth (user, key file and/or password).
 */
package com.fensalor.aas.cluster.ssh.launcher;

import com.fensalor.aas.cluster.ssh.sftp.SFTPClient;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.sun.enterprise.config.serverbeans.Node;
import com.sun.enterprise.config.serverbeans.SshAuth;
import com.sun.enterprise.config.serverbeans.SshConnector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Logger;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

@Service
@PerLookup
public class SSHLauncher {

    private static final int TIMEOUT_MS = 30000;

    private Logger logger;
    private String host;
    private int port;
    private String userName;
    private String keyFile;
    private String password;

    /** Takes the connection settings of the node; nothing is connected yet. */
    public void init(Node node, Logger logger) {
        this.logger = logger;
        SshConnector connector = node.getSshConnector();
        host = connector.getSshHost() != null ? connector.getSshHost() : node.getNodeHost();
        port = Integer.parseInt(connector.getSshPort());
        SshAuth auth = connector.getSshAuth();
        userName = auth.getUserName();
        keyFile = auth.getKeyfile();
        password = auth.getPassword();
    }

    /** An open SFTP channel on a new session; close the client when done. */
    public SFTPClient getSFTPClient() throws JSchException {
        Session session = openSession();
        try {
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(TIMEOUT_MS);
            return new SFTPClient(session, channel);
        } catch (JSchException e) {
            session.disconnect();
            throw e;
        }
    }

    /**
     * Runs the command on the node (each word quoted for the remote shell), appends its standard
     * output and error to output, and returns its exit status.
     */
    public int runCommand(List<String> command, StringBuilder output) throws JSchException, InterruptedException {
        StringBuilder line = new StringBuilder();
        for (String word : command) {
            line.append(line.length() == 0 ? "" : " ").append('\'').append(word.replace("'", "'\\''")).append('\'');
        }
        logger.fine("ssh " + userName + "@" + host + ":" + port + " " + line);
        Session session = openSession();
        try {
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            channel.setCommand(line.toString());
            channel.setInputStream(null);
            channel.setOutputStream(out);
            channel.setErrStream(out);
            channel.connect(TIMEOUT_MS);
            while (!channel.isClosed()) {
                Thread.sleep(50);
            }
            output.append(new String(out.toByteArray(), StandardCharsets.UTF_8));
            channel.disconnect();
            return channel.getExitStatus();
        } finally {
            session.disconnect();
        }
    }

    private Session openSession() throws JSchException {
        JSch jsch = new JSch();
        if (keyFile != null && new File(keyFile).isFile()) {
            jsch.addIdentity(keyFile);
        }
        Session session = jsch.getSession(userName, host, port);
        if (password != null) {
            session.setPassword(password);
        }
        // The nodes are this machine's own loopback servers, whose host keys are made at their start.
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(TIMEOUT_MS);
        return session;
    }
}
