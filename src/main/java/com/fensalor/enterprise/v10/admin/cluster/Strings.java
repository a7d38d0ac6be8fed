/*
 * Loads the package's LocalStrings bundle once, when the class loads, and fills a key's pattern
 * with MessageFormat; a missing key throws MissingResourceException.
 */
package com.fensalor.enterprise.v10.admin.cluster;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The commands' messages, from LocalStrings.properties in this package.
 */
final class Strings {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(Strings.class.getPackage().getName() + ".LocalStrings");

    private Strings() {
    }

    static String get(String key, Object... args) {
        return MessageFormat.format(BUNDLE.getString(key), args);
    }
}
