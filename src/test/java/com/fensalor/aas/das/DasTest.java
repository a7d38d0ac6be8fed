/*
 * Drives the DAS with text command lines on a fresh temporary copy of the sample domain for each
 * test, then checks the reports and the domain.xml written back. One test makes a successful
 * update. Another runs three failing commands that must leave domain.xml byte-for-byte unchanged.
 * The last checks how quoted arguments are split into words.
 */
package com.fensalor.aas.das;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensalor.aas.api.ActionReport;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DasTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void updateCacheInstanceAndItsSupplementalChangePortAndApplicationAddress() throws Exception {
        Das das = SampleDomain.start(tmp);
        ActionReport report = das.run("_update-cache-instance --port 5802 ci1");
        assertTrue(report.getMessage().startsWith("Cache instance ci1 was updated."));
        String xml = SampleDomain.domainXml();
        assertTrue(xml.contains("port=\"5802\" node-ref=\"localhost-mydomain\" name=\"ci1\""));
        // ci1's old 5701 entry in the application's address list is replaced in place by 5802, and
        // ci2's 5702 stays second.
        assertTrue(xml.contains("value=\"localhost:5802,localhost:5702\""));
    }

    @Test
    public void unknownCommandMissingOperandAndUnknownInstanceFail() throws Exception {
        Das das = SampleDomain.start(tmp);
        String before = SampleDomain.domainXml();
        ActionReport unknown = das.run("no-such-command ci1");
        ActionReport missing = das.run("_update-cache-instance --port 5802");
        ActionReport absent = das.run("_update-cache-instance --port 5802 nope");
        assertEquals(ActionReport.ExitCode.FAILURE, unknown.getActionExitCode());
        assertEquals("Command _update-cache-instance requires an operand.", missing.getMessage());
        assertEquals("No cache instance named nope exists.", absent.getMessage());
        // Comparing the whole file before and after shows that none of the three failures wrote
        // any config.
        assertEquals(before, SampleDomain.domainXml());
    }

    @Test
    public void quotesGroupWords() {
        // Double and single quotes both group words and are dropped; a lone space in double quotes
        // survives as its own word, and double quotes inside single quotes are kept.
        assertEquals(Arrays.asList("change-balancer", "--balancerName", " ", "--jsonParam", "{\"a\":1}"),
                Das.words("change-balancer --balancerName \" \" --jsonParam '{\"a\":1}'"));
    }
}
