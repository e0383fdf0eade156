/*
 * Marks players who have a pending search in a shared concurrent map behind one static instance;
 * start overwrites an existing mark, has reports presence and clear removes it, with no other data
 * stored.
 */
package org.braretec.globalMarketplace.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SearchSessionManager {
    public static class Session { public final UUID player; public Session(UUID p){this.player=p;} }
    private static final SearchSessionManager INSTANCE = new SearchSessionManager();
    public static SearchSessionManager get() { return INSTANCE; }
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    public void start(UUID player) { sessions.put(player, new Session(player)); }
    public boolean has(UUID player) { return sessions.containsKey(player); }
    public void clear(UUID player) { sessions.remove(player); }
}
