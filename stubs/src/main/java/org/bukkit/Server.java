// Stand-in for Bukkit's org.bukkit.Server: only the members GlobalMarketplace calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Player getPlayer(UUID id);

    /** Exact name first (ignoring case), then the online player whose name starts with it. */
    Player getPlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    Collection<? extends Player> getOnlinePlayers();

    /** A chest-like inventory titled "Chest"; size a multiple of 9 from 9 to 54. */
    Inventory createInventory(InventoryHolder owner, int size);

    Inventory createInventory(InventoryHolder owner, int size, String title);

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    boolean isPrimaryThread();

    /** The plugin.yml command registered under this name, alias or "plugin:name", or null. */
    org.bukkit.command.PluginCommand getPluginCommand(String name);
}
