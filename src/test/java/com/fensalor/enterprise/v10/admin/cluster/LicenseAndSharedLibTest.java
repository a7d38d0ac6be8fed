/*
 * Exercises the get-license and delete-shared-lib-jars admin commands, and the static SFTP delete
 * helper, against a sample domain with local instances and one instance reached over SSH. Each
 * test gets a fresh temporary folder and an SSH node rule built on it. ssh.start() brings up a DAS
 * that can reach the SSH node, while SampleDomain.start(tmp) starts one without it. The DAS, the
 * local node installs and the SSH node install all live under SampleDomain.root(), so assertions
 * check both local and remote effects by reading that one disk.
 */
package com.fensalor.enterprise.v10.admin.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.admin.ServerEnvironment;
import com.fensalor.aas.cluster.ssh.launcher.SSHLauncher;
import com.fensalor.aas.cluster.ssh.sftp.SFTPClient;
import com.fensalor.aas.das.Das;
import com.fensalor.aas.das.SampleDomain;
import com.sun.enterprise.config.serverbeans.Domain;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.glassfish.hk2.utilities.AbstractActiveDescriptor;
import org.glassfish.hk2.utilities.BuilderHelper;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseAndSharedLibTest {

    /**
     * tmp must exist before ssh is built, and field initialisers run in declaration order, so
     * SshNode receives an already constructed TemporaryFolder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public SshNode ssh = new SshNode(tmp);

    /** The library folders of the DAS and of instance1, instance2 (local nodes) and instance3 (SSH node). */
    private static List<Path> libFolders() {
        // The list order is relied on by index elsewhere: 0 is the DAS, 1 is instance1 on a local
        // node, and 3 is instance3 on the SSH node.
        Path d = SampleDomain.root();
        return Arrays.asList(d.resolve("lib/shared/mylib"),
                d.resolve("install/aas/nodes/localhost-mydomain/instance1/lib/shared/mylib"),
                d.resolve("install/aas/nodes/agent-node/instance2/lib/shared/mylib"),
                d.resolve("ssh-install/aas/nodes/ssh-node/instance3/lib/shared/mylib"));
    }

    /**
     * Polls at most 200 times at 50 ms, about 10 seconds, so a deletion on an instance that lands
     * after the command has reported back still passes; it fails with the path as the message if
     * the file outlives the wait.
     */
    private static void awaitGone(Path path) throws InterruptedException {
        for (int i = 0; i < 200 && Files.exists(path); i++) {
            Thread.sleep(50);
        }
        assertFalse(path.toString(), Files.exists(path));
    }

    @Test
    public void getLicenseReadsTheDasInstallAndTheSshNodeOverSftp() throws Exception {
        Das das = ssh.start();
        // The DAS's license text names the local node localhost-mydomain, while the SSH node's
        // copy is read from its own install.
        String server = das.run("get-license --nodeName server").getExtraProperties().getProperty("licenseStr");
        assertTrue(server.contains("<node>localhost-mydomain</node>"));
        String node = das.run("get-license --nodeName ssh-node").getExtraProperties().getProperty("licenseStr");
        assertTrue(node.contains("<node>ssh-node</node>"));

        // Once the SSH install's license.xml is gone, the command leaves licenseStr unset rather
        // than failing, so the property reads as null.
        Files.delete(SampleDomain.root().resolve("ssh-install/aas/license.xml"));
        assertNull(das.run("get-license --nodeName ssh-node").getExtraProperties().getProperty("licenseStr"));
    }

    @Test
    public void deleteSharedLibJarsRemovesJarsThenTheLibraryFromDasAndEveryNode() throws Exception {
        Das das = ssh.start();
        // Jar names are colon separated; a.jar and b.jar must vanish in all four folders while
        // c.jar stays, showing that only the named jars are removed.
        ActionReport jars = das.run("delete-shared-lib-jars --libName mylib --jarNames a.jar:b.jar");
        assertEquals(ActionReport.ExitCode.SUCCESS, jars.getActionExitCode());
        for (Path lib : libFolders()) {
            awaitGone(lib.resolve("a.jar"));
            awaitGone(lib.resolve("b.jar"));
            assertTrue(Files.exists(lib.resolve("c.jar")));
        }
        // With deleteAll the mylib folder itself goes, but its parent lib/shared must survive in
        // every location.
        das.run("delete-shared-lib-jars --libName mylib --deleteAll=true");
        for (Path lib : libFolders()) {
            awaitGone(lib);
            assertTrue(Files.isDirectory(lib.getParent()));
        }
    }

    @Test
    public void deleteSharedLibJarsReportsWhatAnInstanceFailedToDelete() throws Exception {
        Das das = ssh.start();
        Path local = libFolders().get(1);
        Path remote = libFolders().get(3);
        // A non-empty directory named d.jar cannot be removed like a file, so deletion fails on
        // instance1 and instance3 but not on instance2, where nothing was created. The message is
        // one "<jar> delete failed in <instance> | " entry per failing instance, in that order.
        Files.createDirectories(local.resolve("d.jar/x"));
        Files.createDirectories(remote.resolve("d.jar/x"));
        ActionReport jars = das.run("delete-shared-lib-jars --libName mylib --jarNames d.jar");
        assertEquals(ActionReport.ExitCode.FAILURE, jars.getActionExitCode());
        String message = jars.getMessage(); // the SFTP server's words for a directory that rm refuses
        // Only the prefix and suffix are checked because the text between them comes from the SFTP
        // server.
        assertTrue(message, message.startsWith("d.jar delete failed in instance1 | ") && message.endsWith(" in instance3 | "));

        // The link sits only in the remote library, so instance3 is the single failure named and
        // its folder is left in place.
        Files.createSymbolicLink(remote.resolve("link"), tmp.newFolder("empty").toPath()); // rmdir fails on it
        ActionReport all = das.run("delete-shared-lib-jars --libName mylib --deleteAll=true");
        assertEquals("mylib delete failed in instance3 | ", all.getMessage());
        assertTrue(Files.exists(remote));
    }

    @Test
    public void deleteSharedLibJarsRefusesClimbingNamesAndRunsOnlyOnTheDas() throws Exception {
        Das das = SampleDomain.start(tmp);
        // A jar name that climbs out of the library is refused before anything is deleted, so
        // a.jar from the same list still exists afterwards.
        ActionReport climbing = das.run("delete-shared-lib-jars --libName mylib --jarNames a.jar:../../x.jar");
        assertEquals("Invalid shared lib or jar name", climbing.getMessage());
        assertEquals("Invalid shared lib or jar name",
                das.run("delete-shared-lib-jars --libName ../sharedX --deleteAll=true").getMessage());
        assertTrue(Files.exists(libFolders().get(0).resolve("a.jar")));

        // A constant ServerEnvironment that reports isDas() false, registered with ranking 10,
        // outranks the existing service, so the command sees itself on a non-DAS server and must
        // refuse without touching a.jar.
        AbstractActiveDescriptor<ServerEnvironment> instance = BuilderHelper.createConstantDescriptor(
                new ServerEnvironment() {
                    @Override
                    public boolean isDas() {
                        return false;
                    }
                }, null, ServerEnvironment.class);
        instance.setRanking(10);
        ServiceLocatorUtilities.addOneDescriptor(das.getLocator(), instance);
        ActionReport notDas = das.run("delete-shared-lib-jars --libName mylib --jarNames a.jar");
        assertEquals(ActionReport.ExitCode.FAILURE, notDas.getActionExitCode());
        assertEquals("This command can only be run on the DAS.", notDas.getMessage());
        assertTrue(Files.exists(libFolders().get(0).resolve("a.jar")));
    }

    @Test
    public void remoteDeleteFileRemovesAFileAnEmptyFolderAndATree() throws Exception {
        Das das = ssh.start();
        SSHLauncher launcher = das.getLocator().getService(SSHLauncher.class);
        // The launcher has to be initialised with the ssh-node before getSFTPClient can hand out a
        // client for that node.
        launcher.init(das.getLocator().getService(Domain.class).getNodeNamed("ssh-node"), Logger.getLogger("test"));
        Path base = tmp.newFolder("remote").toPath();
        Path file = Files.write(base.resolve("f.jar"), new byte[] {1});
        Path empty = Files.createDirectories(base.resolve("empty"));
        Path tree = Files.createDirectories(base.resolve("tree/sub/deeper"));
        Files.write(tree.resolve("g.jar"), new byte[] {1});
        Files.write(base.resolve("tree/h.jar"), new byte[] {1});
        SFTPClient client = launcher.getSFTPClient();
        try {
            // Covers a regular file, an empty folder and a tree holding files two levels deep;
            // each must return true and disappear, while a missing path returns false. The finally
            // block closes the client even when an assertion fails.
            for (Path path : Arrays.asList(file, empty, base.resolve("tree"))) {
                assertTrue(path.toString(), DeleteSharedLibJarsCommand.remoteDeleteFile(client, path.toString()));
                assertFalse(path.toString(), Files.exists(path));
            }
            assertFalse(DeleteSharedLibJarsCommand.remoteDeleteFile(client, base.resolve("missing").toString()));
        } finally {
            client.close();
        }
    }
}
