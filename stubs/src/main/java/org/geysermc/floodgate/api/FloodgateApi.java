// Stand-in for Floodgate's org.geysermc.floodgate.api.FloodgateApi: tells Bedrock players apart and
// sends them Cumulus forms. On the stand-in server the Bedrock players are those that joined with
// `join NAME bedrock`; their forms are shown and answered by standin.StandInForms.
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.Form;

import standin.StandInForms;
import standin.StandInPlayer;
import standin.StandInServer;

public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private FloodgateApi() {
    }

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    /** True for an online player that joined as a Bedrock player. */
    public boolean isFloodgatePlayer(UUID uuid) {
        Player p = Bukkit.getPlayer(uuid);
        return p instanceof StandInPlayer && ((StandInPlayer) p).isBedrock();
    }

    /** Shows the form to the Bedrock player, replacing the one on screen; false for anyone else. */
    public boolean sendForm(UUID uuid, Form form) {
        if (!isFloodgatePlayer(uuid)) return false;
        StandInForms.of((StandInServer) Bukkit.getServer()).show((StandInPlayer) Bukkit.getPlayer(uuid), form);
        return true;
    }
}
