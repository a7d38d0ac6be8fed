/*
 * Deletes the named snapshots from the snapshots folder under the instance root of the server the
 * command runs on, and reports how many deletions succeeded and how many failed. isWithin confines
 * each name to that folder before SnapshotFileUtils.deleteFile is called. The counts are returned
 * as a map in the report's extra properties.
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
import com.fensalor.aas.config.support.CommandTarget;
import com.fensalor.aas.config.support.TargetType;
import com.fensalor.enterprise.v10.admin.cluster.snapshot.utils.SnapshotFileUtils;
import com.sun.enterprise.config.serverbeans.Domain;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

@Service(name = "delete-snapshot")
@PerLookup
@TargetType({CommandTarget.DAS,CommandTarget.CLUSTERED_INSTANCE,CommandTarget.STANDALONE_INSTANCE})
@ExecuteOn(RuntimeType.INSTANCE)
@RestEndpoints({
        @RestEndpoint(configBean=Domain.class,
                opType=RestEndpoint.OpType.POST,
                path="delete-snapshot",
                description="delete-snapshot")
})
public class DeleteSnapshotCommand implements AdminCommand {

    private ActionReport report;
    private Logger logger;

    @Param(name = "target")
    String target;
    // Colon-separated names relative to <instanceRoot>/snapshots, e.g. "s1:s2".
    @Param(name = "snapshotNames", separator = ':')
    private String[] snapshotNames;

    @Override
    public void execute(AdminCommandContext ctx) {
        report = ctx.getActionReport();
        logger = ctx.getLogger();
        try {
            // Ends with a separator so each name can be appended directly.
            String snapshotdir = System.getProperty("com.fensalor.aas.instanceRoot") + File.separator + "snapshots" + File.separator;
            int successCount = 0;
            int failCount = 0;
            for(String snapshotName : snapshotNames){
                // The && skips the delete when the name escapes the folder; "../x", for instance,
                // is counted as a failure without touching the disk.
                boolean success = isWithin(snapshotdir, snapshotName)
                        && SnapshotFileUtils.deleteFile(snapshotdir + snapshotName);
                if(success){
                    successCount ++;
                } else {
                    failCount++;
                }
            }
            HashMap<String, Object> result = new HashMap<>();
            result.put("successCount", successCount);
            result.put("failCount", failCount);
            // rowsSize is the number of names given, so successCount plus failCount equals it.
            result.put("rowsSize", snapshotNames.length);
            Properties extraProps = new Properties();
            extraProps.put("result", result);
            report.setExtraProperties(extraProps);
            // The exit code is SUCCESS even when some deletions failed, and callers read failCount
            // for that. Only an exception thrown in the loop or while building the result gives
            // FAILURE.
            report.setActionExitCode(ActionReport.ExitCode.SUCCESS);
        } catch (Exception e){
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            logger.warning(e.getMessage());
            report.setMessage(e.getMessage());
        }
    }

    // For example, with base <root>/snapshots/ the name "a/../../x" normalizes to <root>/x,
    // outside the base, and returns false.
    private static boolean isWithin(String base, String name) {
        try {
            Path basePath = Paths.get(base).normalize();
            return basePath.resolve(name).normalize().startsWith(basePath);
        } catch (InvalidPathException e) {
            return false;
        }
    }
}
