/*
 * Keeps an audit log of operation events as semicolon-separated UTF-8 lines, one per event, and
 * trims it after every write. operate appends through persist, then calls clean, which reads the
 * file back through getStream and rewrites it with only the surviving entries when it holds too
 * many entries or entries past the day limit. The limits come from security-service properties and
 * fall back to 10000 entries and 180 days. backup and timingBackup copy the log to files with a
 * timestamp suffix. postConstruct must run first, since it sets every path the other methods use.
 */
package com.fensalor.enterprise.v10.admin.cluster.OperatorUtils;

import com.fensalor.aas.api.admin.ServerEnvironment;
import com.sun.enterprise.config.serverbeans.SecurityService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.glassfish.hk2.api.PostConstruct;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.runlevel.RunLevel;
import org.jvnet.hk2.annotations.Service;
import org.jvnet.hk2.config.types.Property;

@Service
@RunLevel(1)
public class OperatorImpl implements Operator, PostConstruct {

    /**
     * Field separator: persist writes it between fields and getStream splits each line on it.
     */
    private static final String SEP = ";";

    private Logger logger;
    private File file;
    private File timingFile;
    /**
     * Static, so every instance shares this one lock. It is reentrant because persist and clean
     * lock again while operate already holds it.
     */
    private final static Lock lock = new ReentrantLock();
    @Inject
    private ServiceLocator habitat;
    private String operateLogFile;
    private String timingOperatorLogFile;
    private final static long MAX_OPERATE_LOG_NUM = 10000;
    private final static int MAX_OPERATE_LOG_DAY = 180;
    /**
     * This formatter is shared, and both uses run while holding the lock. Its resolution is one
     * second, so two backups within the same second get the same file name.
     */
    private final static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");

    {
        logger = Logger.getLogger(OperatorImpl.class.getName());
    }

    /**
     * A non-empty system property sets each path; otherwise the path falls under the instance
     * root. Only the main log file is created here. For the timing path only the directory is
     * made, because timingBackup writes sibling files with a timestamp suffix. An IOException is
     * logged and not rethrown.
     */
    @Override
    public void postConstruct() {
        String logFile = System.getProperty("OPERATE_LOG_FILE");
        if (null != logFile && !logFile.isEmpty()) {
            operateLogFile = logFile;
        } else {
            operateLogFile = habitat.getService(ServerEnvironment.class).getInstanceRoot().getAbsolutePath() + "/audit/event.operate";
        }
        String timingLogFile = System.getProperty("TIMING_OPERATE_LOG_FILE");
        if (timingLogFile != null && !timingLogFile.isEmpty()) {
            timingOperatorLogFile = timingLogFile;
        } else {
            timingOperatorLogFile = habitat.getService(ServerEnvironment.class).getInstanceRoot().getAbsolutePath() + "/audit/timing/event.operate";
        }
        file = new File(operateLogFile);
        timingFile = new File(timingOperatorLogFile);
        try {
            if (!file.exists()) {
                File parentFile = file.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                file.createNewFile();
            }
            if (!timingFile.exists()) {
                File parentFile = timingFile.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "", e);
        }
    }

    /**
     * An IOException from the append or the trim is logged and swallowed, so the caller never sees
     * a write failure.
     */
    public void operate(Event event) {
        // Held from the append to the end of clean, so no other write comes between clean's read
        // and its rewrite.
        lock.lock();
        try {
            persist(new Event[]{event}, true);
            clean();
        } catch (IOException e) {
            logger.log(Level.WARNING, "", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 手动备份操作日志
     *
     * @throws java.io.IOException
     */
    @Override
    public void backup() throws IOException {
        lock.lock();
        try {
            Path src = FileSystems.getDefault().getPath(operateLogFile);
            // The target is the log path plus a dot and a yyyy-MM-dd_HH_mm_ss stamp, and
            // REPLACE_EXISTING overwrites an earlier copy with the same stamp.
            Path target = FileSystems.getDefault().getPath(operateLogFile + "." + simpleDateFormat.format(new Date()));
            Files.copy(src, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 定时任务备份操作日志
     *
     * @throws java.io.IOException
     */
    @Override
    public void timingBackup() throws IOException {
        lock.lock();
        try {
            Path src = FileSystems.getDefault().getPath(operateLogFile);
            // The source is still the main log; only the target lies under the timing path.
            Path target = FileSystems.getDefault().getPath(timingOperatorLogFile + "." + simpleDateFormat.format(new Date()));
            Files.copy(src, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Lazy stream over the open file, so callers must close it. Each line must hold at least six
     * fields in the order persist writes them, or parsing fails; a ';' inside the description
     * gives more, and the type is the last.
     */
    public Stream<Event> getStream() throws IOException {
        Path path = FileSystems.getDefault().getPath(file.getAbsolutePath());
        Stream<Event> events = Files.lines(path, Charset.forName("utf-8")).map(s -> {
            String[] ss = s.split(SEP);
            if (ss.length != 6) {
                logger.log(Level.INFO, "Operate Event persist protocol error", ss);
            }
            Event event = new Event();
            event.setDate(new Date(Long.valueOf(ss[0])));
            event.setName(ss[1]);
            event.setGroups(ss[2]);
            event.setIp(ss[3]);
            event.setDesc(String.join(SEP, Arrays.copyOfRange(ss, 4, ss.length - 1)));
            event.setType(EventType.valueOf(ss[ss.length - 1]));
            return event;
        });
        return events;
    }

    /**
     * When append is true, lines are added at the end. When it is false, the file is truncated and
     * rewritten, which is how clean replaces the whole log. The writer is closed in finally, after
     * the lock is released.
     */
    private void persist(Event[] events, boolean append) throws IOException {
        PrintWriter writer = null;
        lock.lock();
        try {
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)));
            for (Event event : events) {
                // Line layout is epoch millis;name;groups;ip;desc;type. A ';' inside the description
                // is read back by getStream; one inside name, groups or ip shifts the columns.
                writer.print(event.getDate().getTime());
                writer.write(SEP);
                writer.write(event.getName());
                writer.write(SEP);
                writer.write(event.getGroups());
                writer.write(SEP);
                writer.write(event.getIp());
                writer.write(SEP);
                writer.write(event.getDesc());
                writer.write(SEP);
                writer.write(event.getType().toString());
                writer.println();
            }
            writer.flush();
        } finally {
            lock.unlock();
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Counts the lines first, then reads only the first line's date and compares it with the
     * deadline to choose how to trim. The kept events are then written back in their original
     * order.
     */
    private void clean() throws IOException {
        long maxOperateNum = getMaxOperateNum();
        int maxOperateDay = getMaxOperateDay();
        Path path = FileSystems.getDefault().getPath(file.getAbsolutePath());
        long count;
        try (Stream<String> lines = Files.lines(path, Charset.forName("utf-8"))) {
            count = lines.count();
        }
        // An empty file returns here, so the findFirst below always finds a line.
        if (count <= 0l) {
            return;
        }
        Calendar now = Calendar.getInstance();
        // The deadline is now minus the day limit; with the default of 180, anything dated 180 or
        // more days back is outside it.
        now.add(Calendar.DAY_OF_YEAR, 0 - maxOperateDay);
        Date deadline = now.getTime();
        Stream<Event> eventStream = getStream();
        Event firstEvent;
        try {
            firstEvent = eventStream.findFirst().get();
        } finally {
            eventStream.close();
        }
        if (count < maxOperateNum && firstEvent.getDate().after(deadline)) {
            // fewer entries than 'maxOperateNum' and none older than the deadline: nothing to clean
            return;
        } else if (count < maxOperateNum && firstEvent.getDate().before(deadline)) {
            // The log is under the count limit but its first entry is older than the deadline, so
            // only the entries dated after the deadline are kept.
            eventStream = getStream().filter(event -> event.getDate().after(deadline));
        } else if (count > maxOperateNum && firstEvent.getDate().after(deadline)) {
            // The log is over the count limit and its first entry is recent, so the oldest lines
            // are dropped. For example, a count of 10500 with a limit of 10000 skips 500 lines.
            eventStream = getStream().skip(count - maxOperateNum);
        } else {
            // Every other case, including a count exactly equal to the limit, counts the entries
            // after the deadline. If more than the limit remain, the earliest are skipped; for
            // example, 12000 such entries with a limit of 10000 keeps the last 10000.
            Stream<Event> stream = getStream();
            long valid = stream.filter(event -> event.getDate().after(deadline)).count();
            stream.close();
            if (valid <= maxOperateNum) {
                eventStream = getStream().filter(event -> event.getDate().after(deadline));
            } else {
                eventStream = getStream().filter(event -> event.getDate().after(deadline)).skip(valid - maxOperateNum);
            }
        }
        // The list is collected in full before persist truncates the file, because the stream
        // reads that same file.
        List<Event> eventList = eventStream.collect(Collectors.toList());
        eventStream.close();
        persist(eventList.toArray(new Event[0]), false);
    }

    /**
     * Looks up maxOperateLogPreservedDay, ignoring case, among the security-service properties. A
     * missing or non-positive value gives 180, and a non-numeric value throws
     * NumberFormatException.
     */
    private int getMaxOperateDay() {
        Optional<Property> maxOperateLogDay = habitat.getService(SecurityService.class).getProperty().stream()
                .filter(property -> property.getName().equalsIgnoreCase("maxOperateLogPreservedDay"))
                .findFirst();
        if (!maxOperateLogDay.isPresent()) {
            return MAX_OPERATE_LOG_DAY;
        }
        String value = maxOperateLogDay.get().getValue();
        int l = Integer.valueOf(value);
        if (l <= 0) {
            return MAX_OPERATE_LOG_DAY;
        }
        return l;
    }

    /**
     * Same rule for maxOperateLogNum, with 10000 as the default.
     */
    private long getMaxOperateNum() {
        Optional<Property> maxOperateLogNum = habitat.getService(SecurityService.class).getProperty().stream()
                .filter(property -> property.getName().equalsIgnoreCase("maxOperateLogNum"))
                .findFirst();
        if (!maxOperateLogNum.isPresent()) {
            return MAX_OPERATE_LOG_NUM;
        }
        String value = maxOperateLogNum.get().getValue();
        long l = Long.valueOf(value);
        if (l <= 0) {
            return MAX_OPERATE_LOG_NUM;
        }
        return l;
    }
}
