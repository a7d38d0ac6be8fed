/*
 * Admin command, run on the DAS, that reports whether the node agent of a named node is running.
 * The answer goes in the extra property agentStatus as started, stopped or unknown. execute reads
 * the node's host and port and calls checkAgentRunningStatus. That method probes the port and,
 * when it is open, uses a CommandService stub fetched over SSL RMI to check a flag file and run ps
 * on the host. It compares the ps output with the path from getAgentPath. The result passes
 * through agentStatusMap keyed by host, and a missing entry is reported as unknown.
 */
package com.fensalor.enterprise.v10.admin.cluster;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.I18n;
import com.fensalor.aas.api.Param;
import com.fensalor.aas.api.admin.AdminCommand;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.fensalor.aas.api.admin.ExecuteOn;
import com.fensalor.aas.api.admin.RestEndpoint;
import com.fensalor.aas.api.admin.RestEndpoints;
import com.fensalor.aas.api.admin.RuntimeType;
import com.fensalor.lb.agent.core.CommandService;
import com.fensalor.lb.agent.core.Execute;
import com.fensalor.lb.agent.core.GetOutput;
import com.sun.enterprise.config.serverbeans.Domain;
import com.sun.enterprise.config.serverbeans.Node;
import com.sun.enterprise.config.serverbeans.Nodes;
import com.sun.enterprise.util.StringUtils;
import com.sun.enterprise.util.net.NetUtils;

import java.io.File;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.rmi.ssl.SslRMIClientSocketFactory;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

@ExecuteOn(RuntimeType.DAS)
@PerLookup
@Service(name = "check-agent-state")
@I18n("check.agent.command")
@RestEndpoints({ @RestEndpoint(configBean = Domain.class, opType = RestEndpoint.OpType.POST, path = "check-agent-state", description = "check the agent state") })
public class CheckAgentStatusCommand implements AdminCommand {

	protected Logger logger = Logger.getLogger(CheckAgentStatusCommand.class.getName());

	@Param(name = "name", primary = true)
	private String name;

	@Inject
	private Nodes nodes;

	private ActionReport report;

	private String runningStatus;

	private Object lock = new Object();

	public final static String STATUS_STARTED = "started";
	public final static String STATUS_STOPPED = "stopped";
	public final static String UNKNOWN = "unknown";

	// A new map is created on each execute, so no status carries over between calls.
	private HashMap<String, String> agentStatusMap = null;

	@Override
	public void execute(AdminCommandContext context) {
		report = context.getActionReport();
		// An unknown node name fails with a message and sets no agentStatus.
		if (nodes.getNode(name) == null) {
			report.setActionExitCode(ActionReport.ExitCode.FAILURE);
			report.setMessage(Strings.get("noSuchNode", name));
			return;
		}
		String nodehost = nodes.getNode(name).getNodeHost();
		String port = nodes.getNode(name).getPort();
		agentStatusMap = new HashMap<>();
		checkAgentRunningStatus(nodehost, port);
		Properties properties = new Properties();
		properties.put("agentStatus", agentStatusMap.get(nodehost) == null ? UNKNOWN : agentStatusMap.get(nodehost));
		report.setExtraProperties(properties);
		report.setActionExitCode(ActionReport.ExitCode.SUCCESS);
		
	}

	// The stub is fetched before the port probe, and it is null when the registry lookup fails. A
	// non-numeric port throws before the try block.
	private void checkAgentRunningStatus(String nodehost, String port) {
			CommandService service = getStub(nodehost,Integer.parseInt(port));
			boolean isRunning = NetUtils.isRunning(nodehost,Integer.parseInt(port));
		try {
			// A closed port means stopped, whether or not a stub was obtained.
			if (!isRunning) {
				runningStatus = STATUS_STOPPED;
			} else {
				if (service == null) {
					runningStatus = UNKNOWN;
				} else {
					String flagPath = getConflictFlagPath();
					// When the conflict flag file exists on the agent host, the status is unknown.
					boolean exists = service.checkFileExists(false, flagPath);
					if (!exists) {
						String agentPath = getAgentPath();
						String[] command = { "/bin/sh", "-c", "ps anx |grep agent.sh" };
						Execute cmd = new Execute();
						cmd.setCommands(command);
						service.execute(cmd);
						// The one-second pause gives the remote command time to produce output
						// before it is read back. The output is requested with the command parts
						// joined by spaces.
						TimeUnit.SECONDS.sleep(1); 
						GetOutput getOutput = new GetOutput();
						getOutput.setCmd(Arrays.stream(command).collect(Collectors.joining(" ")));
						byte[] bytes = service.getOutput(getOutput);
						String out = new String(bytes, "UTF-8");
						// The agent counts as started only if the ps output contains the absolute
						// agent path.
						if (out.contains((new File(agentPath)).getAbsolutePath())) {
							runningStatus = STATUS_STARTED;
						} else {
							runningStatus = STATUS_STOPPED;
						}
					} else {
						runningStatus = UNKNOWN;
						agentStatusMap.put(nodehost, runningStatus);
						return;
					}
				}
			}
			agentStatusMap.put(nodehost, runningStatus);
		} catch (Exception e) {
			return ;
		}
	}

	// The stub is the object bound as "cs" in the registry at host and port, reached with SSL
	// sockets. A remote or not-bound failure yields null.
	public CommandService getStub(String host, int port) {
		try {
			Registry registry = LocateRegistry.getRegistry(host, port, new SslRMIClientSocketFactory());
			return (CommandService) registry.lookup("cs");
        } catch (RemoteException | NotBoundException e) {
			return null;
        }
	}

	// For example, with node directory /opt/nodes and name n1, this gives
	// /opt/nodes/n1/node-manager/bin/.conflictflag.
	private String getConflictFlagPath() {
		return getAgentPath() + File.separator + "bin" + File.separator + ".conflictflag";
	}

	// A non-empty node directory is used as the base. Otherwise the path is built under
	// installDir/aas/nodes/name/node-manager.
	private String getAgentPath() {
		Node theNode = nodes.getNode(name);
		String installDir = theNode.getInstallDir();
		String nodeDir = theNode.getNodeDirAbsolute();
		String agentPath = null;
		if (StringUtils.ok(nodeDir)) {
			agentPath = nodeDir + File.separator + name + File.separator + "node-manager";
		} else {
			agentPath = installDir + File.separator + "aas" + File.separator + "nodes" + File.separator + name
					+ File.separator + "node-manager";
		}
		return agentPath;
	}
}
