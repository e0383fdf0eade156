// Stand-in server: an always-enabled placeholder plug-in ("VaultUnlocked" or "Vault") that owns
// the stand-in economy, so the plug-in finds it as it would on a real server.
package standin;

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
    public boolean isEnabled() {
        return true;
    }

}
