/*
 * Starts the marketplace plugin on a Bukkit server. onEnable merges config.yml and messages.yml
 * against the bundled copies, chooses an economy adapter, and builds one of two repository sets:
 * MySQL-backed or JSON-file-backed. It then joins those repositories, optional Redis locks and
 * optional Discord webhooks into MarketplaceService and TradeService, and registers commands,
 * listeners and a 30-second async expiry timer. Other classes reach these services through the
 * static instance, which is set first. The msg methods resolve keys from messages.yml, falling
 * back to the jar defaults. onDisable stops only those components that were actually created.
 */
package org.braretec.globalMarketplace;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.braretec.globalMarketplace.economy.EconomyAdapter;
import org.braretec.globalMarketplace.economy.EconomyService;
import org.braretec.globalMarketplace.listeners.CreationListener;
import org.braretec.globalMarketplace.listeners.ItemValueListener;
import org.braretec.globalMarketplace.listeners.JoinListener;
import org.braretec.globalMarketplace.listeners.SearchListener;
import org.braretec.globalMarketplace.service.ItemValueService;
import org.braretec.globalMarketplace.service.MarketplaceService;
import org.braretec.globalMarketplace.service.TradeService;
import org.braretec.globalMarketplace.session.MoneyInputSessionManager;
import org.braretec.globalMarketplace.storage.DatabaseManager;
import org.braretec.globalMarketplace.storage.MigrationRunner;
import org.braretec.globalMarketplace.sync.RedisSync;

/**
 * Holds the singleton and the long-lived services. A field stays null when its feature is disabled
 * or its setup fails, so code calling the getters has to handle null, e.g. getEconomyService
 * without an economy plugin.
 */
public class GlobalMarketplacePlugin extends JavaPlugin {
    /**
     * Assigned at the very start of onEnable, so getInstance returns null if it is called before
     * the plugin is enabled.
     */
    private static GlobalMarketplacePlugin instance;
    /**
     * Null when neither VaultUnlocked nor Vault supplied an economy provider; economyService is
     * then left null as well.
     */
    private EconomyAdapter economyAdapter;
    /**
     * Created only when database.type is mysql. It stays null with file storage, and onDisable
     * closes it only when set.
     */
    private DatabaseManager database;
    private RedisSync redisSync;
    /**
     * Kept apart from the local lockProvider in onEnable so onDisable can close the Redis
     * connection. It is non-null only when redis.locks.enabled is true and construction succeeded.
     */
    private org.braretec.globalMarketplace.sync.RedisLockProvider redisLocks;
    private EconomyService economyService;
    private MarketplaceService marketplaceService;
    private TradeService tradeService;
    /**
     * Null when no configured webhook has a non-empty url. rebuildDiscordServiceFromConfig
     * replaces it as a whole and passes the new value to marketplaceService.
     */
    private org.braretec.globalMarketplace.integrations.DiscordWebhookService discordService;
    private ItemValueService itemValueService;
    private org.braretec.globalMarketplace.integrations.ImageCacheServer imageCacheServer;

    // Centralized messages
    private FileConfiguration messages;
    /**
     * Prefix with colour codes already translated, prepended to each msg result. It is empty when
     * neither the user file nor the defaults define prefix, and null only before the first
     * reloadMessages.
     */
    private String messagePrefix;

    // Messages.yml watcher (detect external changes without reload command or startup race)
    private long messagesFileLastModified = -1L;
    /**
     * Scheduler id of the pending one-shot messages check, or -1 when none is pending. onDisable
     * uses it to cancel a check that has not yet fired.
     */
    private int messagesWatcherTaskId = -1;

    public static GlobalMarketplacePlugin getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        // Published before anything else so that commands, listeners and services constructed
        // later in this method can reach the plugin through getInstance.
        instance = this;
        // Copies the bundled config.yml only when no file exists, so the merge that follows sees
        // either a fresh copy or the user's older file.
        saveDefaultConfig();
        // Auto-merge missing config keys from bundled defaults before reading configuration
        try {
            // Runs before any getConfig read, so keys newly added to the jar's config are on disk
            // for the rest of onEnable. A failure is only logged, and enabling continues with the
            // file unchanged.
            checkAndMergeConfig();
        } catch (Exception e) {
            getLogger().warning("Config merge failed: " + e.getMessage());
        }
        // Ensure messages file (language) exists
    saveResource("messages.yml", false);
    // Also ensure GUI template exists
    saveResource("gui/default.yml", false);
        // Auto-merge messages.yml to add any missing keys from bundled defaults
        try {
            // When this merge updates the file it calls reloadMessages itself. The unconditional
            // reload after it covers the common case where the versions already match and nothing
            // is merged.
            checkAndMergeMessages();
        } catch (Exception e) {
            getLogger().warning("Messages merge failed: " + e.getMessage());
        }
        reloadMessages();

        // Start a watcher to reload messages.yml if it changes while running
    startMessagesWatcher();

        // Setup economy first (supports Vault and VaultUnlocked)
        setupEconomy();
        // EconomyService is built only with a provider. Otherwise economyService stays null and is
        // passed as null to MarketplaceService and TradeService.
        if (economyAdapter != null) {
            economyService = new EconomyService(economyAdapter);
            getLogger().info("Economy provider: " + economyAdapter.getProviderName());
        }

        // Determine storage backend
        String storageType = getConfig().getString("database.type", "file").toLowerCase();
        // This one flag decides both whether a database pool is opened and which repository
        // implementations are built.
        final boolean useMySql = storageType.equals("mysql");
        
        // Database initialization (only if using MySQL)
        if (useMySql) {
            try {
                // initDatabase reads the connection and pool settings. A failure there or in the
                // migrations disables the plugin and returns, so no service, command, listener or
                // timer is set up.
                initDatabase();
                // Run schema migrations when using MySQL
                MigrationRunner.runMigrations(database);
            } catch (Exception e) {
                getLogger().severe("Failed to initialize database: " + e.getMessage());
                e.printStackTrace();
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
        } else if (!storageType.equals("file")) {
            // Any other value, e.g. sqlite, stops enabling here instead of falling back to file
            // storage.
            getLogger().severe("Unknown storage type: " + storageType + ". Valid options: mysql, file");
            getServer().getPluginManager().disablePlugin(this);
            return;
        } else {
            getLogger().info("Using file-based storage backend (JSON). Initializing repositories...");
        }

        // Repositories (clean switchover: MySQL Jdbc* XOR File* implementations)
        org.braretec.globalMarketplace.repo.ListingRepository listingRepo;
        // Each of these locals is assigned in both branches that follow, and the file branch
        // returns on failure. Java's definite-assignment rule is therefore met when the services
        // are constructed.
        org.braretec.globalMarketplace.repo.BalanceRepository balanceRepo;
        org.braretec.globalMarketplace.repo.TransactionLog txLog;
        org.braretec.globalMarketplace.repo.DeliveryQueue deliveryQueue;
        org.braretec.globalMarketplace.dao.LockProvider lockProvider;
        if (useMySql) {
            // The five DAOs all share the single DatabaseManager pool that initDatabase opened.
            org.braretec.globalMarketplace.dao.ListingDao listingDao = new org.braretec.globalMarketplace.dao.ListingDao(database);
            org.braretec.globalMarketplace.dao.BalanceDao balanceDao = new org.braretec.globalMarketplace.dao.BalanceDao(database);
            org.braretec.globalMarketplace.dao.TransactionDao transactionDao = new org.braretec.globalMarketplace.dao.TransactionDao(database);
            org.braretec.globalMarketplace.dao.DeliveryDao deliveryDao = new org.braretec.globalMarketplace.dao.DeliveryDao(database);
            org.braretec.globalMarketplace.dao.LockDao lockDao = new org.braretec.globalMarketplace.dao.LockDao(database);
            listingRepo = new org.braretec.globalMarketplace.repo.adapters.JdbcListingRepository(listingDao);
            balanceRepo = new org.braretec.globalMarketplace.repo.adapters.JdbcBalanceRepository(balanceDao);
            // Ensure data/ exists for supplemental file storage when in MySQL mode
            try { if (!getDataFolder().exists()) { getDataFolder().mkdirs(); } } catch (Exception ignored) {}
            // Base directory for the JSON transaction mirror that runs alongside the database log.
            java.nio.file.Path dataPath = getDataFolder().toPath();
            // Mirror transactions into JSON too
            org.braretec.globalMarketplace.repo.TransactionLog dbTx = new org.braretec.globalMarketplace.repo.adapters.JdbcTransactionLog(transactionDao);
            org.braretec.globalMarketplace.repo.TransactionLog fileTx;
            try {
                // If the JSON log cannot be opened, the failure only warns and MySQL storage
                // carries on without the mirror; fileTx then points at dbTx so the composite can
                // detect this by identity.
                fileTx = new org.braretec.globalMarketplace.storage.file.FileTransactionLog(dataPath.resolve("transactions.json"));
            } catch (Exception e) {
                getLogger().warning("Failed to init file transaction log: " + e.getMessage());
                fileTx = dbTx; // fallback
            }
            // The JDBC log is listed first, followed by the JSON mirror; without the mirror it is
            // listed once, so each transaction is written once.
            txLog = new org.braretec.globalMarketplace.repo.adapters.CompositeTransactionLog(fileTx == dbTx ? java.util.List.of(dbTx) : java.util.Arrays.asList(dbTx, fileTx));
            deliveryQueue = new org.braretec.globalMarketplace.repo.adapters.JdbcDeliveryQueue(deliveryDao);
            // LockDao also serves as the LockProvider, so in MySQL mode locks are kept in the
            // database unless Redis locks replace them.
            lockProvider = lockDao;
        } else {
            // File-backed local storage (data/*.json)
            try {
                // Any exception from creating the folder or constructing a file repository
                // disables the plugin and returns before the services are built.
                if (!getDataFolder().exists()) { getDataFolder().mkdirs(); }
                java.nio.file.Path data = getDataFolder().toPath();
                listingRepo = new org.braretec.globalMarketplace.storage.file.FileListingRepository(data.resolve("listings.json"));
                balanceRepo = new org.braretec.globalMarketplace.storage.file.FileBalanceRepository(data.resolve("balances.json"));
                deliveryQueue = new org.braretec.globalMarketplace.storage.file.FileDeliveryQueue(data.resolve("deliveries.json"));
                txLog = new org.braretec.globalMarketplace.storage.file.FileTransactionLog(data.resolve("transactions.json"));
                // The lock provider for file mode. The Redis block that follows may still replace
                // it.
                lockProvider = new org.braretec.globalMarketplace.storage.file.InMemoryLockProvider();
            } catch (Exception e) {
                getLogger().severe("Failed to initialize file-based storage: " + e.getMessage());
                e.printStackTrace();
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
        }

        // Optional Redis-based distributed lock provider for shared locking across servers
        if (getConfig().getBoolean("redis.locks.enabled", false)) {
            // Host, port and password are the same keys the Redis sync settings read later; only
            // keyPrefix is specific to locks.
            String rHost = getConfig().getString("redis.host", "localhost");
            int rPort = getConfig().getInt("redis.port", 6379);
            String rPass = getConfig().getString("redis.password", "");
            String keyPrefix = getConfig().getString("redis.locks.keyPrefix", "gmarket:lock:");
            try {
                // The chained assignment keeps a reference in redisLocks for onDisable. If the
                // constructor throws, neither variable changes, so lockProvider keeps its JDBC or
                // file value.
                lockProvider = redisLocks = new org.braretec.globalMarketplace.sync.RedisLockProvider(rHost, rPort, rPass, keyPrefix);
                getLogger().info("Using Redis-based distributed locks at " + rHost + ":" + rPort);
            } catch (Exception e) {
                getLogger().severe("Failed to initialize Redis lock provider: " + e.getMessage());
                // keep lockProvider from JDBC/file (fail-safe)
            }
        }

        // Discord webhook service (optional)
        java.util.List<org.braretec.globalMarketplace.integrations.DiscordWebhookService.Webhook> hooks = new java.util.ArrayList<>();
        // One try covers the whole list. An entry that throws past the inner catches ends parsing,
        // but webhooks already added to hooks are kept and still enabled.
        try {
            // discord.webhooks must be a YAML list of maps; list items of any other shape are
            // skipped.
            if (getConfig().isList("discord.webhooks")) {
                for (Object o : getConfig().getList("discord.webhooks")) {
                    if (!(o instanceof java.util.Map)) continue;
                    @SuppressWarnings("unchecked")
                    java.util.Map<String, Object> m = (java.util.Map<String, Object>) o;
                    String name = asString(m.get("name"));
                    String url = asString(m.get("url"));
                    // getOrDefault applies only when the key is absent. An explicit null username
                    // reaches asString and becomes null.
                    String username = asString(m.getOrDefault("username", "GlobalMarket"));
                    String avatar = asString(m.getOrDefault("avatar_url", ""));
                    java.util.List<String> mentions = new java.util.ArrayList<>();
                    Object ment = m.get("mentions");
                    // Each non-null list item is stringified, so numeric entries in YAML are kept
                    // as text.
                    if (ment instanceof java.util.List) for (Object it : (java.util.List<?>) ment) if (it != null) mentions.add(String.valueOf(it));
                    String threadId = asString(m.get("thread_id"));
                    java.util.Set<org.braretec.globalMarketplace.integrations.DiscordWebhookService.EventType> events = new java.util.HashSet<>();
                    Object ev = m.get("events");
                    if (ev instanceof java.util.List) {
                        for (Object e : (java.util.List<?>) ev) {
                            if (e == null) continue;
                            // Event names are matched case-insensitively through Locale.ROOT
                            // upper-casing. Unknown names are dropped silently, and a missing list
                            // leaves events empty.
                            try { events.add(org.braretec.globalMarketplace.integrations.DiscordWebhookService.EventType.valueOf(e.toString().toUpperCase(java.util.Locale.ROOT))); } catch (IllegalArgumentException ignore) {}
                        }
                    }
                    // Null means the key was absent or not a boolean, which keeps "not set"
                    // distinct from an explicit false.
                    Boolean formatEmbed = null; Boolean formatContent = null;
                    Object fmtObj = m.get("format");
                    if (fmtObj instanceof java.util.Map) {
                        Object fe = ((java.util.Map<?,?>) fmtObj).get("embed");
                        Object fc = ((java.util.Map<?,?>) fmtObj).get("content");
                        if (fe instanceof Boolean) formatEmbed = (Boolean) fe;
                        if (fc instanceof Boolean) formatContent = (Boolean) fc;
                    }
                    java.util.Map<org.braretec.globalMarketplace.integrations.DiscordWebhookService.EventType, Integer> colors = new java.util.HashMap<>();
                    Object colObj = m.get("colors");
                    if (colObj instanceof java.util.Map) {
                        for (java.util.Map.Entry<?,?> en : ((java.util.Map<?,?>) colObj).entrySet()) {
                            if (en.getKey() == null || en.getValue() == null) continue;
                            try {
                                org.braretec.globalMarketplace.integrations.DiscordWebhookService.EventType et = org.braretec.globalMarketplace.integrations.DiscordWebhookService.EventType.valueOf(en.getKey().toString().toUpperCase(java.util.Locale.ROOT));
                                String vs = en.getValue().toString().trim();
                                if (vs.startsWith("#")) vs = vs.substring(1);
                                // After an optional leading #, exactly six hex digits are parsed
                                // in base 16, e.g. #FF8800 gives 16746496; anything else is parsed
                                // as decimal. A six-digit decimal such as 123456 is therefore read
                                // as hex, giving 1193046. Unparsable values and unknown event keys
                                // are skipped by the catch.
                                int rgb = vs.matches("[0-9A-Fa-f]{6}") ? Integer.parseInt(vs, 16) : Integer.parseInt(vs);
                                colors.put(et, rgb);
                            } catch (Exception ignore) {}
                        }
                    }
                    // An empty map becomes null, so the Webhook receives null rather than an empty
                    // map when no valid colour was given.
                    if (colors.isEmpty()) colors = null;
                    java.util.Map<org.braretec.globalMarketplace.integrations.DiscordWebhookService.EventType, String> cooldowns = new java.util.HashMap<>();
                    Object cdObj = m.get("cooldowns");
                    if (cdObj instanceof java.util.Map) {
                        for (java.util.Map.Entry<?,?> en : ((java.util.Map<?,?>) cdObj).entrySet()) {
                            if (en.getKey() == null || en.getValue() == null) continue;
                            try {
                                org.braretec.globalMarketplace.integrations.DiscordWebhookService.EventType et = org.braretec.globalMarketplace.integrations.DiscordWebhookService.EventType.valueOf(en.getKey().toString().toUpperCase(java.util.Locale.ROOT));
                                // Cooldown values are stored as raw text and are not validated
                                // here; only the event key must name a known EventType.
                                cooldowns.put(et, en.getValue().toString());
                            } catch (Exception ignore) {}
                        }
                    }
                    if (cooldowns.isEmpty()) cooldowns = null;
                    // Entries without a url are dropped. A missing name falls back to webhook.
                    if (url != null && !url.isEmpty()) {
                        hooks.add(new org.braretec.globalMarketplace.integrations.DiscordWebhookService.Webhook(name != null ? name : "webhook", url, events, username, avatar, mentions, threadId, formatEmbed, formatContent, colors, cooldowns));
                    }
                }
            }
        } catch (Exception e) {
            getLogger().warning("Failed to parse discord.webhooks: " + e.getMessage());
        }
        // With no usable webhook, discordService stays null, and that null is what
        // MarketplaceService receives.
        if (!hooks.isEmpty()) {
            discordService = new org.braretec.globalMarketplace.integrations.DiscordWebhookService(hooks);
            getLogger().info("Discord webhooks enabled: " + hooks.size());
        }

        // Optional automatic payouts toggle
        final boolean autoPayoutEnabled = getConfig().getBoolean("payout.auto", false);

    // Both services receive the same balanceRepo instance, so marketplace and trade balances go
    // through one store.
    marketplaceService = new MarketplaceService(listingRepo, balanceRepo, txLog, economyService, deliveryQueue, lockProvider, discordService, autoPayoutEnabled);
    tradeService = new TradeService(balanceRepo, economyService);
        
        // Load server-owned listings from config if present
        marketplaceService.loadServerListings(getConfig());

        // Initialize item value service
        boolean itemValueEnabled = getConfig().getBoolean("item-value.enabled", false);
        String itemValueFormat = getConfig().getString("item-value.format", "&7Value: &a${value}");
        int minSales = getConfig().getInt("item-value.min-sales", 3);
        int recentSalesLimit = getConfig().getInt("item-value.recent-sales-limit", 10);
        boolean autoUpdateOnInventoryOpen = getConfig().getBoolean("item-value.auto-update-on-inventory-open", false);
        // Built whatever the flag says, so getItemValueService is non-null after a successful
        // enable. Only the listener registration depends on itemValueEnabled.
        itemValueService = new ItemValueService(listingRepo, itemValueEnabled, itemValueFormat, minSales, recentSalesLimit);
        if (itemValueEnabled) {
            getLogger().info("Item value display enabled (min sales: " + minSales + ", auto-update: " + autoUpdateOnInventoryOpen + ")");
        }

        // Initialize Redis sync if enabled
        if (getConfig().getBoolean("redis.enabled", false)) {
            String rHost = getConfig().getString("redis.host", "localhost");
            int rPort = getConfig().getInt("redis.port", 6379);
            String rPass = getConfig().getString("redis.password", "");
            String rChannel = getConfig().getString("redis.channel", "gmarket-sync");
            // A separate connection from the lock provider, sharing only the host, port and
            // password settings. It is started immediately and stopped in onDisable.
            redisSync = new RedisSync(rHost, rPort, rPass, rChannel);
            redisSync.start();
            getLogger().info("Redis sync enabled on channel '" + rChannel + "'.");
        }

        // Register command
        if (getCommand("gmarket") != null) {
            // One instance acts as both executor and tab completer, so both roles share its state.
            org.braretec.globalMarketplace.commands.GMarketCommand gmarketCmd = new org.braretec.globalMarketplace.commands.GMarketCommand();
            getCommand("gmarket").setExecutor(gmarketCmd);
            getCommand("gmarket").setTabCompleter(gmarketCmd);
            
            org.braretec.globalMarketplace.commands.TradeCommand tradeCommand = new org.braretec.globalMarketplace.commands.TradeCommand();
            getCommand("trade").setExecutor(tradeCommand);
            getCommand("trade").setTabCompleter(tradeCommand);
        } else {
            getLogger().warning("Command 'gmarket' not found in plugin.yml");
        }

        // Listeners
    getServer().getPluginManager().registerEvents(new org.braretec.globalMarketplace.ui.GuiListener(), this);
    getServer().getPluginManager().registerEvents(new CreationListener(), this);
        getServer().getPluginManager().registerEvents(new JoinListener(), this);
        getServer().getPluginManager().registerEvents(new SearchListener(), this);
        // The shared MoneyInputSessionManager instance is registered rather than a new one. Events
        // therefore reach the same object that other code obtains through get().
        getServer().getPluginManager().registerEvents(MoneyInputSessionManager.get(), this);
        
        // Register item value listener if enabled
        if (itemValueEnabled) {
            // Registered only when item values are enabled. The auto-update flag is passed to the
            // listener itself.
            getServer().getPluginManager().registerEvents(new ItemValueListener(itemValueService, autoUpdateOnInventoryOpen), this);
        }

        // Start expiration checker for marketplace
        long periodTicks = 20L * 30; // every 30 seconds (30 * 20 ticks)
        // Schedule async to avoid any risk of blocking the main thread
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            // Exceptions are caught so the timer keeps its schedule; a failing pass is logged.
            try {
                if (marketplaceService != null) {
                    // The returned counts only drive the fine-level log line, so an idle pass logs
                    // nothing.
                    int a = marketplaceService.processExpiredAuctions(50);
                    int b = marketplaceService.processExpiredListings(100);
                    if (a + b > 0) getLogger().fine("Processed expirations - auctions: " + a + ", listings: " + b);
                }
                // Also cleanup expired trade requests
                if (tradeService != null) {
                    // Runs in the same pass as the marketplace expiry, and is reached only if
                    // those calls did not throw.
                    tradeService.cleanupExpiredRequests();
                }
            } catch (Exception e) {
                getLogger().warning("Expiration pass failed: " + e.getMessage());
            }
        }, periodTicks, periodTicks);

        // Start image cache server if enabled
        if (getConfig().getBoolean("geyser.images.cache.enabled", true)) {
            int port = getConfig().getInt("geyser.images.cache.port", 8766);
            try {
                imageCacheServer = new org.braretec.globalMarketplace.integrations.ImageCacheServer(port);
                imageCacheServer.start();
            } catch (Exception e) {
                getLogger().warning("Failed to start image cache server: " + e.getMessage());
                getLogger().warning("Image caching will be disabled. Check if port " + port + " is available.");
            }
        }

        getLogger().info("GlobalMarketplace enabled. Economy=" + (economyAdapter != null ? economyAdapter.getProviderName() : "None"));
    }

    @Override
    public void onDisable() {
        // Stop messages watcher if it was scheduled
        if (messagesWatcherTaskId != -1) {
            // Cancels the delayed messages check only if it has not fired yet, then marks it gone.
            try { getServer().getScheduler().cancelTask(messagesWatcherTaskId); } catch (Exception ignored) {}
            messagesWatcherTaskId = -1;
        }
        // Stop image cache server
        if (imageCacheServer != null) {
            // Each optional component is stopped only if it was created. These first three swallow
            // exceptions so that a failing stop does not skip the later ones.
            try { imageCacheServer.stop(); } catch (Exception ignored) {}
        }
        // Shutdown Discord service if running
        if (discordService != null) {
            try { discordService.shutdown(); } catch (Exception ignored) {}
        }
        if (database != null) {
            // The database is non-null only in MySQL mode, where closing it releases the pool that
            // the DAOs shared.
            database.close();
        }
        if (redisSync != null) {
            redisSync.stop();
        }
        if (redisLocks != null) {
            redisLocks.close();
        }
        getLogger().info("GlobalMarketplace disabled.");
    }

    public EconomyService getEconomyService() {
        return economyService;
    }

    public MarketplaceService getMarketplaceService() {
        return marketplaceService;
    }

    public TradeService getTradeService() {
        return tradeService;
    }

    public ItemValueService getItemValueService() {
        return itemValueService;
    }

    public org.braretec.globalMarketplace.integrations.ImageCacheServer getImageCacheServer() {
        return imageCacheServer;
    }

    // --- Messages API ---
    public String msg(String key, java.util.Map<String, String> placeholders) {
        // Lookup order is the user's messages.yml, then the jar defaults layered onto it, then the
        // key itself. A missing key therefore shows as its own path, e.g. market.sold, instead of
        // a blank line.
        String raw = null;
        if (messages != null) {
            // Try user file first
            raw = messages.getString(key);
            // Fallback to bundled defaults (if user file lacks key)
            if (raw == null && messages.getDefaults() != null) {
                raw = messages.getDefaults().getString(key);
            }
        }
        if (raw == null) raw = key; // last resort: show key for diagnosis

        // Placeholders appear as %name% in messages; e.g. a map entry amount=5 turns "Paid
        // %amount%" into "Paid 5". Substitution happens before colour translation, so & codes
        // inside placeholder values are translated too.
        if (placeholders != null) {
            for (java.util.Map.Entry<String, String> entry : placeholders.entrySet()) {
                raw = raw.replace("%" + entry.getKey() + "%", entry.getValue());
            }
        }
        // The prefix was already translated when loaded, so only the message body is translated
        // here. Before the first reloadMessages, no prefix is added.
        return (messagePrefix != null ? messagePrefix : "") + ChatColor.translateAlternateColorCodes('&', raw);
    }

    public String msg(String key) {
        // Passes an empty map, so any %...% text in the message stays literal.
        return msg(key, Collections.emptyMap());
    }

    /**
     * Builds a new configuration from disk and swaps it in with one field assignment, so msg sees
     * either the old set or the new one in full. It also recomputes the prefix and stores the file
     * timestamp used by the delayed check.
     */
    public void reloadMessages() {
        // Always ensure messages.yml exists on disk (will not overwrite)
        saveResource("messages.yml", false);

        // Load the user's file and, if available, layer in bundled defaults so missing keys
        // automatically fall back to jar values without overwriting the user's file.
        File file = new File(getDataFolder(), "messages.yml");
        // Bukkit's loader logs a malformed file and returns an empty configuration, in which case
        // every key falls back to the bundled defaults.
        org.bukkit.configuration.file.YamlConfiguration user = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file);

        java.io.InputStream defStream = getResource("messages.yml");
        if (defStream != null) {
            org.bukkit.configuration.file.YamlConfiguration defCfg = org.bukkit.configuration.file.YamlConfiguration
                    .loadConfiguration(new java.io.InputStreamReader(defStream, java.nio.charset.StandardCharsets.UTF_8));
            user.setDefaults(defCfg);
            // Defaults act only as a read-time fallback; they are not copied into the user's
            // configuration or written out by a later save.
            user.options().copyDefaults(false);
        }

        messages = user;

        String pref = messages.getString("prefix");
        if (pref == null && messages.getDefaults() != null) {
            pref = messages.getDefaults().getString("prefix", "");
        }
        // An absent prefix becomes an empty string rather than null.
        messagePrefix = ChatColor.translateAlternateColorCodes('&', pref != null ? pref : "");

        // Update last modified marker for watcher
        try { messagesFileLastModified = file.lastModified(); } catch (Exception ignored) {}
    }

    /**
     * Records the file's timestamp, then schedules a single main-thread check 100 ticks later that
     * merges and reloads messages.yml if the file changed in between. It does not repeat, so later
     * edits are picked up only when reloadMessages runs again.
     */
    private void startMessagesWatcher() {
        // Delayed check: do a one-time check ~ 5 seconds after startup and auto-reload if changed.
        try {
            File file = new File(getDataFolder(), "messages.yml");
            // The baseline is taken at scheduling time, so an edit made between now and the check
            // counts as a change.
            messagesFileLastModified = file.exists() ? file.lastModified() : -1L;
            long delayTicks = 100L; // ~5 seconds after startup
            messagesWatcherTaskId = getServer().getScheduler().scheduleSyncDelayedTask(this, () -> {
                try {
                    File f = new File(getDataFolder(), "messages.yml");
                    long lm = f.exists() ? f.lastModified() : -1L;
                    // Requiring lm > 0 ignores a deleted file (-1) and a zero timestamp. Any other
                    // difference, earlier or later, counts as a change.
                    if (lm > 0L && lm != messagesFileLastModified) {
                        messagesFileLastModified = lm;
                        // The merge runs first so that new jar keys are added to an edited file as
                        // well. A failed merge is logged and the reload still goes ahead.
                        try { checkAndMergeMessages(); } catch (Exception ex) { getLogger().warning("Messages merge failed: " + ex.getMessage()); }
                        reloadMessages();
                        getLogger().info("messages.yml changed after startup; reloaded.");
                    }
                } catch (Throwable ignored) {}
                // Reset after running, so onDisable does not try to cancel a task that has already
                // finished.
                messagesWatcherTaskId = -1; // one-shot
            }, delayTicks);
        } catch (Exception e) {
            getLogger().warning("Failed to schedule messages.yml delayed check: " + e.getMessage());
        }
    }

    /**
     * VaultUnlocked is tried before classic Vault, and the first adapter that succeeds sets
     * economyAdapter. If both return false, it stays null.
     */
    private void setupEconomy() {
        // Try VaultUnlocked first (supports multiple currencies and BigDecimal)
        if (setupVaultUnlocked()) {
            getLogger().info("Using VaultUnlocked for economy operations (multi-currency & BigDecimal support enabled)");
            return;
        }
        
        // Fall back to classic Vault
        if (setupVault()) {
            getLogger().info("Using classic Vault for economy operations");
            return;
        }
        
        getLogger().warning("No economy provider found. Please install VaultUnlocked or Vault with an economy plugin.");
    }
    
    /**
     * Returns false early when the VaultUnlocked plugin is absent. The service class is looked up
     * by name, so a missing API raises ClassNotFoundException, which this method turns into false.
     */
    private boolean setupVaultUnlocked() {
        // Check if VaultUnlocked plugin is present
        if (Bukkit.getPluginManager().getPlugin("VaultUnlocked") == null) {
            return false;
        }
        
        try {
            org.bukkit.plugin.RegisteredServiceProvider<?> rsp = getServer().getServicesManager()
                    .getRegistration(Class.forName("net.milkbowl.vault2.economy.Economy"));
            // The plugin is present, but no economy plugin has registered a provider under the
            // VaultUnlocked interface.
            if (rsp == null) {
                getLogger().warning("VaultUnlocked found but no Economy provider registered.");
                return false;
            }
            
            Object provider = rsp.getProvider();
            // A provider of an unexpected type is rejected without an adapter being created.
            if (!(provider instanceof net.milkbowl.vault2.economy.Economy)) {
                return false;
            }
            
            net.milkbowl.vault2.economy.Economy vaultEconomy = (net.milkbowl.vault2.economy.Economy) provider;
            economyAdapter = new org.braretec.globalMarketplace.economy.VaultUnlockedAdapter(vaultEconomy);
            return true;
            
        } catch (ClassNotFoundException e) {
            // VaultUnlocked classes not available
            getLogger().fine("VaultUnlocked classes not found, skipping.");
            return false;
        } catch (Exception e) {
            getLogger().warning("Error setting up VaultUnlocked: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * The same steps as setupVaultUnlocked, applied to the classic Vault economy interface and its
     * adapter. It runs only after VaultUnlocked setup returned false.
     */
    private boolean setupVault() {
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        
        try {
            org.bukkit.plugin.RegisteredServiceProvider<?> rsp = getServer().getServicesManager()
                    .getRegistration(Class.forName("net.milkbowl.vault.economy.Economy"));
            if (rsp == null) {
                getLogger().warning("Vault found but no Economy provider registered.");
                return false;
            }
            
            Object provider = rsp.getProvider();
            if (!(provider instanceof net.milkbowl.vault.economy.Economy)) {
                return false;
            }
            
            net.milkbowl.vault.economy.Economy vaultEconomy = (net.milkbowl.vault.economy.Economy) provider;
            economyAdapter = new org.braretec.globalMarketplace.economy.VaultEconomyAdapter(vaultEconomy);
            return true;
            
        } catch (ClassNotFoundException e) {
            // Vault classes not available
            getLogger().fine("Vault classes not found, skipping.");
            return false;
        } catch (Exception e) {
            getLogger().warning("Error setting up Vault: " + e.getMessage());
            return false;
        }
    }

    /**
     * Pool defaults are 10 connections at most, 2 idle and a 30000 ms connection timeout. An
     * exception from the constructor propagates to onEnable, which logs it and disables the
     * plugin.
     */
    private void initDatabase() {
        String host = getConfig().getString("database.host", "localhost");
        int port = getConfig().getInt("database.port", 3306);
        String dbName = getConfig().getString("database.database", "global_marketplace");
        String user = getConfig().getString("database.username", "root");
        String pass = getConfig().getString("database.password", "");
        int maxPool = getConfig().getInt("database.pool.maximumPoolSize", 10);
        int minIdle = getConfig().getInt("database.pool.minimumIdle", 2);
        long timeout = getConfig().getLong("database.pool.connectionTimeout", 30000);

        database = new DatabaseManager(host, port, dbName, user, pass, maxPool, minIdle, timeout);
    }

    public EconomyAdapter getEconomyAdapter() {
        return economyAdapter;
    }
    public DatabaseManager getDatabase() {
        return database;
    }

    // --- Discord/config parsing helpers ---
    private String asString(Object o) { return o == null ? null : String.valueOf(o); }

    // --- Config auto-merge with versioning and backups ---
    private static final int CONFIG_VERSION = 10; // Bump when config schema changes
    /**
     * Both constants are used only as fallbacks when the bundled file lacks its version key. The
     * version written to disk is the bundled file's own number.
     */
    private static final int MESSAGES_VERSION = 2; // Bump when messages keys are added/changed in jar

    /**
     * Upgrades config.yml only when its config-version is below the bundled one. It backs up the
     * file, adds missing keys recursively without touching existing values, stamps the new
     * version, saves and reloads. A file without config-version counts as version 0, so it is
     * merged whenever the bundled version is above 0.
     */
    private void checkAndMergeConfig() throws Exception {
        File configFile = new File(getDataFolder(), "config.yml");
        if (!configFile.exists()) return; // saveDefaultConfig already created it

        org.bukkit.configuration.file.YamlConfiguration current = org.bukkit.configuration.file.YamlConfiguration
                .loadConfiguration(new java.io.InputStreamReader(new java.io.FileInputStream(configFile), java.nio.charset.StandardCharsets.UTF_8));
        int curVer = current.getInt("config-version", 0);

        // Load defaults from plugin resources
        java.io.InputStream defStream = getResource("config.yml");
        if (defStream == null) return; // can't merge without defaults
        org.bukkit.configuration.file.YamlConfiguration defCfg = org.bukkit.configuration.file.YamlConfiguration
                .loadConfiguration(new java.io.InputStreamReader(defStream, java.nio.charset.StandardCharsets.UTF_8));
        int defVer = defCfg.getInt("config-version", CONFIG_VERSION);

        // For example, a file at 8 with the jar at 10 is backed up as
        // backup/config-v8-<stamp>.yml, merged, and then gets config-version 10. A file at or
        // above the jar's version is left untouched.
        if (curVer >= defVer) {
            return; // no migration needed
        }

        // Backup existing config
        backupConfig(configFile, curVer);

        // Merge missing keys from defaults (do not overwrite existing user values)
        mergeSections(current, defCfg, "");
        // Update version marker
        current.set("config-version", defVer);
        // Saved before reloadConfig so that the plugin's in-memory config is read from the merged
        // file.
        current.save(configFile);
        // Reload in-memory configuration
        reloadConfig();
        getLogger().info("Config updated from version " + curVer + " to " + defVer + ". A backup was created.");
    }

    /**
     * Applies the same version-gated merge as checkAndMergeConfig to messages.yml, using
     * messages-version. It is called at startup and from the delayed check, and ends with
     * reloadMessages so msg sees the merged keys at once.
     */
    public void checkAndMergeMessages() throws Exception {
        File messagesFile = new File(getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) return; // saveResource handles first-run copy

        org.bukkit.configuration.file.YamlConfiguration current = org.bukkit.configuration.file.YamlConfiguration
                .loadConfiguration(new java.io.InputStreamReader(new java.io.FileInputStream(messagesFile), java.nio.charset.StandardCharsets.UTF_8));
        int curVer = current.getInt("messages-version", 0);

        java.io.InputStream defStream = getResource("messages.yml");
        if (defStream == null) return;
        org.bukkit.configuration.file.YamlConfiguration defCfg = org.bukkit.configuration.file.YamlConfiguration
                .loadConfiguration(new java.io.InputStreamReader(defStream, java.nio.charset.StandardCharsets.UTF_8));
        int defVer = defCfg.getInt("messages-version", MESSAGES_VERSION);

        if (curVer >= defVer) {
            return; // no migration needed
        }

        // The backup goes to backup/messages-v<version>-<stamp>.yml, named after the file as
        // config backups are, so the two never collide.
        backupConfig(messagesFile, curVer);

        // Merge missing keys from defaults
        mergeSections(current, defCfg, "");
        current.set("messages-version", defVer);
        current.save(messagesFile);
        reloadMessages();
        getLogger().info("Messages updated from version " + curVer + " to " + defVer + ". A backup was created.");
    }

    /**
     * Walks the defaults tree depth-first from pathPrefix, where an empty string means the root.
     * Each leaf the target has not set is copied, and a section missing from the target is created
     * before recursing. Example: defaults a.b=1 and a.c=2 with target a.b=5 give a.b=5 and a.c=2.
     * Lists are leaves, so a user's list is kept whole and never merged item by item.
     */
    private void mergeSections(org.bukkit.configuration.file.YamlConfiguration target,
                               org.bukkit.configuration.file.YamlConfiguration defaults,
                               String pathPrefix) {
        ConfigurationSection defSec = pathPrefix.isEmpty() ? defaults : defaults.getConfigurationSection(pathPrefix);
        if (defSec == null) return;
        for (String key : defSec.getKeys(false)) {
            String full = pathPrefix.isEmpty() ? key : pathPrefix + "." + key;
            // Values are read by full path from the root defaults, even though the keys were
            // listed from defSec.
            Object defVal = defaults.get(full);
            if (defVal instanceof ConfigurationSection) {
                if (target.get(full) == null) {
                    target.createSection(full);
                }
                mergeSections(target, defaults, full);
            } else {
                // An explicit user value, even false or an empty string, counts as set and is
                // kept.
                if (!target.isSet(full)) {
                    target.set(full, defVal);
                }
            }
        }
    }

    /**
     * Copies the file into backup/ as <name>-v<version>-<yyyyMMdd-HHmmss>.yml. Files.copy without
     * options fails if that name already exists, e.g. for two backups of one file within the same
     * second. Failures only warn, and the caller's merge still proceeds.
     */
    private void backupConfig(File configFile, int curVersion) {
        try {
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            File backupDir = new File(getDataFolder(), "backup");
            if (!backupDir.exists()) backupDir.mkdirs();
            // Strips only a trailing .yml, so config.yml becomes config.
            String base = configFile.getName().replaceFirst("\\.yml$", "");
            File backup = new File(backupDir, base + "-v" + curVersion + "-" + stamp + ".yml");
            java.nio.file.Files.copy(configFile.toPath(), backup.toPath());
        } catch (Exception e) {
            getLogger().warning("Failed to backup " + configFile.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Returns the current service, which rebuildDiscordServiceFromConfig may replace or set to
     * null at any time.
     */
    public org.braretec.globalMarketplace.integrations.DiscordWebhookService getDiscordService() { return discordService; }

    /**
     * Re-parse config.yml Discord section and (re)create/close the DiscordWebhookService, and hand
     * the new one (or null) to MarketplaceService. Call this after config reloads.
     */
    public synchronized void rebuildDiscordServiceFromConfig() {
        // Shutdown existing service if any
        if (discordService != null) {
            // The field is cleared first. marketplaceService is handed the replacement, or null,
            // only at the end of this method.
            try { discordService.shutdown(); } catch (Exception ignored) {}
            discordService = null;
        }
        java.util.List<org.braretec.globalMarketplace.integrations.DiscordWebhookService.Webhook> hooks = new java.util.ArrayList<>();
        // Parsing repeats the onEnable block entry by entry, so a new Webhook field or parsing
        // rule has to be added in both places.
        try {
            if (getConfig().isList("discord.webhooks")) {
                for (Object o : getConfig().getList("discord.webhooks")) {
                    if (!(o instanceof java.util.Map)) continue;
                    @SuppressWarnings("unchecked")
                    java.util.Map<String, Object> m = (java.util.Map<String, Object>) o;
                    String name = asString(m.get("name"));
                    String url = asString(m.get("url"));
                    String username = asString(m.getOrDefault("username", "GlobalMarket"));
                    String avatar = asString(m.getOrDefault("avatar_url", ""));
                    java.util.List<String> mentions = new java.util.ArrayList<>();
                    Object ment = m.get("mentions");
                    if (ment instanceof java.util.List) for (Object it : (java.util.List<?>) ment) if (it != null) mentions.add(String.valueOf(it));
                    String threadId = asString(m.get("thread_id"));
                    java.util.Set<org.braretec.globalMarketplace.integrations.DiscordWebhookService.EventType> events = new java.util.HashSet<>();
                    Object ev = m.get("events");
                    if (ev instanceof java.util.List) {
                        for (Object e : (java.util.List<?>) ev) {
                            if (e == null) continue;
                            try { events.add(org.braretec.globalMarketplace.integrations.DiscordWebhookService.EventType.valueOf(e.toString().toUpperCase(java.util.Locale.ROOT))); } catch (IllegalArgumentException ignore) {}
                        }
                    }
                    Boolean formatEmbed = null; Boolean formatContent = null;
                    Object fmtObj = m.get("format");
                    if (fmtObj instanceof java.util.Map) {
                        Object fe = ((java.util.Map<?,?>) fmtObj).get("embed");
                        Object fc = ((java.util.Map<?,?>) fmtObj).get("content");
                        if (fe instanceof Boolean) formatEmbed = (Boolean) fe;
                        if (fc instanceof Boolean) formatContent = (Boolean) fc;
                    }
                    java.util.Map<org.braretec.globalMarketplace.integrations.DiscordWebhookService.EventType, Integer> colors = new java.util.HashMap<>();
                    Object colObj = m.get("colors");
                    if (colObj instanceof java.util.Map) {
                        for (java.util.Map.Entry<?,?> en : ((java.util.Map<?,?>) colObj).entrySet()) {
                            if (en.getKey() == null || en.getValue() == null) continue;
                            try {
                                org.braretec.globalMarketplace.integrations.DiscordWebhookService.EventType et = org.braretec.globalMarketplace.integrations.DiscordWebhookService.EventType.valueOf(en.getKey().toString().toUpperCase(java.util.Locale.ROOT));
                                String vs = en.getValue().toString().trim();
                                if (vs.startsWith("#")) vs = vs.substring(1);
                                // The same colour rule as at enable: six hex digits after an
                                // optional # are read in base 16, anything else as decimal.
                                int rgb = vs.matches("[0-9A-Fa-f]{6}") ? Integer.parseInt(vs, 16) : Integer.parseInt(vs);
                                colors.put(et, rgb);
                            } catch (Exception ignore) {}
                        }
                    }
                    if (colors.isEmpty()) colors = null;
                    java.util.Map<org.braretec.globalMarketplace.integrations.DiscordWebhookService.EventType, String> cooldowns = new java.util.HashMap<>();
                    Object cdObj = m.get("cooldowns");
                    if (cdObj instanceof java.util.Map) {
                        for (java.util.Map.Entry<?,?> en : ((java.util.Map<?,?>) cdObj).entrySet()) {
                            if (en.getKey() == null || en.getValue() == null) continue;
                            try {
                                org.braretec.globalMarketplace.integrations.DiscordWebhookService.EventType et = org.braretec.globalMarketplace.integrations.DiscordWebhookService.EventType.valueOf(en.getKey().toString().toUpperCase(java.util.Locale.ROOT));
                                cooldowns.put(et, en.getValue().toString());
                            } catch (Exception ignore) {}
                        }
                    }
                    if (cooldowns.isEmpty()) cooldowns = null;
                    // As at enable, an entry without a url is dropped and a missing name becomes
                    // webhook.
                    if (url != null && !url.isEmpty()) {
                        hooks.add(new org.braretec.globalMarketplace.integrations.DiscordWebhookService.Webhook(name != null ? name : "webhook", url, events, username, avatar, mentions, threadId, formatEmbed, formatContent, colors, cooldowns));
                    }
                }
            }
        } catch (Exception e) {
            getLogger().warning("Failed to parse discord.webhooks: " + e.getMessage());
        }
        if (!hooks.isEmpty()) {
            discordService = new org.braretec.globalMarketplace.integrations.DiscordWebhookService(hooks);
            getLogger().info("Discord webhooks (re)initialized: " + hooks.size());
        } else {
            // Unlike onEnable, the empty case is logged and the null is stored explicitly, so the
            // shut-down service is not kept.
            discordService = null;
            getLogger().info("Discord webhooks disabled (no webhooks configured).");
        }
        // synchronized makes overlapping rebuilds run one at a time. The null check covers a call
        // made before onEnable created the marketplace service.
        if (marketplaceService != null) marketplaceService.setDiscordService(discordService);
    }
}
