package org.braretec.globalMarketplace.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.braretec.globalMarketplace.model.Listing;
import org.braretec.globalMarketplace.repo.ListingRepository;
import org.braretec.globalMarketplace.util.ItemSerializer;

/**
 * Service for calculating and managing item value lore based on historical sales data.
 */
public class ItemValueService {
    
    // Cache for calculated prices (Material -> CachedPrice)
    private final ConcurrentHashMap<Material, CachedPrice> priceCache = new ConcurrentHashMap<>();
    
    // Cache duration in milliseconds (5 minutes)
    private static final long CACHE_DURATION_MS = TimeUnit.MINUTES.toMillis(5);
    
    private final ListingRepository listingRepo;
    private final boolean enabled;
    private final String format;
    private final int minSales;
    private final int recentSalesLimit;
    
    private static final String VALUE_LORE_PREFIX = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', "Value: $"));
    
    private static class CachedPrice {
        final BigDecimal price;
        final long timestamp;
        
        CachedPrice(BigDecimal price, long timestamp) {
            this.price = price;
            this.timestamp = timestamp;
        }
    }
    
    public ItemValueService(ListingRepository listingRepo, boolean enabled, String format, int minSales, int recentSalesLimit) {
        this.listingRepo = listingRepo;
        this.enabled = enabled;
        this.format = format;
        this.minSales = Math.max(1, minSales);
        this.recentSalesLimit = recentSalesLimit > 0 ? recentSalesLimit : 1000;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Calculate the average price for a given material based on historical sales.
     * 
     * @param material The material to calculate price for
     * @return BigDecimal price or null if no historical data
     */
    public BigDecimal getAveragePrice(Material material) {
        if (!enabled || material == null) {
            return null;
        }
        
        // Check cache first
        CachedPrice cached = priceCache.get(material);
        if (cached != null && (System.currentTimeMillis() - cached.timestamp) < CACHE_DURATION_MS) {
            return cached.price;
        }
        
        // Calculate from database
        BigDecimal avgPrice = calculateAverageFromHistory(material);
        
        if (avgPrice != null) {
            // Cache the result
            priceCache.put(material, new CachedPrice(avgPrice, System.currentTimeMillis()));
        }
        
        return avgPrice;
    }
    
    /**
     * Add or update the value lore on an item.
     * 
     * @param item The item to add value lore to
     * @return true if lore was added/updated, false otherwise
     */
    public boolean addValueLore(ItemStack item) {
        if (!enabled || item == null || item.getType() == Material.AIR) {
            return false;
        }
        
        BigDecimal avgPrice = getAveragePrice(item.getType());
        if (avgPrice == null) {
            return false; // Don't add lore if no historical data
        }
        
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        
        List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        
        // Remove old value lore if exists
        lore.removeIf(line -> ChatColor.stripColor(line).startsWith(VALUE_LORE_PREFIX.trim()));
        
        // Add new value lore
        String formattedPrice = String.format("%.2f", avgPrice.doubleValue());
        String valueLine = ChatColor.translateAlternateColorCodes('&',
            format.replace("{value}", formattedPrice));
        lore.add(valueLine);
        
        meta.setLore(lore);
        item.setItemMeta(meta);
        
        return true;
    }
    
    /**
     * Check if an item already has value lore.
     */
    public boolean hasValueLore(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasLore()) {
            return false;
        }
        
        return meta.getLore().stream()
            .anyMatch(line -> ChatColor.stripColor(line).startsWith(VALUE_LORE_PREFIX.trim()));
    }
    
    /**
     * Remove value lore from an item.
     */
    public boolean removeValueLore(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasLore()) {
            return false;
        }
        
        List<String> lore = new ArrayList<>(meta.getLore());
        
        boolean removed = lore.removeIf(line -> ChatColor.stripColor(line).startsWith(VALUE_LORE_PREFIX.trim()));
        
        if (removed) {
            // If lore is now empty, set to null instead of empty list
            if (lore.isEmpty()) {
                meta.setLore(null);
            } else {
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        
        return removed;
    }
    
    private BigDecimal calculateAverageFromHistory(Material material) {
        try {
            List<Listing> recentListings = listingRepo.findRecentSoldListings(recentSalesLimit);
            
            List<BigDecimal> prices = new ArrayList<>();
            
            for (Listing listing : recentListings) {
                try {
                    ItemStack soldItem = ItemSerializer.fromBase64(listing.getItemSerialized());
                    if (soldItem != null && soldItem.getType() == material) {
                        BigDecimal salePrice = listing.getCurrentBid() != null
                            ? listing.getCurrentBid()
                            : listing.getPrice();
                        
                        if (salePrice != null && salePrice.compareTo(BigDecimal.ZERO) > 0) {
                            // Normalize price per item
                            BigDecimal perItemPrice = salePrice.divide(
                                BigDecimal.valueOf(soldItem.getAmount()), 2, RoundingMode.HALF_UP
                            );
                            prices.add(perItemPrice);
                        }
                    }
                } catch (Exception ignored) {
                    // Skip corrupted items
                }
            }
            
            if (prices.size() < minSales) {
                return null; // Not enough data
            }
            
            // Calculate average
            BigDecimal sum = prices.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            return sum.divide(BigDecimal.valueOf(prices.size()), 2, RoundingMode.HALF_UP);
            
        } catch (SQLException e) {
            return null;
        }
    }
    
    /**
     * Clear the price cache.
     */
    public void clearCache() {
        priceCache.clear();
    }
    
    /**
     * Update all items in an inventory with current value lore.
     * 
     * @param inventory The inventory to process
     * @return Number of items updated
     */
    public int updateAllItemsInInventory(Inventory inventory) {
        if (!enabled || inventory == null) {
            return 0;
        }
        
        int updated = 0;
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                // Only update items that already have value lore
                if (hasValueLore(item) && addValueLore(item)) {
                    updated++;
                }
            }
        }
        
        return updated;
    }
}
