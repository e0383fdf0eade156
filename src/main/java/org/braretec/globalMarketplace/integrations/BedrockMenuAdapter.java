/*
 * Shows the marketplace to Bedrock players as Geyser Cumulus forms, built entirely through
 * reflection. When a player is on Java, when geyser.bedrock-menus is off, or when any Cumulus
 * class or method cannot be resolved, it falls back to the Bukkit inventory menus, chat prompts or
 * direct actions instead. The public open methods decide between Bedrock and Java. The private
 * send and open methods build a form, attach a response handler through
 * attachSimpleFormSubmitHandler and send it with GeyserIntegration.sendForm. Each handler reads
 * the clicked index or field values, moves to the server thread with the scheduler before touching
 * players or MarketplaceService, and usually ends by sending the next form, so navigation is a
 * chain of forms. Button images come from imageUrlForListing, which shares two static caches with
 * the asynchronous downloader.
 */
package org.braretec.globalMarketplace.integrations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.braretec.globalMarketplace.GlobalMarketplacePlugin;
import org.braretec.globalMarketplace.model.Listing;
import org.braretec.globalMarketplace.model.ListingType;
import org.braretec.globalMarketplace.service.MarketplaceService;
import org.braretec.globalMarketplace.session.CreationSessionManager;
import org.braretec.globalMarketplace.ui.GuiConfig;
import org.braretec.globalMarketplace.ui.ListMenu;
import org.braretec.globalMarketplace.ui.MainMenu;
import org.braretec.globalMarketplace.ui.ServerShopMenu;

/**
 * Adapter that renders the marketplace using Geyser Cumulus forms
 * if the plugin is running under Geyser. This class attempts to use
 * reflection to avoid compile-time dependency on Cumulus.
 */
public final class BedrockMenuAdapter {

    /**
     * The private constructor keeps the class static-only; its only state is the two static image
     * caches, which the forms of every player share.
     */
    private BedrockMenuAdapter() {
    }

    // Cache for resolved remote image URLs (maps material key -> remote URL)
    private static final Map<String, String> IMAGE_URL_CACHE = new ConcurrentHashMap<>();
    
    // Cache for downloaded image file paths (maps material key -> local URL)
    private static final Map<String, String> IMAGE_FILE_CACHE = new ConcurrentHashMap<>();

    /**
     * Starts at page 0 with no search query; the three-argument overload decides between the
     * Bedrock form and the inventory menu.
     */
    public static void openMainMenu(Player player) {
        openMainMenu(player, 0, null);
    }
    
    /**
     * Modal to confirm purchase on Bedrock. If confirmed, attempts purchase; otherwise returns to detail.
     */
    private static void showConfirmPurchaseModal(UUID playerUuid, UUID listingUuid, int returnPage, String returnQuery) {
        // Any failure in this try block lands in the catch below, including a Cumulus class or
        // method that cannot be resolved. The catch buys the listing straight away, with no
        // confirmation form.
        try {
            Class<?> modalFormClass = Class.forName("org.geysermc.cumulus.form.ModalForm");
            Class<?> modalBuilderClass = Class.forName("org.geysermc.cumulus.form.ModalForm$Builder");
            // The builder comes from the static ModalForm.builder() factory. Each setter below is
            // looked up by name and parameter types on the nested Builder class, so a renamed
            // method throws NoSuchMethodException and triggers the fallback purchase.
            Object builder = modalFormClass.getMethod("builder").invoke(null);
            modalBuilderClass.getMethod("title", String.class).invoke(builder, "Confirm Purchase");
            MarketplaceService svc = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
            // With no marketplace service the method returns silently: no form is sent and the
            // player is left where they were.
            if (svc == null) return;
            Optional<Listing> opt = svc.getListing(listingUuid);
            // A listing that can no longer be found produces the unavailable message and a return
            // to the main menu at the page and query the player came from, instead of a
            // confirmation with nothing behind it.
            if (opt.isEmpty()) {
                Player p = Bukkit.getPlayer(playerUuid);
                if (p != null) p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("listing.unavailable"));
                sendBedrockMainMenu(playerUuid, returnPage, returnQuery);
                return;
            }
            Listing l = opt.get();
            String itemName = friendlyItemName(l);
            // The price is appended through BigDecimal's string form after a fixed dollar sign;
            // e.g. a listing priced 250.00 named 'Oak Log x16' shows 'Oak Log x16' and then
            // 'Purchase for $250.00?' on the next line.
            String content = itemName + "\nPurchase for $" + l.getPrice() + "?";
            modalBuilderClass.getMethod("content", String.class).invoke(builder, content);
            // button1 maps to index 0 and button2 to index 1 in getClickedIndex, so the handler
            // treats 0 as Confirm and anything else as Cancel.
            modalBuilderClass.getMethod("button1", String.class).invoke(builder, "Confirm");
            modalBuilderClass.getMethod("button2", String.class).invoke(builder, "Cancel");
            attachSimpleFormSubmitHandler(builder, response -> {
                // The clicked index is read on the thread that delivered the response. Everything
                // that touches the player or the service is deferred to a server tick with
                // runTask.
                Integer idx = getClickedIndex(response);
                Bukkit.getScheduler().runTask(GlobalMarketplacePlugin.getInstance(), () -> {
                    Player p = Bukkit.getPlayer(playerUuid);
                    // A player who logged off before the task runs, or a response from which no
                    // index could be read, ends the flow with no message and no purchase.
                    if (p == null || !p.isOnline() || idx == null) return;
                    if (idx == 0) {
                        // Confirm
                        MarketplaceService svc2 = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
                        // purchaseFixed receives only the two UUIDs, so whatever the service
                        // checks at this point reflects the state at the click, not the price
                        // shown in the modal.
                        boolean ok = svc2 != null && svc2.purchaseFixed(playerUuid, listingUuid);
                        if (ok) {
                            // After a successful purchase, claimDeliveries is called with 36. A
                            // count above zero selects the delivered message; zero selects the
                            // message that asks the player to claim later.
                            int delivered = svc2.claimDeliveries(p, 36);
                            if (delivered > 0) p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.success-delivered"));
                            else p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.success-claim"));
                            sendBedrockMainMenu(playerUuid, returnPage, returnQuery);
                        } else {
                            // A false result from purchaseFixed is reported with the
                            // purchase.failed-funds message, and the player goes back to the
                            // listing detail form.
                            p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.failed-funds"));
                            openListingDetail(playerUuid, listingUuid, returnPage, returnQuery);
                        }
                    } else {
                        // Cancel
                        openListingDetail(playerUuid, listingUuid, returnPage, returnQuery);
                    }
                });
            });
            // build() is looked up on the runtime builder class, and the finished form is passed
            // to GeyserIntegration.sendForm keyed by the player's UUID.
            Object form = builder.getClass().getMethod("build").invoke(builder);
            GeyserIntegration.sendForm(playerUuid, form);
        } catch (Throwable t) {
            // Fallback to direct purchase
            Player p = Bukkit.getPlayer(playerUuid);
            if (p != null && p.isOnline()) {
                MarketplaceService svc = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
                // Without a working form the purchase happens immediately, with no confirmation
                // and no delivery claim. The player is then sent to the main menu path, which
                // opens the inventory menu itself when Cumulus is unavailable.
                boolean ok = svc != null && svc.purchaseFixed(playerUuid, listingUuid);
                if (ok) p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.placed")); 
                else p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.failed"));
                sendBedrockMainMenu(playerUuid, returnPage, returnQuery);
            }
        }
    }

    /**
     * Extract elements from a Cumulus Response/Result using either hasNext()/next() or values().
     */
    @SuppressWarnings("unchecked")
    private static List<?> tryExtractResponseList(Object response) {
        // Null in, null out. A null result tells callers that neither the iterator route nor the
        // values() route produced anything.
        if (response == null) return null;
        try {
            // First route: treat the response as an iterator with hasNext() and next(). Any
            // reflection failure here drops what was read so far and moves on to the values()
            // route.
            Method hasNext = response.getClass().getMethod("hasNext");
            Method next = response.getClass().getMethod("next");
            List<Object> out = new ArrayList<>();
            // At most 16 elements are read, so a hasNext() that keeps returning true cannot loop
            // forever. A hasNext result that is not a Boolean also ends the loop.
            for (int i = 0; i < 16; i++) { // safeguard
                Object h = hasNext.invoke(response);
                if (!(h instanceof Boolean) || !(Boolean) h) break;
                out.add(next.invoke(response));
            }
            return out;
        } catch (Throwable ignored1) {}
        try {
            // Second route: the result of values() is accepted only when it is a java.util.List.
            // Any other type, or no such method, leaves the method returning null.
            Method values = response.getClass().getMethod("values");
            Object v = values.invoke(response);
            if (v instanceof List<?>) return (List<?>) v;
        } catch (Throwable ignored2) {}
        return null;
    }

    /**
     * Cleans user-typed numbers before BigDecimal or Integer parsing. The result is never null,
     * and an empty string means nothing usable was entered.
     */
    private static String sanitizeNumber(String s) {
        if (s == null) return "";
        // A comma is accepted as the decimal separator, then every character other than a digit, a
        // dot or a minus sign is removed; e.g. '$1 250,5' becomes '1250.5'.
        String cleaned = s.replace(',', '.');
        cleaned = cleaned.replaceAll("[^0-9.\\-]", "");
        // cut off everything from the second dot on
        int firstDot = cleaned.indexOf('.');
        // Only the text before a second dot is kept; e.g. '1,234.56' turns into '1.234.56' after
        // the comma swap and then into '1.234'. Minus signs survive, so negative values still
        // parse and are rejected later by the callers' positive-value checks.
        if (firstDot >= 0) {
            int nextDot = cleaned.indexOf('.', firstDot + 1);
            if (nextDot > 0) {
                cleaned = cleaned.substring(0, nextDot).replace("..", ".");
            }
        }
        return cleaned.trim();
    }
    
    /**
     * Open the global search modal for Bedrock clients.
     */
    private static void sendBedrockSearchForm(UUID uuid, int returnPage, String returnQuery) {
        // Builds a CustomForm whose four components come in a fixed order: query input, type
        // dropdown, minimum price, maximum price. The handler reads the answers back with
        // successive next() calls in that same order, so adding or reordering a component shifts
        // every value read below.
        try {
            Class<?> customFormClass = Class.forName("org.geysermc.cumulus.form.CustomForm");
            Class<?> customBuilderClass = Class.forName("org.geysermc.cumulus.form.CustomForm$Builder");
            Object builder = customFormClass.getMethod("builder").invoke(null);
            customBuilderClass.getMethod("title", String.class).invoke(builder, "Search Listings");
            // Query input
            customBuilderClass.getMethod("input", String.class, String.class, String.class)
                    .invoke(builder, "Query", "diamond, seller:Steve", returnQuery == null ? "" : returnQuery);
            // Type dropdown
            try {
                // The String-array dropdown overload is tried first. If it is missing, the
                // overload taking three separate option strings is used. Either way the options
                // are Any, Fixed and Auction at indices 0, 1 and 2.
                customBuilderClass.getMethod("dropdown", String.class, String[].class)
                        .invoke(builder, "Type", new String[]{"Any","Fixed","Auction"});
            } catch (NoSuchMethodException ignore) {
                customBuilderClass.getMethod("dropdown", String.class, String.class, String.class, String.class)
                        .invoke(builder, "Type", "Any", "Fixed", "Auction");
            }
            // Min/Max inputs
            customBuilderClass.getMethod("input", String.class, String.class, String.class).invoke(builder, "Min Price", "0", "");
            customBuilderClass.getMethod("input", String.class, String.class, String.class).invoke(builder, "Max Price", "", "");
            // The outer try swallows any reflection error while the response is prepared, so a
            // malformed response leaves the player with no follow-up form.
            attachSimpleFormSubmitHandler(builder, response -> {
                try {
                    Object resp = response;
                    // Cumulus 2 result wrapper may expose getResult() -> actual response
                    try {
                        // A response that wraps the real answer behind getResult() is replaced by
                        // that inner object when it is non-null; otherwise the callback argument
                        // is used as it is.
                        Object t = resp.getClass().getMethod("getResult").invoke(resp);
                        if (t != null) resp = t;
                    } catch (Throwable ignored) {}
                    Method next = null;
                    // next() is looked up here but only invoked later on the server thread. If it
                    // is missing, every value reads as null and the search collapses to an empty
                    // query.
                    try {
                        next = resp.getClass().getMethod("next");
                    } catch (Throwable ignored) {}

                    // Capture effectively-final locals for lambdas
                    Object fr = resp;
                    Method fnext = next;
                    try {
                        // Logs the class of the response at info level for diagnostics.
                        GlobalMarketplacePlugin.getInstance().getLogger().info("Bedrock list fixed: respClass=" + (fr != null ? fr.getClass().getName() : "null"));
                    } catch (Throwable ignored1) {}
                    Bukkit.getScheduler().runTask(GlobalMarketplacePlugin.getInstance(), () -> {
                        Player p1 = Bukkit.getPlayer(uuid);
                        if (p1 == null || !p1.isOnline()) return;
                        // q stays empty when parsing throws, so a failed parse opens the
                        // unfiltered first page rather than leaving the player with no form.
                        String q = "";
                        try {
                            Object v1 = (fnext != null) ? fnext.invoke(fr) : null;
                            // next() on response returns each element in the order added
                            Object v2 = (fnext != null) ? fnext.invoke(fr) : null; // dropdown returns index
                            Object v3 = (fnext != null) ? fnext.invoke(fr) : null;
                            Object v4 = (fnext != null) ? fnext.invoke(fr) : null;
                            String query = (v1 instanceof String) ? (String) v1 : "";
                            // The dropdown answer may arrive as an index or as the option text.
                            // Text containing 'fixed' or 'auction', ignoring case, maps to 1 or 2;
                            // anything else means Any (0).
                            int typeIdx = (v2 instanceof Number) ? ((Number) v2).intValue() : (v2 instanceof String ? (((String) v2).toLowerCase(java.util.Locale.ROOT).contains("fixed") ? 1 : (((String) v2).toLowerCase(java.util.Locale.ROOT).contains("auction") ? 2 : 0)) : 0);
                            String min = (v3 instanceof String) ? (String) v3 : "";
                            String max = (v4 instanceof String) ? (String) v4 : "";
                            List<String> parts = new ArrayList<>();
                            if (query != null && !query.isBlank()) parts.add(query.trim());
                            // Filters become space-separated tokens; e.g. query 'diamond', type
                            // Fixed, min '5' and an empty max give 'diamond type:fixed min:5'. Min
                            // and max are only trimmed here, and the service's
                            // searchActiveListings receives them as typed.
                            if (typeIdx == 1) parts.add("type:fixed"); else if (typeIdx == 2) parts.add("type:auction");
                            if (min != null && !min.isBlank()) parts.add("min:" + min.trim());
                            if (max != null && !max.isBlank()) parts.add("max:" + max.trim());
                            q = String.join(" ", parts);
                        } catch (Throwable ex) {
                            GlobalMarketplacePlugin.getInstance().getLogger().warning("Failed to parse search form: " + ex.getMessage());
                        }
                        // Any submitted search opens page 0 of the result, whatever page the
                        // search form was opened from.
                        sendBedrockMainMenu(uuid, 0, q);
                    });
                } catch (Throwable ignored) {}
            });
            Object form = builder.getClass().getMethod("build").invoke(builder);
            GeyserIntegration.sendForm(uuid, form);
        } catch (Throwable t) {
            // Fallback to chat-based search
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                // Without Cumulus the search moves to chat: a search session is started for the
                // player and the prompt message asks them to type the query.
                org.braretec.globalMarketplace.session.SearchSessionManager.get().start(p.getUniqueId());
                p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("ui.search-prompt"));
            }
        }
    }

    /**
     * Let the user choose fixed vs auction, then open a numeric input form.
     */
    private static void openListItemMenu(UUID uuid, int returnPage, String returnQuery) {
        // Two-button chooser where index 0 leads to the fixed-price form and index 1 to the
        // auction form. Both pass the return page and query along, so the final info modal can go
        // back to the same main-menu view.
        try {
            Class<?> simpleFormClass = Class.forName("org.geysermc.cumulus.form.SimpleForm");
            Class<?> simpleBuilderClass = Class.forName("org.geysermc.cumulus.form.SimpleForm$Builder");
            Class<?> buttonClass = Class.forName("org.geysermc.cumulus.component.ButtonComponent");
            // The FormImage classes are not used by this form. Resolving them here still means
            // that, if they are missing, the catch sends the chat help text instead of a form.
            Class.forName("org.geysermc.cumulus.util.FormImage");
            Class.forName("org.geysermc.cumulus.util.FormImage$Type");

            Object builder = simpleFormClass.getMethod("builder").invoke(null);
            simpleBuilderClass.getMethod("title", String.class).invoke(builder, "List Item");
            simpleBuilderClass.getMethod("content", String.class).invoke(builder, "Choose listing type");

            // ButtonComponent.of creates a text-only button. Buttons are added in order, and that
            // position is the index getClickedIndex returns.
            Object btnFixed = buttonClass.getMethod("of", String.class).invoke(null, "Fixed Price");
            Object btnAuction = buttonClass.getMethod("of", String.class).invoke(null, "Auction");
            simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, btnFixed);
            simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, btnAuction);

            attachSimpleFormSubmitHandler(builder, response -> {
                Integer idx = getClickedIndex(response);
                Bukkit.getScheduler().runTask(GlobalMarketplacePlugin.getInstance(), () -> {
                    // A null index or any index other than 0 and 1 does nothing.
                    if (idx == null) return;
                    if (idx == 0) openListFixedForm(uuid, returnPage, returnQuery);
                    else if (idx == 1) openListAuctionForm(uuid, returnPage, returnQuery);
                });
            });
            Object form = builder.getClass().getMethod("build").invoke(builder);
            GeyserIntegration.sendForm(uuid, form);
        } catch (Throwable t) {
            Player p = Bukkit.getPlayer(uuid);
            // The fallback is only a chat help message; no creation session is started, unlike the
            // fallback path of openListMenu.
            if (p != null) p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("help.short.list-fixed-or-auction"));
        }
    }

    /**
     * Builds the form label for the held item: the custom display name when the meta has one,
     * otherwise the prettified material. The amount is appended only above one; e.g. 12 unnamed
     * oak planks give 'Oak Planks x12'.
     */
    private static String describeItemInHand(Player p) {
        org.bukkit.inventory.ItemStack is = p.getInventory().getItemInMainHand();
        // An empty hand still produces a label, so the form opens and the empty-hand case is
        // caught when the form is submitted.
        if (is == null || is.getType() == org.bukkit.Material.AIR) return "(no item in hand)";
        String name = is.hasItemMeta() && is.getItemMeta().hasDisplayName() ? is.getItemMeta().getDisplayName() : prettify(is.getType().name());
        int amt = is.getAmount();
        return name + (amt > 1 ? (" x" + amt) : "");
    }

    /**
     * Price form with a label describing the held item and one price input prefilled with 100.
     * Validation, serialization and listing creation all happen on submit, against whatever is in
     * the hand at that moment rather than the item described in the label.
     */
    private static void openListFixedForm(UUID uuid, int returnPage, String returnQuery) {
        try {
            Class<?> customFormClass = Class.forName("org.geysermc.cumulus.form.CustomForm");
            Class<?> customBuilderClass = Class.forName("org.geysermc.cumulus.form.CustomForm$Builder");
            Object builder = customFormClass.getMethod("builder").invoke(null);
            customBuilderClass.getMethod("title", String.class).invoke(builder, "List Fixed Price");
            Player p = Bukkit.getPlayer(uuid);
            // If the player cannot be found when the form is built, a generic label replaces the
            // item description.
            String label = p != null ? ("Item: " + describeItemInHand(p)) : "Item from your hand";
            customBuilderClass.getMethod("label", String.class).invoke(builder, label);
            // Because 100 is prefilled, submitting the form untouched lists the item at 100.
            customBuilderClass.getMethod("input", String.class, String.class, String.class).invoke(builder, "Price", "e.g., 100", "100");
            attachSimpleFormSubmitHandler(builder, response -> {
                try {
                    Object r = response;
                    try {
                        Object t = r.getClass().getMethod("getResult").invoke(r);
                        if (t != null) r = t;
                    } catch (Throwable ignored) {}
                    Method next = null;
                    // next() is resolved on the callback thread and stored with the unwrapped
                    // response in effectively-final copies that the scheduled task can capture.
                    try { next = r.getClass().getMethod("next"); } catch (Throwable ignored) {}
                    Object fr = r;
                    Method fnext = next;
                    Bukkit.getScheduler().runTask(GlobalMarketplacePlugin.getInstance(), () -> {
                        Player pl = Bukkit.getPlayer(uuid);
                        if (pl == null || !pl.isOnline()) return;
                        try {
                            // Read single next() if available
                            Object vPrice = null;
                            // With next() available, the first answer is taken as the price.
                            // Otherwise the response is read as a list and its first element is
                            // used.
                            if (fnext != null) {
                                vPrice = fnext.invoke(fr);
                            } else {
                                // Try list fallbacks
                                List<?> valsEarly = tryExtractResponseList(fr);
                                if (valsEarly != null && valsEarly.size() >= 1) vPrice = valsEarly.get(0);
                            }
                            String priceStr = (vPrice != null) ? String.valueOf(vPrice).trim() : "";
                            // The raw answer is stringified, trimmed and cleaned by
                            // sanitizeNumber; e.g. ' 1,5 ' becomes '1.5' and parses to 1.5.
                            priceStr = sanitizeNumber(priceStr);
                            BigDecimal price = null;
                            if (!priceStr.isEmpty()) {
                                // An unparseable string leaves price null instead of throwing, so
                                // the checks below treat it like a missing value.
                                try { price = new BigDecimal(priceStr); } catch (Throwable ignored) {}
                            }
                            // Fallback list parse if not set
                            if (price == null || price.signum() <= 0) {
                                try {
                                    List<?> vals = tryExtractResponseList(fr);
                                    if (vals != null && vals.size() >= 1) {
                                        Object firstVal = vals.get(0);
                                        String alt = sanitizeNumber(String.valueOf(firstVal).trim());
                                        try { price = new BigDecimal(alt); } catch (Throwable ignored) {}
                                    }
                                } catch (Throwable ignored) {}
                            }
                            // A price that is still null, zero or negative shows an info modal
                            // that reopens this form, so the player can correct it. The hand is
                            // not touched.
                            if (price == null || price.signum() <= 0) {
                                showInfoModal(uuid, "Invalid Price", "Please enter a valid positive price.", () -> openListFixedForm(uuid, returnPage, returnQuery));
                                return;
                            }
                            // The held item is read now, at submit time. An empty hand reopens the
                            // form through the info modal rather than creating an empty listing.
                            org.bukkit.inventory.ItemStack is = pl.getInventory().getItemInMainHand();
                            if (is == null || is.getType() == org.bukkit.Material.AIR) {
                                showInfoModal(uuid, "No Item", "Hold the item you want to list in your hand.", () -> openListFixedForm(uuid, returnPage, returnQuery));
                                return;
                            }
                            String ser = null;
                            // The held stack is serialized to a Base64 string for the service. A
                            // null or empty result counts as failure and nothing is listed.
                            try { ser = org.braretec.globalMarketplace.util.ItemSerializer.toBase64(is); } catch (Throwable ignored) {}
                            if (ser == null || ser.isEmpty()) {
                                showInfoModal(uuid, "Error", "Couldn't serialize item. Try again.", () -> openListFixedForm(uuid, returnPage, returnQuery));
                                return;
                            }
                            MarketplaceService svc = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
                            // A missing service counts as failure. The Optional carries the new
                            // listing id only when creation succeeds.
                            Optional<UUID> created = svc != null ? svc.createFixedListing(uuid, ser, price) : Optional.empty();
                            if (created.isPresent()) {
                                // The hand is cleared only after the service reports success, so a
                                // failed creation leaves the item with the player. The whole stack
                                // is removed, matching the single stack that was serialized.
                                pl.getInventory().setItemInMainHand(new org.bukkit.inventory.ItemStack(org.bukkit.Material.AIR));
                                showInfoModal(uuid, "Listed", "Your fixed listing has been created!", () -> sendBedrockMainMenu(uuid, returnPage, returnQuery));
                            } else {
                                showInfoModal(uuid, "Failed", "Couldn't create listing. Try again later.", () -> openListFixedForm(uuid, returnPage, returnQuery));
                            }
                        } catch (Throwable ex) {
                            // Any unexpected exception inside the task is shown in a modal with
                            // its message, and the modal leads back to the form.
                            showInfoModal(uuid, "Error", "Unexpected error: " + ex.getMessage(), () -> openListFixedForm(uuid, returnPage, returnQuery));
                        }
                    });
                } catch (Throwable ignored) {}
            });
            Object form = builder.getClass().getMethod("build").invoke(builder);
            GeyserIntegration.sendForm(uuid, form);
        } catch (Throwable t) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("help.short.list-fixed"));
        }
    }

    /**
     * Same flow as the fixed-price form, but with two inputs read in order: start price (prefilled
     * 50) and duration in minutes (prefilled 60).
     */
    private static void openListAuctionForm(UUID uuid, int returnPage, String returnQuery) {
        try {
            Class<?> customFormClass = Class.forName("org.geysermc.cumulus.form.CustomForm");
            Class<?> customBuilderClass = Class.forName("org.geysermc.cumulus.form.CustomForm$Builder");
            Object builder = customFormClass.getMethod("builder").invoke(null);
            customBuilderClass.getMethod("title", String.class).invoke(builder, "List Auction");
            Player p = Bukkit.getPlayer(uuid);
            String label = p != null ? ("Item: " + describeItemInHand(p)) : "Item from your hand";
            customBuilderClass.getMethod("label", String.class).invoke(builder, label);
            customBuilderClass.getMethod("input", String.class, String.class, String.class).invoke(builder, "Start Price", "e.g., 50", "50");
            customBuilderClass.getMethod("input", String.class, String.class, String.class).invoke(builder, "Duration (minutes)", "e.g., 60", "60");
            attachSimpleFormSubmitHandler(builder, response -> {
                try {
                    Object r = response;
                    try {
                        Object t = r.getClass().getMethod("getResult").invoke(r);
                        if (t != null) r = t;
                    } catch (Throwable ignored) {}
                    Method next = null;
                    try { next = r.getClass().getMethod("next"); } catch (Throwable ignored) {}
                    Object fr = r;
                    Method fnext = next;
                    Bukkit.getScheduler().runTask(GlobalMarketplacePlugin.getInstance(), () -> {
                        Player pl = Bukkit.getPlayer(uuid);
                        if (pl == null || !pl.isOnline()) return;
                        try {
                            // Try sequential reads; if nulls, try list fallbacks
                            Object vStart = null, vDur = null;
                            // Two successive next() calls give the start price and then the
                            // duration. Without next(), the first two list elements are used, and
                            // a one-element list leaves the duration null.
                            if (fnext != null) {
                                vStart = fnext.invoke(fr);
                                vDur = fnext.invoke(fr);
                            } else {
                                List<?> valsEarly = tryExtractResponseList(fr);
                                if (valsEarly != null) {
                                    if (valsEarly.size() >= 1) vStart = valsEarly.get(0);
                                    if (valsEarly.size() >= 2) vDur = valsEarly.get(1);
                                }
                            }
                            String startStr = (vStart != null) ? String.valueOf(vStart).trim() : "";
                            String durStr = (vDur != null) ? String.valueOf(vDur).trim() : "";
                            startStr = sanitizeNumber(startStr);
                            durStr = sanitizeNumber(durStr);
                            BigDecimal start = null; int minutes = -1;
                            try { if (!startStr.isEmpty()) start = new BigDecimal(startStr); } catch (Throwable ignored) {}
                            // The duration must parse as an int. sanitizeNumber keeps dots, so
                            // '1.5' fails Integer.parseInt and leaves minutes at -1, as does any
                            // value above Integer.MAX_VALUE.
                            try { if (!durStr.isEmpty()) minutes = Integer.parseInt(durStr); } catch (Throwable ignored) {}
                            // Fallback to list parse if needed
                            if (start == null || start.signum() <= 0 || minutes <= 0) {
                                try {
                                    List<?> vals = tryExtractResponseList(fr);
                                    if (vals != null) {
                                        if ((start == null || start.signum() <= 0) && vals.size() >= 1) {
                                            String alt = sanitizeNumber(String.valueOf(vals.get(0)).trim());
                                            try { start = new BigDecimal(alt); } catch (Throwable ignored) {}
                                        }
                                        if (minutes <= 0 && vals.size() >= 2) {
                                            String altD = sanitizeNumber(String.valueOf(vals.get(1)).trim());
                                            // An unparseable list value resets minutes to -1 so
                                            // that the validation below rejects it.
                                            try { minutes = Integer.parseInt(altD); } catch (Throwable ignored2) { minutes = -1; }
                                        }
                                    }
                                } catch (Throwable ignored) {}
                            }
                            // The start price is checked before the duration, so a form with both
                            // wrong reports the price first and reopens the auction form.
                            if (start == null || start.signum() <= 0) { showInfoModal(uuid, "Invalid Price", "Please enter a valid positive start price.", () -> openListAuctionForm(uuid, returnPage, returnQuery)); return; }
                            if (minutes <= 0) { showInfoModal(uuid, "Invalid Duration", "Please enter a valid duration in minutes.", () -> openListAuctionForm(uuid, returnPage, returnQuery)); return; }
                            org.bukkit.inventory.ItemStack is = pl.getInventory().getItemInMainHand();
                            if (is == null || is.getType() == org.bukkit.Material.AIR) { showInfoModal(uuid, "No Item", "Hold the item you want to list in your hand.", () -> openListAuctionForm(uuid, returnPage, returnQuery)); return; }
                            String ser = null;
                            try { ser = org.braretec.globalMarketplace.util.ItemSerializer.toBase64(is); } catch (Throwable ignored) {}
                            if (ser == null || ser.isEmpty()) { showInfoModal(uuid, "Error", "Couldn't serialize item. Try again.", () -> openListAuctionForm(uuid, returnPage, returnQuery)); return; }
                            // Expiry is absolute: the current instant plus the entered minutes;
                            // e.g. 60 submitted now gives an expiry one hour from now.
                            java.time.Instant expiry = java.time.Instant.now().plus(java.time.Duration.ofMinutes(minutes));
                            MarketplaceService svc = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
                            Optional<UUID> created = svc != null ? svc.createAuctionListing(uuid, ser, start, expiry) : Optional.empty();
                            if (created.isPresent()) {
                                // As with fixed listings, the hand is emptied only after the
                                // service returns a new listing id.
                                pl.getInventory().setItemInMainHand(new org.bukkit.inventory.ItemStack(org.bukkit.Material.AIR));
                                showInfoModal(uuid, "Listed", "Your auction has been created!", () -> sendBedrockMainMenu(uuid, returnPage, returnQuery));
                            } else {
                                showInfoModal(uuid, "Failed", "Couldn't create auction. Try again later.", () -> openListAuctionForm(uuid, returnPage, returnQuery));
                            }
                        } catch (Throwable ex) {
                            showInfoModal(uuid, "Error", "Unexpected error: " + ex.getMessage(), () -> openListAuctionForm(uuid, returnPage, returnQuery));
                        }
                    });
                } catch (Throwable ignored) {}
            });
            Object form = builder.getClass().getMethod("build").invoke(builder);
            GeyserIntegration.sendForm(uuid, form);
        } catch (Throwable t) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("help.short.list-auction"));
        }
    }

    /**
     * Shows a message with OK and Close buttons and runs 'after' on the server thread once a
     * response arrives, whichever button was pressed, because the handler ignores the response.
     * Without Cumulus the message goes to chat and 'after' runs at once on the calling thread.
     */
    private static void showInfoModal(UUID uuid, String title, String message, Runnable after) {
        try {
            Class<?> modalFormClass = Class.forName("org.geysermc.cumulus.form.ModalForm");
            Class<?> modalBuilderClass = Class.forName("org.geysermc.cumulus.form.ModalForm$Builder");
            Object builder = modalFormClass.getMethod("builder").invoke(null);
            modalBuilderClass.getMethod("title", String.class).invoke(builder, title);
            modalBuilderClass.getMethod("content", String.class).invoke(builder, message);
            modalBuilderClass.getMethod("button1", String.class).invoke(builder, "OK");
            modalBuilderClass.getMethod("button2", String.class).invoke(builder, "Close");
            attachSimpleFormSubmitHandler(builder, resp -> Bukkit.getScheduler().runTask(GlobalMarketplacePlugin.getInstance(), after));
            Object form = builder.getClass().getMethod("build").invoke(builder);
            GeyserIntegration.sendForm(uuid, form);
        } catch (Throwable t) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) p.sendMessage(message);
            if (after != null) after.run();
        }
    }
    
    /**
     * Attempts to attach a responseHandler for Cumulus SimpleForm builders using reflection.
     * Falls back to onSubmit/validResultHandler if available. Forwards callback to the provided Consumer.
     */
    private static void attachSimpleFormSubmitHandler(Object builder, java.util.function.Consumer<Object> consumer) {
        // Finds a one-argument callback registration method on the builder by name, wraps the
        // consumer in a dynamic proxy that implements the method's parameter type, and registers
        // it. Search order: responseHandler only for builders whose runtime class name contains
        // 'simpleform', then validResultHandler, then onSubmit, onValidResult or responseHandler
        // for any builder.
        try {
            // Find a likely handler method on the builder to use.
            Method target = null;
            String bcn = builder.getClass().getName();
            boolean isSimple = bcn.toLowerCase(java.util.Locale.ROOT).contains("simpleform");
            // The test uses the lower-cased name of the runtime class, not the interface the
            // builder was created from.
            if (isSimple) {
                for (Method m : builder.getClass().getMethods()) {
                String n = m.getName();
                    if (n.equals("responseHandler") && m.getParameterCount() == 1) { target = m; break; }
                }
            }
            // Builders that failed the name test, or had no responseHandler, continue the search
            // here.
            if (target == null) {
                // Cumulus (common naming): validResultHandler(Consumer<Response>)
                for (Method m : builder.getClass().getMethods()) {
                    String n = m.getName();
                    if (n.equals("validResultHandler") && m.getParameterCount() == 1) { target = m; break; }
                }
            }
            if (target == null) {
                // Other possible names
                for (Method m : builder.getClass().getMethods()) {
                    String n = m.getName();
                    if ((n.equals("onSubmit") || n.equals("onValidResult") || n.equals("responseHandler")) && m.getParameterCount() == 1) { target = m; break; }
                }
            }
            // With no usable method, the consumer is attached to closedResultHandler if that
            // exists and then receives null when the form is closed. The caller still builds and
            // sends the form either way.
            if (target == null) {
                // If no handler is available, attempt to at least register a closedResultHandler
                try {
                    Method m = builder.getClass().getMethod("closedResultHandler", Runnable.class);
                    m.invoke(builder, (Runnable) () -> consumer.accept(null));
                } catch (Throwable ignored) {}
                return;
            }
            // Whatever method is called on the proxy runs the handler below, which returns null in
            // every case.
            Class<?> funcType = target.getParameterTypes()[0];
            Object proxy = Proxy.newProxyInstance(
                    BedrockMenuAdapter.class.getClassLoader(),
                    new Class[]{funcType},
                    (handler, invokedMethod, args) -> {
                        try {
                            // A call without arguments is ignored.
                            if (args == null) return null;
                            // Prefer the arg that looks like a response
                            Object resp = null;
                            // Arguments are scanned in order. The first one whose class name
                            // contains 'response', or that has any of the listed index accessors,
                            // is taken as the response.
                            for (Object a : args) {
                                if (a == null) continue;
                                Class<?> ac = a.getClass();
                                String cn = ac.getName().toLowerCase(java.util.Locale.ROOT);
                                boolean looksLikeResponse = cn.contains("response");
                                boolean hasIndexAccessor = false;
                                try { ac.getMethod("getClickedButtonId"); hasIndexAccessor = true; } catch (Throwable ignored1) {}
                                try { ac.getMethod("clickedButtonId"); hasIndexAccessor = true; } catch (Throwable ignored1) {}
                                try { ac.getMethod("getSelected"); hasIndexAccessor = true; } catch (Throwable ignored1) {}
                                try { ac.getMethod("selected"); hasIndexAccessor = true; } catch (Throwable ignored1) {}
                                try { ac.getMethod("isFirstOption"); hasIndexAccessor = true; } catch (Throwable ignored1) {}
                                try { ac.getMethod("firstOption"); hasIndexAccessor = true; } catch (Throwable ignored1) {}
                                if (looksLikeResponse || hasIndexAccessor) { resp = a; break; }
                            }
                            // For a two-argument callback with no recognisable response, an
                            // argument whose class name mentions 'form' but not 'response' is
                            // taken to be the form and the other one is used. When both or neither
                            // look like forms, nothing is chosen here.
                            if (resp == null && args.length == 2) {
                                // Two-arg callbacks: pick the argument that is not the form
                                Object a0 = args[0];
                                Object a1 = args[1];
                                String n0 = a0 != null ? a0.getClass().getName().toLowerCase(java.util.Locale.ROOT) : "";
                                String n1 = a1 != null ? a1.getClass().getName().toLowerCase(java.util.Locale.ROOT) : "";
                                boolean a0Form = n0.contains("form") && !n0.contains("response");
                                boolean a1Form = n1.contains("form") && !n1.contains("response");
                                if (a0Form && !a1Form) resp = a1;
                                else if (a1Form && !a0Form) resp = a0;
                            }
                            if (resp != null) {
                                String rn = resp.getClass().getName().toLowerCase(java.util.Locale.ROOT);
                                // A chosen object that is itself a form is unwrapped through
                                // getResult, result, getResponse and response in turn. Each
                                // non-null result replaces resp, so later accessors are looked up
                                // on the already unwrapped object.
                                if (rn.contains("form") && !rn.contains("response")) {
                                    // It's a built form, extract response
                                    try { Object r = resp.getClass().getMethod("getResult").invoke(resp); if (r != null) resp = r; } catch (Throwable ignored2) {}
                                    try { Object r = resp.getClass().getMethod("result").invoke(resp); if (r != null) resp = r; } catch (Throwable ignored2) {}
                                    try { Object r = resp.getClass().getMethod("getResponse").invoke(resp); if (r != null) resp = r; } catch (Throwable ignored2) {}
                                    try { Object r = resp.getClass().getMethod("response").invoke(resp); if (r != null) resp = r; } catch (Throwable ignored2) {}
                                }
                            }
                            // Fallback to first arg if none found (e.g., single-arg callbacks)
                            if (resp == null && args.length > 0) resp = args[0];
                            // Logs at info level the class of whatever is passed on.
                            try { GlobalMarketplacePlugin.getInstance().getLogger().info("Bedrock handler resp class=" + (resp != null ? resp.getClass().getName() : "null")); } catch (Throwable ignored3) {}
                            // Exceptions thrown by the consumer itself are swallowed just below,
                            // so a failing handler leaves the player with no follow-up form and
                            // nothing in the log.
                            if (resp != null) consumer.accept(resp);
                        } catch (Throwable ignored2) {
                        }
                        return null;
                    }
            );
            // Log which API is being used for diagnostics
            try { GlobalMarketplacePlugin.getInstance().getLogger().info("Bedrock binding handler method=" + target.getName() + " on " + bcn); } catch (Throwable ignored) {}
            // Any failure while registering is dropped by the outer catch, leaving the builder
            // without a handler; the caller still builds and sends the form.
            target.invoke(builder, proxy);
            // Also register a no-op closedOrInvalidResultHandler if present
            try {
                // When the builder offers closedOrInvalidResultHandler taking a Runnable, an empty
                // callback is registered there.
                Method closed = builder.getClass().getMethod("closedOrInvalidResultHandler", Runnable.class);
                closed.invoke(builder, (Runnable) () -> {
                });
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {
            // If we cannot attach a handler, silently ignore.
        }
    }

    /**
     * Extract clicked button index from Cumulus callback argument using common getter names.
     */
    private static Integer getClickedIndex(Object response) {
        // Returns the zero-based index of the pressed button, or null when no accessor yields one;
        // every caller treats null as no action.
        if (response == null) return null;
        Object target = response;
        // Cumulus ValidFormResponseResult variant: unwrap inner response if applicable
        try {
            String cn = response.getClass().getName();
            // A wrapper whose class name ends in ValidFormResponseResult is unwrapped through the
            // first of getResponse, response, getResult or result that gives a non-null object. If
            // none does, the wrapper itself is probed.
            if (cn.endsWith("ValidFormResponseResult")) {
                try { target = response.getClass().getMethod("getResponse").invoke(response); } catch (NoSuchMethodException ignored) {}
                if (target == null) try { target = response.getClass().getMethod("response").invoke(response); } catch (Throwable ignored) {}
                if (target == null) try { target = response.getClass().getMethod("getResult").invoke(response); } catch (Throwable ignored) {}
                if (target == null) try { target = response.getClass().getMethod("result").invoke(response); } catch (Throwable ignored) {}
                if (target == null) target = response;
            }
        } catch (Throwable ignored) {}
        // Cumulus SimpleFormResponse methods
        try { Object sel = target.getClass().getMethod("getClickedButtonId").invoke(target); if (sel instanceof Integer) return (Integer) sel; } catch (Throwable ignored) {}
        try { Object sel = target.getClass().getMethod("clickedButtonId").invoke(target); if (sel instanceof Integer) return (Integer) sel; } catch (Throwable ignored) {}
        try { Object sel = target.getClass().getMethod("getSelectedButtonId").invoke(target); if (sel instanceof Integer) return (Integer) sel; } catch (Throwable ignored) {}
        try { Object sel = target.getClass().getMethod("selectedButtonId").invoke(target); if (sel instanceof Integer) return (Integer) sel; } catch (Throwable ignored) {}
        try { Object sel = target.getClass().getMethod("getSelected").invoke(target); if (sel instanceof Integer) return (Integer) sel; } catch (Throwable ignored) {}
        try { Object sel = target.getClass().getMethod("selected").invoke(target); if (sel instanceof Integer) return (Integer) sel; } catch (Throwable ignored) {}
        try { Object sel = target.getClass().getMethod("getIndex").invoke(target); if (sel instanceof Integer) return (Integer) sel; } catch (Throwable ignored) {}
        try { Object sel = target.getClass().getMethod("index").invoke(target); if (sel instanceof Integer) return (Integer) sel; } catch (Throwable ignored) {}
        // Boolean accessors map true to 0 and false to 1, so a modal's first button lines up with
        // index 0 in the same way as a simple form's first button.
        try { Object sel = target.getClass().getMethod("isFirstOption").invoke(target); if (sel instanceof Boolean) return ((Boolean) sel) ? 0 : 1; } catch (Throwable ignored) {}
        try { Object sel = target.getClass().getMethod("firstOption").invoke(target); if (sel instanceof Boolean) return ((Boolean) sel) ? 0 : 1; } catch (Throwable ignored) {}
        try { Object sel = target.getClass().getMethod("getButtonId").invoke(target); if (sel instanceof Integer) return (Integer) sel; } catch (Throwable ignored) {}
        try { Object sel = target.getClass().getMethod("buttonId").invoke(target); if (sel instanceof Integer) return (Integer) sel; } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Attach a URL-based image to a Cumulus ButtonComponent using reflection, if supported.
     */
    private static void tryAttachButtonImage(Object button, String imagePath) {
        try {
            // No button or no path means no image.
            if (button == null || imagePath == null || imagePath.isEmpty()) return;
            // Looks up the ImageType enum and its URL constant by name, ignoring case. If either
            // is missing, the button stays text-only.
            Class<?> imageType = Class.forName("org.geysermc.cumulus.util.ImageType");
            Object urlEnum = null;
            for (Object c : imageType.getEnumConstants()) {
                if (c.toString().equalsIgnoreCase("URL")) { urlEnum = c; break; }
            }
            if (urlEnum == null) return;
            // Try a few common method names
            try {
                // Tries image(ImageType, String) and then withImage(ImageType, String). The return
                // value is ignored, so an image appears only if the method changes the button it
                // is called on.
                Method image = button.getClass().getMethod("image", imageType, String.class);
                image.invoke(button, urlEnum, imagePath);
                return;
            } catch (NoSuchMethodException ignore) {}
            try {
                Method image = button.getClass().getMethod("withImage", imageType, String.class);
                image.invoke(button, urlEnum, imagePath);
                return;
            } catch (NoSuchMethodException ignore) {}
        } catch (Throwable ignored) {
        }
    }

    /**
     * Bedrock forms are used only when GeyserIntegration reports a Bedrock player and
     * geyser.bedrock-menus is true, which is the default. Everyone else gets the inventory
     * MainMenu at the same page and query.
     */
    public static void openMainMenu(Player player, int page, String query) {
        UUID uuid = player.getUniqueId();
        boolean bedrock = GeyserIntegration.isBedrockPlayer(uuid) && GlobalMarketplacePlugin.getInstance().getConfig().getBoolean("geyser.bedrock-menus", true);

        if (!bedrock) {
            // Fallback to Bukkit inventory UI
            new MainMenu().open(player, page, query);
            return;
        }

        // Build a simple Geyser SimpleForm listing current items and dynamic controls
        sendBedrockMainMenu(uuid, page, query);
    }

    /** Open the list menu for Bedrock clients. */
    public static void openListMenu(Player player) {
        // Offers the same two choices as openListItemMenu, but continues in chat through a
        // CreationSessionManager session instead of follow-up forms. The same Bedrock and config
        // check as openMainMenu applies.
        UUID uuid = player.getUniqueId();
        boolean bedrock = GeyserIntegration.isBedrockPlayer(uuid) && GlobalMarketplacePlugin.getInstance().getConfig().getBoolean("geyser.bedrock-menus", true);
        if (!bedrock) {
            new ListMenu().open(player);
            return;
        }
        try {
            Class<?> simpleFormClass = Class.forName("org.geysermc.cumulus.form.SimpleForm");
            Class<?> simpleBuilderClass = Class.forName("org.geysermc.cumulus.form.SimpleForm$Builder");
            Object builder = simpleFormClass.getMethod("builder").invoke(null);
            simpleBuilderClass.getMethod("title", String.class).invoke(builder, "List an Item");
            simpleBuilderClass.getMethod("content", String.class).invoke(builder, "Choose how you want to list your item.");
            Class<?> buttonClass = Class.forName("org.geysermc.cumulus.component.ButtonComponent");
            Object btnFixed = buttonClass.getMethod("of", String.class).invoke(null, "Fixed Price");
            Object btnAuction = buttonClass.getMethod("of", String.class).invoke(null, "Auction");
            simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, btnFixed);
            simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, btnAuction);
            // Index 0 starts a fixed-price chat session and index 1 an auction session. The
            // inventory is closed and the prompt is sent in chat, on the server thread.
            attachSimpleFormSubmitHandler(builder, response -> {
                Integer index = getClickedIndex(response);
                Bukkit.getScheduler().runTask(GlobalMarketplacePlugin.getInstance(), () -> {
                    Player p = Bukkit.getPlayer(uuid);
                    if (p == null || !p.isOnline() || index == null) return;
                    if (index == 0) {
                        CreationSessionManager.get().start(p.getUniqueId(), CreationSessionManager.Mode.FIXED);
                        p.closeInventory();
                        p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.enter-money-prompt"));
                    } else if (index == 1) {
                        CreationSessionManager.get().start(p.getUniqueId(), CreationSessionManager.Mode.AUCTION);
                        p.closeInventory();
                        p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("help.market.listing-auction", Collections.singletonMap("label", "gmarket")));
                    }
                });
            });
            Object form = builder.getClass().getMethod("build").invoke(builder);
            GeyserIntegration.sendForm(uuid, form);
        } catch (Throwable t) {
            Player p = Bukkit.getPlayer(uuid);
            // If the form cannot be built or sent, the inventory ListMenu opens instead.
            if (p != null && p.isOnline()) new ListMenu().open(p);
        }
    }

    /** Open the Server Shop for Bedrock/Floodgate players. */
    public static void openServerShopMenu(Player player) {
        // Opens the shop at page 0.
        openServerShopMenu(player, 0);
    }

    /** Paged Server Shop for Bedrock/Floodgate players. */
    public static void openServerShopMenu(Player player, int page) {
        UUID uuid = player.getUniqueId();
        // Same Bedrock and config check as the other entry points; Java players get the inventory
        // ServerShopMenu at the same page.
        boolean bedrock = GeyserIntegration.isBedrockPlayer(uuid) && GlobalMarketplacePlugin.getInstance().getConfig().getBoolean("geyser.bedrock-menus", true);
        if (!bedrock) {
            new ServerShopMenu().open(player, page);
            return;
        }
        sendBedrockServerShopMenu(uuid, page);
    }

    /**
     * Builds the browse form with listing buttons first and control buttons after them. ids keeps
     * the listing UUIDs in button order and controlsStart records where the controls begin, so the
     * handler can turn a clicked index back into either a listing or a control.
     */
    private static void sendBedrockMainMenu(UUID uuid, int page, String query) {
        try {
            Class<?> simpleFormClass = Class.forName("org.geysermc.cumulus.form.SimpleForm");
            Class<?> simpleBuilderClass = Class.forName("org.geysermc.cumulus.form.SimpleForm$Builder");
            Class<?> buttonClass = Class.forName("org.geysermc.cumulus.component.ButtonComponent");

            Object builder = simpleFormClass.getMethod("builder").invoke(null);
            simpleBuilderClass.getMethod("title", String.class).invoke(builder, "Global Marketplace");
            // Build entries (server listings + player listings)
            List<UUID> ids = new ArrayList<>();
            List<Listing> listings = new ArrayList<>();
            MarketplaceService svc = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
            // The page size limits player listings only; integrated server listings are added in
            // full on every page.
            final int pageSize = 10;
            
            boolean serverShopEnabled = GlobalMarketplacePlugin.getInstance().getConfig().getBoolean("server-shop.enabled", false);
            String menuMode = GlobalMarketplacePlugin.getInstance().getConfig().getString("server-shop.menu-mode", "separate");
            // Integrated mode needs server-shop.enabled and a menu-mode of 'integrated'. An
            // integrated-priority of 'first' puts server listings before player listings; any
            // other value puts them after.
            boolean integrated = serverShopEnabled && "integrated".equalsIgnoreCase(menuMode);
            String priority = GlobalMarketplacePlugin.getInstance().getConfig().getString("server-shop.integrated-priority", "first");
            
            if (svc != null) {
                // Get server listings if enabled and integrated mode with first priority
                if (integrated && "first".equalsIgnoreCase(priority)) {
                    listings.addAll(svc.getServerListings());
                }
                
                // Get player listings (paginated)
                List<Listing> playerListings;
                // A non-empty query goes to searchActiveListings and a null or empty one to
                // getActiveListings, both with the same page and size.
                if (query != null && !query.isEmpty()) {
                    playerListings = svc.searchActiveListings(query, page, pageSize);
                } else {
                    playerListings = svc.getActiveListings(page, pageSize);
                }
                listings.addAll(playerListings);
                
                // Get server listings if enabled and integrated mode with last priority
                if (integrated && !"first".equalsIgnoreCase(priority)) {
                    listings.addAll(svc.getServerListings());
                }
            }
            // The form text shows the active query, or a plain browse caption when there is none.
            String summary = (query != null && !query.isEmpty()) ? ("Search: " + query) : "Browse listings";
            simpleBuilderClass.getMethod("content", String.class).invoke(builder, summary);

            // Each listing adds exactly one button and one id, which keeps button positions and
            // ids in step.
            for (Listing l : listings) {
                // Build a user-friendly label and pick a small artwork image when available
                String itemName = friendlyItemName(l);
                String label;
                // Labels differ by type: server listings mark unlimited stock with the infinity
                // sign, auctions show the current bid or the start price before any bid, and fixed
                // listings show their price; e.g. an auction without bids priced 50 reads
                // '[Auction] $50 • Oak Log x16'.
                if (l.getType() == ListingType.SERVER) {
                    label = "[Server] $" + l.getPrice() + " \u2022 " + itemName + " (\u221e)";
                } else if (l.getType() == ListingType.AUCTION) {
                    BigDecimal cur = l.getCurrentBid() != null ? l.getCurrentBid() : l.getPrice();
                    label = "[Auction] $" + cur + " \u2022 " + itemName;
                } else {
                    label = "[Fixed] $" + l.getPrice() + " \u2022 " + itemName;
                }
                // Null means images are disabled or no URL was found, and the button stays
                // text-only.
                String img = imageUrlForListing(l);
                if (img != null) {
                    try { GlobalMarketplacePlugin.getInstance().getLogger().fine("Bedrock image url: " + img); } catch (Throwable ignored) {}
                }
                boolean added = false;
                // Try image-enabled API first (Cumulus 2): button(String, FormImage.Type, String)
                if (img != null) {
                    try {
                        Class.forName("org.geysermc.cumulus.util.FormImage");
                        Class<?> typeEnum = Class.forName("org.geysermc.cumulus.util.FormImage$Type");
                        Object urlType = null;
                        for (Object c : typeEnum.getEnumConstants()) {
                            if (c.toString().equalsIgnoreCase("URL")) { urlType = c; break; }
                        }
                        if (urlType != null) {
                            Method buttonWithImg = simpleBuilderClass.getMethod("button", String.class, typeEnum, String.class);
                            buttonWithImg.invoke(builder, label, urlType, img);
                            added = true;
                        }
                    } catch (Throwable ignored) {}
                }
                if (!added) {
                    Object btn = buttonClass.getMethod("of", String.class).invoke(null, label);
                    if (img != null) tryAttachButtonImage(btn, img);
                    simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, btn);
                }
                ids.add(l.getUuid());
            }

            // Example: three listings give controlsStart 3, so indices 3 to 6 are Search,
            // Previous, Next and List Item, 7 is Server Shop when it is shown, and Close comes
            // last.
            int controlsStart = ids.size();

            boolean showServerShopBtn = serverShopEnabled && "separate".equalsIgnoreCase(menuMode);
            boolean adminOnly = GlobalMarketplacePlugin.getInstance().getConfig().getBoolean("server-shop.button.admin-only", false);
            Player tempPlayer = Bukkit.getPlayer(uuid);
            // With admin-only set, the Server Shop button is kept only for holders of
            // globalmarketplace.admin. If the player cannot be found at build time, the flag is
            // left as it is.
            if (showServerShopBtn && adminOnly && tempPlayer != null) {
                showServerShopBtn = tempPlayer.hasPermission("globalmarketplace.admin");
            }
            
            Object btnSearch = buttonClass.getMethod("of", String.class).invoke(null, "Search (type in chat)");
            Object btnPrev = buttonClass.getMethod("of", String.class).invoke(null, "Previous Page");
            Object btnNext = buttonClass.getMethod("of", String.class).invoke(null, "Next Page");
            Object btnList = buttonClass.getMethod("of", String.class).invoke(null, "List Item");
            Object btnServerShop = showServerShopBtn ? buttonClass.getMethod("of", String.class).invoke(null, "⭐ Server Shop ⭐") : null;
            Object btnClose = buttonClass.getMethod("of", String.class).invoke(null, "Close");

            simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, btnSearch);
            simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, btnPrev);
            simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, btnNext);
            simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, btnList);
            if (showServerShopBtn) {
                simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, btnServerShop);
            }
            simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, btnClose);

            final boolean finalShowServerShopBtn = showServerShopBtn;

            // Attach response handler via reflection for Cumulus forms
            attachSimpleFormSubmitHandler(builder, response -> {
                Integer choice = getClickedIndex(response);
                Bukkit.getScheduler().runTask(GlobalMarketplacePlugin.getInstance(), () -> {
                    Player p = Bukkit.getPlayer(uuid);
                    if (p == null || !p.isOnline() || choice == null) return;

                    // Listing detail interaction
                    if (choice < controlsStart) {
                        UUID lid = ids.get(choice);
                        openListingDetail(p.getUniqueId(), lid, page, query);
                        return;
                    }

                    // Offsets 0 to 4 are Search, Previous, Next, List Item and Server Shop. When
                    // the Server Shop button is hidden, Close sits at offset 4 and case 4 does
                    // nothing because the flag is false; otherwise Close is offset 5 and reaches
                    // the default. Either way Close just ends the flow.
                    int offset = choice - controlsStart;
                    switch (offset) {
                        case 0 -> sendBedrockSearchForm(uuid, page, query);
                        case 1 -> {
                            // Previous on page 0 reopens page 0 rather than going negative.
                            if (page > 0) sendBedrockMainMenu(uuid, page - 1, query);
                            else sendBedrockMainMenu(uuid, 0, query);
                        }
                        // Next requests page + 1 with the same query, and the service decides what
                        // that page contains.
                        case 2 -> sendBedrockMainMenu(uuid, page + 1, query);
                        case 3 -> openListItemMenu(uuid, page, query);
                        case 4 -> { if (finalShowServerShopBtn) sendBedrockServerShopMenu(uuid, 0); }
                        default -> {}
                    }
                });
            });

            Object form = builder.getClass().getMethod("build").invoke(builder);
            GeyserIntegration.sendForm(uuid, form);
        } catch (Throwable t) {
            // Fallback to Bukkit UI if Cumulus not available at runtime
            Player p = Bukkit.getPlayer(uuid);
            // Opens the inventory menu at the same page and query.
            if (p != null && p.isOnline()) {
                new MainMenu().open(p, page, query);
            }
        }
    }

    /** Bedrock Server Shop list. */
    private static void sendBedrockServerShopMenu(UUID uuid, int page) {
        // Unlike the main menu, paging here is done locally by slicing the service's full list of
        // server listings.
        try {
            Class<?> simpleFormClass = Class.forName("org.geysermc.cumulus.form.SimpleForm");
            Class<?> simpleBuilderClass = Class.forName("org.geysermc.cumulus.form.SimpleForm$Builder");
            Class<?> buttonClass = Class.forName("org.geysermc.cumulus.component.ButtonComponent");

            Object builder = simpleFormClass.getMethod("builder").invoke(null);
            simpleBuilderClass.getMethod("title", String.class).invoke(builder, "Server Shop");
            
            List<UUID> ids = new ArrayList<>();
            MarketplaceService svc = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
            final int pageSize = 10;
            
            List<Listing> listings;
            if (svc != null) {
                List<Listing> all = svc.getServerListings();
                // Example with 25 server listings: page 2 gives start 20 and end 25, so five
                // buttons. Page 3 gives start 30, past the size, so the page is empty.
                int start = page * pageSize;
                int end = Math.min(start + pageSize, all.size());
                listings = start < all.size() ? all.subList(start, end) : Collections.emptyList();
            } else {
                listings = Collections.emptyList();
            }
            
            simpleBuilderClass.getMethod("content", String.class).invoke(builder, "Purchase items from the server with unlimited stock!");
            
            for (Listing l : listings) {
                String itemName = friendlyItemName(l);
                String label = "[Server] $" + l.getPrice() + " \u2022 " + itemName + " (\u221e)";
                String img = imageUrlForListing(l);
                boolean added = false;
                
                // Try image-enabled API first
                if (img != null) {
                    try {
                        Class.forName("org.geysermc.cumulus.util.FormImage");
                        Class<?> typeEnum = Class.forName("org.geysermc.cumulus.util.FormImage$Type");
                        Object urlType = null;
                        for (Object c : typeEnum.getEnumConstants()) {
                            if (c.toString().equalsIgnoreCase("URL")) { urlType = c; break; }
                        }
                        if (urlType != null) {
                            Method buttonWithImg = simpleBuilderClass.getMethod("button", String.class, typeEnum, String.class);
                            buttonWithImg.invoke(builder, label, urlType, img);
                            added = true;
                        }
                    } catch (Throwable ignored) {}
                }
                
                if (!added) {
                    Object btn = buttonClass.getMethod("of", String.class).invoke(null, label);
                    if (img != null) tryAttachButtonImage(btn, img);
                    simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, btn);
                }
                ids.add(l.getUuid());
            }

            // Controls follow the listings at offsets 0-3 from controlsStart: Previous, Next,
            // Back to Marketplace, Close.
            int controlsStart = ids.size();
            
            // Navigation buttons
            Object btnPrev = buttonClass.getMethod("of", String.class).invoke(null, "Previous Page");
            Object btnNext = buttonClass.getMethod("of", String.class).invoke(null, "Next Page");
            Object btnBack = buttonClass.getMethod("of", String.class).invoke(null, "Back to Marketplace");
            Object btnClose = buttonClass.getMethod("of", String.class).invoke(null, "Close");
            
            simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, btnPrev);
            simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, btnNext);
            simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, btnBack);
            simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, btnClose);

            // The total is read once when the form is built. Next uses it to stay on the last
            // page: with 25 listings, page 2 checks 30 < 25, which fails, so page 2 is reopened.
            final int totalServerListings = svc != null ? svc.getServerListings().size() : 0;
            
            attachSimpleFormSubmitHandler(builder, response -> {
                Integer choice = getClickedIndex(response);
                Bukkit.getScheduler().runTask(GlobalMarketplacePlugin.getInstance(), () -> {
                    Player p = Bukkit.getPlayer(uuid);
                    if (p == null || !p.isOnline() || choice == null) return;

                    // Purchase listing interaction
                    if (choice < controlsStart) {
                        UUID lid = ids.get(choice);
                        // A listing button opens the shop purchase confirmation, which returns to
                        // this shop page afterwards.
                        showConfirmServerPurchaseModal(uuid, lid, page);
                        return;
                    }

                    int offset = choice - controlsStart;
                    switch (offset) {
                        case 0 -> { if (page > 0) sendBedrockServerShopMenu(uuid, page - 1); else sendBedrockServerShopMenu(uuid, 0); }
                        case 1 -> { if ((page + 1) * pageSize < totalServerListings) sendBedrockServerShopMenu(uuid, page + 1); else sendBedrockServerShopMenu(uuid, page); }
                        // Back to Marketplace opens the main menu at page 0 with no query; Close,
                        // at offset 3, reaches the default and does nothing.
                        case 2 -> sendBedrockMainMenu(uuid, 0, null);
                        default -> {}
                    }
                });
            });

            Object form = builder.getClass().getMethod("build").invoke(builder);
            GeyserIntegration.sendForm(uuid, form);
        } catch (Throwable t) {
            Player p = Bukkit.getPlayer(uuid);
            // If the form cannot be built or sent, the inventory shop opens at the same page.
            if (p != null && p.isOnline()) new ServerShopMenu().open(p, page);
        }
    }
    
    /**
     * Modal confirmation for server shop purchase from main menu
     */
    private static void showConfirmServerPurchaseModalForMain(UUID playerUuid, UUID listingUuid, int returnPage, String returnQuery) {
        // Confirmation for a server listing chosen from the main menu or a listing detail. Unlike
        // showConfirmServerPurchaseModal, every outcome returns to the main menu page and query
        // instead of the shop.
        try {
            Class<?> modalFormClass = Class.forName("org.geysermc.cumulus.form.ModalForm");
            Class<?> modalBuilderClass = Class.forName("org.geysermc.cumulus.form.ModalForm$Builder");
            Object builder = modalFormClass.getMethod("builder").invoke(null);
            modalBuilderClass.getMethod("title", String.class).invoke(builder, "Confirm Purchase");
            
            MarketplaceService svc = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
            if (svc == null) return;
            
            // Server listings are looked up with getServerListing, not getListing. An unknown id
            // sends the servershop.unavailable message and returns to the main menu.
            Optional<Listing> opt = svc.getServerListing(listingUuid);
            if (opt.isEmpty()) {
                Player p = Bukkit.getPlayer(playerUuid);
                if (p != null) p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("servershop.unavailable"));
                sendBedrockMainMenu(playerUuid, returnPage, returnQuery);
                return;
            }
            
            Listing l = opt.get();
            String itemName = friendlyItemName(l);
            // The modal repeats the price and notes unlimited stock; e.g. 'Diamond' and then
            // 'Purchase from server for $10?' and '(Unlimited stock)' on separate lines.
            String content = itemName + "\nPurchase from server for $" + l.getPrice() + "?\n(Unlimited stock)";
            modalBuilderClass.getMethod("content", String.class).invoke(builder, content);
            modalBuilderClass.getMethod("button1", String.class).invoke(builder, "Confirm");
            modalBuilderClass.getMethod("button2", String.class).invoke(builder, "Cancel");
            
            attachSimpleFormSubmitHandler(builder, response -> {
                Integer idx = getClickedIndex(response);
                Bukkit.getScheduler().runTask(GlobalMarketplacePlugin.getInstance(), () -> {
                    Player p = Bukkit.getPlayer(playerUuid);
                    if (p == null || !p.isOnline() || idx == null) return;
                    if (idx == 0) {
                        // Confirm
                        MarketplaceService svc2 = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
                        // purchaseServerListing is called at confirm time; success claims
                        // deliveries with 36, as the player-listing purchase does.
                        boolean ok = svc2 != null && svc2.purchaseServerListing(playerUuid, listingUuid);
                        if (ok) {
                            int delivered = svc2.claimDeliveries(p, 36);
                            if (delivered > 0) {
                                p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.success-delivered"));
                            } else {
                                p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.success-claim"));
                            }
                            sendBedrockMainMenu(playerUuid, returnPage, returnQuery);
                        } else {
                            // A false result is reported with purchase.failed-funds, and the
                            // player still returns to the main menu rather than to a detail view.
                            p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.failed-funds"));
                            sendBedrockMainMenu(playerUuid, returnPage, returnQuery);
                        }
                    } else {
                        // Cancel
                        sendBedrockMainMenu(playerUuid, returnPage, returnQuery);
                    }
                });
            });
            
            Object form = builder.getClass().getMethod("build").invoke(builder);
            GeyserIntegration.sendForm(playerUuid, form);
        } catch (Throwable t) {
            // Fallback to direct purchase
            Player p = Bukkit.getPlayer(playerUuid);
            if (p != null && p.isOnline()) {
                MarketplaceService svc = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
                // The fallback buys without confirmation. On success it sends the delivered
                // message, and claimDeliveries is not called on this path.
                boolean ok = svc != null && svc.purchaseServerListing(playerUuid, listingUuid);
                if (ok) {
                    p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.success-delivered"));
                } else {
                    p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.failed"));
                }
                sendBedrockMainMenu(playerUuid, returnPage, returnQuery);
            }
        }
    }
    
    /**
     * Modal confirmation for server shop purchase
     */
    private static void showConfirmServerPurchaseModal(UUID playerUuid, UUID listingUuid, int returnPage) {
        // Shop-side confirmation: the same lookup and purchase as the main-menu variant, but every
        // outcome, including an unknown listing, returns to the given shop page.
        try {
            Class<?> modalFormClass = Class.forName("org.geysermc.cumulus.form.ModalForm");
            Class<?> modalBuilderClass = Class.forName("org.geysermc.cumulus.form.ModalForm$Builder");
            Object builder = modalFormClass.getMethod("builder").invoke(null);
            modalBuilderClass.getMethod("title", String.class).invoke(builder, "Confirm Purchase");
            
            MarketplaceService svc = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
            if (svc == null) return;
            
            Optional<Listing> opt = svc.getServerListing(listingUuid);
            if (opt.isEmpty()) {
                Player p = Bukkit.getPlayer(playerUuid);
                if (p != null) p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("servershop.unavailable"));
                sendBedrockServerShopMenu(playerUuid, returnPage);
                return;
            }
            
            Listing l = opt.get();
            String itemName = friendlyItemName(l);
            String content = itemName + "\nPurchase from server for $" + l.getPrice() + "?\n(Unlimited stock)";
            modalBuilderClass.getMethod("content", String.class).invoke(builder, content);
            modalBuilderClass.getMethod("button1", String.class).invoke(builder, "Confirm");
            modalBuilderClass.getMethod("button2", String.class).invoke(builder, "Cancel");
            
            attachSimpleFormSubmitHandler(builder, response -> {
                Integer idx = getClickedIndex(response);
                Bukkit.getScheduler().runTask(GlobalMarketplacePlugin.getInstance(), () -> {
                    Player p = Bukkit.getPlayer(playerUuid);
                    if (p == null || !p.isOnline() || idx == null) return;
                    if (idx == 0) {
                        // Confirm
                        MarketplaceService svc2 = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
                        boolean ok = svc2 != null && svc2.purchaseServerListing(playerUuid, listingUuid);
                        if (ok) {
                            int delivered = svc2.claimDeliveries(p, 36);
                            if (delivered > 0) {
                                p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.success-delivered"));
                            } else {
                                p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.success-claim"));
                            }
                            sendBedrockServerShopMenu(playerUuid, returnPage);
                        } else {
                            p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.failed-funds"));
                            sendBedrockServerShopMenu(playerUuid, returnPage);
                        }
                    } else {
                        sendBedrockServerShopMenu(playerUuid, returnPage);
                    }
                });
            });
            
            Object form = builder.getClass().getMethod("build").invoke(builder);
            GeyserIntegration.sendForm(playerUuid, form);
        } catch (Throwable t) {
            Player p = Bukkit.getPlayer(playerUuid);
            if (p != null && p.isOnline()) {
                MarketplaceService svc = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
                boolean ok = svc != null && svc.purchaseServerListing(playerUuid, listingUuid);
                if (ok) {
                    p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.success-delivered"));
                } else {
                    p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("purchase.failed"));
                }
                sendBedrockServerShopMenu(playerUuid, returnPage);
            }
        }
    }

    /**
     * Detail form for one listing. Server listings are handed to the server purchase confirmation
     * and missing listings send the player back to the main menu. Otherwise a button layout is
     * built for the listing type, and the handler compares the clicked index with the recorded
     * button positions.
     */
    private static void openListingDetail(UUID playerUuid, UUID listingUuid, int returnPage, String returnQuery) {
        try {
            Class<?> simpleFormClass = Class.forName("org.geysermc.cumulus.form.SimpleForm");
            Class<?> simpleBuilderClass = Class.forName("org.geysermc.cumulus.form.SimpleForm$Builder");
            Class<?> buttonClass = Class.forName("org.geysermc.cumulus.component.ButtonComponent");
            Object builder = simpleFormClass.getMethod("builder").invoke(null);
            simpleBuilderClass.getMethod("title", String.class).invoke(builder, "Listing Detail");

            MarketplaceService svc = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
            // Returns silently with no form when the service is missing.
            if (svc == null) return;
            
            // Check if it's a server listing first
            Optional<Listing> serverOpt = svc.getServerListing(listingUuid);
            if (serverOpt.isPresent()) {
                // Handle server listing purchase
                showConfirmServerPurchaseModalForMain(playerUuid, listingUuid, returnPage, returnQuery);
                return;
            }
            
            Optional<Listing> opt = svc.getListing(listingUuid);
            if (opt.isEmpty()) {
                Player p = Bukkit.getPlayer(playerUuid);
                if (p != null) p.sendMessage("§cListing unavailable.");
                sendBedrockMainMenu(playerUuid, returnPage, returnQuery);
                return;
            }
            Listing l = opt.get();
            String itemName = friendlyItemName(l);
            String content;
            // Prices here use the configured currency symbol from GuiConfig rather than a fixed
            // dollar sign.
            String currencySymbol = GuiConfig.getInstance().getCurrencySymbol();
            if (l.getType() == ListingType.AUCTION) {
                BigDecimal cur = l.getCurrentBid() != null ? l.getCurrentBid() : l.getPrice();
                // Auctions show the current bid, or the start price before any bid. When an expiry
                // is set, it is shown in Instant's ISO-8601 string form.
                content = itemName + "\nAuction\nCurrent: " + currencySymbol + cur + (l.getExpiresAt() != null ? ("\nEnds: " + l.getExpiresAt()) : "");
            } else {
                content = itemName + "\nFixed Price\nPrice: " + currencySymbol + l.getPrice();
            }
            simpleBuilderClass.getMethod("content", String.class).invoke(builder, content);

            // Owners holding globalmarketplace.cancel get a Cancel button, and non-owners holding
            // globalmarketplace.admin.remove get Admin Remove. An owner never sees Admin Remove,
            // and at most one of the two buttons appears.
            boolean isOwner = l.getSellerUuid() != null && l.getSellerUuid().equals(playerUuid);
            Player permPlayer = Bukkit.getPlayer(playerUuid);
            boolean canCancel = isOwner && permPlayer != null && permPlayer.hasPermission("globalmarketplace.cancel");
            boolean canAdminRemove = !isOwner && permPlayer != null && permPlayer.hasPermission("globalmarketplace.admin.remove");
            // The defaults cover the indices a branch does not set: idxBuy stays 0 for auctions
            // and the bid indices stay 0 to 2 for fixed listings, but each handler branch compares
            // only against its own type's indices. -1 marks a button that is absent.
            int idxBuy = 0, idxBid1 = 0, idxBid10 = 1, idxBid50 = 2, idxCancel = -1, idxAdmin = -1, idxBack;
            // Auction layout: Bid +1, +10 and +50 at 0, 1 and 2, then Cancel or Admin Remove at 3
            // when allowed, then Back at 3 or 4.
            if (l.getType() == ListingType.AUCTION) {
                int next = 0;
                idxBid1 = next;
                Object b1 = buttonClass.getMethod("of", String.class).invoke(null, "Bid +1");
                simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, b1); next++;
                idxBid10 = next;
                Object b2 = buttonClass.getMethod("of", String.class).invoke(null, "Bid +10");
                simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, b2); next++;
                idxBid50 = next;
                Object b3 = buttonClass.getMethod("of", String.class).invoke(null, "Bid +50");
                simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, b3); next++;
                if (canCancel) {
                    idxCancel = next;
                    Object c = buttonClass.getMethod("of", String.class).invoke(null, "§6Cancel Listing (return item)");
                    simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, c); next++;
                } else if (canAdminRemove) {
                    idxAdmin = next;
                    Object a = buttonClass.getMethod("of", String.class).invoke(null, "§cAdmin Remove (return to seller)");
                    simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, a); next++;
                }
                idxBack = next;
                Object back = buttonClass.getMethod("of", String.class).invoke(null, "Back");
                simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, back);
            } else {
                // Fixed layout: Buy Now at 0, then Cancel or Admin Remove at 1 when allowed, then
                // Back at 1 or 2.
                int next = 0; idxBuy = next;
                Object buy = buttonClass.getMethod("of", String.class).invoke(null, "Buy Now");
                simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, buy); next++;
                if (canCancel) {
                    idxCancel = next;
                    Object c = buttonClass.getMethod("of", String.class).invoke(null, "§6Cancel Listing (return item)");
                    simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, c); next++;
                } else if (canAdminRemove) {
                    idxAdmin = next;
                    Object a = buttonClass.getMethod("of", String.class).invoke(null, "§cAdmin Remove (return to seller)");
                    simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, a); next++;
                }
                idxBack = next;
                Object back = buttonClass.getMethod("of", String.class).invoke(null, "Back");
                simpleBuilderClass.getMethod("button", buttonClass).invoke(builder, back);
            }


            // Effectively-final copies so the handler lambda can capture the button positions.
            final int fIdxBuy = idxBuy;
            final int fIdxBid1 = idxBid1;
            final int fIdxBid10 = idxBid10;
            final int fIdxBid50 = idxBid50;
            final int fIdxBack = idxBack;
            final int fIdxCancel = idxCancel;
            final int fIdxAdmin = idxAdmin;
            attachSimpleFormSubmitHandler(builder, response -> {
                Integer choice = getClickedIndex(response);
                java.util.logging.Logger log = GlobalMarketplacePlugin.getInstance().getLogger();
                // The type check uses the listing captured when the form was built; the click
                // index is logged at fine level for auctions.
                if (choice != null && l.getType() == ListingType.AUCTION) log.fine("Bedrock auction detail click index=" + choice);
                Bukkit.getScheduler().runTask(GlobalMarketplacePlugin.getInstance(), () -> {
                    Player p = Bukkit.getPlayer(playerUuid);
                    if (p == null || !p.isOnline() || choice == null) return;
                    if (l.getType() == ListingType.AUCTION) {
                        if (choice == fIdxBid1 || choice == fIdxBid10 || choice == fIdxBid50) {
                            // The increment follows the button pressed: 1, 10 or 50.
                            int inc = choice == fIdxBid1 ? 1 : (choice == fIdxBid10 ? 10 : 50);
                            // The listing is fetched again at click time, so the bid builds on the
                            // latest current bid rather than the one shown; e.g. a current bid of
                            // 120 and '+10' bids 130, and before any bid the start price is the
                            // base.
                            Optional<Listing> lo = GlobalMarketplacePlugin.getInstance().getMarketplaceService().getListing(listingUuid);
                            if (lo.isPresent()) {
                                Listing ll = lo.get();
                                BigDecimal base = ll.getCurrentBid() != null ? ll.getCurrentBid() : ll.getPrice();
                                BigDecimal amount = base.add(new BigDecimal(inc));
                                // placeBid decides whether the bid is accepted. Either way the
                                // detail form is reopened, showing the listing as it stands after
                                // the attempt.
                                boolean ok = GlobalMarketplacePlugin.getInstance().getMarketplaceService().placeBid(listingUuid, playerUuid, amount);
                                if (ok) p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("bid.placed-for", Collections.singletonMap("amount", ("$"+amount)))); else p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("bid.rejected"));
                                openListingDetail(playerUuid, listingUuid, returnPage, returnQuery);
                            } else {
                                p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("errors.listing-not-found"));
                                sendBedrockMainMenu(playerUuid, returnPage, returnQuery);
                            }
                        } else if (fIdxCancel >= 0 && choice == fIdxCancel) {
                            MarketplaceService svc2 = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
                            // Cancelling passes the player's UUID to the service. On success
                            // deliveries are claimed at once, and the message depends on whether
                            // anything reached the inventory.
                            boolean ok = svc2 != null && svc2.cancelListing(playerUuid, listingUuid);
                            if (ok) {
                                int delivered = svc2.claimDeliveries(p, 36);
                                if (delivered > 0) p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("listing.cancel-returned")); else p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("listing.cancel-claim"));
                                sendBedrockMainMenu(playerUuid, returnPage, returnQuery);
                            } else {
                                p.sendMessage(GlobalMarketplacePlugin.getInstance().msg("listing.cancel-failed"));
                                openListingDetail(playerUuid, listingUuid, returnPage, returnQuery);
                            }
                        } else if (fIdxAdmin >= 0 && choice == fIdxAdmin) {
                            MarketplaceService svc2 = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
                            // Admin removal passes only the listing id. Its result chooses the
                            // message, and the main menu reopens either way.
                            boolean ok = svc2 != null && svc2.adminRemoveListingReturn(listingUuid);
                            p.sendMessage(ok ? GlobalMarketplacePlugin.getInstance().msg("listing.admin-removed-returned") : GlobalMarketplacePlugin.getInstance().msg("listing.admin-remove-failed"));
                            sendBedrockMainMenu(playerUuid, returnPage, returnQuery);
                        } else if (choice == fIdxBack) {
                            sendBedrockMainMenu(playerUuid, returnPage, returnQuery);
                        }
                    } else {
                        // Buy Now goes through the confirmation modal instead of buying directly.
                        if (choice == fIdxBuy) {
                            showConfirmPurchaseModal(p.getUniqueId(), listingUuid, returnPage, returnQuery);
                        } else if (fIdxCancel >= 0 && choice == fIdxCancel) {
                            MarketplaceService svc2 = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
                            boolean ok = svc2 != null && svc2.cancelListing(playerUuid, listingUuid);
                            if (ok) {
                                int delivered = svc2.claimDeliveries(p, 36);
                                if (delivered > 0) p.sendMessage("§aListing cancelled. Item returned to your inventory.");
                                else p.sendMessage("§aListing cancelled. §eUse /gmarket claim to retrieve the item.");
                                sendBedrockMainMenu(playerUuid, returnPage, returnQuery);
                            } else {
                                p.sendMessage("§cFailed to cancel listing (not active or not owner).");
                                openListingDetail(playerUuid, listingUuid, returnPage, returnQuery);
                            }
                        } else if (fIdxAdmin >= 0 && choice == fIdxAdmin) {
                            MarketplaceService svc2 = GlobalMarketplacePlugin.getInstance().getMarketplaceService();
                            boolean ok = svc2 != null && svc2.adminRemoveListingReturn(listingUuid);
                            p.sendMessage(ok ? "§aListing removed and returned to seller." : "§cFailed to remove listing.");
                            sendBedrockMainMenu(playerUuid, returnPage, returnQuery);
                        } else if (choice == fIdxBack) {
                            sendBedrockMainMenu(playerUuid, returnPage, returnQuery);
                        }
                    }
                });
            });

            Object form = builder.getClass().getMethod("build").invoke(builder);
            GeyserIntegration.sendForm(playerUuid, form);
        } catch (Throwable t) {
            Player p = Bukkit.getPlayer(playerUuid);
            if (p != null && p.isOnline()) {
                // If the detail form cannot be built or sent, the inventory main menu opens at the
                // same page and query.
                new MainMenu().open(p, returnPage, returnQuery);
            }
        }
    }

    /**
     * Returns the first eight characters of the UUID's string form, the group before the first
     * dash, as a short fallback label.
     */
    private static String shortUuid(UUID id) {
        String s = id.toString();
        return s.substring(0, 8);
    }

    // Resolve listing's ItemStack display name or material and convert into a friendly name
    private static String friendlyItemName(Listing l) {
        // Derives the label from the serialized item: the Adventure display name as plain text,
        // else the legacy display name, else the prettified material, with ' xN' added for stacks
        // above one. Any failure, or no serialized data, falls back to the first eight characters
        // of the listing UUID, and to 'item' if even that fails.
        try {
            String ser = l.getItemSerialized();
            if (ser != null && !ser.isEmpty()) {
                org.bukkit.inventory.ItemStack is = org.braretec.globalMarketplace.util.ItemSerializer.fromBase64(ser);
                if (is != null) {
                    int amt = is.getAmount();
                    String baseName = null;
                    // Prefer modern Adventure component display name if present
                    try {
                        org.bukkit.inventory.meta.ItemMeta meta = is.getItemMeta();
                        if (meta != null) {
                            try {
                                // displayName() is reached by reflection and the component is
                                // rendered with Adventure's plain-text serializer. A missing
                                // method or serializer class leaves baseName null for the legacy
                                // attempt below.
                                Object comp = meta.getClass().getMethod("displayName").invoke(meta);
                                // The component's plain text, not its debug form.
                                if (comp != null) {
                                    Class<?> plain = Class.forName("net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer");
                                    baseName = (String) plain.getMethod("serialize", Class.forName("net.kyori.adventure.text.Component"))
                                            .invoke(plain.getMethod("plainText").invoke(null), comp);
                                }
                            } catch (Throwable ignored) {}
                            if (baseName == null && meta.hasDisplayName()) baseName = meta.getDisplayName();
                        }
                    } catch (Throwable ignored) {}
                    // Fallback: prettify material name
                    if (baseName == null || baseName.isEmpty()) {
                        org.bukkit.Material m = is.getType();
                        String mat = (m != null) ? m.name() : "item";
                        baseName = prettify(mat);
                    }
                    // Append count suffix when more than 1
                    if (amt <= 1) return baseName;
                    return baseName + " x" + amt;
                }
            }
        } catch (Throwable ignored) {}
        // Fallback: short UUID
        try { return shortUuid(l.getUuid()); } catch (Throwable ignored) { return "item"; }
    }

    private static String prettify(String mat) {
        // Lower-cases the name, turns underscores into spaces and capitalises the first letter at
        // the start and after each space. Non-letters pass through and keep the capitalisation
        // pending, so 'NETHERITE_INGOT' gives 'Netherite Ingot' and '1ST' gives '1St'.
        String s = mat.toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
        StringBuilder b = new StringBuilder(s.length());
        boolean up = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (up && Character.isLetter(c)) { b.append(Character.toUpperCase(c)); up = false; } else b.append(c);
            if (c == ' ') up = true;
        }
        return b.toString();
    }

    // Resolve a texture image URL for the listing's item and optionally cache it locally
    private static String imageUrlForListing(Listing l) {
        // Resolution order: material from the listing, then the downloaded-file cache, then the
        // remote-URL cache, then candidate URLs built from aliases, wood planks, variant stripping
        // and suffixes, tested against a configured base URL and then the templates. Returns null
        // when images are disabled, no material is found, nothing matches or anything throws.
        try {
            org.bukkit.configuration.file.FileConfiguration cfg = GlobalMarketplacePlugin.getInstance().getConfig();
            if (!cfg.getBoolean("geyser.images.enabled", false)) return null;
            String base = cfg.getString("geyser.images.base-url", "");

            // Resolve material name (if possible)
            String mat = null; String folder = "item";
            try {
                // The material is first sought through optional getters found by reflection:
                // getItemMaterial, then getItem or getItemStack. NoSuchMethodException only moves
                // on to the next source, but other reflection errors end the whole lookup with
                // null.
                Object m = l.getClass().getMethod("getItemMaterial").invoke(l);
                if (m != null) mat = m.toString();
            } catch (NoSuchMethodException ignored) {}

            if (mat == null) {
                Object stack = null;
                try { stack = l.getClass().getMethod("getItem").invoke(l); } catch (NoSuchMethodException ignored) {}
                if (stack == null) {
                    try { stack = l.getClass().getMethod("getItemStack").invoke(l); } catch (NoSuchMethodException ignored) {}
                }
                // For an ItemStack, the type's isBlock result chooses the 'block' folder;
                // otherwise the default 'item' folder is kept.
                if (stack != null && stack.getClass().getName().endsWith("ItemStack")) {
                    try {
                        Object type = stack.getClass().getMethod("getType").invoke(stack);
                        if (type != null) mat = type.toString();
                        try {
                            Method isBlock = type.getClass().getMethod("isBlock");
                            Object r = isBlock.invoke(type);
                            if (r instanceof Boolean && (Boolean) r) folder = "block"; else {
                                try {
                                    Method isItem = type.getClass().getMethod("isItem");
                                    Object r2 = isItem.invoke(type);
                                    if (r2 instanceof Boolean && (Boolean) r2) folder = "item";
                                } catch (NoSuchMethodException ignore2) {}
                            }
                        } catch (NoSuchMethodException ignored2) {
                            try { Method isItem = type.getClass().getMethod("isItem"); Object r = isItem.invoke(type); if (r instanceof Boolean && (Boolean) r) folder = "item"; } catch (Throwable ignore3) {}
                        }
                    } catch (Throwable ignored3) {}
                }
            }
            // Final fallback: deserialize item from listing serialized data if available
            if (mat == null) {
                // The last source is the serialized item, the same data friendlyItemName reads.
                // Blocks again select the 'block' folder.
                try {
                    String ser = l.getItemSerialized();
                    if (ser != null && !ser.isEmpty()) {
                        org.bukkit.inventory.ItemStack is = org.braretec.globalMarketplace.util.ItemSerializer.fromBase64(ser);
                        if (is != null) {
                            org.bukkit.Material t = is.getType();
                            if (t != null) {
                                mat = t.name();
                                try {
                                    if (t.isBlock()) folder = "block"; else if (t.isItem()) folder = "item";
                                } catch (Throwable ignored) { /* isBlock/isItem not available, use default */ }
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }
            if (mat == null) return null;
            // Normalize material name into a texture key
            String key = mat.toLowerCase(java.util.Locale.ROOT).replace(' ', '_');
            // Whether template URLs are probed for existence
            boolean probe = cfg.getBoolean("geyser.images.probe", false);
            // Suffixes to try
            List<String> suffixes = cfg.getStringList("geyser.images.fallback-suffixes");
            // When the config list is empty, the suffixes default to none, '_top', '_side' and
            // '_front', tried in that order.
            if (suffixes == null || suffixes.isEmpty()) {
                suffixes = java.util.Arrays.asList("", "_top", "_side", "_front");
            }
            // Check file cache (downloaded images) first
            boolean useCache = cfg.getBoolean("geyser.images.cache.enabled", true);
            int cachePort = cfg.getInt("geyser.images.cache.port", 8766);
            // With caching on, local URLs start with a base built from the configured cache port
            // (default 8766) and an '/images' path. downloadAndCacheImage writes the matching
            // file.
            String cacheUrl = useCache ? ("http://localhost:" + cachePort + "/images") : "";
            
            if (useCache && !cacheUrl.isEmpty()) {
                // A downloaded file wins over everything else, so once the download for a key has
                // finished, every later form uses the local URL.
                String cached = IMAGE_FILE_CACHE.get(key);
                if (cached != null) {
                    try {
                        GlobalMarketplacePlugin.getInstance().getLogger().fine("Bedrock image: using cached file for " + key);
                    } catch (Throwable ignored) {}
                    return cached; // return localhost URL
                }
            }
            // Cache hit (remote URL) - return immediately
            String cachedUrl = IMAGE_URL_CACHE.get(key);
            // A remembered remote URL is returned at once. A download is requested again on every
            // such hit until the file cache has an entry, and downloadAndCacheImage skips the
            // network when the file already exists.
            if (cachedUrl != null) {
                // If caching enabled, download it too
                if (useCache && !cacheUrl.isEmpty()) {
                    downloadAndCacheImage(key, cachedUrl, cacheUrl);
                }
                return cachedUrl;
            }
            // Build aliases from config section geyser.images.aliases: { material: alias, ... }
            Map<String,Object> aliasSec = null;
            try {
                // Aliases come from the geyser.images.aliases section and map lower-cased material
                // keys to texture names. Entries with null values are skipped.
                org.bukkit.configuration.ConfigurationSection sec = cfg.getConfigurationSection("geyser.images.aliases");
                if (sec != null) aliasSec = sec.getValues(false);
            } catch (Throwable ignored) {}
            Map<String,String> aliases = new java.util.HashMap<>();
            if (aliasSec != null) {
                for (Map.Entry<String,Object> e : aliasSec.entrySet()) {
                    if (e.getValue() != null) aliases.put(e.getKey().toLowerCase(java.util.Locale.ROOT), e.getValue().toString());
                }
            }
            try { GlobalMarketplacePlugin.getInstance().getLogger().fine("Bedrock material key: " + key + " folder=" + folder); } catch (Throwable ignore) {}
            // Check cache first
            String cached = IMAGE_URL_CACHE.get(key);
            if (cached != null) return cached;

            // The default templates are used when the config list is empty. Each template holds
            // {folder} and {material} placeholders filled for every candidate.
            List<String> templates = cfg.getStringList("geyser.images.templates");
            if (templates == null || templates.isEmpty()) {
                // Default texture URL templates
                templates = java.util.Arrays.asList(
                        "https://raw.githubusercontent.com/PrismarineJS/minecraft-assets/1.21.1/assets/minecraft/textures/{folder}/{material}.png",
                        "https://raw.githubusercontent.com/PrismarineJS/minecraft-assets/master/assets/minecraft/textures/{folder}/{material}.png",
                        "https://assets.mcasset.cloud/1.21.1/assets/minecraft/textures/{folder}/{material}.png"
                );
            }

            // Build ordered unique list of candidate keys
            java.util.LinkedHashSet<String> keys = new java.util.LinkedHashSet<>();
            // 1. explicit alias first
            String alias = aliases.get(key);
            if (alias != null && !alias.isEmpty()) keys.add(alias);
            // 2. original key
            keys.add(key);
            // 3. wood* -> wood_planks
            String wood = woodBase(key);
            if (wood != null) keys.add(wood + "_planks");
            // 4. variant stripping
            String stripped = stripCommonVariant(key);
            if (stripped != null) keys.add(stripped);

            // Expand with suffixes for materialized candidates
            List<String> materialCandidates = new ArrayList<>();
            // Example: 'oak_stairs' with no alias gives the keys oak_stairs, oak_planks and oak.
            // With the four default suffixes that makes twelve candidates, tried in that order for
            // each folder.
            for (String k : keys) {
                for (String sfx : suffixes) {
                    materialCandidates.add(k + sfx);
                }
            }
            
            // Try the opposite texture folder as a fallback
            List<String> foldersToTry = new ArrayList<>();
            // The detected folder comes first and the other folder second, so every template is
            // tried with two folders: 24 URLs in the example above.
            foldersToTry.add(folder);
            if ("block".equals(folder)) {
                foldersToTry.add("item");  // Fallback to item folder if block folder doesn't work
            } else if ("item".equals(folder)) {
                foldersToTry.add("block"); // Fallback to block folder if item folder doesn't work
            }

            // If a base URL is configured, return the first candidate that exists there
            if (base != null && !base.isEmpty()) {
                for (String tryFolder : foldersToTry) {
                    for (String k : materialCandidates) {
                        String url = base.replace("{material}", k).replace("{folder}", tryFolder);
                        if (!urlExists(url)) continue;
                        IMAGE_URL_CACHE.put(key, url);
                        if (useCache && !cacheUrl.isEmpty()) {
                        downloadAndCacheImage(key, url, cacheUrl);
                        }
                        return url;
                    }
                }
            }
            // Otherwise try configured templates, probing when enabled or when a base is configured
            for (String t : templates) {
                if (t == null || t.isEmpty()) continue;
                for (String tryFolder : foldersToTry) {
                    for (String k : materialCandidates) {
                        String url = t.replace("{material}", k).replace("{folder}", tryFolder);
                        // Templates are probed only when geyser.images.probe is on or a base URL
                        // is set. With neither, the first template, folder and candidate are
                        // cached and returned without any network call, whether or not that image
                        // exists.
                        boolean shouldProbe = probe || (base != null && !base.isEmpty());
                        if (!shouldProbe || urlExists(url)) {
                            IMAGE_URL_CACHE.put(key, url);
                            if (useCache && !cacheUrl.isEmpty()) {
                                downloadAndCacheImage(key, url, cacheUrl);
                            }
                            return url;
                        }
                    }
                }
            }
            return null;
        } catch (Throwable ignored) { return null; }
    }

    // If material starts with a wood prefix and ends with a slab/stair/fence etc., return the wood prefix
    private static String woodBase(String key) {
        // Returns the wood type when the key is that wood plus an underscore and one of the listed
        // shapes; e.g. 'dark_oak_slab' gives 'dark_oak', whose planks texture then becomes a
        // candidate, while 'oak_log' gives null because 'log' is not listed.
        String[] woods = {"oak","spruce","birch","jungle","acacia","dark_oak","mangrove","cherry","bamboo","crimson","warped"};
        for (String w : woods) {
            if (key.startsWith(w + "_")) {
                String tail = key.substring(w.length()+1);
                if (tail.matches("(stairs|slab|fence(_gate)?|door|trapdoor|button|pressure_plate|sign|hanging_sign)")) return w;
            }
        }
        return null;
    }

    // Strip common variant suffix and return remaining base
    private static String stripCommonVariant(String key) {
        // Removes the first suffix, in array order, that the key ends with. Order matters:
        // 'oak_fence_gate' matches '_fence_gate' before '_fence' and gives 'oak', and
        // 'oak_hanging_sign' matches '_sign' first and gives 'oak_hanging'.
        String[] vars = {"_stairs","_slab","_wall","_pane","_door","_trapdoor","_fence_gate","_fence","_pressure_plate","_button","_carpet","_banner","_candle","_sign","_hanging_sign"};
        for (String v : vars) { if (key.endsWith(v)) return key.substring(0, key.length()-v.length()); }
        return null;
    }
    
    /**
     * Downloads an image from source URL and caches it locally
     */
    private static void downloadAndCacheImage(String materialKey, String sourceUrl, String cacheBaseUrl) {
        // Runs off the server thread. The file-cache entry appears only when this task finishes,
        // so forms built before then keep using the remote URL.
        Bukkit.getScheduler().runTaskAsynchronously(GlobalMarketplacePlugin.getInstance(), () -> {
            try {
                File cacheDir = new File(GlobalMarketplacePlugin.getInstance().getDataFolder(), "image-cache");
                if (!cacheDir.exists()) cacheDir.mkdirs();
                
                // The file name is the material key plus '.png'. An existing file is reused
                // without a request, which also refills the in-memory map after a restart.
                File cacheFile = new File(cacheDir, materialKey + ".png");
                if (cacheFile.exists()) {
                    // Already cached
                    String localUrl = cacheBaseUrl + "/" + materialKey + ".png";
                    IMAGE_FILE_CACHE.put(materialKey, localUrl);
                    return;
                }
                
                // Download from source
                URL url = new URL(sourceUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Five-second connect and read timeouts bound each download, and a fixed
                // User-Agent header is sent with the request.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("User-Agent", "GlobalMarketplace/1.0");
                
                int responseCode = conn.getResponseCode();
                // Only 2xx responses are saved. Other status codes are logged at fine level and
                // nothing is cached, so a later call tries again.
                if (responseCode >= 200 && responseCode < 300) {
                    // The download goes to its own temporary file, which is moved into place only
                    // when complete, so a failed or concurrent download never leaves a partial
                    // file under the cached name.
                    File part = File.createTempFile(materialKey, ".part", cacheDir);
                    try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = in.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                        }
                        // A body that ends before its announced length is incomplete too.
                        if (conn.getContentLengthLong() >= 0 && part.length() != conn.getContentLengthLong()) throw new java.io.IOException("incomplete download");
                    } catch (java.io.IOException e) {
                        part.delete();
                        throw e;
                    }
                    // REPLACE_EXISTING lets a concurrent download of the same key overwrite the
                    // finished file instead of failing the move.
                    java.nio.file.Files.move(part.toPath(), cacheFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    
                    String localUrl = cacheBaseUrl + "/" + materialKey + ".png";
                    IMAGE_FILE_CACHE.put(materialKey, localUrl);
                } else {
                    try {
                        GlobalMarketplacePlugin.getInstance().getLogger().fine("Bedrock image: failed to download " + sourceUrl + " (HTTP " + responseCode + ")");
                    } catch (Throwable ignored) {}
                }
                conn.disconnect();
            } catch (Throwable ex) {
                try {
                    // Any error, including an incomplete body, is logged as a warning and leaves
                    // both caches unchanged for this key.
                    GlobalMarketplacePlugin.getInstance().getLogger().warning("Bedrock image: error caching " + materialKey + ": " + ex.getMessage());
                } catch (Throwable ignored) {}
            }
        });
    }
    
    /**
     * Sends a HEAD request with 1.5-second connect and read timeouts. Only a 2xx status counts as
     * existing; any exception, including a timeout or a malformed URL, counts as missing, and the
     * connection is closed in every case.
     */
    private static boolean urlExists(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(1500);
            conn.setReadTimeout(1500);
            int code = conn.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
