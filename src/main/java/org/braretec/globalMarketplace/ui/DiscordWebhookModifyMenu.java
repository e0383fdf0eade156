/*
 * Builds a 27-slot menu for one named webhook: an info item with its redacted URL and events, plus
 * Edit Events, Delete and Back buttons tagged with action strings. Details come from the first
 * discord.webhooks map whose name matches ignoring case; if none matches, the URL stays empty and
 * events show all. The edit and delete actions carry the webhook name after the colon, while back
 * carries none. The menu reads config but does not change it.
 */
package org.braretec.globalMarketplace.ui;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.braretec.globalMarketplace.GlobalMarketplacePlugin;

public class DiscordWebhookModifyMenu {
    public static final String TITLE_PREFIX = "Discord Webhook - ";

    public void open(Player player, String webhookName) {
        Inventory inv = Bukkit.createInventory(player, 27, TITLE_PREFIX + webhookName);
        NamespacedKey keyAction = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_action");

        // Fill
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) { fm.setDisplayName(" "); filler.setItemMeta(fm); }
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, filler);

        // Read webhook details for the lore
        String url = "";
        // These defaults remain when the webhook is not found, has no url, or has a missing or
        // empty events list.
        String events = "all";
        FileConfiguration cfg = GlobalMarketplacePlugin.getInstance().getConfig();
        List<?> list = cfg.getList("discord.webhooks");
        if (list != null) {
            for (Object o : list) {
                if (!(o instanceof Map)) continue;
                @SuppressWarnings("unchecked") Map<String,Object> m = (Map<String,Object>) o;
                String nm = m.get("name") != null ? String.valueOf(m.get("name")) : null;
                // Only the first case-insensitive match is used; the break ends the scan there.
                if (nm != null && nm.equalsIgnoreCase(webhookName)) {
                    url = m.get("url") != null ? String.valueOf(m.get("url")) : "";
                    Object ev = m.get("events");
                    if (ev instanceof List) { List<?> e = (List<?>) ev; if (!e.isEmpty()) {
                        List<String> parts = new java.util.ArrayList<>();
                        // Null entries are dropped and the rest are joined as written, not
                        // upper-cased, e.g. [a, null, B] shows "a, B".
                        for (Object it : e) if (it != null) parts.add(String.valueOf(it));
                        events = String.join(", ", parts);
                    } }
                    break;
                }
            }
        }

        // Info
        ItemStack info = new ItemStack(Material.PAPER);
        ItemMeta im = info.getItemMeta();
        // The info item gets no gmarket_action tag, unlike the three buttons.
        if (im != null) {
            // The title shows the name as passed in, which may differ in case from the config's
            // spelling.
            im.setDisplayName("§fWebhook: §a" + webhookName);
            List<String> lore = new java.util.ArrayList<>();
            // An empty url cannot be parsed, so redact shows (redacted) for a webhook without one.
            lore.add("§7URL: §8" + redact(url));
            lore.add("§7Events: §f" + events);
            im.setLore(lore);
            info.setItemMeta(im);
        }
        // Info, edit, delete and back sit at slots 10, 12, 14 and 16 of the middle row, one gap
        // apart.
        inv.setItem(10, info);

        // Controls
        ItemStack edit = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta em = edit.getItemMeta();
        if (em != null) {
            em.setDisplayName("§aEdit Events");
            em.setLore(List.of("§7Open the events editor for this webhook"));
            em.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "discord_mod_edit:" + webhookName);
            edit.setItemMeta(em);
        }
        inv.setItem(12, edit);

        ItemStack del = new ItemStack(Material.BARRIER);
        ItemMeta dm = del.getItemMeta();
        if (dm != null) {
            dm.setDisplayName("§cDelete Webhook");
            dm.setLore(List.of("§7Remove this webhook from config.yml"));
            dm.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "discord_mod_delete:" + webhookName);
            del.setItemMeta(dm);
        }
        inv.setItem(14, del);

        ItemStack back = new ItemStack(Material.REDSTONE_TORCH);
        ItemMeta bm = back.getItemMeta();
        if (bm != null) {
            bm.setDisplayName("§6Back");
            bm.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "discord_mod_back");
            back.setItemMeta(bm);
        }
        inv.setItem(16, back);

        player.openInventory(inv);
    }

    /**
     * Same masking as the diagnostics menu: a path longer than 16 characters has its last 16
     * replaced by eight asterisks, e.g. a 30-character path keeps its first 14; host and query are
     * kept and the scheme is dropped.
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
