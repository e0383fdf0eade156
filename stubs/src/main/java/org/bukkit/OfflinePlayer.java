// Stand-in for Bukkit's org.bukkit.OfflinePlayer: only the members GlobalMarketplace calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    /** The last known name, or null for a player this server has never seen. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
