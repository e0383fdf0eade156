// Stand-in server: a small Paper-like host for the plug-in (Bukkit's org.bukkit.Server). Loads the
// plug-in from its jar or the class path, runs it on a main thread with a tick scheduler, and
// reads one console line at a time (see /work/shared/STANDIN.md for the lines and what is printed).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    /** Handles `NAME form ...` lines for Bedrock players; the Floodgate/Cumulus stand-ins set one. */
    public interface FormHandler {
        void handle(StandInPlayer player, String args);

        /** The player left: the form on screen is gone. */
        void quit(StandInPlayer player);
    }

    private static final Runnable WAKE_UP = () -> {};

    private final Path dir;
    private final Path pluginJar;
    private final String economyOption;
    private final boolean fineLog;
    private final PrintStream out;

    private final List<String> output = new ArrayList<>();
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final Logger logger;
    private final World world = new StandInWorld();
    private final ConsoleCommandSender console = new ConsoleSender();
    private final Map<UUID, StandInPlayer> known = new ConcurrentHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Perm> permissions = new HashMap<>();
    private final AtomicInteger chatThreads = new AtomicInteger(1);

    private volatile Thread mainThread;
    private volatile boolean running;
    private PluginClassLoader loader;
    private JavaPlugin plugin;
    private String pluginVersion = "";
    private StandInEconomy economy;
    private volatile FormHandler formHandler;

    /** A plugin.yml permission: its default (true, false, op, notop) and children. */
    private static final class Perm {
        final String def;
        final Map<String, Boolean> children;

        Perm(String def, Map<String, Boolean> children) {
            this.def = def;
            this.children = children;
        }

        boolean defaultValue(boolean op) {
            switch (def) {
                case "true": return true;
                case "false": return false;
                case "notop": return !op;
                default: return op;
            }
        }
    }

    private StandInServer(Path dir, Map<String, String> options, PrintStream out) {
        this.dir = dir;
        this.pluginJar = options.containsKey("plugin") ? Paths.get(options.get("plugin")) : null;
        this.economyOption = options.getOrDefault("economy", "vaultunlocked").toLowerCase(Locale.ROOT);
        this.fineLog = "fine".equalsIgnoreCase(options.get("log"));
        this.out = out;
        this.logger = newLogger("Server");
    }

    private static Map<String, String> parseOptions(String... args) {
        Map<String, String> options = new LinkedHashMap<>();
        for (String a : args) {
            if (!a.startsWith("--")) continue;
            int eq = a.indexOf('=');
            if (eq < 0) options.put(a.substring(2), "true");
            else options.put(a.substring(2, eq), a.substring(eq + 1));
        }
        return options;
    }

    /** The server program: reads console lines from stdin until `stop` or end of input. */
    public static void main(String[] args) throws IOException {
        Map<String, String> options = parseOptions(args);
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(Paths.get(options.getOrDefault("dir", "run")), options, out);
        server.boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            server.run(line);
        }
        if (server.running) server.run("stop");
        out.flush();
        System.exit(0);
    }

    /** Starts a server in this JVM, with the plug-in found on the class path (unless --plugin= is given). */
    public static StandInServer start(Path dir, String... options) {
        StandInServer server = new StandInServer(dir, parseOptions(options), System.out);
        server.boot();
        return server;
    }

    private void boot() {
        running = true;
        Bukkit.setServer(this);
        mainThread = new Thread(this::mainLoop, "Server thread");
        mainThread.start();
        FutureTask<Void> startup = new FutureTask<>(() -> {
            try {
                startup();
            } catch (Throwable t) {
                logThrowable("SEVERE", "Could not start the server", t);
            }
            afterWork();
            return null;
        });
        jobs.add(startup);
        await(startup);
    }

    private void mainLoop() {
        while (running) {
            Runnable job;
            try {
                job = jobs.poll(50, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                break;
            }
            if (job != null) job.run();
            if (running) afterWork();
        }
    }

    /** Runs the sync tasks due now and prints open inventories that changed. Main thread only. */
    private void afterWork() {
        scheduler.runDue();
        for (StandInPlayer p : online) p.showIfChanged();
    }

    void wakeUp() {
        jobs.offer(WAKE_UP);
    }

    private static void await(FutureTask<?> task) {
        try {
            task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Throwable c = e.getCause();
            if (c instanceof RuntimeException) throw (RuntimeException) c;
            if (c instanceof Error) throw (Error) c;
            throw new RuntimeException(c);
        }
    }

    /** Performs one console line on the main thread and returns when it and the sync tasks it made due have run. */
    public void run(String line) {
        if (Thread.currentThread() == mainThread) {
            perform(line);
            return;
        }
        if (!running) return;
        FutureTask<Void> task = new FutureTask<>(() -> {
            perform(line);
            return null;
        });
        jobs.add(task);
        await(task);
    }

    private void perform(String line) {
        try {
            execute(line);
        } catch (Throwable t) {
            logThrowable("SEVERE", "Error performing console line: " + line, t);
        }
        if (running) afterWork();
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public void clearOutput() {
        synchronized (output) {
            output.clear();
        }
    }

    /** Disables the plug-in and ends the server. */
    public void stop() {
        run("stop");
        Thread t = mainThread;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void setFormHandler(FormHandler handler) {
        this.formHandler = handler;
    }

    public Path getDir() {
        return dir;
    }

    // --- output ---

    /** Prints one line of output (colour codes stripped). */
    public void print(String line) {
        String s = ChatColor.stripColor(line);
        synchronized (output) {
            output.add(s);
            out.println(s);
        }
    }

    /** Prints several lines without other output between them. */
    public void printLines(String text) {
        synchronized (output) {
            for (String line : text.split("\n")) print(line);
        }
    }

    private Logger newLogger(String name) {
        Logger l = new Logger(name, null) {};
        l.setUseParentHandlers(false);
        l.setLevel(fineLog ? Level.FINE : Level.INFO);
        SimpleFormatter formatter = new SimpleFormatter();
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel().getName() + "] " + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    print("[" + record.getLevel().getName() + "] " + record.getThrown());
                    record.getThrown().printStackTrace();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return l;
    }

    /** Logs a message at the level (WARNING, SEVERE), then the exception; its stack trace goes to stderr. */
    void logThrowable(String level, String message, Throwable t) {
        logger.log(Level.parse(level), message, t);
    }

    String fullName(Plugin p) {
        return p == plugin ? p.getName() + " v" + pluginVersion : p.getName();
    }

    private void warn(String message) {
        logger.warning(message);
    }

    // --- plug-in loading ---

    private void startup() throws Exception {
        if (economyOption.equals("vaultunlocked") || economyOption.equals("vault")) {
            boolean unlocked = economyOption.equals("vaultunlocked");
            StandInPlugin provider = new StandInPlugin(this, unlocked ? "VaultUnlocked" : "Vault");
            pluginManager.addPlugin(provider);
            economy = new StandInEconomy();
            if (unlocked) {
                servicesManager.register(net.milkbowl.vault2.economy.Economy.class, economy, provider, ServicePriority.Normal);
            } else {
                servicesManager.register(net.milkbowl.vault.economy.Economy.class, economy, provider, ServicePriority.Normal);
            }
        } else if (!economyOption.equals("none")) {
            warn("Unknown --economy=" + economyOption + " (vaultunlocked, vault or none); running without an economy");
        }
        loadPlugin();
    }

    @SuppressWarnings("unchecked")
    private void loadPlugin() throws Exception {
        Map<String, Object> yml;
        List<URL> urls = new ArrayList<>();
        File file;
        ClassLoader parent = StandInServer.class.getClassLoader();
        if (pluginJar != null) {
            file = pluginJar.toFile();
            if (!file.isFile()) {
                logger.severe("Could not load plugin: " + file + " is not a file");
                return;
            }
            try (ZipFile zip = new ZipFile(file)) {
                ZipEntry entry = zip.getEntry("plugin.yml");
                if (entry == null) {
                    logger.severe("Could not load plugin: " + file + " does not contain plugin.yml");
                    return;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    yml = new Yaml().load(in);
                }
            }
            urls.add(file.toURI().toURL());
            File[] libs = new File(file.getAbsoluteFile().getParentFile(), "lib").listFiles((d, n) -> n.endsWith(".jar"));
            if (libs != null) {
                Arrays.sort(libs);
                for (File lib : libs) urls.add(lib.toURI().toURL());
            }
        } else {
            URL res = parent.getResource("plugin.yml");
            if (res == null) {
                logger.severe("Could not load plugin: no plugin.yml on the class path");
                return;
            }
            if (res.getProtocol().equals("jar")) {
                URL jarUrl = ((JarURLConnection) res.openConnection()).getJarFileURL();
                urls.add(jarUrl);
                file = new File(jarUrl.toURI());
            } else {
                file = Paths.get(res.toURI()).getParent().toFile();
                urls.add(file.toURI().toURL());
            }
            try (InputStream in = res.openStream()) {
                yml = new Yaml().load(in);
            }
        }
        String name = String.valueOf(yml.get("name"));
        String main = String.valueOf(yml.get("main"));
        pluginVersion = yml.get("version") == null ? "" : String.valueOf(yml.get("version"));
        File dataFolder = dir.resolve("plugins").resolve(name).toFile();
        loader = new PluginClassLoader(parent, urls.toArray(new URL[0]), this, name, file, dataFolder, newLogger(name));
        Class<? extends JavaPlugin> mainClass = Class.forName(main, true, loader).asSubclass(JavaPlugin.class);
        plugin = mainClass.getDeclaredConstructor().newInstance();

        Object perms = yml.get("permissions");
        if (perms instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) perms).entrySet()) {
                Map<String, Object> m = e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : Map.of();
                Map<String, Boolean> children = new LinkedHashMap<>();
                Object c = m.get("children");
                if (c instanceof Map) {
                    for (Map.Entry<String, Object> ce : ((Map<String, Object>) c).entrySet()) {
                        children.put(ce.getKey().toLowerCase(Locale.ROOT), !Boolean.FALSE.equals(ce.getValue()));
                    }
                } else if (c instanceof List) {
                    for (Object o : (List<Object>) c) children.put(String.valueOf(o).toLowerCase(Locale.ROOT), true);
                }
                permissions.put(e.getKey().toLowerCase(Locale.ROOT), new Perm(parseDefault(m.get("default")), children));
            }
        }

        Object cmds = yml.get("commands");
        if (cmds instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) cmds).entrySet()) {
                Map<String, Object> m = e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : Map.of();
                PluginCommand command = new PluginCommand(plugin);
                if (m.get("usage") != null) command.setUsage(String.valueOf(m.get("usage")));
                List<String> aliases = new ArrayList<>();
                Object a = m.get("aliases");
                if (a instanceof List) {
                    for (Object o : (List<Object>) a) aliases.add(String.valueOf(o));
                } else if (a != null) {
                    aliases.add(String.valueOf(a));
                }
                String prefix = name.toLowerCase(Locale.ROOT) + ":";
                for (String label : concat(e.getKey(), aliases)) {
                    String l = label.toLowerCase(Locale.ROOT);
                    commands.putIfAbsent(l, command);
                    commands.put(prefix + l, command);
                }
            }
        }

        pluginManager.addPlugin(plugin);
        plugin.getLogger().info("Enabling " + fullName(plugin));
        try {
            loader.setPluginEnabled(true);
        } catch (Throwable t) {
            logThrowable("SEVERE", "Enabling " + fullName(plugin) + " failed", t);
            disablePlugin(plugin);
        }
    }

    private static List<String> concat(String first, List<String> rest) {
        List<String> all = new ArrayList<>();
        all.add(first);
        all.addAll(rest);
        return all;
    }

    private static String parseDefault(Object d) {
        if (d == null) return "op";
        String s = String.valueOf(d).toLowerCase(Locale.ROOT).replace(" ", "");
        switch (s) {
            case "true": return "true";
            case "false": return "false";
            case "!op": case "notop": case "!operator": case "notoperator": case "!admin": case "notadmin": return "notop";
            // Any other value counts as op here, while Bukkit rejects an unknown default with an
            // IllegalArgumentException when it loads the permission.
            default: return "op";
        }
    }

    void disablePlugin(Plugin p) {
        if (p != plugin || !plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + fullName(plugin));
        try {
            loader.setPluginEnabled(false);
        } catch (Throwable t) {
            logThrowable("SEVERE", "Disabling " + fullName(plugin) + " failed", t);
        }
        scheduler.cancelTasks(p);
        pluginManager.unregisterAll(p);
        servicesManager.unregisterAll(p);
    }

    private void doStop() {
        if (!running) return;
        if (plugin != null) disablePlugin(plugin);
        running = false;
        scheduler.shutdown();
        if (loader != null) {
            try {
                loader.close();
            } catch (IOException ignored) {
            }
        }
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    // --- permissions ---

    /** Bukkit's rules: set permissions (plugin.yml defaults for this player, then `perm` grants, with children) win; else a registered permission's default; else op. */
    boolean hasPermission(boolean op, Set<String> granted, String permission) {
        String name = permission.toLowerCase(Locale.ROOT);
        Map<String, Boolean> set = new HashMap<>();
        for (Map.Entry<String, Perm> e : permissions.entrySet()) {
            if (e.getValue().defaultValue(op)) {
                set.put(e.getKey(), true);
                addChildren(set, e.getValue().children, false);
            }
        }
        for (String g : granted) {
            set.put(g, true);
            Perm p = permissions.get(g);
            if (p != null) addChildren(set, p.children, false);
        }
        if (set.containsKey(name)) return set.get(name);
        Perm p = permissions.get(name);
        return p != null ? p.defaultValue(op) : op;
    }

    private void addChildren(Map<String, Boolean> set, Map<String, Boolean> children, boolean invert) {
        for (Map.Entry<String, Boolean> c : children.entrySet()) {
            boolean value = c.getValue() ^ invert;
            set.put(c.getKey(), value);
            Perm p = permissions.get(c.getKey());
            if (p != null) addChildren(set, p.children, !value);
        }
    }

    boolean hasPermission(StandInPlayer player, String permission) {
        return hasPermission(player.isOp(), player.granted(), permission);
    }

    // --- commands ---

    /** Runs a command line (without the slash) as Bukkit's command map does. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // No thread check is made here; Spigot's dispatchCommand throws when it is called off the
        // main thread.
        String[] args = commandLine.split(" ");
        if (args.length == 0) return false;
        String label = args[0].toLowerCase(Locale.ENGLISH);
        PluginCommand target = commands.get(label);
        if (target == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            target.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
        } catch (CommandException ex) {
            sender.sendMessage(ChatColor.COLOR_CHAR + "cAn internal error occurred while attempting to perform this command");
            logThrowable("SEVERE", ex.getMessage(), ex.getCause() != null ? ex.getCause() : ex);
        }
        return true;
    }

    private List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            Set<String> labels = new TreeSet<>();
            String prefix = commandLine.toLowerCase(Locale.ROOT);
            for (Map.Entry<String, PluginCommand> e : commands.entrySet()) {
                // Every label with the prefix is offered, namespaced ones included, with no
                // permission test; Bukkit's SimpleCommandMap leaves out commands whose
                // testPermissionSilent fails for the sender.
                if (e.getKey().startsWith(prefix)) labels.add("/" + e.getKey());
            }
            return new ArrayList<>(labels);
        }
        String label = commandLine.substring(0, space).toLowerCase(Locale.ROOT);
        PluginCommand target = commands.get(label);
        if (target == null) return Collections.emptyList();
        String[] args = commandLine.substring(space + 1).split(" ", -1);
        try {
            List<String> result = target.tabComplete(sender, label, args);
            return result == null ? Collections.emptyList() : result;
        } catch (CommandException ex) {
            logThrowable("SEVERE", ex.getMessage(), ex.getCause() != null ? ex.getCause() : ex);
            return Collections.emptyList();
        }
    }

    // --- console lines ---

    private void execute(String raw) throws InterruptedException {
        String line = raw.stripLeading();
        if (line.isBlank() || line.startsWith("#")) return;
        String[] w = line.strip().split("\\s+");
        switch (w[0]) {
            case "join":
                if (w.length < 2) break;
                join(w[1], w.length > 2 && w[2].equalsIgnoreCase("bedrock"));
                return;
            case "quit":
                if (w.length < 2) break;
                quit(w[1]);
                return;
            case "op":
                if (w.length < 2) break;
                player(w[1]).setOp(true);
                return;
            case "perm":
                if (w.length < 3) break;
                player(w[1]).grant(w[2]);
                return;
            case "give":
                if (w.length < 3) break;
                give(w);
                return;
            case "money":
                if (w.length < 2) break;
                money(w);
                return;
            case "wait":
                if (w.length < 2) break;
                waitFor(Double.parseDouble(w[1]));
                return;
            case "console": {
                String cmd = line.strip().substring("console".length()).strip();
                if (!cmd.startsWith("/")) break;
                dispatchCommand(console, cmd.substring(1));
                return;
            }
            case "stop":
                doStop();
                return;
            default:
                if (w.length < 2) break;
                StandInPlayer p = onlinePlayer(w[0]);
                if (p == null) {
                    warn(w[0] + " is not online");
                    return;
                }
                String rest = line.substring(w[0].length()).stripLeading();
                if (rest.startsWith("/")) {
                    dispatchCommand(p, rest.strip().substring(1));
                    return;
                }
                if (playerAction(p, w, rest)) return;
        }
        warn("Unknown or incomplete console line: " + line);
    }

    private boolean playerAction(StandInPlayer p, String[] w, String rest) throws InterruptedException {
        String args = rest.substring(w[1].length()).stripLeading();
        switch (w[1]) {
            case "tab":
                if (!args.startsWith("/")) return false;
                print("[" + p.getName() + " tab] " + String.join(", ", tabComplete(p, args.substring(1))));
                return true;
            case "chat":
                chat(p, args.strip());
                return true;
            case "click":
                if (w.length < 3) return false;
                click(p, Integer.parseInt(w[2]), w.length > 3 ? w[3] : "left");
                return true;
            case "cursor":
                if (w.length < 3) return false;
                cursor(p, Integer.parseInt(w[2]));
                return true;
            case "drag":
                if (w.length < 3) return false;
                List<Integer> slots = new ArrayList<>();
                for (int i = 2; i < w.length; i++) slots.add(Integer.parseInt(w[i]));
                drag(p, slots);
                return true;
            case "close":
                p.closeInventory();
                return true;
            case "hold":
                if (w.length < 3) return false;
                hold(p, Integer.parseInt(w[2]));
                return true;
            case "inv":
                printInventory(p);
                return true;
            case "form":
                if (!p.isBedrock()) {
                    warn(p.getName() + " is not a Bedrock player");
                } else if (formHandler == null) {
                    print("[" + p.getName() + "] no form open");
                } else {
                    formHandler.handle(p, args.strip());
                }
                return true;
            default:
                return false;
        }
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The player with this name, known from before or new (not online). */
    private StandInPlayer player(String name) {
        StandInPlayer p = known(name);
        if (p != null) return p;
        UUID id = offlineUuid(name);
        return known.computeIfAbsent(id, u -> new StandInPlayer(this, name, u));
    }

    private StandInPlayer known(String name) {
        StandInPlayer p = known.get(offlineUuid(name));
        if (p != null) return p;
        for (StandInPlayer k : known.values()) {
            if (k.getName().equalsIgnoreCase(name)) return k;
        }
        return null;
    }

    private StandInPlayer onlinePlayer(String name) {
        for (StandInPlayer p : online) {
            if (p.getName().equals(name)) return p;
        }
        for (StandInPlayer p : online) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    private void join(String name, boolean bedrock) {
        StandInPlayer p = player(name);
        if (p.isOnline()) {
            warn(name + " is already online");
            return;
        }
        p.setBedrock(bedrock);
        p.setOnline(true);
        online.add(p);
        // Nothing is printed for the join; a real server also broadcasts the event's join message
        // to the players online.
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    private void quit(String name) {
        StandInPlayer p = onlinePlayer(name);
        if (p == null) {
            warn(name + " is not online");
            return;
        }
        // No PlayerQuitEvent is fired here, unlike on a real server when a player leaves.
        p.closeInventory();
        p.forgetView();
        if (formHandler != null) formHandler.quit(p);
        p.setOnline(false);
        online.remove(p);
    }

    private void give(String[] w) {
        StandInPlayer p = onlinePlayer(w[1]);
        if (p == null) {
            warn(w[1] + " is not online");
            return;
        }
        Material material = Material.matchMaterial(w[2]);
        if (material == null || material.isAir()) {
            warn("Unknown material " + w[2]);
            return;
        }
        int next = 3;
        int amount = 1;
        if (w.length > 3 && w[3].matches("\\d+")) {
            amount = Integer.parseInt(w[3]);
            next = 4;
        }
        ItemStack item = new ItemStack(material, amount);
        if (w.length > next) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(String.join(" ", Arrays.copyOfRange(w, next, w.length)));
            item.setItemMeta(meta);
        }
        if (p.getInventory().getItemInMainHand().getType().isAir()) {
            p.getInventory().setItemInMainHand(item);
        } else {
            int slot = p.getInventory().firstEmpty();
            if (slot < 0) {
                warn(p.getName() + " has no free slot");
                return;
            }
            p.getInventory().setItem(slot, item);
        }
    }

    private void money(String[] w) {
        if (economy == null) {
            warn("No economy (--economy=none)");
            return;
        }
        UUID id = player(w[1]).getUniqueId();
        if (w.length > 2) economy.setBalance(id, new BigDecimal(w[2]));
        print("[money " + player(w[1]).getName() + "] " + economy.getBalance(id).setScale(2, RoundingMode.HALF_UP).toPlainString());
    }

    /** Lets the clock run: one tick every 50 ms, running due tasks and showing changed inventories. */
    private void waitFor(double seconds) throws InterruptedException {
        long ticks = Math.round(seconds * 20);
        long start = System.nanoTime();
        for (long i = 1; i <= ticks && running; i++) {
            long sleep = start + i * 50_000_000L - System.nanoTime();
            if (sleep > 0) TimeUnit.NANOSECONDS.sleep(sleep);
            scheduler.tick();
            afterWork();
        }
    }

    private void chat(StandInPlayer p, String text) throws InterruptedException {
        Set<Player> recipients = new HashSet<>(online);
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, text, recipients);
        Thread t = new Thread(() -> {
            pluginManager.callEvent(event);
            // The line is always printed once as <name> message: a changed format or recipient set
            // has no effect, whereas CraftBukkit formats it with getFormat() and the display name
            // and sends it to each recipient.
            if (!event.isCancelled()) print("<" + p.getName() + "> " + event.getMessage());
        }, "Async Chat Thread - #" + chatThreads.getAndIncrement());
        t.start();
        t.join();
    }

    private void hold(StandInPlayer p, int slot) {
        if (slot < 0 || slot > 8) {
            warn("Hotbar slot must be 0-8");
            return;
        }
        pluginManager.callEvent(new PlayerItemHeldEvent(p, slot));
        // The held slot changes even if a handler cancels the event; on a real server a cancelled
        // PlayerItemHeldEvent keeps the previous slot.
        p.getInventory().setHeldItemSlot(slot);
    }

    private void cursor(StandInPlayer p, int slot) {
        if (slot < 0 || slot > 35) {
            warn("Inventory slot must be 0-35");
            return;
        }
        if (p.cursor() != null) {
            warn(p.getName() + " already has an item on the cursor");
            return;
        }
        ItemStack item = p.getInventory().getItem(slot);
        if (item == null) {
            warn(p.getName() + " has nothing in slot " + slot);
            return;
        }
        p.getInventory().setItem(slot, null);
        p.cursor(item);
    }

    private InventoryView openView(StandInPlayer p) {
        InventoryView view = p.getOpenView();
        if (view == null) warn(p.getName() + " has no inventory open");
        return view;
    }

    /** Fires InventoryClickEvent; if it is not cancelled and the view is still open, does what vanilla does. */
    private void click(StandInPlayer p, int raw, String how) {
        InventoryView view = openView(p);
        if (view == null) return;
        if (raw < 0 || raw >= view.countSlots()) {
            warn("Raw slot " + raw + " is outside the view (0-" + (view.countSlots() - 1) + ")");
            return;
        }
        ClickType type;
        switch (how.toLowerCase(Locale.ROOT)) {
            case "left": type = ClickType.LEFT; break;
            case "right": type = ClickType.RIGHT; break;
            case "shift": type = ClickType.SHIFT_LEFT; break;
            default:
                warn("Click must be left, right or shift");
                return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, raw, type);
        pluginManager.callEvent(event);
        if (event.isCancelled() || p.getOpenView() != view) return;
        ItemStack current = view.getItem(raw);
        ItemStack cursor = p.cursor();
        if (type == ClickType.SHIFT_LEFT) {
            if (current != null) shiftMove(view, raw, current);
            return;
        }
        if (current == null && cursor == null) return;
        if (current == null) {
            int put = type == ClickType.RIGHT ? 1 : Math.min(cursor.getAmount(), cursor.getMaxStackSize());
            ItemStack placed = cursor.clone();
            placed.setAmount(put);
            view.setItem(raw, placed);
            cursor.setAmount(cursor.getAmount() - put);
            p.cursor(cursor);
        } else if (cursor == null) {
            int take = type == ClickType.RIGHT ? (current.getAmount() + 1) / 2 : current.getAmount();
            ItemStack taken = current.clone();
            taken.setAmount(take);
            current.setAmount(current.getAmount() - take);
            if (current.getAmount() <= 0) view.setItem(raw, null);
            p.cursor(taken);
        } else if (current.isSimilar(cursor)) {
            int room = current.getMaxStackSize() - current.getAmount();
            int move = Math.max(0, Math.min(type == ClickType.RIGHT ? 1 : cursor.getAmount(), room));
            current.setAmount(current.getAmount() + move);
            cursor.setAmount(cursor.getAmount() - move);
            p.cursor(cursor);
        } else {
            view.setItem(raw, cursor);
            p.cursor(current);
        }
    }

    /** Shift-click: top stacks go to the player's inventory (hotbar end first), the player's to the top. */
    private void shiftMove(InventoryView view, int raw, ItemStack item) {
        int topSize = view.getTopInventory().getSize();
        List<Integer> targets = new ArrayList<>();
        if (raw < topSize) {
            for (int r = view.countSlots() - 1; r >= topSize; r--) targets.add(r);
        } else {
            for (int r = 0; r < topSize; r++) targets.add(r);
        }
        for (int r : targets) {
            ItemStack there = view.getItem(r);
            if (there != null && there.isSimilar(item) && there.getAmount() < there.getMaxStackSize()) {
                int move = Math.min(item.getAmount(), there.getMaxStackSize() - there.getAmount());
                there.setAmount(there.getAmount() + move);
                item.setAmount(item.getAmount() - move);
                if (item.getAmount() <= 0) break;
            }
        }
        for (int r : targets) {
            if (item.getAmount() <= 0) break;
            if (view.getItem(r) == null) {
                ItemStack placed = item.clone();
                placed.setAmount(Math.min(item.getAmount(), item.getMaxStackSize()));
                view.setItem(r, placed);
                item.setAmount(item.getAmount() - placed.getAmount());
            }
        }
        if (item.getAmount() <= 0) view.setItem(raw, null);
    }

    /**
     * Spreads the cursor evenly over the slots (vanilla left drag) through InventoryDragEvent. As in
     * CraftBukkit, a cancelled drag puts the old cursor back.
     */
    private void drag(StandInPlayer p, List<Integer> slots) {
        InventoryView view = openView(p);
        if (view == null) return;
        ItemStack cursor = p.cursor();
        if (cursor == null) {
            warn(p.getName() + " has nothing on the cursor");
            return;
        }
        List<Integer> usable = new ArrayList<>();
        for (int raw : slots) {
            if (raw < 0 || raw >= view.countSlots() || usable.contains(raw)) continue;
            ItemStack there = view.getItem(raw);
            if (there == null || there.isSimilar(cursor)) usable.add(raw);
        }
        if (usable.size() > cursor.getAmount()) usable = usable.subList(0, cursor.getAmount());
        if (usable.isEmpty()) {
            warn("No slot to drag over");
            return;
        }
        int each = cursor.getAmount() / usable.size();
        int left = cursor.getAmount();
        Map<Integer, ItemStack> newItems = new LinkedHashMap<>();
        for (int raw : usable) {
            ItemStack there = view.getItem(raw);
            int before = there == null ? 0 : there.getAmount();
            int after = Math.min(cursor.getMaxStackSize(), before + each);
            ItemStack stack = cursor.clone();
            stack.setAmount(after);
            newItems.put(raw, stack);
            left -= after - before;
        }
        ItemStack oldCursor = cursor.clone();
        ItemStack newCursor = null;
        if (left > 0) {
            newCursor = cursor.clone();
            newCursor.setAmount(left);
        }
        p.cursor(newCursor == null ? null : newCursor.clone());
        InventoryDragEvent event = new InventoryDragEvent(view, newCursor, oldCursor, false, newItems);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            for (Map.Entry<Integer, ItemStack> e : newItems.entrySet()) view.setItem(e.getKey(), e.getValue());
            p.setItemOnCursor(event.getCursor());
        } else {
            p.cursor(oldCursor);
        }
    }

    private void printInventory(StandInPlayer p) {
        StringBuilder sb = new StringBuilder("[" + p.getName() + " inventory]");
        String slots = describeSlots(p.getInventory());
        if (!slots.isEmpty()) sb.append('\n').append(slots);
        if (p.cursor() != null) sb.append("\n  cursor: ").append(describeItem(p.cursor()));
        printLines(sb.toString());
    }

    /** One line per non-empty slot: `  SLOT: MATERIAL xAMOUNT "display name" | lore | lore`. */
    static String describeSlots(Inventory inv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item == null || item.getType().isAir()) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append("  ").append(i).append(": ").append(describeItem(item));
        }
        return sb.toString();
    }

    static String describeItem(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType().name() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) sb.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append('"');
            if (meta.hasLore()) {
                for (String line : meta.getLore()) sb.append(" | ").append(ChatColor.stripColor(line));
            }
        }
        return sb.toString();
    }

    // --- Server ---

    public Logger getLogger() {
        return logger;
    }

    World getWorld() {
        return world;
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer p = known.get(id);
        return p != null && p.isOnline() ? p : null;
    }

    private Player getPlayerExact(String name) {
        for (StandInPlayer p : online) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    @Override
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) return found;
        String lower = name.toLowerCase(Locale.ROOT);
        int delta = Integer.MAX_VALUE;
        for (StandInPlayer p : online) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int d = p.getName().length() - lower.length();
                if (d < delta) {
                    found = p;
                    delta = d;
                }
            }
        }
        return found;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer p = known.get(id);
        if (p != null) return p;
        // A new object on every call, with a null name and identity equality; CraftServer keeps
        // one CraftOfflinePlayer per UUID, and those compare equal by UUID.
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return null;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public boolean isOnline() {
                return false;
            }
        };
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot: players who join or leave later do not show in the returned list, unlike
        // CraftServer's live unmodifiable view.
        return Collections.unmodifiableList(new ArrayList<>(online));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size) {
        return createInventory(owner, size, "Chest");
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("a chest inventory has 9, 18, 27, 36, 45 or 54 slots, not " + size);
        }
        return new Inventory(owner, size, title);
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** The server console as a command sender; its messages print as `[to console] text`. */
    private final class ConsoleSender implements ConsoleCommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            if (message == null) return;
            for (String line : message.split("\n")) print("[to console] " + line);
        }

        @Override
        public boolean hasPermission(String permission) {
            return StandInServer.this.hasPermission(true, Collections.emptySet(), permission);
        }
    }

    /** The one world; there is nothing in it, so dropped items are gone. */
    private static final class StandInWorld implements World {
        /**
         * An empty body; a real World spawns the stack as an item entity at the location.
         */
        @Override
        public void dropItemNaturally(Location location, ItemStack item) {
        }
    }
}
