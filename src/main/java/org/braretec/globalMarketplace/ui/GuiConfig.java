/*
 * Loads the marketplace's GUI layout from a YAML theme file in the plugin data folder and wraps it
 * in small read-only views for menus. A single lazily created instance holds the loaded
 * configuration. Each load reads the theme name from the main plugin config, first upgrades
 * gui/default.yml against the bundled copy when that theme is active, and then reads the theme
 * file with fallbacks. Menus call getSection to get a GuiSection, which turns YAML nodes into
 * FillerConfig and ButtonConfig values with color codes translated and defaults filled in.
 */
package org.braretec.globalMarketplace.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.braretec.globalMarketplace.GlobalMarketplacePlugin;

public class GuiConfig {
    /**
     * Used only when the bundled gui/default.yml has no gui-config-version key, as the version the
     * user file is compared against.
     */
    private static final int GUI_CONFIG_VERSION = 5; // Latest version
    private static GuiConfig instance;
    /**
     * Replaced wholesale by each load, so GuiSection objects obtained earlier still point at the
     * previous tree after a reload.
     */
    private YamlConfiguration config;
    
    private GuiConfig() {
        load();
    }
    
    /**
     * Created on first call, which triggers the first load; later calls reuse the same object and
     * reread nothing until reload is called.
     */
    public static GuiConfig getInstance() {
        if (instance == null) {
            instance = new GuiConfig();
        }
        return instance;
    }
    
    /**
     * Rereads ui.theme as well as the theme file, so a changed theme name is picked up on the next
     * call.
     */
    public void reload() {
        load();
    }
    
    public YamlConfiguration getConfig() {
        return config;
    }
    
    private void load() {
        // A theme name maps to gui/<theme>.yml, and the key defaults to "default".
        String theme = GlobalMarketplacePlugin.getInstance().getConfig().getString("ui.theme", "default");
        File guiFile = new File(GlobalMarketplacePlugin.getInstance().getDataFolder(), "gui/" + theme + ".yml");
        
        GlobalMarketplacePlugin.getInstance().getLogger().info("Loading GUI theme: " + theme);
        
        // Check and merge gui config if needed (only for default theme)
        if ("default".equals(theme)) {
            // The merge runs before the file is read below, so the loaded tree already contains
            // any keys it added; a merge failure is only logged and loading continues with the
            // file as it is.
            try {
                checkAndMergeGuiConfig();
            } catch (Exception e) {
                GlobalMarketplacePlugin.getInstance().getLogger().warning("GUI config merge failed: " + e.getMessage());
            }
        }
        
        // Fallback order: gui/<theme>.yml, then gui/default.yml in the data folder, then the copy
        // bundled in the plugin jar, then an empty configuration.
        if (!guiFile.exists()) {
            GlobalMarketplacePlugin.getInstance().getLogger().warning("GUI theme file not found: gui/" + theme + ".yml, falling back to default.yml");
            guiFile = new File(GlobalMarketplacePlugin.getInstance().getDataFolder(), "gui/default.yml");
            
            if (!guiFile.exists()) {
                // The bundled copy is read straight from the jar and is not written to the data
                // folder here.
                InputStream stream = GlobalMarketplacePlugin.getInstance().getResource("gui/default.yml");
                if (stream != null) {
                    config = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
                    GlobalMarketplacePlugin.getInstance().getLogger().info("Loaded GUI configuration from plugin resources");
                } else {
                    GlobalMarketplacePlugin.getInstance().getLogger().warning("Could not load gui/default.yml - using empty config");
                    config = new YamlConfiguration();
                }
                // Return early so the bundled or empty tree is not replaced by a load of the
                // missing file below.
                return;
            }
        }
        
        config = YamlConfiguration.loadConfiguration(guiFile);
        GlobalMarketplacePlugin.getInstance().getLogger().info("Loaded GUI configuration from: " + guiFile.getName());
    }
    
    /**
     * A missing section yields an empty GuiSection whose getters return their defaults (title
     * "Menu", 6 rows, no buttons), so callers never get null.
     */
    public GuiSection getSection(String name) {
        ConfigurationSection section = config.getConfigurationSection(name);
        if (section == null) {
            // Return an empty section to avoid null pointer exceptions
            return new GuiSection(new YamlConfiguration());
        }
        return new GuiSection(section);
    }
    
    public String getCurrencySymbol() {
        String symbol = config.getString("currency.symbol", "$");
        return ChatColor.translateAlternateColorCodes('&', symbol);
    }
    
    /**
     * Reads under listing_tooltip, e.g. path "price" reads listing_tooltip.price; a missing key
     * gives an empty string, and '&' codes become color codes.
     */
    public String getTooltip(String path) {
        String value = config.getString("listing_tooltip." + path, "");
        return ChatColor.translateAlternateColorCodes('&', value);
    }
    
    public String getTooltip(String path, String defaultValue) {
        String value = config.getString("listing_tooltip." + path, defaultValue);
        return ChatColor.translateAlternateColorCodes('&', value);
    }
    
    /**
     * Read-only view of one configuration node; every text getter translates '&' color codes and
     * every lookup falls back to a default instead of failing.
     */
    public static class GuiSection {
        private final ConfigurationSection section;
        
        public GuiSection(ConfigurationSection section) {
            this.section = section;
        }
        
        public String getTitle() {
            return colorize(section.getString("title", "Menu"));
        }
        
        public String getTitlePrefix() {
            return colorize(section.getString("title_prefix", ""));
        }
        
        /**
         * ListMenu multiplies this by 9 for the inventory size, e.g. the default 6 rows make 54
         * slots.
         */
        public int getRows() {
            return section.getInt("rows", 6);
        }
        
        public GuiSection getSection(String name) {
            ConfigurationSection nested = section.getConfigurationSection(name);
            if (nested == null) {
                return new GuiSection(new YamlConfiguration());
            }
            return new GuiSection(nested);
        }
        
        /**
         * Without a filler node, or for keys missing inside it, the filler is a gray stained glass
         * pane named with a single space.
         */
        public FillerConfig getFiller() {
            ConfigurationSection fillerSec = section.getConfigurationSection("filler");
            if (fillerSec == null) {
                return new FillerConfig(Material.GRAY_STAINED_GLASS_PANE, " ");
            }
            
            Material material = getMaterial(fillerSec.getString("material", "GRAY_STAINED_GLASS_PANE"));
            String name = colorize(fillerSec.getString("name", " "));
            
            return new FillerConfig(material, name);
        }
        
        /**
         * For buttonName "close" this looks up buttons.close and then close. Null comes back only
         * when neither is a section; a found button with missing keys gets slot -1, STONE, an
         * empty name, no lore, adjustment 0 and no enchantment.
         */
        public ButtonConfig getButton(String buttonName) {
            // Try buttons.{name} first, then {name} directly
            ConfigurationSection buttonSec = section.getConfigurationSection("buttons." + buttonName);
            if (buttonSec == null) {
                // Fallback: try buttonName directly in section
                buttonSec = section.getConfigurationSection(buttonName);
                if (buttonSec == null) {
                    return null;
                }
            }
            
            // -1 marks a button with no slot, and ListMenu skips such buttons.
            int slot = buttonSec.getInt("slot", -1);
            Material material = getMaterial(buttonSec.getString("material", "STONE"));
            String name = colorize(buttonSec.getString("name", ""));
            List<String> lore = new ArrayList<>();
            
            // Only a YAML list is read; a lore written as a single string is ignored and leaves
            // the lore empty.
            if (buttonSec.isList("lore")) {
                for (String line : buttonSec.getStringList("lore")) {
                    lore.add(colorize(line));
                }
            }
            
            int adjustment = buttonSec.getInt("adjustment", 0);
            boolean enchanted = buttonSec.getBoolean("enchanted", false);
            
            return new ButtonConfig(slot, material, name, lore, adjustment, enchanted);
        }
        
        /**
         * Keys come from the direct children of buttons and go back through getButton, so each
         * resolves to buttons.<key>. A child that is a plain value falls through to the direct
         * lookup and is left out when that is not a section either. HashMap order is unspecified.
         */
        public Map<String, ButtonConfig> getAllButtons() {
            Map<String, ButtonConfig> buttons = new HashMap<>();
            ConfigurationSection buttonsSec = section.getConfigurationSection("buttons");
            
            if (buttonsSec != null) {
                for (String key : buttonsSec.getKeys(false)) {
                    ButtonConfig button = getButton(key);
                    if (button != null) {
                        buttons.put(key, button);
                    }
                }
            }
            
            return buttons;
        }
        
        /**
         * Upper-cases the name first, so "oak_log" and "OAK_LOG" match the same enum constant; an
         * unknown name logs a warning and yields STONE.
         */
        private Material getMaterial(String name) {
            try {
                return Material.valueOf(name.toUpperCase());
            } catch (IllegalArgumentException e) {
                GlobalMarketplacePlugin.getInstance().getLogger().warning("Invalid material: " + name + ", using STONE");
                return Material.STONE;
            }
        }
        
        /**
         * Null becomes an empty string so callers never receive null text.
         */
        private String colorize(String text) {
            if (text == null) return "";
            return ChatColor.translateAlternateColorCodes('&', text);
        }
    }
    
    public static class FillerConfig {
        private final Material material;
        private final String name;
        
        public FillerConfig(Material material, String name) {
            this.material = material;
            this.name = name;
        }
        
        public Material getMaterial() {
            return material;
        }
        
        public String getName() {
            return name;
        }
    }
    
    /**
     * Immutable holder for one button; the lore list is stored as passed, and getButton hands in a
     * fresh list.
     */
    public static class ButtonConfig {
        private final int slot;
        private final Material material;
        private final String name;
        private final List<String> lore;
        private final int adjustment;
        private final boolean enchanted;
        
        /**
         * Shorthand that leaves the button not enchanted.
         */
        public ButtonConfig(int slot, Material material, String name, List<String> lore, int adjustment) {
            this(slot, material, name, lore, adjustment, false);
        }
        
        public ButtonConfig(int slot, Material material, String name, List<String> lore, int adjustment, boolean enchanted) {
            this.slot = slot;
            this.material = material;
            this.name = name;
            this.lore = lore;
            this.adjustment = adjustment;
            this.enchanted = enchanted;
        }
        
        public int getSlot() {
            return slot;
        }
        
        public Material getMaterial() {
            return material;
        }
        
        public String getName() {
            return name;
        }
        
        public List<String> getLore() {
            return lore;
        }
        
        public int getAdjustment() {
            return adjustment;
        }
        
        public boolean isEnchanted() {
            return enchanted;
        }
        
        /**
         * Replaces each ${key} with its value in every lore line, e.g. "Price: ${price}" with
         * price=10 gives "Price: 10". Keys are applied in map iteration order, and values are
         * inserted as given, without color-code translation.
         */
        public List<String> getLore(Map<String, String> placeholders) {
            List<String> result = new ArrayList<>();
            for (String line : lore) {
                String replaced = line;
                for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                    replaced = replaced.replace("${" + entry.getKey() + "}", entry.getValue());
                }
                result.add(replaced);
            }
            return result;
        }
        
        /**
         * Same substitution as the lore overload, applied to the already colorized name.
         */
        public String getName(Map<String, String> placeholders) {
            String result = name;
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                result = result.replace("${" + entry.getKey() + "}", entry.getValue());
            }
            return result;
        }
    }
    
    /**
     * Check config version and merge with default.yml if needed
     */
    private void checkAndMergeGuiConfig() throws Exception {
        File guiDir = new File(GlobalMarketplacePlugin.getInstance().getDataFolder(), "gui");
        if (!guiDir.exists()) {
            guiDir.mkdirs();
        }
        
        File guiFile = new File(guiDir, "default.yml");
        
        // If gui/default.yml doesn't exist, we'll load from resources directly
        if (!guiFile.exists()) {
            // Nothing to upgrade; load then falls back to the bundled copy.
            return;
        }
        
        // Load current gui config
        YamlConfiguration current = YamlConfiguration.loadConfiguration(
                new InputStreamReader(new FileInputStream(guiFile), StandardCharsets.UTF_8));
        // A file without the version key counts as version 0, so it is upgraded whenever the
        // bundled copy declares a positive version.
        int curVer = current.getInt("gui-config-version", 0);
        
        // Load default from resources
        InputStream defStream = GlobalMarketplacePlugin.getInstance().getResource("gui/default.yml");
        if (defStream == null) {
            return;
        }
        
        YamlConfiguration defCfg = YamlConfiguration.loadConfiguration(
                new InputStreamReader(defStream, StandardCharsets.UTF_8));
        int defVer = defCfg.getInt("gui-config-version", GUI_CONFIG_VERSION);
        
        // If current version is already up to date, no action
        if (curVer >= defVer) {
            return;
        }
        
        // Backup old gui config
        backupGuiConfig(guiFile, curVer);
        
        // Merge configs
        mergeSections(current, defCfg, "");
        
        // Update version and save
        current.set("gui-config-version", defVer);
        // Writes the merged tree back over gui/default.yml; the backup was attempted just before,
        // so the previous content normally survives in gui/backup.
        current.save(guiFile);
        GlobalMarketplacePlugin.getInstance().getLogger().info("GUI config updated from version " + curVer + " to " + defVer + ". A backup was created.");
    }
    
    /**
     * Adds every key present in the defaults but absent from target, recursing through nested
     * sections by dotted path, e.g. list_menu, then list_menu.buttons, then
     * list_menu.buttons.fixed. Values the user already set are not overwritten, and keys only the
     * user has are kept.
     */
    private void mergeSections(YamlConfiguration target, YamlConfiguration defaults, String pathPrefix) {
        ConfigurationSection defSec = pathPrefix.isEmpty() ? defaults : defaults.getConfigurationSection(pathPrefix);
        if (defSec == null) return;
        
        for (String key : defSec.getKeys(false)) {
            String full = pathPrefix.isEmpty() ? key : pathPrefix + "." + key;
            // Read from the root by full path; defSec serves only to list the keys at this level.
            Object defVal = defaults.get(full);
            
            if (defVal instanceof ConfigurationSection) {
                // An existing user value at this path is left in place; only a missing one gets an
                // empty section, which the recursion then fills.
                if (target.get(full) == null) {
                    target.createSection(full);
                }
                mergeSections(target, defaults, full);
            } else {
                // isSet checks presence in the user file, so an existing value is kept even when
                // it differs from the default.
                if (!target.isSet(full)) {
                    target.set(full, defVal);
                }
            }
        }
    }
    
    /**
     * Copies the file to gui/backup/default-v<version>-<timestamp>.yml. Any failure, including a
     * file of the same name already existing, is only logged, and the caller goes on to merge and
     * save.
     */
    private void backupGuiConfig(File guiFile, int curVersion) {
        try {
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            File backupDir = new File(GlobalMarketplacePlugin.getInstance().getDataFolder(), "gui/backup");
            if (!backupDir.exists()) {
                backupDir.mkdirs();
            }
            File backup = new File(backupDir, "default-v" + curVersion + "-" + stamp + ".yml");
            Files.copy(guiFile.toPath(), backup.toPath());
            GlobalMarketplacePlugin.getInstance().getLogger().info("GUI config backed up to: " + backup.getName());
        } catch (Exception e) {
            GlobalMarketplacePlugin.getInstance().getLogger().warning("Failed to backup GUI config: " + e.getMessage());
        }
    }
}
