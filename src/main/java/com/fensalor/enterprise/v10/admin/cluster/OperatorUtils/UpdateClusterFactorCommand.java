/*
 * Admin command that runs on the domain administration server, is exposed as a POST REST endpoint,
 * and refreshes the cluster factor of one named load balancer. It finds the balancer from the
 * lbName parameter and then asks that balancer's agent whether the executable path and the config
 * file path exist. Only after both checks does it call updateClusterFactor. Any check that fails
 * or throws sets a FAILURE exit code with a message and returns, so each later step runs only
 * after every earlier one passes.
 */
package com.fensalor.enterprise.v10.admin.cluster.OperatorUtils;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.Param;
import com.fensalor.aas.api.admin.AdminCommand;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.fensalor.aas.api.admin.ExecuteOn;
import com.fensalor.aas.api.admin.RestEndpoint;
import com.fensalor.aas.api.admin.RestEndpoints;
import com.fensalor.aas.api.admin.RuntimeType;
import com.fensalor.lb.LBManager;
import com.fensalor.lb.LoadBalance;
import com.sun.enterprise.config.serverbeans.Domain;

import java.util.logging.Logger;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

@Service(name = "update-cluster-factor")
@PerLookup
@ExecuteOn(RuntimeType.DAS)
@RestEndpoints({
    @RestEndpoint(configBean = Domain.class,
        opType = RestEndpoint.OpType.POST,
        path = "update-cluster-factor",
        description = "Update Cluster Factor")
})
public class UpdateClusterFactorCommand implements AdminCommand {

    private ActionReport report;
    private Logger logger;
    // Taken from the manager's getInstance when the command is built. With PerLookup, each lookup
    // builds a new command object, so report and logger belong to a single run.
    private LBManager lbManager = LBManager.getInstance();
    @Param(name = "lbName")
    private String name;

    @Override
    public void execute(AdminCommandContext context) {
        report = context.getActionReport();
        logger = context.getLogger();
        // null means no balancer has this name, and the command stops with FAILURE before it
        // contacts any agent.
        LoadBalance lb = lbManager.findLoadbalanceByName(name);
        if(null == lb){
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            report.setMessage("找不到对应的负载均衡器! ");
            return;
        }
        boolean isExists = false;
        try {
            // Any exception here ends the command with FAILURE, and the message points to the
            // management node not running.
            isExists = lbManager.checkFileExists(lb.getAgentIp(), lb.getAgentPort(), lb.getExecuteFilePath(), false);
        } catch (Exception e ) {
            String msg = "检测命令路径出错，可能是管理节点未启动！";
            logger.warning(msg);
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            report.setMessage(msg);
            return;
        }
        if (!isExists) {
            String msg = "可执行文件路径不存在！";
            logger.warning(msg);
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            report.setMessage(msg);
            return;
        } try {
            // isExists is reused for the config file check on the same agent's IP and port.
            isExists = lbManager.checkFileExists(lb.getAgentIp(), lb.getAgentPort(), lb.getConfigFilePath(), false);
        } catch (Exception e ) {
            String msg = "检测文件路径出错，可能是管理节点未启动！";
            logger.warning(msg);
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            report.setMessage(msg);
            return;
        }
        if (!isExists) {
            String msg = "配置文件路径不存在！";
            logger.warning(msg);
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            report.setMessage(msg);
            return;
        }
        // A false result from the manager is reported as a failure.
        if (!lbManager.updateClusterFactor(lb)) {
            String msg = "更新负载均衡器错误，没有对应的负载均衡器";
            logger.warning(msg);
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            report.setMessage(msg);
            return;
        }
        // Reached only after all four steps pass; no message is set on success.
        report.setActionExitCode(ActionReport.ExitCode.SUCCESS);
    }
}
