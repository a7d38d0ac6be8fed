/* Stand-in for the application server's StringUtils. */
package com.sun.enterprise.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean ok(String s) {
        return s != null && !s.isEmpty();
    }

    /** Joins the non-empty parts with the separator. */
    public static String cat(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (ok(part)) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
