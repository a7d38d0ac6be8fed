/* Part of the DAS stand-in: the locator of the running DAS, for stand-ins that are not injected. */
package com.fensalor.aas.das;

import org.glassfish.hk2.api.ServiceLocator;

public final class Globals {

    private static volatile ServiceLocator habitat;

    private Globals() {
    }

    public static ServiceLocator getDefaultHabitat() {
        return habitat;
    }

    static void setDefaultHabitat(ServiceLocator locator) {
        habitat = locator;
    }
}
