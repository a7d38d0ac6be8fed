/*
 * Stand-in for the application server's ActionReport: the exit code, message, failure cause, extra properties,
 * result types and sub-reports of one command run. Served per lookup, so every
 * getService(ActionReport.class) gives a fresh one.
 */
package com.fensalor.aas.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.hk2.api.PerLookup;
import org.jvnet.hk2.annotations.Service;

@Service
@PerLookup
public class ActionReport {

    public enum ExitCode { SUCCESS, WARNING, FAILURE }

    private ExitCode exitCode = ExitCode.SUCCESS;
    private String message;
    private Throwable failureCause;
    private Properties extraProperties = new Properties();
    private final Map<Class<?>, Object> results = new HashMap<>();
    private final List<ActionReport> subReports = new ArrayList<>();

    public ExitCode getActionExitCode() {
        return exitCode;
    }

    public void setActionExitCode(ExitCode exitCode) {
        this.exitCode = exitCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Throwable getFailureCause() {
        return failureCause;
    }

    public void setFailureCause(Throwable failureCause) {
        this.failureCause = failureCause;
    }

    public Properties getExtraProperties() {
        return extraProperties;
    }

    public void setExtraProperties(Properties extraProperties) {
        this.extraProperties = extraProperties;
    }

    public <T> void setResultType(Class<T> type, T value) {
        results.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getResultType(Class<T> type) {
        return (T) results.get(type);
    }

    public List<ActionReport> getSubActionsReport() {
        return subReports;
    }

    public ActionReport addSubActionsReport() {
        ActionReport sub = new ActionReport();
        subReports.add(sub);
        return sub;
    }

    public void failure(Logger logger, String message) {
        failure(logger, message, null);
    }

    public void failure(Logger logger, String message, Throwable cause) {
        logger.log(Level.SEVERE, message, cause);
        setActionExitCode(ExitCode.FAILURE);
        setMessage(message);
        setFailureCause(cause);
    }
}
