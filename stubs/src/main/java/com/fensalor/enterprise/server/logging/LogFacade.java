/* Stand-in for the application server's LogFacade. */
package com.fensalor.enterprise.server.logging;

import java.util.logging.Logger;

public final class LogFacade {

    public static final Logger LOGGING_LOGGER = Logger.getLogger("com.fensalor.enterprise.server.logging");

    private LogFacade() {
    }
}
