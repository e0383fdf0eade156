/*
 * Turns marketplace events into Discord webhook posts. send captures the listing's fields on the
 * caller's thread and queues the rest on a single daemon sender thread. That thread resolves item
 * and player names, filters each webhook by its event set and per-event cooldown, builds the JSON
 * with eventBody and POSTs it with post. The list of Webhook objects is fixed at construction;
 * their lastSent times are the only state that changes, and only on the sender thread. ping uses
 * the same queue for test messages.
 */
package org.braretec.globalMarketplace.integrations;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.braretec.globalMarketplace.GlobalMarketplacePlugin;
import org.braretec.globalMarketplace.model.Listing;
import org.braretec.globalMarketplace.util.ItemSerializer;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;

/**
 * Posts market events to Discord webhooks. Every request runs on one sender thread, so send() and
 * ping() return at once and never throw to the caller; the order of messages is kept.
 */
public class DiscordWebhookService {

    /** Declared in the order the events menu shows them. */
    public enum EventType { NEW_FIXED, NEW_AUCTION, FIXED_SOLD, BID_PLACED, AUCTION_SOLD, AUCTION_EXPIRED, DIRECT_SOLD }

    /**
     * Settings of one configured webhook, read directly by the service's static helpers.
     */
    public static class Webhook {
        final String name;
        final String url;
        final Set<EventType> events;
        final String username;
        final String avatarUrl;
        final List<String> mentions;
        final String threadId;
        final Boolean formatEmbed;
        final Boolean formatContent;
        final Map<EventType, Integer> colors;
        // Parsed once from the raw strings; only read and written on the sender thread.
        final Map<EventType, Long> cooldownMillis = new EnumMap<>(EventType.class);
        /**
         * When each event type was last queued for this webhook; compared with cooldownMillis in
         * send.
         */
        final Map<EventType, Long> lastSent = new EnumMap<>(EventType.class);

        /**
         * An empty events set means all events. formatEmbed/formatContent are null when not set,
         * colors and cooldowns may be null. Cooldowns are "30s", "5m", "1h" or plain seconds; an
         * unreadable one means no cooldown for that event.
         */
        public Webhook(String name, String url, Set<EventType> events, String username, String avatarUrl, List<String> mentions, String threadId,
                       Boolean formatEmbed, Boolean formatContent, Map<EventType, Integer> colors, Map<EventType, String> cooldowns) {
            this.name = name;
            this.url = url;
            this.events = events;
            this.username = username;
            this.avatarUrl = avatarUrl;
            this.mentions = mentions;
            this.threadId = threadId;
            this.formatEmbed = formatEmbed;
            this.formatContent = formatContent;
            this.colors = colors;
            // Each cooldown is parsed once, e.g. "5m" becomes 300000 ms; values parsing to 0 or
            // less, such as "-5s", are left out, so that event has no cooldown.
            if (cooldowns != null) {
                for (Map.Entry<EventType, String> e : cooldowns.entrySet()) {
                    long ms = parseCooldown(e.getValue());
                    if (ms > 0) cooldownMillis.put(e.getKey(), ms);
                }
            }
        }

        boolean accepts(EventType type) {
            // An empty set makes the webhook receive every event type.
            return events.isEmpty() || events.contains(type);
        }
    }

    /**
     * A copy of the list passed in, so later changes to the caller's list do not add or remove
     * webhooks here.
     */
    private final List<Webhook> webhooks;
    /**
     * One thread keeps posts in queue order; as a daemon it does not keep the server process alive
     * on shutdown.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GlobalMarketplace-Discord");
        t.setDaemon(true);
        return t;
    });

    public DiscordWebhookService(List<Webhook> webhooks) {
        this.webhooks = new ArrayList<>(webhooks);
    }

    /**
     * Queues the event for every webhook that takes it. actor and amount are null for
     * AUCTION_EXPIRED. Nothing is thrown to the caller, which may be in the middle of a sale.
     */
    public void send(EventType type, Listing listing, UUID actor, BigDecimal amount) {
        try {
            // The listing's fields are read now, as they are at the time of the event.
            final String itemSerialized = listing.getItemSerialized();
            final UUID seller = listing.getSellerUuid();
            // Without an amount the listing's own price is shown, e.g. the starting price for an
            // expired auction.
            final BigDecimal value = amount != null ? amount : listing.getPrice();
            // The time of the event, not of sending, so cooldowns compare when events happened
            // even if the queue was busy.
            final long now = System.currentTimeMillis();
            sender.execute(() -> {
                String item = itemName(itemSerialized);
                String sellerName = playerName(seller);
                // The actor line is dropped when the actor is the seller, and for null actors such
                // as AUCTION_EXPIRED.
                String actorName = actor != null && !actor.equals(seller) ? playerName(actor) : null;
                for (Webhook w : webhooks) {
                    // Each webhook has its own try, so one failing post does not stop delivery to
                    // the others.
                    try {
                        if (!w.accepts(type)) continue;
                        Long cd = w.cooldownMillis.get(type);
                        Long last = w.lastSent.get(type);
                        // With a 30000 ms cooldown, last 10000 and now 25000, the gap is 15000 <
                        // 30000, so this event is skipped.
                        if (cd != null && last != null && now - last < cd) {
                            if (debug()) log().info("[Discord] " + w.name + " " + type + " skipped (cooldown)");
                            continue;
                        }
                        // The time is stored before posting, so a post that then fails still
                        // starts the cooldown.
                        w.lastSent.put(type, now);
                        post(w, type.name(), eventBody(w, type, item, value, sellerName, actorName));
                    } catch (Throwable t) {
                        log().warning("[Discord] " + w.name + " " + type + " failed: " + t);
                    }
                }
            });
        } catch (Throwable t) {
            // execute throws once the executor has been shut down; that case is logged here
            // instead of reaching the caller.
            log().warning("[Discord] could not queue " + type + ": " + t);
        }
    }

    /**
     * Sends a plain test message to the webhook of that name (case-insensitive), or to every
     * webhook for null, ignoring their events and cooldowns.
     */
    public void ping(String nameOrNull, String message) {
        try {
            sender.execute(() -> {
                for (Webhook w : webhooks) {
                    // A name matches case-insensitively; a null name matches every webhook.
                    if (nameOrNull != null && !nameOrNull.equalsIgnoreCase(w.name)) continue;
                    try {
                        JsonObject body = baseBody(w);
                        body.addProperty("content", message);
                        post(w, "PING", body);
                    } catch (Throwable t) {
                        log().warning("[Discord] " + w.name + " PING failed: " + t);
                    }
                }
            });
        } catch (Throwable t) {
            log().warning("[Discord] could not queue ping: " + t);
        }
    }

    /** Stops the sender thread; messages already queued are still sent. */
    public void shutdown() {
        sender.shutdown();
    }

    private static JsonObject baseBody(Webhook w) {
        JsonObject body = new JsonObject();
        // Empty or missing username and avatar are left out, so Discord uses the webhook's own
        // settings.
        if (w.username != null && !w.username.isEmpty()) body.addProperty("username", w.username);
        if (w.avatarUrl != null && !w.avatarUrl.isEmpty()) body.addProperty("avatar_url", w.avatarUrl);
        return body;
    }

    /**
     * An embed unless format.embed is false, and a content line when format.content is true or
     * mentions are set. With the embed off the content line is always sent, so the message is
     * never empty.
     */
    private static JsonObject eventBody(Webhook w, EventType type, String item, BigDecimal value, String seller, String actor) {
        JsonObject body = baseBody(w);
        // A null formatEmbed counts as on; only an explicit false turns the embed off.
        boolean embed = !Boolean.FALSE.equals(w.formatEmbed);
        // mentions is read without a null check, so it must be a list, possibly empty.
        boolean hasMentions = !w.mentions.isEmpty();
        // Two decimals, rounding half up: 12.5 becomes "12.50" and 1.005 becomes "1.01".
        String price = value != null ? value.setScale(2, RoundingMode.HALF_UP).toPlainString() : null;
        // With the embed on, no content flag and mentions ["@here"], the content is just "@here";
        // the event text goes only into the embed.
        if (!embed || Boolean.TRUE.equals(w.formatContent) || hasMentions) {
            StringBuilder sb = new StringBuilder();
            if (hasMentions) sb.append(String.join(" ", w.mentions)).append(' ');
            if (!embed || Boolean.TRUE.equals(w.formatContent)) {
                sb.append("**").append(title(type)).append("**: ").append(item);
                if (price != null) sb.append(" - ").append(amountLabel(type)).append(' ').append(price);
                sb.append(" - Seller: ").append(seller);
                if (actor != null) sb.append(" - ").append(actorLabel(type)).append(": ").append(actor);
            }
            // trim removes the space appended after the mentions when no event text follows.
            body.addProperty("content", sb.toString().trim());
        }
        if (embed) {
            JsonObject e = new JsonObject();
            e.addProperty("title", title(type));
            Integer color = w.colors != null ? w.colors.get(type) : null;
            // A colour set for this event type wins; otherwise the fixed per-type default is used.
            e.addProperty("color", color != null ? color : defaultColor(type));
            JsonArray fields = new JsonArray();
            fields.add(field("Item", item));
            if (price != null) fields.add(field(amountLabel(type), price));
            fields.add(field("Seller", seller));
            if (actor != null) fields.add(field(actorLabel(type), actor));
            e.add("fields", fields);
            // The embed timestamp is the time the body is built on the sender thread, in ISO-8601
            // form.
            e.addProperty("timestamp", java.time.Instant.now().toString());
            JsonArray embeds = new JsonArray();
            embeds.add(e);
            body.add("embeds", embeds);
        }
        return body;
    }

    private static JsonObject field(String name, String value) {
        JsonObject f = new JsonObject();
        f.addProperty("name", name);
        f.addProperty("value", value);
        f.addProperty("inline", true);
        return f;
    }

    private static void post(Webhook w, String what, JsonObject body) throws Exception {
        String target = w.url;
        if (w.threadId != null && !w.threadId.isEmpty()) {
            // thread_id is added as a query parameter, joined with "&" if the URL already has a
            // query, so the message is posted into that thread.
            target += (target.contains("?") ? "&" : "?") + "thread_id=" + URLEncoder.encode(w.threadId, StandardCharsets.UTF_8);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        boolean debug = debug();
        if (debug) log().info("[Discord] " + w.name + " " + what + " -> POST " + bytes.length + " bytes");
        HttpURLConnection con = (HttpURLConnection) new URL(target).openConnection();
        try {
            con.setRequestMethod("POST");
            // Both timeouts are 10 seconds, which bounds how long one stuck request can hold up
            // the queue.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = con.getOutputStream()) { os.write(bytes); }
            int status = con.getResponseCode();
            // The response is read to the end so the connection can be reused.
            try (InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream()) {
                if (in != null) in.readAllBytes();
            }
            // Outside debug mode only statuses of 300 and above are logged, as warnings.
            if (debug) log().info("[Discord] " + w.name + " " + what + " <- HTTP " + status);
            else if (status >= 300) log().warning("[Discord] " + w.name + " " + what + " got HTTP " + status);
        } finally {
            // Runs even when writing or reading failed.
            con.disconnect();
        }
    }

    /** "30s", "5m", "1h" or plain seconds, in milliseconds; 0 when it can't be read. */
    private static long parseCooldown(String raw) {
        if (raw == null) return 0;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return 0;
        long unit = 1000;
        // The last character picks the unit: "90" stays 90 s = 90000 ms, "5m" is 300000 ms, "1h"
        // is 3600000 ms.
        char last = s.charAt(s.length() - 1);
        if (last == 's') { s = s.substring(0, s.length() - 1); }
        else if (last == 'm') { unit = 60_000; s = s.substring(0, s.length() - 1); }
        else if (last == 'h') { unit = 3_600_000; s = s.substring(0, s.length() - 1); }
        try {
            // Non-numbers fail parsing and give 0, e.g. "1.5m", or "ms", which becomes "m" after
            // stripping the "s".
            return Long.parseLong(s.trim()) * unit;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String title(EventType type) {
        switch (type) {
            case NEW_FIXED: return "New listing";
            case NEW_AUCTION: return "New auction";
            case FIXED_SOLD: return "Item sold";
            case BID_PLACED: return "New bid";
            case AUCTION_SOLD: return "Auction sold";
            case AUCTION_EXPIRED: return "Auction expired";
            case DIRECT_SOLD: return "Direct sale";
            // Reached only for a constant without its own case; every current EventType has one.
            default: return type.name();
        }
    }

    private static String amountLabel(EventType type) {
        switch (type) {
            case NEW_AUCTION: case AUCTION_EXPIRED: return "Starting price";
            case BID_PLACED: return "Bid";
            case AUCTION_SOLD: return "Winning bid";
            default: return "Price";
        }
    }

    private static String actorLabel(EventType type) {
        switch (type) {
            case BID_PLACED: return "Bidder";
            case AUCTION_SOLD: return "Winner";
            default: return "Buyer";
        }
    }

    private static int defaultColor(EventType type) {
        switch (type) {
            case NEW_FIXED: return 0x2ECC71;
            case NEW_AUCTION: return 0x3498DB;
            case FIXED_SOLD: return 0xF1C40F;
            case BID_PLACED: return 0x9B59B6;
            case AUCTION_SOLD: return 0xE67E22;
            case AUCTION_EXPIRED: return 0x95A5A6;
            case DIRECT_SOLD: return 0x1ABC9C;
            default: return 0x7289DA;
        }
    }

    /** Display name without colour codes, else the prettified material, with "x N" above one. */
    private static String itemName(String serialized) {
        try {
            ItemStack is = ItemSerializer.fromBase64(serialized);
            String name = is.hasItemMeta() && is.getItemMeta().hasDisplayName()
                    ? ChatColor.stripColor(is.getItemMeta().getDisplayName())
                    : prettify(is.getType().name());
            // A stack of 16 unnamed oak logs gives "Oak Log x16"; a single item gets no count.
            return is.getAmount() > 1 ? name + " x" + is.getAmount() : name;
        } catch (Throwable t) {
            // Any failure while decoding the item falls back to a fixed label, so the post is
            // still sent.
            return "Unknown item";
        }
    }

    private static String prettify(String enumName) {
        StringBuilder sb = new StringBuilder();
        // "DIAMOND_SWORD" becomes "Diamond Sword"; empty parts from double underscores are
        // skipped.
        for (String p : enumName.toLowerCase(Locale.ROOT).split("_")) {
            if (p.isEmpty()) continue;
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(' ');
        }
        return sb.toString().trim();
    }

    private static String playerName(UUID uuid) {
        try {
            OfflinePlayer p = Bukkit.getOfflinePlayer(uuid);
            if (p.getName() != null) return p.getName();
        } catch (Throwable ignored) {}
        // When the name is unknown or the lookup throws, the UUID text is used.
        return uuid.toString();
    }

    /** Read live each time: the diagnostics menu flips discord.debug without a rebuild. */
    private static boolean debug() {
        // The config is read on every call, so a change to discord.debug takes effect for the next
        // post.
        return GlobalMarketplacePlugin.getInstance().getConfig().getBoolean("discord.debug", false);
    }

    private static Logger log() {
        return GlobalMarketplacePlugin.getInstance().getLogger();
    }
}
