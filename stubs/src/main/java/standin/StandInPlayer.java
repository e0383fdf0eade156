// Stand-in server: a player (Bukkit's org.bukkit.entity.Player, as CraftPlayer would be). Keeps
// its inventory, cursor and open view; messages and opened inventories go to the console output.
package standin;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory;
    private final InventoryView craftingView;
    private final Set<String> granted = new HashSet<>();
    private volatile boolean online;
    private volatile boolean op;
    private volatile boolean bedrock;
    private ItemStack cursor;
    private InventoryView openView;
    private String shownContents;
    private boolean closing;

    StandInPlayer(StandInServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.inventory = new PlayerInventory(this);
        this.craftingView = new InventoryView(this, new Inventory(this, 5, "Crafting"));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isOp() {
        return op;
    }

    void setOp(boolean op) {
        this.op = op;
    }

    /** True for a player that joined with `join NAME bedrock` (a Floodgate player). */
    public boolean isBedrock() {
        return bedrock;
    }

    void setBedrock(boolean bedrock) {
        this.bedrock = bedrock;
    }

    void grant(String permission) {
        granted.add(permission.toLowerCase(Locale.ROOT));
    }

    Set<String> granted() {
        return granted;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(this, permission);
    }

    @Override
    public void sendMessage(String message) {
        if (!online || message == null) return;
        for (String line : message.split("\n")) {
            server.print("[to " + name + "] " + line);
        }
    }

    @Override
    public World getWorld() {
        return server.getWorld();
    }

    @Override
    public Location getLocation() {
        // A fresh default Location on every call; a real player's location is where it stands in
        // its world.
        return new Location();
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView != null ? openView : craftingView;
    }

    /** The open menu, or null when only the player's own inventory is open. */
    InventoryView getOpenView() {
        return openView;
    }

    /** Closes the open menu (InventoryCloseEvent), then fires InventoryOpenEvent and prints the new view. */
    @Override
    public InventoryView openInventory(Inventory inv) {
        if (openView != null && !closing) {
            closeInventory();
        }
        InventoryView view = new InventoryView(this, inv);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        // The view opens whatever the handlers did with the event; in CraftBukkit a cancelled
        // InventoryOpenEvent leaves the inventory unopened.
        openView = view;
        shownContents = null;
        showIfChanged();
        return view;
    }

    /** Fires InventoryCloseEvent and puts the cursor stack back into the inventory, as vanilla does. */
    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null || closing) return;
        closing = true;
        try {
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        } finally {
            closing = false;
        }
        if (openView == view) {
            openView = null;
            shownContents = null;
        }
        if (cursor != null) {
            ItemStack back = cursor;
            cursor = null;
            for (ItemStack left : inventory.addItem(back).values()) {
                // The world's dropItemNaturally has an empty body here, so stacks that do not fit
                // are lost instead of landing as items at the player's feet.
                getWorld().dropItemNaturally(getLocation(), left);
            }
        }
    }

    /** Drops the open view without events (the player left). */
    void forgetView() {
        openView = null;
        shownContents = null;
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor != null ? cursor : new ItemStack(Material.AIR);
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    /** The cursor stack itself, or null. */
    ItemStack cursor() {
        return cursor;
    }

    void cursor(ItemStack item) {
        cursor = item == null || item.getAmount() <= 0 ? null : item;
    }

    /** Prints the open view again if its contents differ from what was printed last. */
    void showIfChanged() {
        InventoryView view = openView;
        if (view == null || !online) return;
        String contents = StandInServer.describeSlots(view.getTopInventory());
        if (contents.equals(shownContents)) return;
        shownContents = contents;
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(name).append(" sees \"").append(view.getTitle()).append("\" ").append(view.getTopInventory().getSize()).append(']');
        if (!contents.isEmpty()) sb.append('\n').append(contents);
        server.printLines(sb.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInPlayer && ((StandInPlayer) o).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}
