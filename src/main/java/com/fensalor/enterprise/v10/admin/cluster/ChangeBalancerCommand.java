/*
 * Admin command, run only on the DAS, that keeps the load-balancer model held by LBManager in step
 * with the domain's clusters, instances, nodes and configs. The required method parameter selects
 * one case in execute. Each case reads the injected Domain and writes lb Server or Cluster records
 * through LBManager. Instance ports come from getPort, and node hosts named localhost are replaced
 * by an address from getHostAddress. newCluster and saveCluster rebuild a cluster's whole server
 * list. The config field is reassigned by several cases before getPort reads it. Each caught
 * LBException ends with FAILURE, and a case that finishes without returning early reports SUCCESS.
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
import com.fensalor.aas.grizzly.config.dom.NetworkListener;
import com.fensalor.lb.Cluster;
import com.fensalor.lb.LBManager;
import com.fensalor.lb.LoadBalance;
import com.fensalor.lb.config.LBException;
import com.sun.enterprise.config.serverbeans.Config;
import com.sun.enterprise.config.serverbeans.Domain;
import com.sun.enterprise.config.serverbeans.Server;
import com.sun.enterprise.util.StringUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.inject.Named;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

@ExecuteOn(RuntimeType.DAS)
@Service(name = "change-balancer")
@PerLookup
@RestEndpoints({ @RestEndpoint(configBean = Domain.class, opType = RestEndpoint.OpType.POST, path = "change-balancer", description = "Change Load Balancer") })
public class ChangeBalancerCommand implements AdminCommand {
	@Inject
	private ServerEnvironment env;

	private AdminCommandContext ctx;

	// These are the accepted values of the method parameter, and each one selects one case in
	// execute. Any other value, including the empty default, falls to the default case and fails.
	private static final String GETCLUSTER = "get";
	private static final String DELETECLUSTER = "deleteCluster";
	private static final String NEWCLUSTER = "newCluster";
	private static final String NEWCLUSTERINSTANCES = "newClusterInstances";
	private static final String DELETECLUSTERINSTANCES = "deleteClusterInstances";
	private static final String UPDATE_SYSTEM_PORT = "updateSystemPort";
	private static final String CHANGE_LISTENER = "changeJKListener";
	private static final String CHANGE_LB_WEIGHT = "changeLbWeight";

	// These are system property names holding the JK port and the HTTP listener port. getPort
	// looks them up on the server first, then on the config.
	private static final String JK_PORT = "JK_LB_PORT";
	private static final String HTTP_PORT = "HTTP_LISTENER_PORT";

	// In newCluster this names the balancer that receives the cluster. In the newCluster case, a
	// value of exactly one space means the cluster is only removed.
	@Param(name = "balancerName", optional = true)
	private String balancerName = "";

	@Param(name = "clusterName", optional = true)
	private String clusterName = "";

	@Param(name = "instanceName", optional = true)
	private String instanceName = "";

	@Param(name = "lbWeight", optional = true)
	private String lbWeight = "";

	@Param(name = "configName", optional = true)
	private String configName = "";

	@Param(name = "listenerName", optional = true)
	private String listenerName = "";

	@Param(name = "port", optional = true)
	private String port;

	@Param(name = "method")
	private String method = "";

	@Inject
	Domain domain;

	// This starts as the config injected under default-instance-name. The newClusterInstances and
	// updateSystemPort cases and newCluster overwrite it, and getPort falls back to whatever it
	// holds at that moment.
	@Inject
	@Named("default-instance-name")
	Config config;
	private ActionReport report;

	private LBManager lbManager = LBManager.getInstance();

	private Logger logger = null;

	@Override
	public void execute(AdminCommandContext context) {
		report = context.getActionReport();
		ctx = context;
		logger = context.getLogger();
		// Changes to the balancer model are refused outside the DAS, with a warning logged and
		// FAILURE.
		if (!env.isDas()) {
			String msg = Strings.get("notAllowed");
			logger.warning(msg);
			report.setActionExitCode(ActionReport.ExitCode.FAILURE);
			report.setMessage(msg);
			return;
		}
		com.fensalor.lb.Server server;
		LoadBalance loadBalance;
		switch (method) {
		// Each cluster of the balancer becomes a row with selected false and enabled true; for
		// example, clusters c1 and c2 give two rows. If getClusters returns null, no extra
		// properties are set.
		case GETCLUSTER:
			loadBalance = lbManager.findLoadbalanceByName(balancerName);
			Properties extraProps = new Properties();
			List<Map<String, Object>> clusterList = new ArrayList<Map<String, Object>>();
			if (null != loadBalance.getClusters()) {
				List<Cluster> clusters = loadBalance.getClusters();
				for (Cluster clu : clusters) {
					HashMap<String, Object> oneRow = new HashMap<String, Object>();
					oneRow.put("selected", false);
					oneRow.put("targetName", clu.getName());
					oneRow.put("enabled", true);
					clusterList.add(oneRow);
				}
				extraProps.put("clusterList", clusterList);
				report.setExtraProperties(extraProps);
			}
			break;
		case DELETECLUSTER:
			try {
				// The delete runs only for a cluster LBManager knows, so an unknown name still
				// ends in SUCCESS.
				if (null != lbManager.getClusterByName(clusterName)) {
					lbManager.deleteCluster(clusterName, true);
				}
			} catch (LBException e) {
				e.printStackTrace();
				report.setActionExitCode(ActionReport.ExitCode.FAILURE);
				return;
			}
			break;
		case NEWCLUSTER:
			try {
				if (" ".equals(balancerName)) {
					if (null != lbManager.getClusterByName(clusterName)) {
						lbManager.deleteCluster(clusterName, true);
					}
				} else {
					// The cluster's own config is looked up through its config-ref and passed to
					// newCluster, which replaces the cluster in the model.
					newCluster(domain.getConfigNamed(domain.getClusterNamed(clusterName).getConfigRef()));
				}
			} catch (LBException e) {
				e.printStackTrace();
				report.setActionExitCode(ActionReport.ExitCode.FAILURE);
				return;
			}
			break;
		case NEWCLUSTERINSTANCES:
			// Nothing happens, and SUCCESS is reported, when the cluster is unknown to LBManager
			// or the named server is not an instance.
			if (null != lbManager.getClusterByName(clusterName)) {
				Config newConfig = domain.getConfigNamed(domain.getClusterNamed(clusterName).getConfigRef());
				if (newConfig != null) {
					config = newConfig;
				}
				Server anInstance = domain.getServerNamed(instanceName);
				if (anInstance.isInstance()) {
					server = new com.fensalor.lb.Server();
					List<LoadBalance> lbList = lbManager.findLoadbalanceByClusterName(clusterName);
					// Only the first balancer that holds the cluster is used. An apache-type
					// balancer gets the JK port, and any other type gets the HTTP port.
					if (null != lbList && lbList.size() > 0) {
						loadBalance = lbList.get(0);
						if ("apache".equalsIgnoreCase(loadBalance.getType())) {
							server.setPort(getPort(anInstance, config, JK_PORT));
						} else {
							server.setPort(getPort(anInstance, config, HTTP_PORT));
						}
						// A port of 0 means getPort found none, so the instance is not registered.
						if (server.getPort() != 0) {
							String ip = domain.getNodeNamed(anInstance.getNodeRef()).getNodeHost();
							if ("localhost".equals(ip)) {
								ip = getHostAddress();
							}
							server.setIp(ip);
							server.setName(anInstance.getName());
							// The instance's lbWeight must parse as an int. A
							// NumberFormatException here is not caught.
							server.setWeight(Integer.parseInt(anInstance.getLbWeight()));
							try {
								lbManager.saveServer(clusterName, server, true);
							} catch (LBException e) {
								e.printStackTrace();
								report.setActionExitCode(ActionReport.ExitCode.FAILURE);
								return;
							}
						}
					} else {
						// This returns without setting any exit code when no balancer holds the
						// cluster.
						return;
					}
				}

			}
			break;
		case DELETECLUSTERINSTANCES:
			try {
				// The server record is deleted by instance name alone, without checking the
				// cluster.
				lbManager.deleteServer(instanceName, true);
			} catch (LBException e) {
				e.printStackTrace();
				report.setActionExitCode(ActionReport.ExitCode.FAILURE);
				return;
			}
			break;
		case UPDATE_SYSTEM_PORT:
			// JK mode applies when the config defines JK_LB_PORT. Otherwise HTTP_LISTENER_PORT is
			// tried, and if neither is set, nothing changes.
			config = domain.getConfigNamed(configName);
			// get port type
			String portNb = domain.getConfigNamed(configName).getSystemPropertyValue(JK_PORT);
			boolean isJkMode = false;
			if (StringUtils.ok(portNb)) {
				isJkMode = true;
			} else {
				portNb = domain.getConfigNamed(configName).getSystemPropertyValue(HTTP_PORT);
			}
			if (StringUtils.ok(portNb)) {
				for (LoadBalance lb : lbManager.getLoadbalanceList()) {
					if (null != lb.getClusters()) {
						for (Cluster clu : lb.getClusters()) {
							com.sun.enterprise.config.serverbeans.Cluster glCluster = domain
									.getClusterNamed(clu.getName());
							if (configName.equals(glCluster.getConfigRef())) {
								// For every balancer cluster whose domain cluster uses this
								// config, the server list is replaced, not merged. Instances whose
								// port resolves to 0 are dropped.
								clu.setServers(new ArrayList<com.fensalor.lb.Server>());
								for (Server glServer : glCluster.getInstances()) {
									server = new com.fensalor.lb.Server();
									// The JK port is used only when the balancer is apache-type
									// and the config is in JK mode.
									if ("apache".equalsIgnoreCase(lb.getType()) && isJkMode) {
										server.setPort(getPort(glServer, config, JK_PORT));
									} else {
										server.setPort(getPort(glServer, config, HTTP_PORT));
									}
									if (0 != server.getPort()) {
										String ip = domain.getNodeNamed(glServer.getNodeRef()).getNodeHost();
										if ("localhost".equals(ip)) {
											ip = getHostAddress();
										}
										server.setIp(ip);
										server.setName(glServer.getName());
										server.setWeight(Integer.parseInt(glServer.getLbWeight()));
										clu.getServers().add(server);
									}
								}
								try {
									lbManager.saveCluster(lb.getName(), clu, true);
								} catch (LBException e) {
									e.printStackTrace();
									report.setActionExitCode(ActionReport.ExitCode.FAILURE);
									return;
								}
							}
						}

					}
				}
			}
			break;
		case CHANGE_LISTENER:
			String port = domain.getConfigNamed(configName).getNetworkConfig().getNetworkListener(listenerName)
					.getPort();
			// A port containing "$" is a property reference rather than a number Integer.parseInt
			// could read, so it is skipped. Otherwise every instance of each matching cluster gets
			// this same port.
			if (StringUtils.ok(port) && !port.contains("$")) {
				for (LoadBalance lb : lbManager.getLoadbalanceList()) {
					if (null != lb.getClusters()) {
						for (Cluster clu : lb.getClusters()) {
							com.sun.enterprise.config.serverbeans.Cluster glCluster = domain
									.getClusterNamed(clu.getName());
							if (configName.equals(glCluster.getConfigRef())) {
								clu.setServers(new ArrayList<com.fensalor.lb.Server>());
								for (Server glServer : glCluster.getInstances()) {
									server = new com.fensalor.lb.Server();
									server.setPort(Integer.parseInt(port));
									String ip = domain.getNodeNamed(glServer.getNodeRef()).getNodeHost();
									if ("localhost".equals(ip)) {
										ip = getHostAddress();
									}
									server.setIp(ip);
									server.setName(glServer.getName());
									server.setWeight(Integer.parseInt(glServer.getLbWeight()));
									clu.getServers().add(server);
								}
								try {
									lbManager.saveCluster(lb.getName(), clu, true);
								} catch (LBException e) {
									e.printStackTrace();
									report.setActionExitCode(ActionReport.ExitCode.FAILURE);
									return;
								}
							}
						}

					}
				}
			}
			break;
		case CHANGE_LB_WEIGHT:
			// An instance unknown to LBManager is a no-op that still reports SUCCESS.
			server = lbManager.getServerByName(instanceName);
			if (null != server) {
				server.setWeight(Integer.parseInt(lbWeight));
				try {
					lbManager.saveServer(server, true);
				} catch (LBException e) {
					e.printStackTrace();
					report.setActionExitCode(ActionReport.ExitCode.FAILURE);
					return;
				}
			}
			break;
		default:
			report.setActionExitCode(ActionReport.ExitCode.FAILURE);
			return;
		}

		report.setActionExitCode(ActionReport.ExitCode.SUCCESS);
	}

	// The port comes from the server's system property, then the config's. For example, a server
	// property JK_LB_PORT=8009 returns 8009. If both are absent or "0", a JK lookup returns the
	// port of the first listener whose jk-enabled is "true", and an HTTP lookup returns 0. A
	// non-numeric value throws NumberFormatException.
	private Integer getPort(Server server, Config config, String propertyName) {
		Integer port = 0;
		if (null != server.getSystemProperty(propertyName)) {
			port = Integer.parseInt(server.getSystemProperty(propertyName).getValue());
		} else if (null != config.getSystemProperty(propertyName)) {
			port = Integer.parseInt(config.getSystemProperty(propertyName).getValue());
		}
		if (0 == port) {
			List<NetworkListener> list = config.getNetworkConfig().getNetworkListeners().getNetworkListener();
			for (NetworkListener networkListener : list) {
				if ("true".equals(networkListener.getJkEnabled())) {
					if (propertyName == JK_PORT) {
						return Integer.parseInt(networkListener.getPort());
					}
				}
			}
			return 0;
		} else {
			return port;
		}
	}

	// Each instance of the cluster named by the clusterName field gets a port, host and weight.
	// The cluster is saved under balancerName as the list grows. A cluster without instances keeps
	// the empty record newCluster stored.
	private void saveCluster(Config config, Cluster cluster) throws LBException {
		List<Server> instanceList = domain.getClusterNamed(clusterName).getInstances();
		List<com.fensalor.lb.Server> serverList = new ArrayList<com.fensalor.lb.Server>();
		for (Server anInstance : instanceList) {
			com.fensalor.lb.Server server = new com.fensalor.lb.Server();
			List<LoadBalance> lbList = lbManager.findLoadbalanceByClusterName(cluster.getName());
			if (null != lbList && lbList.size() > 0) {
				int port = 0;
				if ("apache".equalsIgnoreCase(lbList.get(0).getType())) {
					port = getPort(anInstance, config, JK_PORT);
				} else {
					port = getPort(anInstance, config, HTTP_PORT);
				}

				// Instances with no resolvable port are skipped.
				if (0 == port) {
					continue;
				}

				server.setPort(port);
				String ip = domain.getNodeNamed(anInstance.getNodeRef()).getNodeHost();
				if ("localhost".equals(ip)) {
					ip = getHostAddress();
				}
				server.setIp(ip);
				server.setName(anInstance.getName());
				server.setWeight(Integer.parseInt(anInstance.getLbWeight()));
				if (server.getPort() != 0) {
					serverList.add(server);
				}
			}
			cluster.setServers(serverList);
			lbManager.saveCluster(balancerName, cluster, true);
		}
	}

	// Deleting and then saving an empty cluster under balancerName moves the cluster to that
	// balancer before saveCluster fills in its servers. A null config keeps the current config
	// field.
	private void newCluster(Config newConfig) throws LBException {
		Cluster cluster = new Cluster();
		cluster.setName(clusterName);
		lbManager.deleteCluster(cluster.getName(), true);
		lbManager.saveCluster(balancerName, cluster, true);
		if (newConfig != null) {
			config = newConfig;
		}
		saveCluster(config, cluster);
	}

	private String getHostAddress() {
		Enumeration<NetworkInterface> enumeration = null;

		List<String> classAIps = new ArrayList<>();
		List<String> classBIps = new ArrayList<>();
		List<String> classCIps = new ArrayList<>();
		try {
			enumeration = NetworkInterface.getNetworkInterfaces();

			while (enumeration.hasMoreElements()) {
				NetworkInterface networkInterface = enumeration.nextElement();
				Enumeration<InetAddress> en = networkInterface.getInetAddresses();
				while (en.hasMoreElements()) {
					InetAddress address = en.nextElement();

					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						if (address.getHostAddress().startsWith("10.")) {
							classAIps.add(address.getHostAddress());
						} else if (address.getHostAddress().startsWith("172")) {
							classBIps.add(address.getHostAddress());
						} else if (address.getHostAddress().startsWith("192.168")) {
							classCIps.add(address.getHostAddress());
						} else {
							return address.getHostAddress();
						}
					}
				}
			}

			if (classBIps.size() > 0) {
				return classBIps.get(0);
			} else if (classCIps.size() > 0) {
				return classCIps.get(0);
			} else if (classAIps.size() > 0) {
				return classAIps.get(0);
			} else {
				return "127.0.0.1";
			}
		} catch (SocketException e) {
			// A failure to list interfaces is logged as a warning, and the loopback address is
			// returned.
			Logger.getLogger(ChangeBalancerCommand.class.getName()).warning("获取本地网卡ip异常:" + e.getMessage());
			return "127.0.0.1";
		}

	}

}
