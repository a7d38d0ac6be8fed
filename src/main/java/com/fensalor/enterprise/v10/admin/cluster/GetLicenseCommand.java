/*
 * Reads the license.xml text of a node and returns it as the "licenseStr" extra property. The name
 * "server" reads the file from the local disk, under the install directory of the node named
 * "localhost-mydomain". Any other known node is read over SFTP when it is a remote SSH node.
 * Errors are only logged, so a failed read leaves the report without the property, and other local
 * nodes, non-SSH nodes and unknown names return nothing.
 */
package com.fensalor.enterprise.v10.admin.cluster;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.Param;
import com.fensalor.aas.api.admin.AdminCommand;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.fensalor.aas.api.admin.CommandLock;
import com.fensalor.aas.api.admin.ExecuteOn;
import com.fensalor.aas.api.admin.RestEndpoint;
import com.fensalor.aas.api.admin.RestEndpoints;
import com.fensalor.aas.api.admin.RuntimeType;
import com.fensalor.aas.cluster.ssh.launcher.SSHLauncher;
import com.fensalor.aas.cluster.ssh.sftp.SFTPClient;
import com.fensalor.enterprise.v10.admin.StopServer;
import com.jcraft.jsch.ChannelSftp;
import com.sun.enterprise.config.serverbeans.Domain;
import com.sun.enterprise.config.serverbeans.Node;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.inject.Inject;

import org.glassfish.hk2.api.PerLookup;
import org.glassfish.hk2.api.ServiceLocator;
import org.jvnet.hk2.annotations.Service;

@Service(name = "get-license")
@CommandLock(CommandLock.LockType.NONE)
@PerLookup
@ExecuteOn(value={RuntimeType.DAS})
@RestEndpoints({
        @RestEndpoint(configBean=Domain.class,
                opType=RestEndpoint.OpType.GET,
                path="get-license",
                description="get-license")
})
public class GetLicenseCommand extends StopServer implements AdminCommand {

    private ActionReport report;
    private Logger logger;
    // Either the literal "server" or the name of a node in the domain.
    @Param(name="nodeName")
    String nodeName;

    @Inject
    private Domain domain;
    @Inject
    private ServiceLocator habitat;

    @Override
    public void execute(AdminCommandContext ctx) {
        report = ctx.getActionReport();
        logger = ctx.getLogger();
        // Looked up first but not used for "server"; for any other name, a null result skips all
        // reading.
        Node node = domain.getNodeNamed(nodeName);
        if ("server".equals(nodeName)) {
            // e.g. installDir /opt/x gives /opt/x/aas/license.xml.
            File licenseFile = new File(domain.getNodeNamed("localhost-mydomain").getInstallDir() + File.separator + "aas" + File.separator + "license.xml");
            if (licenseFile.exists()) {
                BufferedInputStream inputStream = null;
                try {
                    inputStream = new BufferedInputStream(new FileInputStream(licenseFile));
                    StringBuilder stringBuilder = new StringBuilder();
                    // The file is read in 8192-byte chunks, and each chunk is decoded as UTF-8 and
                    // appended.
                    byte[] bytes = new byte[8192];
                    int count;
                    while ((count = inputStream.read(bytes)) != -1) {
                        stringBuilder.append(new String(bytes, 0, count, "UTF-8"));
                    }
                    Properties properties = new Properties();
                    properties.put("licenseStr", stringBuilder.toString());
                    report.setExtraProperties(properties);
                } catch (Exception e) {
                    // A read error is logged, and the report gets no license property.
                    logger.warning(e.getMessage());

                } finally {
                    // Closed in finally so the file handle is released even after a failed read.
                    if (null != inputStream) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            logger.warning(e.getMessage());
                        }
                    }
                }
            }
        } else if(null != node){
           if (!node.isLocal()) {
               // Fetched before the type check, but only SSH nodes go on to init and open a
               // connection.
               SSHLauncher sshL = habitat.getService(SSHLauncher.class);
               if (node.getType().equals("SSH")) {
                   sshL.init(node, logger);
                   SFTPClient sftpClient = null;
                   BufferedInputStream bufferedInputStream = null;
                   try {
                       sftpClient = sshL.getSFTPClient();
                       ChannelSftp channel = sftpClient.getSftpChannel();
                       // Same relative location as for "server", <installDir>/aas/license.xml,
                       // here on the remote host.
                       if (sftpClient.exists(node.getInstallDir() + File.separator + "aas" + File.separator + "license.xml")) {
                           String nodeLicense = node.getInstallDir() + File.separator + "aas" + File.separator + "license.xml";
                           if (sftpClient.exists(nodeLicense)) {
                               // channel.get returns a stream over the remote file, which is read
                               // with the same chunk loop as the local case.
                               bufferedInputStream = new BufferedInputStream(channel.get(nodeLicense));
                               StringBuilder stringBuilder = new StringBuilder();
                               byte[] bytes = new byte[8192];
                               int count;
                               while ((count = bufferedInputStream.read(bytes)) != -1) {
                                   stringBuilder.append(new String(bytes, 0, count, "UTF-8"));
                               }
                               Properties properties = new Properties();
                               properties.put("licenseStr", stringBuilder.toString());
                               report.setExtraProperties(properties);
                           }

                       }

                   } catch (Exception e) {
                       logger.warning(e.getMessage());
                   } finally {
                       // The stream is closed before the SFTP client that produced it.
                       if (null != bufferedInputStream) {
                           try {
                               bufferedInputStream.close();
                           } catch (IOException e) {
                               logger.warning(e.getMessage());
                           }
                       }
                       if (null != sftpClient) {
                           sftpClient.close();
                       }
                   }
               }

           }
        }
    }
}
