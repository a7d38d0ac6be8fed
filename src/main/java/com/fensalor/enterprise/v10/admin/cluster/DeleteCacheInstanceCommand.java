/*
 * Deletes a cache instance, and only on the DAS. It refuses when the static status map records the
 * instance as anything but absent, stopped or unknown. For a non-external instance it resolves the
 * node, clears relation cache configuration, and removes the instance files on that node through a
 * remote _delete-instance-filesystem. It then always runs _unregister-cache-instance with the same
 * report, and clears the static Cache maps once that succeeds. Problems finding the node or
 * deleting files only lower the result to WARNING; a failed unregister gives FAILURE with a
 * combined message. Fields set in execute (node, nodeRef, nodeDir) feed
 * deleteCacheInstanceFilesystem, so that method must run after the node lookup.
 */
package com.fensalor.enterprise.v10.admin.cluster;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.I18n;
import com.fensalor.aas.api.Param;
import com.fensalor.aas.api.admin.AdminCommand;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.fensalor.aas.api.admin.CommandRunner;
import com.fensalor.aas.api.admin.ExecuteOn;
import com.fensalor.aas.api.admin.ParameterMap;
import com.fensalor.aas.api.admin.RestEndpoint;
import com.fensalor.aas.api.admin.RestEndpoints;
import com.fensalor.aas.api.admin.RestParam;
import com.fensalor.aas.api.admin.RuntimeType;
import com.fensalor.aas.api.admin.ServerEnvironment;
import com.fensalor.cache.Cache;
import com.fensalor.cache.CacheException;
import com.fensalor.cache.CacheManager;
import com.fensalor.cache.config.CacheConfigManager;
import com.sun.enterprise.config.serverbeans.CacheInstance;
import com.sun.enterprise.config.serverbeans.CacheInstances;
import com.sun.enterprise.config.serverbeans.Domain;
import com.sun.enterprise.config.serverbeans.Node;
import com.sun.enterprise.config.serverbeans.Nodes;
import com.sun.enterprise.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.inject.Inject;

import org.glassfish.hk2.api.PerLookup;
import org.glassfish.hk2.api.ServiceLocator;
import org.jvnet.hk2.annotations.Service;

/**
 * Remote asadmin delete-cache-instance command.
 */
@ExecuteOn(RuntimeType.DAS)
@Service(name = "delete-cache-instance")
@I18n("delete.cache.instance")
@PerLookup
@RestEndpoints({
    @RestEndpoint(configBean=CacheInstance.class,
            opType=RestEndpoint.OpType.DELETE,
            path="delete-cache-instance",
            description="Delete Cache Instance",
            params={
        @RestParam(name="id", value="$parent")
    }),
    @RestEndpoint(configBean=Domain.class,
            opType=RestEndpoint.OpType.DELETE,
            path="delete-cache-instance",
            description="Delete Cache Instance",
            params={
        @RestParam(name="id", value="$parent")
    })
})
public class DeleteCacheInstanceCommand implements AdminCommand { 

    @Inject
    private ServerEnvironment env;

    @Inject
    private  Nodes nodes;

    @Inject
    private  CacheInstances cacheInstances;

    @Inject
    private CommandRunner commandRunner;
    
    // Handed to NodeUtils to run the remote file-deletion command.
    @Inject private ServiceLocator habitat;
    
    @Param(name="name", primary=true) 
    private String cacheInstanceName;
    
    // When true, the success message leaves out the remote command output.
    @Param(defaultValue = "false", optional = true)
    private boolean terse;
    
    // These fields are per-call state filled in by execute and read by
    // deleteCacheInstanceFilesystem. That works because the service is PerLookup.
    private CacheInstance cacheInstance;
    private ActionReport report;
    private Logger logger;
    private String nodeRef;
    private Node node;
    private String nodeDir;
    private String cacheInstanceHost;
    private static final String NL = "\n";

    /**
     * Delete a cache instance.
     *
     * @param context information
     */
    @Override
    public void execute(AdminCommandContext context) {
        report = context.getActionReport();
        logger = context.getLogger();
        boolean nodeFindFailure=false;
        boolean configDeleteFailure=false;
        String msg="";
        
        if (!env.isDas()) {
            msg = Strings.get("notAllowed");
            logger.warning(msg);
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            report.setMessage(msg);
            return;
        }

        cacheInstance = cacheInstances.getCacheInstance(cacheInstanceName);
        if (cacheInstance == null) {
            msg = Strings.get("no.cache.instance", cacheInstanceName);
            logger.warning(msg);
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            report.setMessage(msg);
            return;
        }
        cacheInstanceHost = cacheInstance.getRealAgentIp();

        //check instance is stopped or unknown
        String status = (String) Cache.CURRENT_INSTANCE_STATUS.get(cacheInstance.getName());
        // A null status, meaning never reported, passes just like stopped or unknown. Any other
        // value, for example running, stops the command before anything is removed, and the
        // message quotes that status.
        if(status==null || status.equals("stopped") || status.equals("unknown")) {
        }else {
            msg = Strings.get("delete.cache.instance.warn", cacheInstanceName,status);
            logger.warning(msg);
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            report.setMessage(msg);
            return;
        }

        
        // get node info
        boolean external = cacheInstance.isExternal();
        // External instances skip the node lookup and file deletion. Lookup problems only set
        // nodeFindFailure, not return, so the configuration is still unregistered below.
        if (!external) {
            nodeRef = cacheInstance.getNodeRef();
            if(nodeRef == null) {
                msg = Strings.get("missingNodeRef", cacheInstanceName);
                nodeFindFailure=true;
            } else {
                node = nodes.getNode(nodeRef);
                if(node == null) {
                    msg = Strings.get("noSuchNode", nodeRef);
                    nodeFindFailure=true;
                }
            }           
        }


        // A CacheException here is only logged; deletion carries on.
        try {
            // 移除cacheConfig相关文件中的关系缓存配置
            if (cacheInstance != null) {
                CacheConfigManager cacheConfig = CacheManager.getInstance().getCacheConfig(cacheInstance);
                cacheConfig.removeInterfaceOnRelationCacheConfigFiles();
            }
        } catch (CacheException e) {
            msg = Strings.get("delete.cache.instance.relation.files.warn", cacheInstanceName);
            logger.warning(msg);
        }

        // delete instance files from the node's filesystem
        if(!external && !nodeFindFailure) {
            // node is non-null here, because nodeFindFailure stays false only when the lookup
            // above found it.
            nodeDir = node.getNodeDirAbsolute();

            deleteCacheInstanceFilesystem(context);
            report = context.getActionReport();
            // A failed file deletion is recorded as nodeFindFailure, which later yields WARNING
            // instead of stopping the command. msg takes the report's message, either the error or
            // the success text.
            if(report.getActionExitCode() != ActionReport.ExitCode.SUCCESS) {
                nodeFindFailure=true;  // 不抛出异常，不影响后续dom文档操作
            }
            msg = report.getMessage();
        }

        // Unregister the cache instance from the configuration
        CommandRunner.CommandInvocation cmdIvc = commandRunner.getCommandInvocation("_unregister-cache-instance", report, context.getSubject());
        ParameterMap map = new ParameterMap();
        map.add("name", cacheInstanceName);
        cmdIvc.parameters(map);
        cmdIvc.execute();

        // WARNING from unregistering still counts as success. Only other codes mark the
        // configuration step as failed.
        if ((report.getActionExitCode() != ActionReport.ExitCode.SUCCESS) && (report.getActionExitCode() != ActionReport.ExitCode.WARNING)) {
            configDeleteFailure=true;
            // When the node step also failed, its message is kept and the unregister message is
            // appended on a new line.
            if(!external && nodeFindFailure) {
                msg = msg + NL + report.getMessage();
            } else {
                msg = report.getMessage();
            }
        }

         // 在缓存map里移除缓存实例信息
         if(!configDeleteFailure) {
         Cache.CURRENT_INSTANCE_VERSION.remove(cacheInstanceName);
         Cache.CURRENT_INSTANCE_STATUS.remove(cacheInstanceName);
         Cache.ALL_CACHE_INSTANCE.remove(cacheInstanceName);
         }
         if(configDeleteFailure) {
            // delete.instance.failed is used when both the node step and the configuration step
            // failed; otherwise delete.instance.config.failed is used.
            if(!external && nodeFindFailure) {
                msg = msg + NL + Strings.get("delete.instance.failed", cacheInstanceName, cacheInstanceHost);
            } else {
                msg = msg + NL + Strings.get("delete.instance.config.failed", cacheInstanceName, cacheInstanceHost);
            }
            report.setActionExitCode(ActionReport.ExitCode.FAILURE);
            report.setMessage(msg);
            return;
        } 
        // Returns WARNING with the report message as the unregister command left it. The
        // file-deletion error held in msg is not written back.
        if (!external && nodeFindFailure && !configDeleteFailure) {
                report.setActionExitCode(ActionReport.ExitCode.WARNING);
                return;
             
        }
         report.setActionExitCode(ActionReport.ExitCode.SUCCESS);

    }


    /**
     * Delete cache instance filesystem
     *
     * @param ctx information
     */
    private void deleteCacheInstanceFilesystem(AdminCommandContext ctx) {
        NodeUtils nodeUtils = new NodeUtils(habitat, logger);
        ArrayList<String> command = new ArrayList<String>();
        String humanCommand=null;

        // build the remote command
        command.add("_delete-instance-filesystem");
        // --nodedir is passed only when the node has an absolute directory. Example command:
        // _delete-instance-filesystem --nodedir D --node n1 inst1.
        if(nodeDir != null) {
            command.add("--nodedir");
            command.add(nodeDir);
        }
        command.add("--node");
        command.add(nodeRef);
        command.add(cacheInstanceName);
        humanCommand = makeCommandHuman(command);

        // error message used if the command on the node fails
        String firstErrorMessage = Strings.get("delete.instance.filesystem.failed", cacheInstanceName, nodeRef, node.getNodeHost());

        // Execute the command
        StringBuilder output = new StringBuilder();
        // Runs the command on the node, collects its output in output, and sets the exit code and
        // message on the context's report.
        nodeUtils.runAdminCommandOnNode(node, command, ctx, firstErrorMessage, humanCommand, output);
        ActionReport report = ctx.getActionReport();
        // On failure the method returns, leaving the report as runAdminCommandOnNode set it.
        // execute then reads that code and message.
        if(report.getActionExitCode() != ActionReport.ExitCode.SUCCESS) return;

        // success message
        String msg = Strings.get("delete.instance.success", cacheInstanceName, node.getNodeHost());

        // include the command output unless terse
        if (!terse) {
            // Joins the trimmed remote output and the success message with NL.
            msg = StringUtils.cat(NL, output.toString().trim(), msg);
        }

        report.setMessage(msg);
    }


    /**
     * Returns a String representation of the given command for display to a human.
     * The internal _delete-instance-filesystem command is shown as delete-local-instance.
     *
     * @param command The command as an array's list
     * @return A human-ready string version of the command
     */
    private String makeCommandHuman(List<String> command) {
        // For the list [_delete-instance-filesystem, --node, n1, inst1] this builds lib, the file
        // separator, then "nadmin  delete-local-instance --node n1 inst1". The double space comes
        // from the trailing space after nadmin plus the space added before each element.
        StringBuilder fullCommand = new StringBuilder();
        fullCommand.append("lib");
        fullCommand.append(System.getProperty("file.separator"));
        fullCommand.append("nadmin ");

        for(String s : command) {
            if (s.equals("_delete-instance-filesystem")) {
                fullCommand.append(" ");
                fullCommand.append("delete-local-instance");
            } else {
                fullCommand.append(" ");
                fullCommand.append(s);
            }
        }

        return fullCommand.toString();
    }
}
