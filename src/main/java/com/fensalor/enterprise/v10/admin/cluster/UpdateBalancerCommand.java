/*
 * Admin command, run on the domain administration server, that rewrites the settings of an
 * existing load balancer found by name through the LBManager singleton. execute copies the command
 * parameters onto the found LoadBalance object and then takes one of two branches. An external
 * balancer must have its executable and config file paths confirmed on the agent host; an internal
 * one is bound to a configured node and takes that node's port as its agent port. Every failure
 * sets a FAILURE exit code and a message on the report and returns before saving, and only a
 * completed save yields SUCCESS.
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
import com.fensalor.lb.LBManager;
import com.fensalor.lb.LoadBalance;
import com.fensalor.lb.config.LBException;
import com.sun.enterprise.config.serverbeans.Domain;
import com.sun.enterprise.config.serverbeans.Node;
import com.sun.enterprise.config.serverbeans.Nodes;
import com.sun.enterprise.config.serverbeans.Servers;

import java.util.List;
import java.util.logging.Logger;

import javax.inject.Inject;

import org.glassfish.hk2.api.PerLookup;
import org.glassfish.hk2.api.ServiceLocator;
import org.jvnet.hk2.annotations.Service;

/**
 * PerLookup gives each invocation a fresh instance, so the parameter fields injected for one call
 * are never seen by another.
 */
@ExecuteOn(RuntimeType.DAS)
@Service(name = "update-balancer")
@PerLookup
@RestEndpoints({
    @RestEndpoint(configBean = Domain.class, opType = RestEndpoint.OpType.POST, path = "update-balancer", description = "Update Balancer") })
public class UpdateBalancerCommand implements AdminCommand {
    @Inject
    private ServiceLocator habitat;

    @Inject
    private Domain domain;

    @Inject
    private ServerEnvironment env; 

    @Inject
    private Servers allServers;  

    @Inject
    private Nodes nodes;

    @Param(optional = true, defaultValue = "60000")
    private String timeoutmsec;

    // Assigned at the start of execute and used by fail, so fail is only usable once execute has
    // begun.
    private ActionReport report;

    // Name of the balancer to update; execute passes it to findLoadbalanceByName, and an unknown
    // name ends the command before any field is changed.
    @Param(name="DEFAULT")
    private String name;
    
    @Param(name="agentIp", optional = true)
    private String agentIp;
    
    @Param(name="agentPort", optional = true)
    private Integer agentPort;
    
    @Param(name="balancerIp")
    private String balancerIp;
    
    @Param(name="balancerPort")
    private Integer balancerPort;
    
    @Param(name="algorithm")
    private String algorithm;
    
    @Param(name="failover")
    private boolean failover;

    @Param(name="sessionsticky")
    private boolean sessionsticky;
    
    @Param(name="connectTimeout")
    private Integer connectTimeout;

    @Param(name="socketTimeout")
    private Integer socketTimeout;
    
    @Param(name="clientHeaderTimeout")
    private Integer clientHeaderTimeout;

    @Param(name="clientBodyTimeout")
    private Integer clientBodyTimeout;

    @Param(name="maxConnections")
    private Integer maxConnections;

    @Param(name="maxProcesses")
    private Integer maxProcesses;
    
    @Param(name="static_cache")
    private boolean static_cache;
    
    @Param(name="ssl")
    private boolean ssl;
    
    // Chooses the branch in execute: true runs the remote file checks, false requires the node
    // parameter.
    @Param(name="isExternal")
    private boolean isExternal;
    
    @Param(name="ssl_auth_method", optional = true)
    private String ssl_auth_method;
    
    @Param(name="crt_file_path", optional = true)
    private String crt_file_path;
    
    @Param(name="chain_file_path", optional = true)
    private String chain_file_path;
    
    @Param(name="key_file_path", optional = true)
    private String key_file_path;
 
    @Param(name="type", optional = true)
    private String type;
    
    @Param(name="executeFilePath", optional = true)
    private String executeFilePath;
    
    @Param(name="configFilePath", optional = true)
    private String configFilePath;

    @Param(name="os", optional = true)
    private String os;
    
    @Param(name="version", optional = true)
    private String version;
    
    @Param(name="status", optional = true)
    private String status;
    
    @Param(name="algorithmList", optional = true)
    List<String> algorithmList;

    @Param(name="algorithmNameList", optional = true)
    List<String> algorithmNameList;
    
    @Param(name="ssl_auth_methodList", optional = true)
    List<String> ssl_auth_methodList;
    
    @Param(name="ssl_auth_methodNameList", optional = true)
    List<String> ssl_auth_methodNameList;
    
    @Param(name="runningStatus", optional = true)
    private String runningStatus;

    // Read only when isExternal is false, where it must name an entry in Nodes or the command
    // fails.
    @Param(name="node", optional = true)
    private String node;
  
    // Obtained once per instance at construction; the lookup, the remote file checks and the save
    // all go through this manager.
    private LBManager lbManager = LBManager.getInstance();
    
    @Override
    public void execute(AdminCommandContext context) {
        report = context.getActionReport();
        Logger logger = context.getLogger();

        // Stops on any server that is not the DAS, since the balancer definitions are read and
        // saved from there.
        if (!env.isDas()) {
            String msg = Strings.get("list.instances.onlyRunsOnDas");
            logger.warning(msg);
            fail(msg);
            return;
        }
        // A null result means no balancer has this name, so the failure is reported with no setter
        // having run.
        LoadBalance lb = lbManager.findLoadbalanceByName(this.name);
        if(null == lb) {
        	this.report.setActionExitCode(ActionReport.ExitCode.FAILURE);
        	this.report.setMessage("找不到对应的负载均衡器! ");
        	return;
        }
        // Setters change the looked-up object in place; this command calls saveLoadbalance only
        // after every check below has passed.
        lb.setAlgorithm(this.algorithm);
        lb.setMaxProcesses(this.maxProcesses);
        lb.setAgentIp(this.agentIp);
        lb.setAgentPort(this.agentPort);
        lb.setMaxConnections(this.maxConnections);
        lb.setSocketTimeout(this.socketTimeout);
        lb.setConnectTimeout(this.connectTimeout); 
        lb.setIp(this.balancerIp);
        lb.setPort(this.balancerPort);
        lb.setFailover(this.failover);
        lb.setSessionSticky(this.sessionsticky);
        lb.setClientHeaderTimeout(this.clientHeaderTimeout);
        lb.setClientBodyTimeout(this.clientBodyTimeout);
        lb.setExecuteFilePath(this.executeFilePath);
        lb.setConfigFilePath(this.configFilePath);
     
        lb.setStaticCache(this.static_cache);
        lb.setSsl(this.ssl);
        lb.setSsl_auth_method(ssl_auth_method);
        lb.setCrtFilePath(this.crt_file_path);
        lb.setKeyFilePath(this.key_file_path);
        lb.setChainFilePath(this.chain_file_path);
        // For an external balancer, the agent address and both file paths come from the parameters
        // and are verified on the agent before the save.
        if(this.isExternal) {
        		lb.setAgentIp(this.agentIp);
            lb.setAgentPort(this.agentPort);
            lb.setExecuteFilePath(this.executeFilePath);
            lb.setConfigFilePath(this.configFilePath);
            
            boolean isExists = false;
            
            // An exception here is reported separately from a path that is merely absent, because
            // it means the agent could not be queried at all.
            try {
            	isExists = this.lbManager.checkFileExists(lb.getAgentIp(), lb.getAgentPort(), lb.getExecuteFilePath(),false);
			} catch (Exception e) {
				String msg ="检测命令路径出错，可能是管理节点未启动！";
                logger.warning(msg);
                report.setActionExitCode(ActionReport.ExitCode.FAILURE);
                report.setMessage(msg);
                return;
			}
            
            // The executable must exist before the config file is checked, so a missing executable
            // is the first failure reported.
            if (!isExists){
            	String msg = "可执行文件路径不存在！";
                logger.warning(msg);
                report.setActionExitCode(ActionReport.ExitCode.FAILURE);
                report.setMessage(msg);
                return;
            }
            // Same remote check for the config file path, again against the agent address and port
            // set above.
            try {
            	 isExists = this.lbManager.checkFileExists(lb.getAgentIp(), lb.getAgentPort(), lb.getConfigFilePath(),false);
			} catch (Exception e) {
				String msg ="检测文件路径出错，可能是管理节点未启动！";
                logger.warning(msg);
                report.setActionExitCode(ActionReport.ExitCode.FAILURE);
                report.setMessage(msg);
                return;
			}
           
            if (!isExists){
            	String msg = "配置文件路径不存在！";
                logger.warning(msg);
                report.setActionExitCode(ActionReport.ExitCode.FAILURE);
                report.setMessage(msg);
                return;
            }
        } else {          
            // An internal balancer is tied to a configured node, so an unknown node name fails
            // before anything is saved.
            Node theNode = this.nodes.getNode(this.node);
            if (null == theNode) {
                fail("找不到对应的节点! ");
                return;
            }
            // The node port is stored as a string and parsed here; a node port of "4848" becomes
            // agent port 4848, and a non-numeric value makes Integer.valueOf throw
            // NumberFormatException out of execute.
            lb.setAgentPort(Integer.valueOf(theNode.getPort()));
            lb.setNode(this.node);
        }
        
        // An LBException from the save becomes a FAILURE report; the stack trace goes to standard
        // error, not to the command logger.
        try {
			this.lbManager.saveLoadbalance(lb);
		} catch (LBException e) {
			e.printStackTrace();
			report.setActionExitCode(ActionReport.ExitCode.FAILURE);
	        report.setMessage("修改负载均衡器失败! ");
	        return;
		}
        // Success carries no message, unlike the failure paths.
        report.setActionExitCode(ActionReport.ExitCode.SUCCESS);
    }

   
    // Returns true for every name other than "server", including null.
    private boolean notDas(String name) {
        return !"server".equals(name);
    }
    
    // Marks the report as failed with the given message; callers return straight after it.
    private void fail(String s) {
        this.report.setActionExitCode(ActionReport.ExitCode.FAILURE);
        this.report.setMessage(s);
    }

}
