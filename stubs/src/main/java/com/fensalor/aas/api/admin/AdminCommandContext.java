/* Stand-in for the application server's AdminCommandContext: the report, logger and caller of one command run. */
package com.fensalor.aas.api.admin;

import com.fensalor.aas.api.ActionReport;

import java.util.logging.Logger;

import javax.security.auth.Subject;

public class AdminCommandContext {
    private ActionReport report;
    private final Logger logger;
    private final Subject subject;

    public AdminCommandContext(ActionReport report, Logger logger, Subject subject) {
        this.report = report;
        this.logger = logger;
        this.subject = subject;
    }

    public ActionReport getActionReport() {
        return report;
    }

    public void setActionReport(ActionReport report) {
        this.report = report;
    }

    public Logger getLogger() {
        return logger;
    }

    public Subject getSubject() {
        return subject;
    }
}
