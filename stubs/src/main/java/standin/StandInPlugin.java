// Stand-in server: an always-enabled placeholder plug-in ("VaultUnlocked" or "Vault") that owns
// the stand-in economy, so the plug-in finds it as it would on a real server.
package standin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

class StandInPlugin implements Plugin {
    private final StandInServer server;
    private final String name;

    StandInPlugin(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public File getDataFolder() {
        return server.getDir().resolve("plugins").resolve(name).toFile();
    }

    @Override
    public FileConfiguration getConfig() {
        return null;
    }

    @Override
    public Logger getLogger() {
        return server.getLogger();
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
