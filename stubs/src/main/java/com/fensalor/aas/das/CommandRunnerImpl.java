/*
 * Part of the DAS stand-in: the CommandRunner. It finds a command by its @Service name, fills
 * its @Param fields from a ParameterMap as asadmin would, runs it, then runs the commands that
 * are @Supplemental to it on the same parameters and report. A command that @ExecuteOn runs on
 * instances only, with a target other than the DAS (server), is sent to that target instead.
 */
package com.fensalor.aas.das;

import com.fensalor.aas.api.ActionReport;
import com.fensalor.aas.api.Param;
import com.fensalor.aas.api.admin.AdminCommand;
import com.fensalor.aas.api.admin.AdminCommandContext;
import com.fensalor.aas.api.admin.CommandRunner;
import com.fensalor.aas.api.admin.ExecuteOn;
import com.fensalor.aas.api.admin.FailurePolicy;
import com.fensalor.aas.api.admin.ParameterMap;
import com.fensalor.aas.api.admin.RuntimeType;
import com.fensalor.aas.api.admin.Supplemental;
import com.sun.enterprise.admin.util.ClusterOperationUtil;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.security.auth.Subject;

import org.glassfish.hk2.api.ActiveDescriptor;
import org.glassfish.hk2.api.ServiceHandle;
import org.glassfish.hk2.api.ServiceLocator;
import org.jvnet.hk2.annotations.Service;

@Service
public class CommandRunnerImpl implements CommandRunner {

    @Inject
    private ServiceLocator locator;

    @Override
    public CommandInvocation getCommandInvocation(String name, ActionReport report, Subject subject) {
        return new Invocation(name, report, subject);
    }

    /** The class of the command of that name, or null. */
    Class<?> commandClass(String name) {
        ActiveDescriptor<?> descriptor = locator.getBestDescriptor(d -> name.equals(d.getName())
                && d.getAdvertisedContracts().contains(AdminCommand.class.getName()));
        return descriptor == null ? null : locator.reifyDescriptor(descriptor).getImplementationClass();
    }

    static List<Field> params(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Param.class)) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static String paramName(Field field) {
        Param param = field.getAnnotation(Param.class);
        return param.name().isEmpty() ? field.getName() : param.name();
    }

    private class Invocation implements CommandInvocation {
        private final String name;
        private final ActionReport report;
        private final Subject subject;
        private ParameterMap parameters = new ParameterMap();

        Invocation(String name, ActionReport report, Subject subject) {
            this.name = name;
            this.report = report;
            this.subject = subject;
        }

        @Override
        public CommandInvocation parameters(ParameterMap parameters) {
            this.parameters = parameters;
            return this;
        }

        @Override
        public ActionReport report() {
            return report;
        }

        @Override
        public void execute() {
            if (commandClass(name) == null) {
                report.setActionExitCode(ActionReport.ExitCode.FAILURE);
                report.setMessage("Command " + name + " not found.");
                return;
            }
            AdminCommand command = locator.getService(AdminCommand.class, name);
            if (!inject(command)) {
                return;
            }
            AdminCommandContext context = new AdminCommandContext(report, Logger.getLogger(command.getClass().getName()), subject);
            ExecuteOn on = command.getClass().getAnnotation(ExecuteOn.class);
            List<RuntimeType> where = on == null ? List.of() : Arrays.asList(on.value());
            String target = parameters.getOne("target");
            if (where.contains(RuntimeType.INSTANCE) && !where.contains(RuntimeType.DAS) && target != null && !"server".equals(target)) {
                ClusterOperationUtil.replicateCommand(name, on.ifFailure(), on.ifOffline(), on.ifNeverStarted(),
                        List.of(target), context, parameters, locator);
                return;
            }
            // This runner never reads @CommandLock, so the command runs without the shared or
            // exclusive lock that the application server's runner holds for it.
            command.execute(context);
            if (report.getActionExitCode() == ActionReport.ExitCode.FAILURE) {
                return;
            }
            for (ServiceHandle<?> handle : locator.getAllServiceHandles(AdminCommand.class)) {
                Class<?> type = locator.reifyDescriptor(handle.getActiveDescriptor()).getImplementationClass();
                Supplemental supplemental = type.getAnnotation(Supplemental.class);
                if (supplemental == null || !supplemental.value().equals(name)) {
                    continue;
                }
                AdminCommand after = (AdminCommand) handle.getService();
                ActionReport.ExitCode before = report.getActionExitCode();
                if (inject(after)) {
                    after.execute(context);
                }
                if (report.getActionExitCode() == ActionReport.ExitCode.FAILURE) {
                    if (supplemental.ifFailure() == FailurePolicy.Warn) {
                        report.setActionExitCode(ActionReport.ExitCode.WARNING);
                    } else if (supplemental.ifFailure() == FailurePolicy.Ignore) {
                        report.setActionExitCode(before);
                    }
                }
            }
        }

        /** Fills the @Param fields; a missing required one fails the report. */
        private boolean inject(Object command) {
            for (Field field : params(command.getClass())) {
                Param param = field.getAnnotation(Param.class);
                String value = parameters.getOne(param.primary() ? "DEFAULT" : paramName(field));
                if (value == null && param.primary()) {
                    value = parameters.getOne(paramName(field));
                }
                if (value == null && !param.defaultValue().isEmpty()) {
                    value = param.defaultValue();
                }
                if (value == null) {
                    if (!param.optional()) {
                        report.setActionExitCode(ActionReport.ExitCode.FAILURE);
                        report.setMessage(param.primary() || "DEFAULT".equals(paramName(field))
                                ? "Command " + name + " requires an operand."
                                : "Command " + name + " requires the option --" + paramName(field) + ".");
                        return false;
                    }
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(command, convert(field, value, param.separator()));
                } catch (IllegalAccessException | IOException | IllegalArgumentException e) {
                    report.setActionExitCode(ActionReport.ExitCode.FAILURE);
                    report.setMessage("Invalid value for --" + paramName(field) + ": " + value);
                    return false;
                }
            }
            return true;
        }
    }

    private static Object convert(Field field, String value, char separator) throws IOException {
        Class<?> type = field.getType();
        if (type == String.class) {
            return value;
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        } else if (type == String[].class) {
            return split(value, separator).toArray(new String[0]);
        } else if (type == List.class) {
            boolean ofProperties = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] == Properties.class;
            List<Object> list = new ArrayList<>();
            for (String element : split(value, separator)) {
                if (ofProperties) {
                    Properties properties = new Properties();
                    properties.load(new StringReader(element.replace(':', '\n')));
                    list.add(properties);
                } else {
                    list.add(element);
                }
            }
            return list;
        }
        throw new IllegalArgumentException("unsupported parameter type " + type);
    }

    private static List<String> split(String value, char separator) {
        List<String> parts = new ArrayList<>();
        for (String part : value.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1)) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts;
    }
}
