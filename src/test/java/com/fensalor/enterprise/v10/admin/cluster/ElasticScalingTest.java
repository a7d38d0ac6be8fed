/*
 * Tests elastic scaling of cluster c1 through the control-elasticScaling command. Each test starts
 * a domain copy whose c1 checks every second, with chosen ES-* overrides. Instance readings are
 * set as LOAD_CPU or LOAD_MEMORY system properties before the task is scheduled. The tests then
 * poll c1's ES-loadStatus and ES-adjustMessage until the expected text appears. Outcomes are
 * checked through running state, lb weights, the load balancer's config and the audit-log console
 * page. @After cancels the task and stops the instances so that no scheduled check outlives a
 * test.
 */
package com.fensalor.enterprise.v10.admin.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.ActionReport.ExitCode;
import com.fensalor.aas.das.Das;
import com.fensalor.aas.das.SampleDomain;
import com.fensalor.lb.LBManager;
import com.sun.enterprise.config.serverbeans.Cluster;
import com.sun.enterprise.config.serverbeans.Domain;
import com.sun.enterprise.config.serverbeans.Server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.jvnet.hk2.config.ConfigSupport;
import org.jvnet.hk2.config.SingleConfigCode;
import org.jvnet.hk2.config.types.Property;

public class ElasticScalingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Das das;

    /** Starts on a copy of the sample domain whose c1 checks every second, with the given ES-* values. */
    private Das start(String... es) throws Exception {
        File dir = SampleDomain.copy(tmp);
        Path xml = dir.toPath().resolve("config/domain.xml");
        // The sample's interval of 60 becomes 1, so checks start within seconds.
        String text = new String(Files.readAllBytes(xml), StandardCharsets.UTF_8).replace("\"ES-checkInterval\" value=\"60\"", "\"ES-checkInterval\" value=\"1\"");
        for (int i = 0; i < es.length; i += 2) {
            // es holds name/value pairs, and only the first property with that name changes:
            // ("ES-minCpu", "40") turns its value="…" into value="40" while $1 keeps the matched
            // prefix.
            text = text.replaceFirst("(name=\"" + es[i] + "\" value=\")[^\"]*", "$1" + es[i + 1]);
        }
        Files.write(xml, text.getBytes(StandardCharsets.UTF_8));
        das = Das.start(dir);
        return das;
    }

    @After
    public void stop() {
        // das is null if the test failed before starting a domain.
        if (das != null) {
            es("delete");
            for (String instance : new String[] {"instance1", "instance2", "instance3"}) {
                das.run("stop-instance " + instance);
            }
        }
    }

    private ActionReport es(String method) {
        // The JSON is wrapped in single quotes, so the command splitter keeps it as one word with
        // its inner double quotes.
        return das.run("control-elasticScaling --jsonParam '{\"method\":\"" + method + "\",\"clusterName\":\"c1\"}'");
    }

    /** Starts instance1 and instance2 with these readings of the given system property. */
    private void loads(String property, String load1, String load2) {
        for (String line : new String[] {"start-instance instance1", "start-instance instance2",
                "create-system-properties --target instance1 " + property + "=" + load1,
                "create-system-properties --target instance2 " + property + "=" + load2}) {
            // The command line itself is the assertion message, which shows which step failed.
            assertEquals(line, ExitCode.SUCCESS, das.run(line).getActionExitCode());
        }
    }

    private Cluster c1() {
        return das.getLocator().getService(Domain.class).getClusterNamed("c1");
    }

    private void setEs(String name, String value) throws Exception {
        ConfigSupport.apply((SingleConfigCode<Property>) p -> {
            p.setValue(value);
            return null;
        }, c1().getProperty(name));
    }

    private String status() {
        // The two values are joined by one space, the form that await matches against.
        return c1().getProperty("ES-loadStatus").getValue() + " " + c1().getProperty("ES-adjustMessage").getValue();
    }

    /**
     * Waits, 10 s at most, until c1's "ES-loadStatus ES-adjustMessage" holds the text. A check writes
     * the message last, so a text of the message means that check has written all it writes.
     */
    private String await(String text) throws InterruptedException {
        // Polls every 50 ms and returns the full status the first time it contains the text; on
        // timeout the error shows the last status seen.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (status().contains(text)) {
                return status();
            }
        }
        throw new AssertionError("c1 still " + status());
    }

    private String lbWeight(String instance) {
        return das.getLocator().getService(Domain.class).getServerNamed(instance).getLbWeight();
    }

    @Test
    public void addGetDeleteAndFailures() throws Exception {
        start();
        assertEquals(ExitCode.SUCCESS, es("add").getActionExitCode());
        // isCancelled is false while the task is scheduled.
        assertEquals(false, es("get").getExtraProperties().get("isCancelled"));
        await("负载正常 集群负载状态正常");
        assertEquals(ExitCode.SUCCESS, es("delete").getActionExitCode());
        assertEquals(true, es("get").getExtraProperties().get("isCancelled"));
        // Deleting the task also resets c1's status and message.
        assertEquals("未知 请启动实例开启弹性伸缩获取集群状态信息", status());
        assertEquals(ExitCode.FAILURE, das.run("control-elasticScaling --jsonParam '{\"method\":\"add\",\"clusterName\":\"nope\"}'").getActionExitCode());
        // Unquoted keys and the missing clusterName make this request fail.
        assertEquals(ExitCode.FAILURE, das.run("control-elasticScaling --jsonParam '{method:add}'").getActionExitCode());
        // Restarting a cancelled task reports success yet leaves it cancelled.
        assertEquals(ExitCode.SUCCESS, es("restart").getActionExitCode());
        assertEquals(true, es("get").getExtraProperties().get("isCancelled"));
    }

    @Test
    public void scaleInStopsTheBusiestNodesInstanceAndLogsIt() throws Exception {
        start();
        // Both readings are low; instance2 has the higher one, 0.15, and is the one stopped.
        loads("LOAD_CPU", "0.1", "0.15");
        es("add");
        assertEquals("负载过低 自动调整-集群负载过低，集群 : c1 停止节点agent-node下的实例: instance2 成功，缩容成功", await("缩容成功"));
        Domain domain = das.getLocator().getService(Domain.class);
        assertFalse(domain.getServerNamed("instance2").isRunning());
        assertTrue(domain.getServerNamed("instance1").isRunning());
        // The audit entry is logged with user system and an empty role.
        assertTrue(das.console("audit-log").getMessage().contains(
                "| system |  | 127.0.0.1 | 动态伸缩关闭实例成功 |  节点: agent-node 集群 : c1 停止实例: instance2 成功."));
    }

    @Test
    public void scaleOutStartsANewInstanceOnTheIdleNodeAndGivesItToTheApacheBalancer() throws Exception {
        start();
        // Registering c1 with the apache1 balancer lets the new instance be added to it.
        das.run("change-balancer --method newCluster --balancerName apache1 --clusterName c1");
        loads("LOAD_CPU", "0.95", "0.85");
        das.run("start-instance instance3");
        das.run("create-system-properties --target instance3 LOAD_CPU=0.5");
        es("add");
        String done = await("扩容成功");
        // The created instance's generated name is pulled out of the message.
        String name = done.replaceAll(".*新建并启动实例: (instance\\w+) 成功.*", "$1");
        assertEquals("负载过高 自动动调整-集群负载过高，在节点spare-node 新建并启动实例: " + name + " 成功，扩容成功", done);
        Server created = das.getLocator().getService(Domain.class).getServerNamed(name);
        assertTrue(created.isRunning() && name.equals(c1().getServerRef().get(2).getRef()));
        assertEquals(name + " 28009", created.getSystemProperty("AJP_INSTANCE_NAME").getValue() + " " + created.getSystemProperty("JK_LB_PORT").getValue());
        // The instance becomes c1's third server ref, and its JK_LB_PORT of 28009 is the port
        // apache1 lists for its third server.
        assertEquals(28009, LBManager.getInstance().findLoadbalanceByName("apache1").getClusters().get(0).getServers().get(2).getPort());
        String log = das.console("audit-log").getMessage();
        assertTrue(log, log.contains("| 动态伸缩创建实例成功 | 自动调整-节点： spare-node 弹性伸缩创建实例成功.")
                && log.contains("| 动态伸缩启动实例成功 |  自动调整-节点: spare-node 集群 : c1 启动实例: " + name + " 成功."));
    }

    @Test
    public void unevenLoadRewritesTheWeightsThenTellsTheBalancer() throws Exception {
        // minCpu 40 is compared with readings of 0.9 and 0.3, which works because CPU limits are
        // percents; a frozen time of 1 lets the adjustment happen on the first checks.
        start("ES-minCpu", "40", "ES-frozenTime", "1");
        loads("LOAD_CPU", "0.9", "0.3");
        es("add");
        assertEquals("负载不均 对集群 : c1的负载均衡器：nginx1 调整实例权重失败", await("调整实例权重失败"));
        // Weights inverse to the readings are stored even though telling nginx1 fails: 0.9 gets 50
        // and 0.3 gets 150.
        assertEquals("50 150", lbWeight("instance1") + " " + lbWeight("instance2"));
    }

    @Test
    public void manualModeOnlyAdvisesWithWeightsInverseToTheReadings() throws Exception {
        start("ES-adjustMethod", "Manual", "ES-minCpu", "40");
        loads("LOAD_CPU", "0.9", "0.3");
        es("add");
        String advice = await("instance2的权重设置为");
        assertTrue(advice, advice.contains("实例：instance1的权重设置为50\n") && advice.contains("实例：instance2的权重设置为150\n"));
        // In manual mode only advice is written, so instance1's weight stays at 100.
        assertEquals("100", lbWeight("instance1"));
        das.run("create-system-properties --target instance2 LOAD_CPU=0.9");
        // With both readings at 0.9, the advice is to add an instance.
        assertEquals("负载过高 手动调整-集群负载过高需要扩容，建议在集群中新增实例", await("建议在集群中新增实例"));
        das.run("create-system-properties --target instance1 LOAD_CPU=0.1");
        das.run("create-system-properties --target instance2 LOAD_CPU=0.1");
        // With both at 0.1, the advice is to stop instance1 on localhost-mydomain.
        assertTrue(await("需要缩容，建议停止节点：localhost-mydomain下的实例：instance1").startsWith("负载过低 手动调整"));
        das.run("create-system-properties --target instance1 LOAD_CPU=0.5");
        das.run("create-system-properties --target instance2 LOAD_CPU=0.5");
        assertEquals("负载正常 集群负载状态正常，无需进行任何调整", await("负载正常 集群"));
        // Manual mode changed nothing: both instances still exist and run.
        assertEquals(2, c1().getInstances().size());
        assertTrue(c1().getInstances().get(0).isRunning() && c1().getInstances().get(1).isRunning());
    }

    @Test
    public void startUpSchedulesTheTaskOfAClusterWhoseSwitchIsOn() throws Exception {
        // With ES-switch ON the task is scheduled at startup, without any add.
        start("ES-switch", "ON");
        assertEquals(false, es("get").getExtraProperties().get("isCancelled"));
        assertEquals("负载正常 集群负载状态正常，无需进行任何调整", await("负载正常 集群"));
    }

    @Test
    public void cpuLimitsArePercentsAndMemoryLimitsFractions() throws Exception {
        start("ES-adjustMethod", "Manual");
        // Both readings of 0.85 are high against the CPU limits taken as percents.
        loads("LOAD_CPU", "0.85", "0.85");
        es("add");
        await("负载过高 手动调整");
        es("delete");
        setEs("ES-type", "Memory");
        // Memory readings of 0.5 count as normal against limits taken as fractions.
        loads("LOAD_MEMORY", "0.5", "0.5");
        es("add");
        await("负载正常 集群");
        es("delete");
        setEs("ES-type", "Disk");
        es("add");
        // An ES-type of Disk makes the check end with the error message.
        assertEquals("未知 弹性伸缩调整过程出错", await("出错"));
    }

    @Test
    public void checkIntervalBelowOneFallsBackAndANonNumberFails() throws Exception {
        start("ES-checkInterval", "0");
        // An interval of 0 is still accepted and scheduled.
        assertEquals(ExitCode.SUCCESS, es("add").getActionExitCode());
        assertEquals(false, es("get").getExtraProperties().get("isCancelled"));
        setEs("ES-checkInterval", "often");
        // A non-numeric interval fails the add and leaves the task cancelled.
        assertEquals(ExitCode.FAILURE, es("add").getActionExitCode());
        assertEquals(true, es("get").getExtraProperties().get("isCancelled"));
    }

    @Test
    public void automaticModeWaitsOutTheFrozenTimeButManualModeDoesNot() throws Exception {
        start("ES-frozenTime", "3600");
        loads("LOAD_CPU", "0.1", "0.15");
        es("add");
        // With a frozen time of 3600 s, automatic mode writes nothing within these 2.2 s, so the
        // status keeps an empty message.
        Thread.sleep(2200);
        assertEquals("未知 ", status());
        es("delete");
        setEs("ES-adjustMethod", "Manual");
        es("add");
        await("负载过低 手动调整");
        // Manual mode advises at once, and instance2 keeps running.
        assertTrue(das.getLocator().getService(Domain.class).getServerNamed("instance2").isRunning());
    }

    @Test
    public void aFailedCheckLeavesTheTaskRegisteredAndStoppable() throws Exception {
        // A non-numeric ES-maxIns makes every check fail.
        start("ES-maxIns", "four");
        es("add");
        await("出错");
        // After a failed check the task stays scheduled, and delete can still cancel it.
        assertEquals(false, es("get").getExtraProperties().get("isCancelled"));
        es("delete");
        assertEquals("未知 请启动实例开启弹性伸缩获取集群状态信息", status());
        assertEquals(true, es("get").getExtraProperties().get("isCancelled"));
    }

    @Test
    public void startUpSchedulesTheOtherClustersWhenOneCannotTakeATask() throws Exception {
        File dir = SampleDomain.copy(tmp);
        Path xml = dir.toPath().resolve("config/domain.xml");
        // replace switches every ES-switch of OFF to ON, c1's included.
        String text = new String(Files.readAllBytes(xml), StandardCharsets.UTF_8).replace("\"ES-switch\" value=\"OFF\"", "\"ES-switch\" value=\"ON\"");
        // c0 is inserted first in <clusters>, with only ES-switch ON, so it is handled before c1
        // at startup; c1 must still be scheduled.
        Files.write(xml, text.replace("<clusters>", "<clusters><cluster name=\"c0\" config-ref=\"c2-config\"><property name=\"ES-switch\" value=\"ON\"></property></cluster>").getBytes(StandardCharsets.UTF_8));
        das = Das.start(dir);
        assertEquals(false, es("get").getExtraProperties().get("isCancelled"));
    }
}
