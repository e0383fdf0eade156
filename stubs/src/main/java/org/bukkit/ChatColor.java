// Stand-in for Bukkit's org.bukkit.ChatColor: only the members GlobalMarketplace calls.
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {
    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789abcdefklmnorx";
    private static final Pattern CODE = Pattern.compile("(?i)" + COLOR_CHAR + "[" + CODES + "]");

    private ChatColor() {}

    /** Replaces alt followed by a colour or format code with the section sign. */
    public static String translateAlternateColorCodes(char alt, String text) {
        char[] c = text.toCharArray();
        for (int i = 0; i + 1 < c.length; i++) {
            char code = Character.toLowerCase(c[i + 1]);
            if (c[i] == alt && CODES.indexOf(code) >= 0) {
                c[i] = COLOR_CHAR;
                c[i + 1] = code;
            }
        }
        return new String(c);
    }

    /** Removes section-sign colour and format codes; null stays null. */
    public static String stripColor(String input) {
        if (input == null) return null;
        return CODE.matcher(input).replaceAll("");
    }
}
