/*
 * Builds a log banner: a line break, an 80-asterisk border, each message line prefixed with "* ",
 * then a closing border.
 */
package org.mule.module.apikit;

import java.util.Arrays;

public final class ApikitLogUtils {
    private static final int DEFAULT_BOX_WIDTH = 80;
    private ApikitLogUtils() {}

    public static String getBoilerPlate(String message) {
        final StringBuilder sb = new StringBuilder(message.length() + DEFAULT_BOX_WIDTH * 4);
        final String border = repeat('*', DEFAULT_BOX_WIDTH);
        sb.append(System.lineSeparator()).append(border).append(System.lineSeparator());
        // The -1 limit keeps trailing empty lines, so "a\n" yields "* a" and "* ".
        for (final String line : message.split("\\R", -1)) {
            sb.append("* ").append(line).append(System.lineSeparator());
        }
        sb.append(border);
        return sb.toString();
    }
    /**
     * Returns c repeated n times; n must not be negative.
     */
    private static String repeat(char c, int n) {
        final char[] buf = new char[n];
        Arrays.fill(buf, c);
        return new String(buf);
    }
    
}
