/*
 * Drives the update-balancer, change-balancer, update-cluster-factor and check-agent-state
 * commands against a sample domain and checks what ends up in config/loadbalancers.json under the
 * instance root. Class setup creates one PKCS12 keystore that serves as both key store and trust
 * store, and starts an in-process agent on a free port. Tests point balancers at that port for a
 * reachable agent, and at a fresh freePort() for an unreachable one. Helpers read the JSON back
 * with Jackson and flatten it into a compact string, so a whole balancer, cluster and server
 * layout compares in one assertion. LBManager is read through getInstance() after each start and
 * is expected to hold the loaded domain's state.
 */
package com.fensalor.enterprise.v10.admin.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.das.Das;
import com.fensalor.aas.das.SampleDomain;
import com.fensalor.lb.Cluster;
import com.fensalor.lb.LBManager;
import com.fensalor.lb.LoadBalance;
import com.fensalor.lb.Server;
import com.fensalor.lb.agent.core.Agent;
import com.sun.enterprise.util.net.NetUtils;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadBalancerCommandsTest {

    /**
     * The trailing space lets further flags be appended directly. The timeouts 30, 40, 50 and 70
     * are all distinct, so a field mapped to the wrong option shows up, for example
     * clientBodyTimeout must read 70.
     */
    private static final String SETTINGS = "--balancerIp 127.0.0.1 --balancerPort 8080 --algorithm least_conn --failover"
            + " --sessionsticky=false --connectTimeout 30 --socketTimeout 40 --clientHeaderTimeout 50 --clientBodyTimeout 70"
            + " --maxConnections 2048 --maxProcesses 8 --static_cache --ssl=false ";

    private static Path keystore;
    private static int agentPort;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** One keystore for both sides, set before the first SSL use of this JVM, and an in-process agent. */
    @BeforeClass
    public static void keystoreAndAgent() throws Exception {
        // keytool from the running JDK creates a self-signed RSA key pair under alias das; its
        // output is discarded and only a zero exit code is required.
        keystore = Files.createTempDirectory("lb-ssl").resolve("keystore.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "das", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, keytool.waitFor());
        // Pointing keyStore and trustStore at the same file makes the self-signed certificate
        // trusted by both sides. The default SSL context reads these properties when it is first
        // created, so later changes would go unseen.
        for (String kind : new String[] { "keyStore", "trustStore" }) {
            System.setProperty("javax.net.ssl." + kind, keystore.toString());
            System.setProperty("javax.net.ssl." + kind + "Password", "changeit");
        }
        agentPort = freePort();
        Agent.start(agentPort);
    }

    @Test
    public void updateBalancerSavesExternalSettingsAndTakesTheNodePortOtherwise() throws Exception {
        Das das = SampleDomain.start(tmp);
        String[] files = files(true, true);
        // The external balancer passes both file checks through the live agent, and its agent
        // address and file paths are stored as given.
        ActionReport external = das.run("update-balancer " + SETTINGS + "--isExternal --agentIp 127.0.0.1 --agentPort "
                + agentPort + " --executeFilePath " + files[0] + " --configFilePath " + files[1] + " nginx1");
        // Although --agentPort 1 is passed, the stored agentPort must be 17701, the port
        // configured for agent-node in domain.xml, so an internal balancer takes the node's port.
        ActionReport internal = das.run("update-balancer " + SETTINGS + "--isExternal=false --agentPort 1 --node agent-node apache1");
        assertEquals(ActionReport.ExitCode.SUCCESS, external.getActionExitCode());
        assertEquals(ActionReport.ExitCode.SUCCESS, internal.getActionExitCode());
        LoadBalance nginx = stored().get(0);
        // Booleans follow the flags: --static_cache gives true and --sessionsticky=false gives
        // false.
        assertEquals(List.of("least_conn", 8080, agentPort, 2048, 70, files[0], files[1], true, false),
                List.of(nginx.getAlgorithm(), nginx.getPort(), nginx.getAgentPort(), nginx.getMaxConnections(),
                        nginx.getClientBodyTimeout(), nginx.getExecuteFilePath(), nginx.getConfigFilePath(),
                        nginx.isStaticCache(), nginx.isSessionSticky()));
        LoadBalance apache = stored().get(1);
        assertEquals(List.of(17701, "agent-node"), List.of(apache.getAgentPort(), apache.getNode()));
    }

    @Test
    public void externalChecksGoExecutableThenConfigFileAndAFailureSavesNothing() throws Exception {
        Das das = SampleDomain.start(tmp);
        // The raw store is captured so that, after every failing call, the file can be shown to be
        // byte-for-byte unchanged.
        String before = store();
        // The cases go from no files, to the executable only, to both files. In the third case the
        // port is a fresh free one with no agent behind it, so the check fails on reaching the
        // agent instead of on a file. The expected messages run in the same order.
        String[][] cases = { files(false, false), files(true, false), files(true, true) };
        int[] ports = { agentPort, agentPort, freePort() };
        String[] messages = { "可执行文件路径不存在！", "配置文件路径不存在！", "检测命令路径出错，可能是管理节点未启动！" };
        for (int i = 0; i < cases.length; i++) {
            ActionReport report = das.run("update-balancer " + SETTINGS + "--isExternal --agentIp 127.0.0.1 --agentPort "
                    + ports[i] + " --executeFilePath " + cases[i][0] + " --configFilePath " + cases[i][1] + " nginx1");
            assertEquals(messages[i], report.getMessage());
        }
        // An unknown balancer name and an internal balancer with no --node each fail with their
        // own message before anything is saved.
        assertEquals("找不到对应的负载均衡器! ", das.run("update-balancer " + SETTINGS + "--isExternal=false nope").getMessage());
        assertEquals("找不到对应的节点! ", das.run("update-balancer " + SETTINGS + "--isExternal=false apache1").getMessage());
        assertEquals(before, store());
        // nginx1 still has its loaded algorithm, round_robin, and not least_conn from SETTINGS, so
        // nothing was applied in memory either.
        assertEquals("round_robin", LBManager.getInstance().findLoadbalanceByName("nginx1").getAlgorithm());
    }

    @Test
    public void changeBalancerMovesClustersAndServersBetweenBalancers() throws Exception {
        Das das = SampleDomain.start(tmp);
        // get lists the clusters bound to nginx1; c1 must appear among them as targetName=c1.
        String get = das.run("change-balancer --method get --balancerName nginx1").getExtraProperties().get("clusterList").toString();
        assertTrue(get.contains("targetName=c1"));
        // Binding c1 to apache1 also removes it from nginx1. Both servers take port 28009 and
        // weight 100.
        das.run("change-balancer --method newCluster --balancerName apache1 --clusterName c1");
        assertEquals("nginx1[] apache1[c1(instance1:28009:100 instance2:28009:100)]", servers());
        das.run("change-balancer --method deleteClusterInstances --instanceName instance2");
        assertEquals("nginx1[] apache1[c1(instance1:28009:100)]", servers());
        das.run("change-balancer --method newClusterInstances --clusterName c1 --instanceName instance2");
        // Only instance2's weight changes, to 7, while instance1 keeps 100.
        das.run("change-balancer --method changeLbWeight --instanceName instance2 --lbWeight 7");
        assertEquals("nginx1[] apache1[c1(instance1:28009:100 instance2:28009:7)]", servers());
        // updateSystemPort gives each instance its own port, 28081 and 28082, and resets weights,
        // so instance2 goes from 7 back to 100.
        das.run("change-balancer --method updateSystemPort --configName c1-config");
        assertEquals("nginx1[] apache1[c1(instance1:28081:100 instance2:28082:100)]", servers());
        // changeJKListener puts both servers back on the jk-listener's 28009.
        das.run("change-balancer --method changeJKListener --configName c1-config --listenerName jk-listener");
        assertEquals("nginx1[] apache1[c1(instance1:28009:100 instance2:28009:100)]", servers());
        // A blank balancer name unbinds c1 from apache1 without giving it to another balancer,
        // which is why apache1 ends up empty.
        das.run("change-balancer --method newCluster --balancerName ' ' --clusterName c1");
        das.run("change-balancer --method newCluster --balancerName nginx1 --clusterName c2");
        assertEquals("nginx1[c2(instance3:28090:100)] apache1[]", servers());
        das.run("change-balancer --method deleteCluster --clusterName c2");
        assertEquals("nginx1[] apache1[]", servers());
        // An unknown method must fail instead of being ignored.
        assertEquals(ActionReport.ExitCode.FAILURE, das.run("change-balancer --method nope").getActionExitCode());
    }

    /** getPort: the instance's property before the config's; JK falls back to the jk listener; 0 leaves it out. */
    @Test
    public void portsComeFromInstanceThenConfigThenJkListener() throws Exception {
        // c2 on nginx1 gives instance3:28090, and c1 on apache1 gives the JK port 28009.
        Das das = SampleDomain.start(tmp);
        das.run("change-balancer --method newCluster --balancerName nginx1 --clusterName c2");
        das.run("change-balancer --method newCluster --balancerName apache1 --clusterName c1");
        assertEquals("nginx1[c2(instance3:28090:100)] apache1[c1(instance1:28009:100 instance2:28009:100)]", servers());
        // After swapping, c1 on nginx1 gets 28081 and 28082, while c2 on apache1 has no server
        // because instance3 resolves to port 0, for example "apache1[c2()]".
        das.run("change-balancer --method newCluster --balancerName nginx1 --clusterName c1");
        das.run("change-balancer --method newCluster --balancerName apache1 --clusterName c2");
        assertEquals("nginx1[c1(instance1:28081:100 instance2:28082:100)] apache1[c2()]", servers());
        // updateSystemPort reads the ports through the config it is given, not the DAS's
        das.run("change-balancer --method newCluster --balancerName nginx1 --clusterName c2");
        das.run("change-balancer --method updateSystemPort --configName c2-config");
        assertEquals("nginx1[c1(instance1:28081:100 instance2:28082:100) c2(instance3:28090:100)] apache1[]", servers());
    }

    @Test
    public void updateClusterFactorCopiesTheInstancesLbWeights() throws Exception {
        Das das = SampleDomain.start(tmp);
        // An unknown balancer fails first. nginx1 as loaded points at no running agent, so it gets
        // the agent message.
        assertEquals("找不到对应的负载均衡器! ", das.run("update-cluster-factor --lbName nope").getMessage());
        assertEquals("检测命令路径出错，可能是管理节点未启动！", das.run("update-cluster-factor --lbName nginx1").getMessage());
        LBManager manager = LBManager.getInstance();
        // Pointing nginx1 at the live agent with only the executable present gives the
        // config-missing message; adding the config file lets the command succeed.
        LoadBalance lb = manager.findLoadbalanceByName("nginx1");
        lb.setAgentPort(agentPort);
        lb.setExecuteFilePath(files(true, false)[0]);
        lb.setConfigFilePath(files(true, false)[1]);
        manager.saveLoadbalance(lb);
        assertEquals("配置文件路径不存在！", das.run("update-cluster-factor --lbName nginx1").getMessage());
        lb.setConfigFilePath(files(true, true)[1]);
        manager.saveLoadbalance(lb);
        // instance1's stored weight is set to 5 so that update-cluster-factor can be seen writing
        // 100 back from the instances' lb weights.
        Server server = manager.getServerByName("instance1");
        server.setWeight(5);
        manager.saveServer(server, true);
        assertEquals("nginx1[c1(instance1:28081:5 instance2:28082:100)] apache1[]", servers());
        assertEquals(ActionReport.ExitCode.SUCCESS, das.run("update-cluster-factor --lbName nginx1").getActionExitCode());
        assertEquals("nginx1[c1(instance1:28081:100 instance2:28082:100)] apache1[]", servers());
    }

    @Test
    public void checkAgentStateSeesTheAgentShProcessAndTheConflictFlag() throws Exception {
        // A private copy of the domain is prepared for the real agent.sh: the node's port 17701 is
        // swapped for a free one, the shared keystore is copied in, and classpath.txt lists
        // target/classes.
        File domain = SampleDomain.copy(tmp);
        Path config = domain.toPath().resolve("config");
        int port = freePort();
        Files.writeString(config.resolve("domain.xml"), Files.readString(config.resolve("domain.xml")).replace("17701", "" + port));
        Files.copy(keystore, config.resolve("keystore.p12"));
        Files.writeString(config.resolve("classpath.txt"), new File("target/classes").getAbsolutePath());
        Das das = Das.start(domain);
        // Before any agent runs the state is stopped; an unknown node name gets its own failure
        // message.
        assertEquals("stopped", state(das));
        assertEquals("No node named nope exists.", das.run("check-agent-state nope").getMessage());
        String script = "install/aas/nodes/agent-node/node-manager/bin/agent.sh";
        // The agent script runs with the domain root as working directory and the chosen port, and
        // its combined output goes to agent.log.
        Process agent = new ProcessBuilder("sh", script, String.valueOf(port)).directory(domain)
                .redirectErrorStream(true).redirectOutput(new File(domain, "agent.log")).start();
        try {
            // Waits up to 100 × 200 ms, about 20 seconds, for the agent to start listening before
            // asking for the state.
            for (int i = 0; i < 100 && !NetUtils.isRunning("localhost", port); i++) {
                Thread.sleep(200);
            }
            assertEquals("started", state(das));
            // With the process still running, the .conflictflag file in the node-manager bin
            // folder turns the reported state into unknown.
            assertTrue(new File(domain, "install/aas/nodes/agent-node/node-manager/bin/.conflictflag").createNewFile());
            assertEquals("unknown", state(das));
        } finally {
            // Descendants are destroyed first because the sh process starts others, and killing
            // only sh would leave the agent listening on the port.
            agent.descendants().forEach(ProcessHandle::destroy);
            agent.destroy();
        }
    }

    /** What one domain saved is what it finds again after another domain was loaded in between. */
    @Test
    public void theStoreSurvivesAReload() throws Exception {
        Das das = SampleDomain.start(tmp);
        // The instance root is saved now because starting another domain changes the property that
        // store() reads.
        File domain = new File(System.getProperty("com.fensalor.aas.instanceRoot"));
        das.run("update-balancer " + SETTINGS + "--isExternal=false --node agent-node nginx1");
        das.run("change-balancer --method newCluster --balancerName apache1 --clusterName c2");
        ObjectMapper mapper = new ObjectMapper();
        // Snapshot of the in-memory list after an update and a cluster move, serialised for an
        // exact comparison later.
        String saved = mapper.writeValueAsString(LBManager.getInstance().getLoadbalanceList());
        // After another sample domain loads, nginx1 is round_robin again, so the changed state
        // really was replaced.
        SampleDomain.start(tmp);
        assertEquals("round_robin", LBManager.getInstance().findLoadbalanceByName("nginx1").getAlgorithm());
        // Restarting the first domain must load back exactly the saved list.
        Das.start(domain);
        assertEquals(saved, mapper.writeValueAsString(LBManager.getInstance().getLoadbalanceList()));
    }

    private static String state(Das das) {
        return das.run("check-agent-state agent-node").getExtraProperties().getProperty("agentStatus");
    }

    /** An executable and a config file under a fresh folder; each exists only when asked for. */
    private String[] files(boolean executable, boolean config) throws Exception {
        // Each call gets a new folder, so files from an earlier call never satisfy a later
        // existence check.
        File dir = tmp.newFolder();
        File[] files = { new File(dir, "nginx"), new File(dir, "nginx.conf") };
        if (executable) {
            files[0].createNewFile();
        }
        if (config) {
            files[1].createNewFile();
        }
        return new String[] { files[0].getAbsolutePath(), files[1].getAbsolutePath() };
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The socket closes before returning, so the port
        // is free, though nothing reserves it afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String store() throws Exception {
        return new String(Files.readAllBytes(Paths.get(System.getProperty("com.fensalor.aas.instanceRoot"), "config", "loadbalancers.json")));
    }

    private static List<LoadBalance> stored() throws Exception {
        // The TypeReference keeps the List<LoadBalance> element type, which a plain class literal
        // would lose to erasure.
        return new ObjectMapper().readValue(store(), new TypeReference<List<LoadBalance>>() { });
    }

    /** The stored file as "balancer[cluster(server:port:weight ...) ...] ...". */
    private static String servers() throws Exception {
        StringBuilder out = new StringBuilder();
        for (LoadBalance lb : stored()) {
            // A space goes before every balancer but the first. Clusters and servers find the
            // first element by identity with get(0), producing e.g. "nginx1[]
            // apache1[c1(instance1:28009:100)]".
            out.append(out.length() == 0 ? "" : " ").append(lb.getName()).append('[');
            for (Cluster cluster : lb.getClusters()) {
                out.append(cluster == lb.getClusters().get(0) ? "" : " ").append(cluster.getName()).append('(');
                for (Server server : cluster.getServers()) {
                    out.append(server == cluster.getServers().get(0) ? "" : " ")
                            .append(server.getName() + ":" + server.getPort() + ":" + server.getWeight());
                }
                out.append(')');
            }
            out.append(']');
        }
        return out.toString();
    }
}
