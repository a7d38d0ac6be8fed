/*
 * Covers the create-snapshot, delete-snapshot and download-snapshot commands. Snapshots are
 * created under snapshots in the domain root, with names that end in a 14-digit timestamp.
 * Downloads copy from instance3's snapshots folder on the SSH node into
 * collected-snapshots/instance3 under the same root. The delete and download tests also check that
 * names reaching outside the snapshots folder are refused and leave the outside files alone.
 */
package com.fensalor.enterprise.v10.admin.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.das.Das;
import com.fensalor.aas.das.SampleDomain;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SnapshotCommandsTest {

    /**
     * tmp is declared first because SshNode takes it in its constructor and field initialisers run
     * in order.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public SshNode ssh = new SshNode(tmp);

    private static String read(Path file) throws Exception {
        // Decoded as UTF-8 so dump text compares as written.
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    public void createSnapshotWritesAThreadDumpAndRejectsAnUnknownType() throws Exception {
        Das das = SampleDomain.start(tmp);
        das.run("create-snapshot --target instance1"); // not running: sent nowhere, nothing dumped here
        // No snapshots folder appears at all, showing the DAS wrote nothing for the stopped
        // instance.
        assertFalse(Files.exists(SampleDomain.root().resolve("snapshots")));
        // Without --snapshotType the parameter's defaultValue, threadSnapshot, applies.
        ActionReport report = das.run("create-snapshot --target server");
        String name = report.getExtraProperties().getProperty("snapshotName");
        // The dump holds the current test thread in the form "\"name\" Id=", which is how
        // ThreadInfo.toString begins, so the file is a real thread dump of this JVM.
        assertTrue(name, name.matches("线程快照_\\d{14}\\.txt"));
        assertTrue(read(SampleDomain.root().resolve("snapshots").resolve(name)).contains("\"" + Thread.currentThread().getName() + "\" Id="));

        ActionReport unknown = das.run("create-snapshot --target server --snapshotType fooSnapshot");
        assertEquals(ActionReport.ExitCode.FAILURE, unknown.getActionExitCode());
        assertEquals("Can not find snapshotType", unknown.getMessage());
    }

    @Test
    public void processSnapshotPutsBothDumpsOfOneTimeInAFolderNamedAfterIt() throws Exception {
        Das das = SampleDomain.start(tmp);
        // A process snapshot is a folder, and the timestamp in its name is reused by both files
        // inside it.
        String name = das.run("create-snapshot --target server --snapshotType processSnapshot")
                .getExtraProperties().getProperty("snapshotName");
        assertTrue(name, name.matches("进程快照_\\d{14}"));
        String time = name.substring("进程快照_".length());
        File folder = SampleDomain.root().resolve("snapshots").resolve(name).toFile();
        String[] files = folder.list();
        Arrays.sort(files);
        // After sorting, files[0] is the heap dump, whose first 12 bytes must be the HPROF header
        // text.
        assertEquals(Arrays.asList("堆内存快照_" + time + ".hprof", "线程快照_" + time + ".txt"), Arrays.asList(files));
        byte[] head = Arrays.copyOf(Files.readAllBytes(folder.toPath().resolve(files[0])), 12);
        assertEquals("JAVA PROFILE", new String(head, StandardCharsets.US_ASCII));
    }

    @Test
    public void deleteSnapshotCountsTwoDeletedAndOneOutside() throws Exception {
        Das das = SampleDomain.start(tmp);
        // a is a file and b is a non-empty folder, both inside snapshots, while x sits one level
        // up. From "a:b:../x", a and b count as two successes and ../x as one failure, and x
        // survives.
        Path snapshots = Files.createDirectories(SampleDomain.root().resolve("snapshots"));
        Files.write(snapshots.resolve("a"), new byte[] {1});
        Files.write(Files.createDirectories(snapshots.resolve("b")).resolve("t.txt"), new byte[] {1});
        Files.write(SampleDomain.root().resolve("x"), new byte[] {1});
        ActionReport report = das.run("delete-snapshot --target server --snapshotNames a:b:../x");
        Map<?, ?> result = (Map<?, ?>) report.getExtraProperties().get("result");
        assertEquals(2, result.get("successCount"));
        assertEquals(1, result.get("failCount"));
        assertEquals(0, snapshots.toFile().list().length);
        assertTrue(Files.exists(SampleDomain.root().resolve("x")));
    }

    @Test
    public void isWithinNormalizesAndComparesWholeNamesAndRejectsUnparsableOnes() throws Exception {
        // d/../in normalises to in and is deleted. ../snapshotsX/f starts with the same characters
        // as snapshots but lies in a sibling folder; it fails along with the absolute path and the
        // name with a NUL that cannot be parsed as a path, giving 1 success and 3 failures.
        Das das = SampleDomain.start(tmp);
        Path snapshots = Files.createDirectories(SampleDomain.root().resolve("snapshots"));
        Files.write(snapshots.resolve("in"), new byte[] {1});
        Files.createDirectories(snapshots.resolve("d"));
        Path sibling = Files.write(Files.createDirectories(SampleDomain.root().resolve("snapshotsX")).resolve("f"), new byte[] {1});
        Path absolute = Files.write(tmp.newFile("abs").toPath(), new byte[] {1});
        ActionReport report = das.run("delete-snapshot --target server --snapshotNames "
                + "d/../in:../snapshotsX/f:" + absolute + ":bad\0name");
        Map<?, ?> result = (Map<?, ?>) report.getExtraProperties().get("result");
        assertEquals(1, result.get("successCount"));
        assertEquals(3, result.get("failCount"));
        assertFalse(Files.exists(snapshots.resolve("in")));
        assertTrue(Files.exists(sibling) && Files.exists(absolute));
    }

    @Test
    public void downloadSnapshotCopiesAFileOrAFolderFromTheSshNodeOnce() throws Exception {
        Das das = ssh.start();
        Path collected = SampleDomain.root().resolve("collected-snapshots/instance3");
        // A single file is copied, and the url property reports the local copy's path.
        ActionReport file = das.run("download-snapshot --instanceName instance3 --snapshotName 线程快照_20240101120000.txt");
        Path copy = collected.resolve("线程快照_20240101120000.txt");
        assertEquals(copy.toString(), file.getExtraProperties().getProperty("url"));
        assertTrue(read(copy).startsWith("\"main\" Id=1"));

        // A folder snapshot is copied as a folder together with the file inside it.
        ActionReport folder = das.run("download-snapshot --instanceName instance3 --snapshotName 进程快照_20240101120000");
        Path dir = collected.resolve("进程快照_20240101120000");
        assertEquals(dir.toString(), folder.getExtraProperties().getProperty("url"));
        assertTrue(Files.isRegularFile(dir.resolve("线程快照_20240101120000.txt")));

        // The local copy is overwritten and the download repeated; it still reads "local", so an
        // existing copy is not fetched again.
        Files.write(copy, "local".getBytes(StandardCharsets.UTF_8));
        das.run("download-snapshot --instanceName instance3 --snapshotName 线程快照_20240101120000.txt");
        assertEquals("local", read(copy));

        // A name that climbs out of the snapshots folder is refused, with the name quoted in the
        // message.
        ActionReport climbing = das.run("download-snapshot --instanceName instance3 --snapshotName ../x");
        assertEquals(ActionReport.ExitCode.FAILURE, climbing.getActionExitCode());
        assertEquals("Invalid snapshot name: ../x", climbing.getMessage());
    }

    @Test
    public void downloadSnapshotKeepsNoFolderCopyThatFailedMidway() throws Exception {
        Das das = ssh.start();
        Files.createDirectories(SampleDomain.root().resolve("ssh-install/aas/nodes/ssh-node/instance3/snapshots/进程快照_20240101120000/sub"));
        for (int run = 0; run < 2; run++) { // a directory inside is not copied, so each run fails
            ActionReport report = das.run("download-snapshot --instanceName instance3 --snapshotName 进程快照_20240101120000");
            assertEquals(ActionReport.ExitCode.FAILURE, report.getActionExitCode());
        }
        // Neither failed run leaves a partial folder behind, so a failure never passes for a
        // completed download.
        assertFalse(Files.exists(SampleDomain.root().resolve("collected-snapshots/instance3/进程快照_20240101120000")));
    }
}
