/*
 * Tests the audit log that OperatorUtils' Operator keeps in instanceRoot/audit/event.operate,
 * reading it through Operator.getStream and the raw file. The first test checks the audit-log
 * console page and the two backup buttons. The second checks cleaning by the age and count limits
 * stored as security-service properties. The third logs from several threads at once. Each test
 * starts its own fresh domain copy.
 */
package com.fensalor.enterprise.v10.admin.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensalor.aas.das.Das;
import com.fensalor.aas.das.SampleDomain;
import com.fensalor.enterprise.v10.admin.cluster.OperatorUtils.Event;
import com.fensalor.enterprise.v10.admin.cluster.OperatorUtils.EventType;
import com.fensalor.enterprise.v10.admin.cluster.OperatorUtils.Operator;
import com.sun.enterprise.config.serverbeans.SecurityService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.jvnet.hk2.config.ConfigBeanProxy;
import org.jvnet.hk2.config.ConfigSupport;
import org.jvnet.hk2.config.types.Property;

public class AuditLogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void auditLogPageListsRolesLabelsAndEventsAndItsButtonsMakeDatedCopies() throws Exception {
        Das das = SampleDomain.start(tmp);
        // One known START_INSTANCE_FAIL event gives the page's third line a predictable content.
        das.getLocator().getService(Operator.class).operate(new Event("admin", "sysadmin", "127.0.0.1", EventType.START_INSTANCE_FAIL, "start failed"));
        String[] page = das.console("audit-log").getMessage().split("\n");
        // The roles are listed quoted and in order, and the first one is empty.
        assertEquals("roles: \"\", \"sysadmin\", \"security\", \"auditor\", \"operator\"", page[0]);
        // Splitting on '="' gives one more piece than the labels, so every EventType, ALL
        // included, appears exactly once on this line.
        assertEquals(EventType.values().length, page[1].split("=\"").length - 1);
        assertTrue(page[1].startsWith("event types: ALL=\"\" DEPLOY_SUCCESS=\"\" "));
        assertTrue(page[1].contains(" START_INSTANCE_FAIL=\"动态伸缩启动实例失败\" "));
        // The time is shown as yyyy-MM-dd HH:mm:ss and the fields are joined by " | ", with the
        // event type shown by its label rather than its enum name.
        assertTrue(page[2], page[2].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\| admin \\| sysadmin \\| 127.0.0.1 \\| 动态伸缩启动实例失败 \\| start failed"));
        das.console("audit-log-backup");
        das.console("audit-log-timing-backup");
        Path audit = new File(System.getProperty("com.fensalor.aas.instanceRoot"), "audit").toPath();
        byte[] log = Files.readAllBytes(audit.resolve("event.operate"));
        // One button's copy is expected in audit and the other's in audit/timing; each copy is
        // named event.operate plus a date and three two-digit fields.
        for (Path dir : new Path[] {audit, audit.resolve("timing")}) {
            try (Stream<Path> files = Files.list(dir)) {
                List<Path> copies = files.filter(p -> p.getFileName().toString().matches("event\\.operate\\.\\d{4}-\\d\\d-\\d\\d_\\d\\d_\\d\\d_\\d\\d")).collect(Collectors.toList());
                // Exactly one match per folder shows that each button wrote once, into its own
                // folder, and the byte comparison shows the copy is the whole live log.
                assertEquals(dir.toString(), 1, copies.size());
                assertTrue(Arrays.equals(log, Files.readAllBytes(copies.get(0))));
            }
        }
    }

    /** Writes these lines ("days ago:description") to the audit file, logs one event, and gives the descriptions kept. */
    private static List<String> keptAfterOneMore(Operator operator, Path file, String... lines) throws Exception {
        List<String> text = new ArrayList<>();
        for (String line : lines) {
            String[] ageAndDesc = line.split(":");
            // The age may be fractional: "0.5" gives now minus 43,200,000 ms, which is half a day.
            long time = System.currentTimeMillis() - (long) (Double.parseDouble(ageAndDesc[0]) * 86400000L);
            // Each line has the form time;user;role;ip;description;type, the layout Operator reads
            // back.
            text.add(time + ";admin;sysadmin;127.0.0.1;" + ageAndDesc[1] + ";DEPLOY_SUCCESS");
        }
        // Writing replaces whatever the previous call left, so each case starts from exactly these
        // lines.
        Files.write(file, text, StandardCharsets.UTF_8);
        // This single new event triggers the cleaning whose result the helper returns.
        operator.operate(new Event("admin", "sysadmin", "127.0.0.1", EventType.DEPLOY_SUCCESS, "new"));
        try (Stream<Event> events = operator.getStream()) {
            return events.map(Event::getDesc).collect(Collectors.toList());
        }
    }

    @Test
    public void cleanKeepsAtMostTheNewestMaxEventsYoungerThanMaxDays() throws Exception {
        Das das = SampleDomain.start(tmp);
        // maxOperateLogNum becomes 3 and every other security-service property becomes 1, so in
        // the cases below entries older than one day count as too old.
        ConfigSupport.apply(beans -> {
            for (ConfigBeanProxy bean : beans) {
                Property limit = (Property) bean;
                limit.setValue("maxOperateLogNum".equals(limit.getName()) ? "3" : "1");
            }
            return null;
        }, das.getLocator().getService(SecurityService.class).getProperty().toArray(new Property[0]));
        Operator operator = das.getLocator().getService(Operator.class);
        Path file = new File(System.getProperty("com.fensalor.aas.instanceRoot"), "audit/event.operate").toPath();
        // fewer than the maximum, none too old: all kept
        assertEquals(Arrays.asList("r1", "new"), keptAfterOneMore(operator, file, "0.5:r1"));
        // fewer than the maximum, the first too old: the old ones go
        assertEquals(Arrays.asList("r1", "new"), keptAfterOneMore(operator, file, "2:o1", "0.5:r1"));
        // more than the maximum, none too old: the oldest go
        assertEquals(Arrays.asList("r2", "r3", "new"), keptAfterOneMore(operator, file, "0.5:r1", "0.4:r2", "0.3:r3"));
        // more than the maximum and the first too old: the old ones go, then the oldest of the rest
        assertEquals(Arrays.asList("r2", "r3", "new"), keptAfterOneMore(operator, file, "2:o1", "0.5:r1", "0.4:r2", "0.3:r3"));
        // o1 and o2, three and two days old, are both dropped for age, and r1 and the new event
        // fit within 3.
        assertEquals(Arrays.asList("r1", "new"), keptAfterOneMore(operator, file, "3:o1", "2:o2", "0.5:r1"));
    }

    @Test
    public void concurrentEventsAreAllKeptAndShownWithTheirOwnTimes() throws Exception {
        Das das = SampleDomain.start(tmp);
        Operator operator = das.getLocator().getService(Operator.class);
        Path file = new File(System.getProperty("com.fensalor.aas.instanceRoot"), "audit/event.operate").toPath();
        // a full log (the default maximum, 10000): every event makes clean rewrite it
        List<String> old = new ArrayList<>();
        for (int i = 0; i < 10000; i++) {
            old.add(System.currentTimeMillis() + ";admin;sysadmin;127.0.0.1;old;DEPLOY_SUCCESS");
        }
        Files.write(file, old, StandardCharsets.UTF_8);
        // Four threads may add to this list at once, hence the synchronized wrapper.
        List<String> wrongTimes = Collections.synchronizedList(new ArrayList<>());
        ExecutorService pool = Executors.newFixedThreadPool(4);
        for (int t = 0; t < 4; t++) {
            String thread = "t" + t;
            pool.submit(() -> {
                // Each thread formats with its own SimpleDateFormat and compares with
                // Event.getTime over 20000 days from the epoch while the other threads do the
                // same, so any mixing between threads in Event's own formatting shows up as a
                // mismatch.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (long ms = 0; ms < 20000L * 86400000L; ms += 86400000L) {
                    Event event = new Event();
                    event.setDate(new Date(ms));
                    if (!event.getTime().equals(format.format(event.getDate()))) {
                        wrongTimes.add(event.getTime());
                    }
                }
                // 25 events per thread make 100 in all, and each description contains the ';'
                // field separator.
                for (int i = 0; i < 25; i++) {
                    operator.operate(new Event("admin", "sysadmin", "127.0.0.1", EventType.DEPLOY_SUCCESS, thread + ";" + i));
                }
            });
        }
        pool.shutdown();
        // The 60-second bound makes a stuck thread fail the test instead of hanging it.
        assertTrue(pool.awaitTermination(60, TimeUnit.SECONDS));
        assertEquals(List.of(), wrongTimes);
        try (Stream<Event> events = operator.getStream()) {
            // a ';' in the description is read back, and no event of one thread overwrote another's
            assertEquals(100, events.filter(event -> event.getDesc().matches("t\\d;\\d+")).count());
        }
        // After 100 more events the file still holds the 10000 maximum, so the oldest entries were
        // trimmed.
        assertEquals(10000, Files.readAllLines(file).size());
    }
}
