/*
 * Writes a thread dump, a heap dump, or both, to the snapshots folder under the directory named by
 * the com.fensalor.aas.instanceRoot system property, and runs on the target server instance.
 * execute picks a static helper by snapshotType. Each helper builds a timestamped path, calls
 * ThreadDumpUtils or HeapDumpUtils, and returns just the file or folder name. execute puts that
 * name into the report's extra properties. Any exception, including an unknown type, turns into
 * FAILURE carrying the exception message.
 */
package com.fensalor.enterprise.v10.admin.cluster;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.Param;
import com.fensalor.aas.api.admin.AdminCommand;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.fensalor.aas.api.admin.ExecuteOn;
import com.fensalor.aas.api.admin.FailurePolicy;
import com.fensalor.aas.api.admin.RestEndpoint;
import com.fensalor.aas.api.admin.RestEndpoints;
import com.fensalor.aas.api.admin.RuntimeType;
import com.fensalor.aas.config.support.CommandTarget;
import com.fensalor.aas.config.support.TargetType;
import com.fensalor.enterprise.v10.admin.cluster.snapshot.utils.HeapDumpUtils;
import com.fensalor.enterprise.v10.admin.cluster.snapshot.utils.ThreadDumpUtils;
import com.sun.enterprise.config.serverbeans.Domain;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.logging.Logger;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

@Service(name = "create-snapshot")
@PerLookup
@TargetType({CommandTarget.DAS,CommandTarget.CLUSTERED_INSTANCE, CommandTarget.STANDALONE_INSTANCE})
@ExecuteOn(value={RuntimeType.INSTANCE}, ifNeverStarted = FailurePolicy.Error)
@RestEndpoints({
        @RestEndpoint(configBean=Domain.class,
                opType=RestEndpoint.OpType.POST, 
                path="create-snapshot", 
                description="create-snapshot")
    })
public class CreateSnapshotCommand implements AdminCommand{
    // Filled at the start of execute; the static helpers never touch them.
    private ActionReport report;
    private Logger logger;

    @Param(name = "target")
    String target;

    // Accepts threadSnapshot, heapSnapshot or processSnapshot and falls back to threadSnapshot
    // when omitted. Matching is exact and case-sensitive.
    @Param(name = "snapshotType",optional = true,defaultValue = "threadSnapshot")
    String snapshotType;

    @Override
    public void execute(AdminCommandContext context) {
        report = context.getActionReport();
        logger = context.getLogger();
        String snapshotName="";
        try {
            switch (snapshotType) {
                case "threadSnapshot":
                    snapshotName=threadSnapshot();
                    break;
                case "heapSnapshot":
                    snapshotName=heapSnapshot();
                    break;
                case "processSnapshot":
                    snapshotName=processSnapshot();
                    break;
                default:
                    logger.warning("Can not find snapshotType!");
                    // Thrown so that the catch block below sets FAILURE with this text. No extra
                    // properties are set in that case.
                    throw new RuntimeException("Can not find snapshotType");
            }
            Properties extraProps = new Properties();
            extraProps.put("result", "SUCCESS");
            // Only the bare name is returned, not the full path. A client must know the instance
            // root and the snapshots folder to find the dump.
            extraProps.put("snapshotName", snapshotName);
            report.setExtraProperties(extraProps);
            report.setActionExitCode(ActionReport.ExitCode.SUCCESS);
        } catch (Exception e) {
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            logger.warning(e.getMessage());
            report.setMessage(e.getMessage());
        } 
    }


    private static String threadSnapshot() throws Exception{
        LocalDateTime localDateTime=LocalDateTime.now();
        // The pattern gives 14 digits with second resolution. Two snapshots of the same type taken
        // within one second get the same name.
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // Resulting path: instanceRoot, snapshots, then the fixed prefix plus the timestamp,
        // ending in .txt.
        String threadSnapshotPath=System.getProperty("com.fensalor.aas.instanceRoot") + File.separator+ "snapshots"+File.separator+"线程快照_"+localDateTime.format(dateTimeFormatter)+".txt";
        ThreadDumpUtils.dumpThread(threadSnapshotPath);
        // The timestamp is formatted again from the same localDateTime, so the returned name
        // matches the file written.
        return "线程快照_"+localDateTime.format(dateTimeFormatter)+".txt";
    }


    private static  String heapSnapshot() throws Exception{
        LocalDateTime localDateTime=LocalDateTime.now();
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // Same layout as the thread dump, but with the heap prefix and the .hprof extension.
        String heapSnapshotPath=System.getProperty("com.fensalor.aas.instanceRoot") +File.separator+ "snapshots"+ File.separator+"堆内存快照_"+localDateTime.format(dateTimeFormatter)+".hprof";
        HeapDumpUtils.dumpHeap(heapSnapshotPath);
        return "堆内存快照_"+localDateTime.format(dateTimeFormatter)+".hprof";
    }


    private static String  processSnapshot() throws Exception{
        LocalDateTime localDateTime=LocalDateTime.now();
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // Formatted once, so the folder and both file names inside it share one timestamp.
        String time=localDateTime.format(dateTimeFormatter);
        String threadSnapshotPath=System.getProperty("com.fensalor.aas.instanceRoot") +File.separator+ "snapshots"+  File.separator+"进程快照_"+time+File.separator+"线程快照_"+time+".txt";
        String heapSnapshotPath=System.getProperty("com.fensalor.aas.instanceRoot") +File.separator+ "snapshots"+ File.separator+"进程快照_"+time+File.separator+"堆内存快照_"+time+".hprof";
        // The thread dump is taken first. If it throws, no heap dump is attempted, and execute
        // reports the failure.
        ThreadDumpUtils.dumpThread(threadSnapshotPath);
        HeapDumpUtils.dumpHeap(heapSnapshotPath);
        // Returns the folder name that holds both dumps, not either file name.
        return "进程快照_"+time;
    }
}
