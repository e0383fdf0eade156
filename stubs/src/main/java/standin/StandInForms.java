// Part of the stand-in server, not a stand-in for a library class: the Bedrock players' screens.
// It prints the Cumulus forms that FloodgateApi.sendForm sends and answers them for the
// `NAME form N` and `NAME form V1|V2|…` console lines.
package standin;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.geysermc.cumulus.form.Form;

public final class StandInForms implements StandInServer.FormHandler {
    private static final Map<StandInServer, StandInForms> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    private final StandInServer server;
    /** The form on each Bedrock player's screen. */
    private final Map<UUID, Form> open = new ConcurrentHashMap<>();

    private StandInForms(StandInServer server) {
        this.server = server;
    }

    /** The forms of this server, made and set as its form handler on first use. */
    public static StandInForms of(StandInServer server) {
        return BY_SERVER.computeIfAbsent(server, s -> {
            StandInForms forms = new StandInForms(s);
            s.setFormHandler(forms);
            return forms;
        });
    }

    /** Puts the form on the player's screen, in place of the one there, and prints it. */
    public void show(StandInPlayer player, Form form) {
        open.put(player.getUniqueId(), form);
        StringBuilder sb = new StringBuilder("[" + player.getName() + " form \"" + oneLine(form.title()) + "\"]");
        if (!form.content().isEmpty()) sb.append(' ').append(oneLine(form.content()));
        for (String line : form.lines()) sb.append("\n  ").append(oneLine(line));
        server.printLines(sb.toString());
    }

    /** Answers the form on screen; it is gone afterwards, also after an invalid answer. */
    @Override
    public void handle(StandInPlayer player, String args) {
        Form form = open.remove(player.getUniqueId());
        if (form == null) {
            server.print("[" + player.getName() + "] no form open");
            return;
        }
        try {
            form.answer(args);
        } catch (IllegalArgumentException e) {
            server.print("[" + player.getName() + " form] invalid answer, form closed: " + e.getMessage());
        }
    }

    @Override
    public void quit(StandInPlayer player) {
        open.remove(player.getUniqueId());
    }

    private static String oneLine(String text) {
        return text == null ? "" : text.replace("\n", " | ");
    }
}
