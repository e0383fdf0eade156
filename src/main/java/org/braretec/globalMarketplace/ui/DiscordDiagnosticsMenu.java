/*
 * Builds a 45-slot admin menu that lists the webhooks configured under discord.webhooks and puts
 * control buttons in the bottom row. Each map entry in that config list becomes a paper item whose
 * lore shows its name, redacted URL, events and thread, and whose gmarket_action value names it.
 * The bottom row holds test-all, debug toggle, reload, add and back buttons, each tagged with its
 * own action string. The menu only reads config; each button just carries an action string that a
 * click can be matched against.
 */
package org.braretec.globalMarketplace.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.braretec.globalMarketplace.GlobalMarketplacePlugin;

public class DiscordDiagnosticsMenu {
    public static String getTitle() { return "Discord Diagnostics"; }

    public void open(Player player) {
        // 45 slots make five rows: the first 36 hold webhook entries and the last row, from slot
        // 36, holds the controls.
        Inventory inv = Bukkit.createInventory(player, 45, getTitle());
        NamespacedKey keyAction = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_action");

        // Fill with filler
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) { fm.setDisplayName(" "); filler.setItemMeta(fm); }
        // Every slot starts as a glass pane with a blank name, so any slot not filled later stays
        // as filler.
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, filler);

        // Show webhooks summary in the top rows (at most 36 entries fit)
        List<?> list = GlobalMarketplacePlugin.getInstance().getConfig().getList("discord.webhooks");
        int slot = 0;
        if (list != null) {
            for (Object o : list) {
                // Entries that are not maps are skipped and do not take up a slot.
                if (!(o instanceof Map)) continue;
                @SuppressWarnings("unchecked") Map<String,Object> m = (Map<String,Object>) o;
                // Missing keys fall back to placeholder text; with no name, the action becomes
                // discord_entry:webhook, so every unnamed entry carries that same action.
                String name = m.get("name") != null ? String.valueOf(m.get("name")) : "webhook";
                String url = m.get("url") != null ? String.valueOf(m.get("url")) : "(missing url)";
                String events = "all";
                Object ev = m.get("events");
                // A non-empty events list is joined with commas, e.g. [A, B] shows "A, B"; no list
                // or an empty one shows all.
                if (ev instanceof List) { List<?> e = (List<?>) ev; if (!e.isEmpty()) events = String.join(", ", e.stream().map(String::valueOf).toList()); }
                String threadId = m.get("thread_id") != null ? String.valueOf(m.get("thread_id")) : "";

                ItemStack it = new ItemStack(Material.PAPER);
                ItemMeta im = it.getItemMeta();
                if (im != null) {
                    im.setDisplayName("§fWebhook: §a" + name);
                    List<String> lore = new ArrayList<>();
                    lore.add("§7URL: §8" + redact(url));
                    lore.add("§7Events: §f" + events);
                    if (!threadId.isEmpty()) lore.add("§7Thread: §f" + threadId);
                    lore.add(" ");
                    lore.add("§aLeft-click: §fModify (edit events or delete)");
                    lore.add("§bRight-click: §fTest this webhook");
                    im.setLore(lore);
                    // The webhook name after the colon lets a click tell which entry it came from.
                    im.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "discord_entry:" + name);
                    it.setItemMeta(im);
                }
                // Entries past the 36th are built but not placed: slot stops at 36 while the loop
                // runs on over the rest.
                if (slot < inv.getSize() - 9) { // leave bottom row for controls
                    inv.setItem(slot++, it);
                }
            }
        }

        // Controls row at bottom: base positions at the last row
        int base = inv.getSize() - 9; // 36
        // Test all
        ItemStack testAll = new ItemStack(Material.EMERALD_BLOCK);
        ItemMeta tM = testAll.getItemMeta();
        if (tM != null) {
            tM.setDisplayName("§aTest All Webhooks");
            tM.setLore(List.of("§7Sends a test message to every configured webhook."));
            tM.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "discord_test_all");
            testAll.setItemMeta(tM);
        }
        // Controls sit at base offsets 1, 3, 5, 7 and 8, which are slots 37, 39, 41, 43 and 44.
        inv.setItem(base + 1, testAll);

        // Debug toggle
        boolean dbg = false;
        // Any failure reading the flag leaves it OFF; the icon and label show the value read when
        // the menu was opened.
        try { dbg = GlobalMarketplacePlugin.getInstance().getConfig().getBoolean("discord.debug", false); } catch (Throwable ignored) {}
        ItemStack debug = new ItemStack(dbg ? Material.REDSTONE_TORCH : Material.LEVER);
        ItemMeta dM = debug.getItemMeta();
        if (dM != null) {
            dM.setDisplayName("§6Debug: " + (dbg ? "ON" : "OFF"));
            dM.setLore(List.of(
                    "§7When ON, webhook HTTP attempts and errors",
                    "§7are logged to console for troubleshooting."
            ));
            dM.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "discord_debug_toggle");
            debug.setItemMeta(dM);
        }
        inv.setItem(base + 3, debug);

        // Reload webhooks
        ItemStack reload = new ItemStack(Material.COMPARATOR);
        ItemMeta rM = reload.getItemMeta();
        if (rM != null) {
            rM.setDisplayName("§eReload Webhooks");
            rM.setLore(List.of("§7Rebuilds the webhook service from config.yml"));
            rM.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "discord_reload");
            reload.setItemMeta(rM);
        }
        inv.setItem(base + 5, reload);

        // Add webhook (hint click to guide usage)
        ItemStack add = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta aM = add.getItemMeta();
        if (aM != null) {
            aM.setDisplayName("§bAdd Webhook");
            aM.setLore(List.of(
                    "§7You will be prompted to use:",
                    "§f/gmarket admin discord add <name> <url>"
            ));
            aM.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "discord_add");
            add.setItemMeta(aM);
        }
        inv.setItem(base + 7, add);

        // Back to Main
        ItemStack back = new ItemStack(Material.BARRIER);
        ItemMeta bM = back.getItemMeta();
        if (bM != null) {
            bM.setDisplayName("§cBack to Main");
            bM.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "back_to_main");
            back.setItemMeta(bM);
        }
        inv.setItem(base + 8, back);

        player.openInventory(inv);
    }

    /**
     * Returns host, path and query, dropping scheme and port; a path longer than 16 characters has
     * its last 16 replaced by eight asterisks, e.g. a 20-character path keeps its first 4, while a
     * path of 16 characters or fewer is shown whole. A string java.net.URL cannot parse, such as
     * one with no scheme, gives (redacted).
     */
    private String redact(String url) {
        if (url == null) return "";
        try {
            java.net.URL u = new java.net.URL(url);
            String host = u.getHost();
            String path = u.getPath();
            if (path != null && path.length() > 16) path = path.substring(0, path.length() - 16) + "********";
            String q = u.getQuery();
            return host + (path != null ? path : "") + (q != null && !q.isEmpty() ? ("?" + q) : "");
        } catch (Throwable ignored) { return "(redacted)"; }
    }
}
