/*
 * The DAS stand-in: the start of this project. The application server's domain admin server is
 * not to be had; this loads a domain folder into an HK2 locator as that server would (domain.xml
 * as config beans, written back after every committed change), proceeds to run level 1, and runs
 * asadmin-style command lines, one after another, printing each report. The lines audit-log,
 * audit-log-backup and audit-log-timing-backup stand in for the admin console's audit log page.
 *
 *   java com.fensalor.aas.das.Das <domain folder>   (command lines on standard input)
 */
package com.fensalor.aas.das;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.admin.CommandRunner;
import com.fensalor.aas.api.admin.ParameterMap;
import com.fensalor.enterprise.v10.admin.cluster.OperatorUtils.Event;
import com.fensalor.enterprise.v10.admin.cluster.OperatorUtils.OperateBean;
import com.fensalor.enterprise.v10.admin.cluster.OperatorUtils.Operator;
import com.sun.enterprise.config.serverbeans.Config;
import com.sun.enterprise.config.serverbeans.Domain;

import java.beans.PropertyChangeEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.security.auth.Subject;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.runlevel.RunLevelController;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;
import org.jvnet.hk2.config.ConfigParser;
import org.jvnet.hk2.config.HK2DomConfigUtilities;
import org.jvnet.hk2.config.TransactionListener;
import org.jvnet.hk2.config.Transactions;
import org.jvnet.hk2.config.UnprocessedChangeEvents;
import org.jvnet.hk2.config.types.HK2DomConfigTypesUtilities;

public class Das {

    private static final AtomicInteger COUNT = new AtomicInteger();

    private final ServiceLocator locator;
    private final Subject admin = new Subject();

    private Das(ServiceLocator locator) {
        this.locator = locator;
        Principal user = () -> "admin";
        admin.getPrincipals().add(user);
    }

    /** Loads the domain folder and proceeds to run level 1. */
    public static Das start(File domainDir) throws Exception {
        System.setProperty("com.fensalor.aas.instanceRoot", domainDir.getAbsolutePath());
        ServiceLocator locator = ServiceLocatorUtilities.createAndPopulateServiceLocator("das-" + COUNT.incrementAndGet());
        HK2DomConfigUtilities.enableHK2DomConfiguration(locator);
        HK2DomConfigTypesUtilities.enableHK2DomConfigurationConfigTypes(locator);
        Globals.setDefaultHabitat(locator);
        File domainXml = new File(domainDir, "config/domain.xml");
        DomainDocument document = new DomainDocument(locator, domainXml);
        new ConfigParser(locator).parse(domainXml.toURI().toURL(), document);
        Domain domain = locator.getService(Domain.class);
        Config dasConfig = domain.getConfigNamed(domain.getServerNamed("server").getConfigRef());
        ServiceLocatorUtilities.addOneConstant(locator, dasConfig, "default-instance-name", Config.class);
        locator.getService(Transactions.class).addTransactionsListener(new TransactionListener() {
            @Override
            public void transactionCommited(List<PropertyChangeEvent> changes) {
                try {
                    document.save();
                } catch (Exception e) {
                    throw new IllegalStateException("cannot write " + domainXml, e);
                }
            }

            @Override
            public void unprocessedTransactedEvents(List<UnprocessedChangeEvents> changes) {
            }
        });
        locator.getService(RunLevelController.class).proceedTo(1);
        return new Das(locator);
    }

    public ServiceLocator getLocator() {
        return locator;
    }

    /** Runs one command line and returns its report once domain.xml holds its changes. */
    public ActionReport run(String line) {
        ActionReport report = locator.getService(ActionReport.class);
        List<String> words = words(line);
        if (words.isEmpty()) {
            return report;
        }
        String name = words.get(0);
        CommandRunnerImpl runner = (CommandRunnerImpl) locator.getService(CommandRunner.class);
        Class<?> type = runner.commandClass(name);
        ParameterMap parameters = new ParameterMap();
        for (int i = 1; i < words.size(); i++) {
            String word = words.get(i);
            if (!word.startsWith("--")) {
                parameters.add("DEFAULT", word);
                continue;
            }
            int eq = word.indexOf('=');
            String option = eq < 0 ? word.substring(2) : word.substring(2, eq);
            String value;
            if (eq >= 0) {
                value = word.substring(eq + 1);
            } else if (isBoolean(type, option) && (i + 1 >= words.size() || !words.get(i + 1).matches("true|false"))) {
                value = "true";
            } else {
                value = i + 1 < words.size() ? words.get(++i) : "";
            }
            parameters.add(option, value);
        }
        runner.getCommandInvocation(name, report, admin).parameters(parameters).execute();
        locator.getService(Transactions.class).waitForDrain();
        return report;
    }

    /**
     * The admin console's audit log page: "audit-log" lists OperateBean's role and event-type
     * options, then every logged event (time | name | groups | ip | label | description);
     * "audit-log-backup" and "audit-log-timing-backup" press its backup buttons. Null for any
     * other line.
     */
    public ActionReport console(String line) throws IOException {
        ActionReport report = locator.getService(ActionReport.class);
        Operator operator = locator.getService(Operator.class);
        switch (line.trim()) {
            case "audit-log":
                OperateBean bean = new OperateBean();
                StringBuilder page = new StringBuilder("roles: ");
                page.append(Arrays.stream(bean.getSystemRoles()).map(role -> '"' + role + '"').collect(Collectors.joining(", ")));
                page.append("\nevent types:");
                for (int i = 0; i < bean.getEventTypes().size(); i++) {
                    page.append(' ').append(bean.getEventTypes().get(i)).append("=\"").append(bean.getEventTypeLabels().get(i)).append('"');
                }
                try (Stream<Event> events = operator.getStream()) {
                    events.forEach(event -> page.append('\n').append(String.join(" | ", event.getTime(), event.getName(),
                            event.getGroups(), event.getIp(), event.getEventType(), event.getDesc())));
                }
                report.setMessage(page.toString());
                return report;
            case "audit-log-backup":
                operator.backup();
                report.setMessage("The audit log was backed up.");
                return report;
            case "audit-log-timing-backup":
                operator.timingBackup();
                report.setMessage("The audit log was backed up to the timing folder.");
                return report;
            default:
                return null;
        }
    }

    private static boolean isBoolean(Class<?> type, String option) {
        if (type != null) {
            for (Field field : CommandRunnerImpl.params(type)) {
                if (CommandRunnerImpl.paramName(field).equals(option)) {
                    return field.getType() == boolean.class || field.getType() == Boolean.class;
                }
            }
        }
        return false;
    }

    /** Splits a line into words; single or double quotes group words. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        char quote = 0;
        for (char c : line.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    word.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                word = word == null ? new StringBuilder() : word;
            } else if (Character.isWhitespace(c)) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                word = word == null ? new StringBuilder() : word;
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }

    static void print(ActionReport report, String indent, PrintStream out) {
        out.println(indent + "exit code: " + report.getActionExitCode());
        if (report.getMessage() != null) {
            out.println(indent + "message: " + report.getMessage().replace("\n", "\n" + indent + "  "));
        }
        for (Map.Entry<Object, Object> property : report.getExtraProperties().entrySet()) {
            out.println(indent + property.getKey() + ": " + property.getValue());
        }
        int i = 0;
        for (ActionReport sub : report.getSubActionsReport()) {
            out.println(indent + "sub-report " + ++i + ":");
            print(sub, indent + "  ", out);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Das <domain folder>   (command lines on standard input)");
            System.exit(2);
        }
        Das das = start(new File(args[0]));
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        out.println("DAS stand-in started on " + new File(args[0]).getAbsolutePath() + "; type commands, one a line.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                ActionReport page = das.console(line);
                print(page != null ? page : das.run(line), "", out);
            } catch (RuntimeException | IOException e) {
                out.println("exit code: FAILURE");
                out.println("message: " + e);
            }
        }
        System.exit(0);
    }
}
