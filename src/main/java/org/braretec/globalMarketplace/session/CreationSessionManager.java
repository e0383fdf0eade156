/*
 * Keeps at most one pending listing-creation mode (fixed price or auction) per player in a shared
 * concurrent map behind one static instance. start replaces any earlier session, get returns null
 * when there is none, and clear removes it.
 */
package org.braretec.globalMarketplace.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CreationSessionManager {
    public static class Session {
        public final UUID player;
        public final Mode mode;
        public Session(UUID player, Mode mode) { this.player = player; this.mode = mode; }
    }

    public enum Mode { FIXED, AUCTION }

    private static final CreationSessionManager INSTANCE = new CreationSessionManager();
    public static CreationSessionManager get() { return INSTANCE; }

    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    public void start(UUID player, Mode mode) {
        sessions.put(player, new Session(player, mode));
    }

    public Session get(UUID player) { return sessions.get(player); }
    public void clear(UUID player) { sessions.remove(player); }
}
