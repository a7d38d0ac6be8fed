/*
 * Builds the path of the nadmin launcher under the node's install directory and runs it with the
 * caller's arguments. SSH nodes run it through an SSHLauncher taken from the service locator, and
 * every other node type runs it as a local child process. The output is collected in the caller's
 * buffer. A nonzero exit status or any thrown exception turns the command context's report into a
 * FAILURE. The locator and logger given at construction are shared by every call.
 */
package com.fensalor.enterprise.v10.admin.cluster;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.fensalor.aas.cluster.ssh.launcher.SSHLauncher;
import com.sun.enterprise.config.serverbeans.Node;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.glassfish.hk2.api.ServiceLocator;

/**
 * Runs the server CLI (installDir/aas/lib/nadmin) on a node: by a local process on a CONFIG
 * node, through SSHLauncher on an SSH node.
 */
class NodeUtils {

    /**
     * Source of the SSHLauncher, which is looked up again on each SSH run rather than kept.
     */
    private final ServiceLocator habitat;
    private final Logger logger;

    NodeUtils(ServiceLocator habitat, Logger logger) {
        this.habitat = habitat;
        this.logger = logger;
    }

    /**
     * Puts the command's output in output; on failure the context's report becomes FAILURE with
     * firstErrorMessage, the human command and the output.
     */
    void runAdminCommandOnNode(Node node, List<String> command, AdminCommandContext context,
            String firstErrorMessage, String humanCommand, StringBuilder output) {
        List<String> fullCommand = new ArrayList<>();
        // With an install directory of /opt/x on Unix this gives /opt/x/aas/lib/nadmin, and the
        // caller's list follows it, so command holds only the arguments, never the program.
        fullCommand.add(node.getInstallDir() + File.separator + "aas" + File.separator + "lib" + File.separator + "nadmin");
        fullCommand.addAll(command);
        int status;
        try {
            // The comparison is exact and case-sensitive, and a null type falls to the local
            // branch.
            if ("SSH".equals(node.getType())) {
                SSHLauncher launcher = habitat.getService(SSHLauncher.class);
                // init has to bind the launcher to this node and logger before runCommand uses it.
                launcher.init(node, logger);
                status = launcher.runCommand(fullCommand, output);
            } else {
                // Merging stderr into stdout lets one read drain everything, and reading to the
                // end before waitFor keeps the child from blocking on a full pipe.
                Process process = new ProcessBuilder(fullCommand).redirectErrorStream(true).start();
                try (InputStream in = process.getInputStream()) {
                    output.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                status = process.waitFor();
            }
        } catch (Exception e) {
            // A failed start, an I/O error or an interrupted wait all end here with status -1; the
            // exception's message is added to the output, and a null message is appended as the
            // text "null".
            output.append(e.getMessage());
            status = -1;
        }
        // Status 0 leaves the report untouched, so on success the report keeps whatever the caller
        // set.
        if (status != 0) {
            ActionReport report = context.getActionReport();
            // The message has three lines: the caller's first error message, the human-readable
            // command, then the collected output with surrounding whitespace trimmed.
            String msg = firstErrorMessage + "\n" + humanCommand + "\n" + output.toString().trim();
            logger.warning(msg);
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            report.setMessage(msg);
        }
    }
}
