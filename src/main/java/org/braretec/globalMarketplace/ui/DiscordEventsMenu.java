/*
 * Builds a 36-slot menu of on/off toggles for each event type of one named webhook, read from
 * discord.webhooks in the plugin config. currentEnabledEvents finds the webhook by
 * case-insensitive name and returns its event names upper-cased, or null or an empty set when
 * every event counts as enabled. Each toggle, and the Enable All and Back buttons, stores an
 * action string that carries the webhook name and, for toggles, the event name, so a click can say
 * what to change. The menu itself only reads config.
 */
package org.braretec.globalMarketplace.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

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
import org.braretec.globalMarketplace.integrations.DiscordWebhookService;

public class DiscordEventsMenu {
    public static final String TITLE_PREFIX = "Discord Events - ";

    public void open(Player player, String webhookName) {
        // The webhook name in the title says which webhook is shown; 36 slots make four rows.
        Inventory inv = Bukkit.createInventory(player, 36, TITLE_PREFIX + webhookName);
        NamespacedKey keyAction = new NamespacedKey(GlobalMarketplacePlugin.getInstance(), "gmarket_action");

        // Background filler
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) { fm.setDisplayName(" "); filler.setItemMeta(fm); }
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, filler);

        // Read current events for this webhook from config
        Set<String> enabled = currentEnabledEvents(webhookName); // null or empty means all
        // Every toggle shows on when the set is null, empty, or names every event type.
        boolean allEnabled = enabled == null || enabled.isEmpty()
                || enabled.containsAll(java.util.Arrays.stream(DiscordWebhookService.EventType.values()).map(Enum::name).toList());

        // Slots 10 to 16 are the inner seven slots of the second row.
        int[] slots = {10, 11, 12, 13, 14, 15, 16};
        DiscordWebhookService.EventType[] values = DiscordWebhookService.EventType.values();
        // Only as many events as there are slots are shown
        for (int i = 0; i < values.length && i < slots.length; i++) {
            DiscordWebhookService.EventType t = values[i];
            // enabled cannot be null at this point, because a null set makes allEnabled true and
            // the || skips this call.
            boolean isOn = allEnabled || enabled.contains(t.name());
            // State is shown by material, lime dye for on and gray dye for off, e.g. with events
            // [A] only A's toggle is lime.
            ItemStack it = new ItemStack(isOn ? Material.LIME_DYE : Material.GRAY_DYE);
            ItemMeta im = it.getItemMeta();
            if (im != null) {
                String pretty = toTitle(t.name());
                im.setDisplayName((isOn ? "§a" : "§7") + pretty);
                List<String> lore = new ArrayList<>();
                lore.add("§7Click to " + (isOn ? "§cdisable" : "§aenable"));
                im.setLore(lore);
                // Action format is discord_ev_toggle:<webhook>:<EVENT>, with the event in its enum
                // spelling.
                im.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "discord_ev_toggle:" + webhookName + ":" + t.name());
                it.setItemMeta(im);
            }
            inv.setItem(slots[i], it);
        }

        // Controls
        ItemStack all = new ItemStack(Material.EMERALD_BLOCK);
        ItemMeta am = all.getItemMeta();
        if (am != null) {
            am.setDisplayName("§aEnable All");
            am.setLore(List.of("§7Click to enable all events for this webhook"));
            // The webhook name after the colon ties this button, like Back, to the webhook shown.
            am.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "discord_ev_allon:" + webhookName);
            all.setItemMeta(am);
        }
        // Slots 28 and 34 are the second and second-to-last slots of the bottom row.
        inv.setItem(28, all);

        ItemStack back = new ItemStack(Material.BARRIER);
        ItemMeta bm = back.getItemMeta();
        if (bm != null) {
            bm.setDisplayName("§cBack");
            bm.getPersistentDataContainer().set(keyAction, PersistentDataType.STRING, "discord_ev_back:" + webhookName);
            back.setItemMeta(bm);
        }
        inv.setItem(34, back);

        player.openInventory(inv);
    }

    /**
     * Walks the webhooks list and uses the first map whose name matches ignoring case; null
     * entries are dropped and names upper-cased, e.g. [foo, Bar] gives {FOO, BAR}. The
     * LinkedHashSet keeps config order and merges duplicates that differ only in case, e.g. [a, A]
     * gives {A}.
     */
    private Set<String> currentEnabledEvents(String name) {
        FileConfiguration cfg = GlobalMarketplacePlugin.getInstance().getConfig();
        List<?> list = cfg.getList("discord.webhooks");
        if (list == null) return null; // no webhooks configured => all events enabled
        for (Object o : list) {
            if (!(o instanceof Map)) continue;
            @SuppressWarnings("unchecked") Map<String,Object> m = (Map<String,Object>) o;
            String nm = m.get("name") != null ? String.valueOf(m.get("name")) : null;
            if (nm != null && nm.equalsIgnoreCase(name)) {
                Object raw = m.get("events");
                if (!(raw instanceof List)) return new LinkedHashSet<>(); // no events list => all enabled
                List<?> ev = (List<?>) raw;
                if (ev.isEmpty()) return new LinkedHashSet<>(); // empty list => all enabled
                Set<String> out = new LinkedHashSet<>();
                for (Object e : ev) if (e != null) out.add(String.valueOf(e).toUpperCase(Locale.ROOT));
                return out; // explicit list of events enabled
            }
        }
        return null; // not found -> treat as all enabled
    }

    /**
     * Same title-casing as AuctionMenu.prettify: underscores become spaces and each word is
     * capitalised, e.g. SOME_EVENT gives Some Event; empty pieces are skipped.
     */
    private String toTitle(String enumName) {
        String lower = enumName.toLowerCase(Locale.ROOT).replace('_', ' ');
        String[] parts = lower.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(' ');
        }
        return sb.toString().trim();
    }
}
