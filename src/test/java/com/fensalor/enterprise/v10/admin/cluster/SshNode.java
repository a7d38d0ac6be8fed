/*
 * Sets up a test domain whose SSH node can really be reached. start() makes an RSA key pair and
 * serves its public half through an SSH server with SFTP. It then copies the sample domain into
 * the temporary folder, stores the private half there, points domain.xml at the server's port and
 * starts the DAS on that copy. As a JUnit ExternalResource, after() stops the server once the test
 * ends. The TemporaryFolder passed in must already be created, since start() makes folders in it.
 */
package com.fensalor.enterprise.v10.admin.cluster;

import com.fensalor.aas.das.Das;
import com.fensalor.aas.das.SampleDomain;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * The sample domain's SSH node served by an in-process SSH/SFTP server on a free loopback port:
 * the copy's ssh-node points at it, with a key pair made for the run as its keyfile.
 */
public class SshNode extends ExternalResource {

    private final TemporaryFolder tmp;
    /**
     * Null until start() runs; after() checks for that, so a test that never started the node has
     * nothing to stop.
     */
    private SshServer server;

    public SshNode(TemporaryFolder tmp) {
        this.tmp = tmp;
    }

    public Das start() throws Exception {
        Path keys = tmp.newFolder("keys").toPath();
        KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        key.writePublicKey(keys.resolve("authorized_keys").toString(), "test");
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port; getPort() gives the bound one only after
        // start(), and that value is written into domain.xml below.
        server.setPort(0);
        // The host key is generated for this run, so clients cannot know it in advance.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only the generated key is accepted, since the authorized_keys file holds just its public
        // half.
        server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(keys.resolve("authorized_keys")));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.start();
        File dir = SampleDomain.copy(tmp);
        File ssh = new File(dir, "config/ssh");
        ssh.mkdirs();
        // The private half is written as id_rsa under the copied domain's config/ssh.
        key.writePrivateKey(new File(ssh, "id_rsa").getPath());
        Path xml = dir.toPath().resolve("config/domain.xml");
        String text = new String(Files.readAllBytes(xml), StandardCharsets.UTF_8);
        // Replaces the sample's fixed port with the bound one, which is why the server had to
        // start first; only the exact text ssh-port="2222" is matched, so any other value is left
        // as it is.
        Files.write(xml, text.replace("ssh-port=\"2222\"", "ssh-port=\"" + server.getPort() + "\"").getBytes(StandardCharsets.UTF_8));
        // The DAS reads domain.xml only here, so it sees the edited port.
        return Das.start(dir);
    }

    @Override
    protected void after() {
        try {
            if (server != null) {
                // With true the server closes at once instead of waiting for open sessions to end.
                server.stop(true);
            }
        } catch (Exception e) {
            // Wrapped because after() cannot throw a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
