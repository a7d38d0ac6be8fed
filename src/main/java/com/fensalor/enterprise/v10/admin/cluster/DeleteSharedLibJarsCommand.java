/*
 * Deletes jars, or a whole library folder, from lib/shared/<libName> on the DAS and on every other
 * server in the domain. execute proceeds only on the DAS and rejects library or jar names that
 * would resolve outside that folder. It then calls deleteAll or deleteJars according to the
 * deleteAll flag. Both methods queue one task per server on a static pool shared by all
 * invocations, delete the DAS copy on the calling thread, and then join the tasks through
 * awaitInstances, which folds every failure message into one report. Remote SSH nodes are reached
 * over SFTP, and local nodes through java.io.File.
 */
package com.fensalor.enterprise.v10.admin.cluster;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.Param;
import com.fensalor.aas.api.admin.AdminCommand;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.fensalor.aas.api.admin.ExecuteOn;
import com.fensalor.aas.api.admin.RestEndpoint;
import com.fensalor.aas.api.admin.RestEndpoints;
import com.fensalor.aas.api.admin.RuntimeType;
import com.fensalor.aas.api.admin.ServerEnvironment;
import com.fensalor.aas.cluster.ssh.launcher.SSHLauncher;
import com.fensalor.aas.cluster.ssh.sftp.SFTPClient;
import com.fensalor.enterprise.server.logging.LogFacade;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;
import com.sun.enterprise.config.serverbeans.Domain;
import com.sun.enterprise.config.serverbeans.Node;
import com.sun.enterprise.config.serverbeans.Server;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.inject.Inject;

import org.glassfish.hk2.api.PerLookup;
import org.glassfish.hk2.api.ServiceLocator;
import org.jvnet.hk2.annotations.Service;

/**
 * Delete jars shared between instances.
 *
 * @path delete-shared-lib-jars
 */
@Service(name = "delete-shared-lib-jars")
@PerLookup
@ExecuteOn(value={RuntimeType.DAS})
@RestEndpoints({
    @RestEndpoint(configBean=Domain.class,
        opType=RestEndpoint.OpType.POST,
        path="delete-shared-lib-jars",
        description="delete shared lib")
})
public class DeleteSharedLibJarsCommand implements AdminCommand {

    // Subfolder of each server's lib directory that holds the libraries; execute also uses it as
    // the relative base when checking names.
    private static final String SHARED_LIB_PATH = "shared";
    @Inject
    private ServerEnvironment env;
    @Inject
    private ServiceLocator habitat;
    @Inject
    Domain domain;
    // Name of the library folder; it must resolve inside "shared" or execute fails before anything
    // is deleted.
    @Param(name = "libName")
    private String libName = "";
    // Colon-separated jar names inside the library folder, e.g. "a.jar:b.jar"; each one must
    // resolve inside shared/<libName>.
    @Param(name = "jarNames", optional = true ,separator = ':')
    private String[] jarNames;
    // Compared exactly with "true", so any other value, including "TRUE", takes the per-jar path.
    @Param(name = "deleteAll", optional = true, defaultValue = "false")
    private String deleteAll = "false";
    // Set at the start of each execute; deleteJars and deleteAll write their outcome here.
    // @PerLookup gives each lookup its own object, so these fields belong to one invocation.
    private  ActionReport report;
    // Replaced by the context logger in execute; the pool tasks pass it to SSHLauncher.init.
    private Logger logger = LogFacade.LOGGING_LOGGER;

    // Names pool threads deleteJarsThread-0, deleteJarsThread-1 and so on; the counter is atomic
    // because the pool can create threads from several callers.
    private  static ThreadFactory factory = new ThreadFactory() {
        private AtomicInteger i = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r,"deleteJarsThread-" + i.getAndIncrement());
        }
    };
    // Static, so every invocation of this command shares it: 5 core threads, with threads up to 10
    // added only once 100 tasks are waiting in the queue. Idle extra threads end after 10 seconds.
    private static ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(5,10,10, TimeUnit.SECONDS,new ArrayBlockingQueue<>(100),factory);

    public void execute(AdminCommandContext context) {
        report = context.getActionReport();
        logger =  context.getLogger();
        // Deleting is refused outside the DAS; the failure message is looked up by the
        // "notAllowed" key.
        if(!env.isDas()) {
            final String msg = Strings.get("notAllowed");
            logger.warning(msg);
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            report.setMessage(msg);
            return;
        }
        // isWithin resolves the name against the base and requires the normalized result to stay
        // under it. For example, libName "../etc" normalizes to "etc", which is not under
        // "shared", so the command fails.
        boolean validNames = isWithin(SHARED_LIB_PATH, libName);
        if (validNames && jarNames != null) {
            for (String jarName : jarNames) {
                // Jar names are checked against shared/<libName>: with libName "L",
                // "../other/x.jar" normalizes to shared/other/x.jar and is rejected.
                if (!isWithin(SHARED_LIB_PATH + File.separator + libName, jarName)) {
                    validNames = false;
                    break;
                }
            }
        }
        if (!validNames) {
            final String msg = "Invalid shared lib or jar name";
            logger.warning(msg);
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            report.setMessage(msg);
            return;
        }
        if ("true".equals(deleteAll)) {
            deleteAll();
        } else {
            deleteJars();
        }
    }

    // Removes only the named jars from each server's library folder. Jars that are already missing
    // are skipped, so repeating a delete still succeeds.
    private void deleteJars() {
        List<Future<?>> tasks = new ArrayList<>();
        for (Server server : domain.getServers().getServer()) {
            // The server named "server" gets no task; the copy under the instanceRoot property is
            // deleted on the calling thread after the loop.
            if ("server".equals(server.getName())) {
                continue;
            }
            // A failure inside these tasks is thrown and reaches the report once the DAS part is done.
            tasks.add(threadPoolExecutor.submit(() -> {
                String instanceName = server.getName();
                String serverNode = server.getNodeRef();
                Node node = domain.getNodes().getNode(serverNode);
                StringBuilder sb = new StringBuilder();
                // nodeDir takes precedence over installDir. For example, nodeDir /n, node n1,
                // instance i1 and libName L give /n/n1/i1/lib/shared/L/, to which each jar name is
                // appended.
                if (node.getNodeDir() != null) {
                    sb.append(node.getNodeDir())
                            .append(File.separator)
                            .append(serverNode)
                            .append(File.separator)
                            .append(instanceName)
                            .append(File.separator)
                            .append("lib")
                            .append(File.separator)
                            .append(SHARED_LIB_PATH)
                            .append(File.separator)
                            .append(libName)
                            .append(File.separator);
                } else if (node.getInstallDir() != null) {
                    // Without nodeDir the path is built under <installDir>/aas/nodes, e.g.
                    // /opt/x/aas/nodes/n1/i1/lib/shared/L/.
                    sb.append(node.getInstallDir())
                            .append(File.separator)
                            .append("aas")
                            .append(File.separator)
                            .append("nodes")
                            .append(File.separator)
                            .append(serverNode)
                            .append(File.separator)
                            .append(instanceName)
                            .append(File.separator)
                            .append("lib")
                            .append(File.separator)
                            .append(SHARED_LIB_PATH)
                            .append(File.separator)
                            .append(libName)
                            .append(File.separator);
                } else {
                    // A node with neither directory is skipped; its task completes normally, so
                    // awaitInstances counts it as a success.
                    return;
                }
                String frontPath = sb.toString();
                // Remote nodes are handled only when their type is "SSH"; remote nodes of other
                // types are left untouched and raise no error.
                if (!node.isLocal()) {
                    if ("SSH".equals(node.getType())) {
                        SSHLauncher sshL = habitat.getService(SSHLauncher.class);
                        sshL.init(node, logger);
                        SFTPClient sftpClient = null;
                        try {
                            sftpClient = sshL.getSFTPClient();
                            for (String jarName : jarNames) {
                                String path = frontPath + jarName;
                                // A jar absent on the remote side is skipped; rm is enough because
                                // each path names a single file.
                                if (sftpClient.exists(path)) {
                                    sftpClient.getSftpChannel().rm(path);
                                }
                            }
                        } catch (Exception e) {
                            // Wraps any SFTP or connection error with the instance name, so the
                            // joined report shows which server failed.
                            throw new IllegalStateException(e.getMessage() + " in " + instanceName, e);
                        } finally {
                            if (null != sftpClient) {
                                sftpClient.close();
                            }
                        }
                    }
                } else {
                    // Local node: files are deleted directly, and the first failed delete stops
                    // the remaining jars for this server.
                    for (String jarName : jarNames) {
                        String path = frontPath + jarName;
                        File file = new File(path);
                        if (file.exists()) {
                            if (!file.delete()) {
                                throw new IllegalStateException(file.getName() + " delete failed in " + instanceName);
                            }
                        }
                    }
                }
            }));
        }
        // The DAS copy lives under the directory named by the com.fensalor.aas.instanceRoot system
        // property.
        StringBuilder sb = new StringBuilder();
        // StringBuilder appends "null" when the property is unset, so the path would then begin
        // with that text.
        sb.append(System.getProperty("com.fensalor.aas.instanceRoot"))
                .append(File.separator).append("lib")
                .append(File.separator).append(SHARED_LIB_PATH)
                .append(File.separator).append(libName)
                .append(File.separator);
        // result and error collect the DAS failures first; awaitInstances appends instance
        // failures, e.g. "a.jar delete failed | b.jar delete failed in i1 | ".
        boolean result = true;
        StringBuilder error = new StringBuilder();
        String frontPath = sb.toString();
        try {
            // A DAS jar that fails to delete is recorded without stopping the loop, unlike in the
            // per-instance tasks.
            for (String jarName : jarNames) {
                String path = frontPath + jarName;
                File file = new File(path);
                if (file.exists()) {

                    if (!file.delete()) {
                        error.append(file.getName()).append(" delete failed | ");
                        result = false;
                    }
                }
            }
            // awaitInstances sits before the && so it always runs, waiting for every task even
            // when a DAS delete has already failed.
            result = awaitInstances(tasks, error) && result;
        } catch (Exception e) {
            // Reached on an exception from the DAS loop or on interruption while waiting. The
            // messages gathered so far are kept in front of the exception message.
            report.setMessage(error.append(e.getMessage()).toString());
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            report.setFailureCause(e);
            return;
        }
        // SUCCESS only when every DAS jar and every task succeeded; otherwise the joined messages
        // become the report message.
        if (result) {
            report.setActionExitCode(ActionReport.ExitCode.SUCCESS);
        } else {
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            report.setMessage(error.toString());
        }
    }

    // Removes the whole shared/<libName> folder on every server, recursively. Paths are built as
    // in deleteJars but without the trailing separator, e.g. /n/n1/i1/lib/shared/L.
    private void deleteAll() {
        List<Future<?>> tasks = new ArrayList<>();
        for (Server server : domain.getServers().getServer()) {
            if ("server".equals(server.getName())) {
                continue;
            }
            tasks.add(threadPoolExecutor.submit(() -> {
                String instanceName = server.getName();
                String serverNode = server.getNodeRef();
                Node node = domain.getNodes().getNode(serverNode);
                StringBuilder sb = new StringBuilder();
                if (node.getNodeDir() != null) {
                    sb.append(node.getNodeDir())
                            .append(File.separator)
                            .append(serverNode)
                            .append(File.separator)
                            .append(instanceName)
                            .append(File.separator)
                            .append("lib")
                            .append(File.separator)
                            .append(SHARED_LIB_PATH)
                            .append(File.separator)
                            .append(libName);
                } else if (node.getInstallDir() != null) {
                    sb.append(node.getInstallDir())
                            .append(File.separator)
                            .append("aas")
                            .append(File.separator)
                            .append("nodes")
                            .append(File.separator)
                            .append(serverNode)
                            .append(File.separator)
                            .append(instanceName)
                            .append(File.separator)
                            .append("lib")
                            .append(File.separator)
                            .append(SHARED_LIB_PATH)
                            .append(File.separator)
                            .append(libName);
                } else {
                    return;
                }
                String path = sb.toString();
                if (!node.isLocal()) {
                    if ("SSH".equals(node.getType())) {
                        SSHLauncher sshL = habitat.getService(SSHLauncher.class);
                        sshL.init(node, logger);
                        SFTPClient sftpClient = null;
                        try {
                            sftpClient = sshL.getSFTPClient();
                            if (sftpClient.exists(path)) {
                                // remoteDeleteFile prints its own errors and returns false.
                                if (!remoteDeleteFile(sftpClient, path)) {
                                    throw new IllegalStateException(libName + " delete failed");
                                }
                            }

                        } catch (Exception e) {
                            throw new IllegalStateException(e.getMessage() + " in " + instanceName, e);
                        } finally {
                            if (null != sftpClient) {
                                sftpClient.close();
                            }
                        }
                    }
                } else {
                    // deleteFile reports whether the top path itself was removed, so anything left
                    // inside the folder makes this task fail.
                    File file = new File(path);
                    if (file.exists()) {
                        if (!deleteFile(file)) {
                            throw new IllegalStateException(file.getName() + " delete failed in " + instanceName);
                        }
                    }
                }
            }));
        }
        StringBuilder sb = new StringBuilder();
        sb.append(System.getProperty("com.fensalor.aas.instanceRoot"))
                .append(File.separator).append("lib")
                .append(File.separator).append(SHARED_LIB_PATH)
                .append(File.separator).append(libName);
        boolean result = true;
        StringBuilder error = new StringBuilder();
        String path = sb.toString();
        try {
            // The DAS folder is removed with the same recursive deleteFile as local nodes, and a
            // failure is recorded instead of thrown.
            File file = new File(path);
            if (file.exists()) {
                if (!deleteFile(file)) {
                    error.append(file.getName()).append(" delete failed | ");
                    result = false;
                }
            }
            result = awaitInstances(tasks, error) && result;
        } catch (Exception e) {
            report.setMessage(error.append(e.getMessage()).toString());
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            report.setFailureCause(e);
            return;
        }
        if (result) {
            report.setActionExitCode(ActionReport.ExitCode.SUCCESS);
        } else {
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            report.setMessage(error.toString());
        }
    }

    // Waits for the instances' tasks and adds each failure's message to error; false when any failed.
    private static boolean awaitInstances(List<Future<?>> tasks, StringBuilder error) throws InterruptedException {
        boolean result = true;
        // Futures are read in submission order, and get blocks until each task ends, so the call
        // lasts as long as the slowest server.
        for (Future<?> task : tasks) {
            try {
                task.get();
            } catch (ExecutionException e) {
                // The cause is the exception thrown inside the task, e.g. "a.jar delete failed in
                // i1".
                error.append(e.getCause().getMessage()).append(" | ");
                result = false;
            }
        }
        return result;
    }

    // Rejects names that leave base after normalization. With base "shared", "L" gives shared/L
    // (true), "../x" gives x (false), and an absolute "/x" replaces the base (false). A string
    // that is not a valid path counts as outside.
    private static boolean isWithin(String base, String name) {
        try {
            Path basePath = Paths.get(base).normalize();
            return basePath.resolve(name).normalize().startsWith(basePath);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    // Recursive local delete that returns false when the path does not exist. Children are deleted
    // first and their results are ignored, so the return value reflects only whether the top file
    // or folder was removed, which fails while anything remains inside a folder.
    public static boolean deleteFile(File dirFile){
        if (!dirFile.exists()){
            return false;
        }
        if (dirFile.isFile()) {
            return dirFile.delete();
        } else {
            // listFiles returns null when the folder cannot be read; requireNonNull turns that
            // into a NullPointerException, which the callers report as a failure.
            for (File file : Objects.requireNonNull(dirFile.listFiles())) {
                deleteFile(file);
            }
        }
        return dirFile.delete();
    }

    // Recursive SFTP delete that tells a file from a folder by the size of its ls listing; any
    // exception is printed and turned into false.
    public static boolean remoteDeleteFile(SFTPClient sftpClient, String path) throws SftpException {
        ChannelSftp sftp = sftpClient.getSftpChannel();
        try {
            Vector<ChannelSftp.LsEntry> entries = sftp.ls(path);
            // ls on a file lists just that file, while a folder also lists "." and "..", so two
            // entries mean an empty folder.
            if (entries.size() == 1) {
                sftp.rm(path);
            } else if (entries.size() == 2) {
                sftp.rmdir(path);
            } else {
                // Each child is removed first, then the folder itself. A child that cannot be
                // removed leaves the folder non-empty, so the final rmdir throws and the method
                // returns false.
                String fileName = "";
                for(ChannelSftp.LsEntry entry : entries) {
                    fileName = entry.getFilename();
                    if(".".equals(fileName) || "..".equals(fileName)){
                        continue;
                    }
                    remoteDeleteFile(sftpClient, path + File.separator + fileName);
                }
                sftp.rmdir(path);
            }
            return true;
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
