/*
 * Copies one snapshot from a remote instance over SFTP into
 * <instanceRoot>/collected-snapshots/<instance> on the DAS and returns the local path as the "url"
 * extra property. The instance's node is looked up in the domain, and only remote SSH nodes are
 * copied from; other nodes end with SUCCESS and no url. A snapshot is treated as a single file or
 * as a one-level folder, depending on the size of its ls listing. A copy already present locally
 * is reused, and a copy that fails midway is deleted.
 */
package com.fensalor.enterprise.v10.admin.cluster;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.Param;
import com.fensalor.aas.api.admin.AdminCommand;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.fensalor.aas.api.admin.RestEndpoint;
import com.fensalor.aas.api.admin.RestEndpoints;
import com.fensalor.aas.cluster.ssh.launcher.SSHLauncher;
import com.fensalor.aas.cluster.ssh.sftp.SFTPClient;
import com.fensalor.aas.config.support.CommandTarget;
import com.fensalor.aas.config.support.TargetType;
import com.fensalor.enterprise.v10.admin.cluster.snapshot.utils.SnapshotFileUtils;
import com.jcraft.jsch.ChannelSftp;
import com.sun.enterprise.config.serverbeans.Domain;
import com.sun.enterprise.config.serverbeans.Node;
import com.sun.enterprise.config.serverbeans.Server;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import javax.inject.Inject;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

@Service(name = "download-snapshot")
@PerLookup
@TargetType({CommandTarget.DAS})
@RestEndpoints({
        @RestEndpoint(configBean=Domain.class,
                opType=RestEndpoint.OpType.POST,
                path="download-snapshot",
                description="download-snapshot")
})
public class DownloadSnapshot implements AdminCommand {

    private ActionReport report;
    private Logger logger;

    @Param(name="instanceName")
    String instanceName;
    @Param(name="snapshotName")
    String snapshotName;

    @Inject
    private Domain domain;
    @Inject
    private SSHLauncher sshL;

    @Override
    public void execute(AdminCommandContext ctx) {
        report = ctx.getActionReport();
        logger = ctx.getLogger();

        // The base is a relative path used only for this check: "a/../../x" normalizes to "x",
        // outside "snapshots", and is rejected before any connection is made.
        if (!isWithin("snapshots", snapshotName)) {
            String msg = "Invalid snapshot name: " + snapshotName;
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            logger.warning(msg);
            report.setMessage(msg);
            return;
        }
        SFTPClient sftpClient = null;
        String url = "";
        // Holds the local file or folder being written. It is set just before a copy and cleared
        // once the copy completes, so the catch deletes only unfinished copies.
        File partial = null;
        try {
            Server instance = domain.getServerNamed(instanceName);
            String serverNode = instance.getNodeRef();
            Node node = domain.getNodes().getNode(serverNode);
            if (!node.isLocal()) {
                if(node.getType().equals("SSH")) {
                    sshL.init(node, logger);
                    sftpClient = sshL.getSFTPClient();
                    // Remote location, e.g. installDir /opt/x, node n1, instance i1 and snapshot s
                    // give /opt/x/aas/nodes/n1/i1/snapshots/s.
                    String targetDir = node.getInstallDir() + File.separator + "aas" + File.separator + "nodes"
                            + File.separator + serverNode + File.separator + instanceName + File.separator
                            + "snapshots" + File.separator + snapshotName;
                    if (sftpClient.exists(targetDir)) {
                        ChannelSftp sftp = sftpClient.getSftpChannel();
                        Vector<ChannelSftp.LsEntry> entries = sftp.ls(targetDir);
                        // One entry means a plain file. A folder also lists "." and "..", so more
                        // than two entries means a non-empty folder.
                        if (entries.size() == 1 ) {
                            File dir = new File(System.getProperty("com.fensalor.aas.instanceRoot") + File.separator + "collected-snapshots" + File.separator + instanceName);
                            if (!dir.exists()){
                                dir.mkdirs();
                            }
                            File localFile = new File(dir.getAbsolutePath() + File.separator + snapshotName);
                            // An existing local file is reused without downloading, and its path
                            // is still returned.
                            if (!localFile.exists()) {
                                partial = localFile;
                                sftpClient.getSftpChannel().get(targetDir, localFile.getAbsolutePath());
                                partial = null;
                            }
                            url = localFile.getAbsolutePath();
                        } else if (entries.size() > 2) {
                            // A folder snapshot goes into a local folder named after it; only the
                            // top level is listed, and each entry is fetched by name.
                            File dir = new File(System.getProperty("com.fensalor.aas.instanceRoot") + File.separator + "collected-snapshots" + File.separator + instanceName + File.separator + snapshotName);
                            // If the local folder already exists, its path is returned as it is,
                            // without copying.
                            if (!dir.exists()){
                                dir.mkdirs();
                                partial = dir;
                                for(ChannelSftp.LsEntry entry : entries) {
                                    String fileName = entry.getFilename();
                                    if(".".equals(fileName) || "..".equals(fileName)){
                                        continue;
                                    }
                                    File localFile = new File(dir.getAbsolutePath() + File.separator + fileName);
                                    sftpClient.getSftpChannel().get(targetDir + File.separator + fileName, localFile.getAbsolutePath());
                                }
                                partial = null;
                            }
                            url = dir.getAbsolutePath();
                        }
                        // Set whenever the remote path exists. An empty remote folder matches
                        // neither branch above, so url keeps its initial value.
                        Properties extraProps = new Properties();
                        extraProps.put("url", url);
                        report.setExtraProperties(extraProps);
                    }
                }
            }
        } catch (Exception e) {
            // A copy that failed midway is removed, so that a later run copies it again.
            if (partial != null) {
                SnapshotFileUtils.deleteFile(partial.getPath());
            }
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            logger.warning(e.getMessage());
            report.setMessage(e.getMessage());
            return;
        } finally {
            if(null != sftpClient){
                sftpClient.close();
            }
        }
        // Also reached when the node is local or not SSH, or when the snapshot is missing
        // remotely; in those cases no url property is set.
        report.setActionExitCode(ActionReport.ExitCode.SUCCESS);
    }

    // Normalizes the base and the resolved name and checks the prefix; a name that is not a valid
    // path fails.
    private static boolean isWithin(String base, String name) {
        try {
            Path basePath = Paths.get(base).normalize();
            return basePath.resolve(name).normalize().startsWith(basePath);
        } catch (InvalidPathException e) {
            return false;
        }
    }
}
