// Stand-in for Paper's org.bukkit.entity.Player: a connected player, driven by the stand-in console.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {

    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<String> tags = new HashSet<>();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op;
    private boolean online;
    private int level;
    private Block target;
    private Inventory openInventory;

    public Player(String name, Location location) {
        this.name = name;
        // Always the offline-mode UUID of the name, while an online-mode Paper server gives the
        // account's UUID.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    public Server getServer() { return Bukkit.getServer(); }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public Set<String> getScoreboardTags() { return tags; }
    public PlayerInventory getInventory() { return inventory; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }

    public boolean teleport(Location to) {
        // Always succeeds without a teleport event, where Paper fires one that plugins may cancel.
        location = to.clone();
        return true;
    }

    @Override
    public boolean hasPermission(String node) {
        return permissions.getOrDefault(node, op || Bukkit.getPluginManager().isGrantedByDefault(node));
    }

    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        // Ignores the plugin, and the returned attachment is not tied to the stored value, unlike
        // Paper's, which can later unset it.
        permissions.put(name, value);
        return new PermissionAttachment();
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[to " + name + "] " + message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    public boolean performCommand(String command) {
        return Bukkit.dispatchCommand(this, command);
    }

    /** Sets the block under the crosshair (stand-in only: the console's look). */
    public void setTarget(Block target) { this.target = target; }

    public Block getTargetBlockExact(int maxDistance) {
        // Checks only the block given to setTarget and its centre's distance from the feet, while
        // Paper ray-traces from the eyes.
        if (target == null || target.getType() == Material.AIR || target.getWorld() != getWorld()) return null;
        return location.distance(target.getLocation().add(0.5, 0.5, 0.5)) <= maxDistance ? target : null;
    }

    /** The inventory this player has open, or null (stand-in only). */
    public Inventory getOpenMenu() { return openInventory; }

    public void openInventory(Inventory inventory) {
        closeInventory();
        openInventory = inventory;
    }

    public void closeInventory() {
        if (openInventory != null) {
            Inventory closed = openInventory;
            openInventory = null;
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closed, this));
        }
    }
}
