/*
 * Exercises the cache-cluster commands on a fresh domain copy started before each test: creating,
 * updating and deleting cache instances, and linking clusters to cache clusters. Results are
 * checked through the reports, the domain.xml text, and an application's comma-separated
 * hazelcastClusterAddress property. Instance creation, port changes and deletion keep that
 * property in step with the instances. Cache.CURRENT_INSTANCE_STATUS is a static map shared by all
 * tests, so it is cleared after each one.
 */
package com.fensalor.enterprise.v10.admin.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.ActionReport.ExitCode;
import com.fensalor.aas.das.Das;
import com.fensalor.aas.das.SampleDomain;
import com.fensalor.cache.Cache;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Das das;

    @Before
    public void start() throws Exception {
        das = SampleDomain.start(tmp);
    }

    @After
    public void clearStatus() {
        // The map is static, so a status put by one test would otherwise still be there in the
        // next.
        Cache.CURRENT_INSTANCE_STATUS.clear();
    }

    private String shopAddress() throws Exception {
        String xml = SampleDomain.domainXml();
        // 38 is the length of the searched prefix name="hazelcastClusterAddress" value=", so at
        // lands on the value's first character and the substring runs to the closing quote; only
        // the first such property is read.
        int at = xml.indexOf("name=\"hazelcastClusterAddress\" value=\"") + 38;
        return xml.substring(at, xml.indexOf('"', at));
    }

    @Test
    public void createMultiCacheInstanceCreatesEachPairAndRegistersItsAddress() throws Exception {
        ActionReport report = das.run("create-multi-cache-instance --node localhost-mydomain --nameandports ci3=5703,ci4=5704 cc1");
        assertEquals(ExitCode.SUCCESS, report.getActionExitCode());
        // ci3 and ci4 each get their own sub-report.
        assertEquals(2, report.getSubActionsReport().size());
        String xml = SampleDomain.domainXml();
        assertTrue(xml.contains("port=\"5703\" node-ref=\"localhost-mydomain\" name=\"ci3\""));
        assertTrue(xml.contains("port=\"5704\" node-ref=\"localhost-mydomain\" name=\"ci4\""));
        // Both new entries are appended after 5701 and 5702, but their order is not fixed, hence
        // the character classes.
        assertTrue(shopAddress().matches("localhost:5701,localhost:5702,localhost:570[34],localhost:570[34]"));
        assertEquals("No cache cluster named nope exists.",
                das.run("create-multi-cache-instance --node localhost-mydomain --nameandports ci5=5705 nope").getMessage());
    }

    @Test
    public void failingSupplementalOfCreateCacheInstanceOnlyWarns() throws Exception {
        // cc2 is given a cited cluster named ghost, so the step that follows instance creation
        // fails to find it.
        das.run("_update-cache-cluster --refs ghost cc2");
        ActionReport report = das.run("create-cache-instance --cluster cc2 --node localhost-mydomain --port 5790 ci7");
        assertEquals(ExitCode.WARNING, report.getActionExitCode());
        assertEquals("no this cluster", report.getMessage());
        // Although that step failed and the report is only a WARNING, ci7 is still written to
        // domain.xml.
        assertTrue(SampleDomain.domainXml().contains("name=\"ci7\""));
    }

    @Test
    public void registerCreatesTheAddressPropertyWhereAnApplicationLacksIt() throws Exception {
        File dir = SampleDomain.copy(tmp);
        Path xml = dir.toPath().resolve("config/domain.xml");
        // Dropping every line that mentions the property leaves the application without it, so
        // registering has to create it, holding only the new entry.
        Files.write(xml, Files.readAllLines(xml).stream().filter(l -> !l.contains("hazelcastClusterAddress")).collect(Collectors.toList()));
        das = Das.start(dir);
        das.run("create-cache-instance --cluster cc1 --node localhost-mydomain --port 5703 ci3");
        assertEquals("localhost:5703", shopAddress());
    }

    @Test
    public void updateCacheClusterStoresRefsAsCitedList() throws Exception {
        assertEquals("Cache cluster cc1 was updated.", das.run("_update-cache-cluster --refs c1,c2 cc1").getMessage());
        assertTrue(SampleDomain.domainXml().contains("name=\"cc1\" cited=\"c1,c2\""));
        // An unknown cache cluster fails and writes nothing.
        assertEquals(ExitCode.FAILURE, das.run("_update-cache-cluster --refs c1 nope").getActionExitCode());
    }

    @Test
    public void deleteStoppedCacheInstanceRemovesFolderConfigAndAddress() throws Exception {
        // ci1's instance folder sits under its node inside the install tree of instanceRoot.
        File folder = new File(System.getProperty("com.fensalor.aas.instanceRoot"), "install/aas/nodes/localhost-mydomain/ci1");
        assertTrue(folder.isDirectory());
        // The instance is marked stopped first, because a running one is refused, as the next test
        // shows.
        Cache.CURRENT_INSTANCE_STATUS.put("ci1", "stopped");
        ActionReport report = das.run("delete-cache-instance ci1");
        assertEquals(ExitCode.SUCCESS, report.getActionExitCode());
        assertFalse(folder.exists());
        assertFalse(SampleDomain.domainXml().contains("name=\"ci1\""));
        // Removing ci1's 5701 leaves only ci2's 5702.
        assertEquals("localhost:5702", shopAddress());
        assertFalse(Cache.CURRENT_INSTANCE_STATUS.containsKey("ci1"));
    }

    @Test
    public void deleteRefusesRunningAndUnknownAndWarnsOnMissingNode() throws Exception {
        Cache.CURRENT_INSTANCE_STATUS.put("ci2", "running");
        ActionReport running = das.run("delete-cache-instance ci2");
        assertEquals("Cache instance ci2 is running; stop it before deleting it.", running.getMessage());
        // An unknown instance name fails.
        assertEquals(ExitCode.FAILURE, das.run("delete-cache-instance nope").getActionExitCode());
        ActionReport orphan = das.run("delete-cache-instance ci9");
        // ci9 is in the sample domain, but its deletion gives only a WARNING (missing node, per
        // the test name) and still removes it from domain.xml.
        assertEquals(ExitCode.WARNING, orphan.getActionExitCode());
        String xml = SampleDomain.domainXml();
        assertTrue(xml.contains("name=\"ci2\""));
        assertFalse(xml.contains("name=\"ci9\""));
    }

    @Test
    public void unregisterTrimsLeadingMiddleAndTrailingCommas() throws Exception {
        // The three deletions below remove the middle entry (5702), then the leading one (5701),
        // then a trailing one added just before (5704), each time leaving no stray comma.
        das.run("create-cache-instance --cluster cc1 --node localhost-mydomain --port 5703 ci3");
        assertEquals("localhost:5701,localhost:5702,localhost:5703", shopAddress());
        das.run("delete-cache-instance ci2");
        assertEquals("localhost:5701,localhost:5703", shopAddress());
        das.run("delete-cache-instance ci1");
        assertEquals("localhost:5703", shopAddress());
        das.run("create-cache-instance --cluster cc1 --node localhost-mydomain --port 5704 ci4");
        das.run("delete-cache-instance ci4");
        assertEquals("localhost:5703", shopAddress());
    }

    @Test
    public void linkAndUnlinkChangeRefCitedListAndApplicationProperties() throws Exception {
        ActionReport link = das.run("link-cache-cluster --cachecluster cc2 c2");
        // Linking still writes the ref, the cited list and the application property, and only
        // warns that instance3 is not running.
        assertEquals(ExitCode.WARNING, link.getActionExitCode());
        assertTrue(link.getMessage().contains("instance3 is not running"));
        String xml = SampleDomain.domainXml();
        assertTrue(xml.contains("name=\"c2\" cache-cluster-ref=\"cc2\""));
        assertTrue(xml.contains("<cache-cluster name=\"cc2\" cited=\"c2\">"));
        assertTrue(xml.contains("<property name=\"hazelcastClusterName\" value=\"cc2\">"));

        // Without --cachecluster the link is cleared: the ref becomes empty and no property keeps
        // the value cc1.
        das.run("link-cache-cluster c1");
        xml = SampleDomain.domainXml();
        assertTrue(xml.contains("name=\"c1\" cache-cluster-ref=\"\""));
        assertFalse(xml.contains("value=\"cc1\""));
        assertEquals("集群不存在", das.run("link-cache-cluster --cachecluster cc1 nope").getMessage());
    }

    @Test
    public void unlinkRemovesClusterFromStartMiddleAndEndOfCitedList() throws Exception {
        // Each pair is the cited list before unlinking and the list expected after; "c10,c1"
        // checks that only the whole entry c1 goes, not the c1 at the start of c10, and "c2" shows
        // a list without c1 is left alone.
        String[][] cases = {{"c1,c2", "c2"}, {"c0,c1,c2", "c0,c2"}, {"c2,c1", "c2"}, {"c10,c1", "c10"}, {"c2", "c2"}};
        for (String[] c : cases) {
            // Relinking first gives the unlink something to undo, and the update then overwrites
            // the cited list with the case's value.
            das.run("link-cache-cluster --cachecluster cc1 c1");
            das.run("_update-cache-cluster --refs " + c[0] + " cc1");
            das.run("link-cache-cluster c1");
            assertTrue(c[0], SampleDomain.domainXml().contains("name=\"cc1\" cited=\"" + c[1] + "\""));
        }
    }

    @Test
    public void unregisterRemovesOnlyTheWholeMemberEntry() throws Exception {
        // localhost:57021 starts with ci2's localhost:5702, so deleting ci2 must match whole
        // entries and leave it.
        das.run("_update-cache-instance --port 57021 ci1");
        das.run("delete-cache-instance ci2");
        assertEquals("localhost:57021", shopAddress());
    }

    @Test
    public void updateWithoutPortKeepsTheAddressList() throws Exception {
        // Without --port the address list is left as it was.
        das.run("_update-cache-instance ci2");
        assertEquals("localhost:5701,localhost:5702", shopAddress());
    }

    @Test
    public void relinkUndoesTheOldLink() throws Exception {
        // Moving c1 from cc1 to cc2 empties cc1's cited list and points the cluster-name property
        // at cc2.
        das.run("link-cache-cluster --cachecluster cc2 c1");
        String xml = SampleDomain.domainXml();
        assertTrue(xml.contains("name=\"cc1\" cited=\"\""));
        assertTrue(xml.contains("name=\"cc2\" cited=\"c1\""));
        assertTrue(xml.contains("name=\"hazelcastClusterName\" value=\"cc2\""));
        File dir = SampleDomain.copy(tmp);
        Path domain = dir.toPath().resolve("config/domain.xml");
        // A second copy types cc2 as redis, and das now refers to the domain started from that
        // copy.
        Files.writeString(domain, Files.readString(domain).replace("\"cc2\" type=\"hazelcast\"", "\"cc2\" type=\"redis\""));
        das = Das.start(dir);
        das.run("link-cache-cluster --cachecluster cc2 c1");
        // Linking to a cache cluster of type redis leaves no hazelcastClusterName property.
        assertFalse(SampleDomain.domainXml().contains("hazelcastClusterName"));
    }

    @Test
    public void linkToUnknownCacheClusterFailsAndKeepsTheLink() throws Exception {
        ActionReport report = das.run("link-cache-cluster --cachecluster nope c1");
        assertEquals(ExitCode.FAILURE, report.getActionExitCode());
        assertEquals("No cache cluster named nope exists.", report.getMessage());
        // A failed link keeps c1 in cc1's cited list.
        assertTrue(SampleDomain.domainXml().contains("cited=\"c1\""));
    }
}
