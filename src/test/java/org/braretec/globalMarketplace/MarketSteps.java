package org.braretec.globalMarketplace;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/** Small reading helpers for the market tests: the last menu a player saw, and offline-mode UUIDs. */
final class MarketSteps {
    private MarketSteps() { }

    /** The line of slot n in the last menu printed, or "" if that slot is empty. */
    static String slot(List<String> out, int n) {
        int start = -1;
        for (int i = 0; i < out.size(); i++) if (out.get(i).contains(" sees \"")) start = i;
        assertTrue(start >= 0, "no menu opened:\n" + String.join("\n", out));
        for (int i = start + 1; i < out.size() && out.get(i).startsWith("  "); i++) {
            if (out.get(i).startsWith("  " + n + ": ")) return out.get(i);
        }
        return "";
    }

    /** The title line of the last menu printed. */
    static String menu(List<String> out) {
        String t = "";
        for (String l : out) if (l.contains(" sees \"")) t = l;
        return t;
    }

    static void said(List<String> out, String text) {
        assertTrue(out.stream().anyMatch(l -> l.contains(text)), "missing \"" + text + "\" in:\n" + String.join("\n", out));
    }

    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
