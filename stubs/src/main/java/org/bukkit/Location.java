// Stand-in for Bukkit's org.bukkit.Location: GlobalMarketplace only passes a player's location on
// to World.dropItemNaturally, so the stand-in carries no coordinates.
package org.bukkit;

public class Location {
}
