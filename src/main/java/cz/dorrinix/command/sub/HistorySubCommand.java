/*
 * Opens the plugin's head menu for a player after a permission check that accepts any of four
 * nodes, menu and history included.
 */
package cz.dorrinix.command.sub;

import cz.dorrinix.DorriNixPlugin;
import cz.dorrinix.config.ConfigManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /lh history — opens the head menu.
 */
public class HistorySubCommand {

    private final DorriNixPlugin plugin;

    public HistorySubCommand(DorriNixPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean execute(CommandSender sender, String[] args) {
        ConfigManager config = plugin.getConfigManager();

        if (!(sender instanceof Player player)) {
            sender.sendMessage(config.getOnlyPlayer());
            return true;
        }

        if (!player.hasPermission("dorrinix.command.history") && !player.hasPermission("dorrinix.command.menu") && !player.hasPermission("dorrinix.use") && !player.hasPermission("dorrinix.admin")) {
            player.sendMessage(config.getNoPermission());
            return true;
        }

        // When no MenuManager is available, the player gets the history-empty message instead of a
        // menu.
        if (plugin.getMenuManager() == null) {
            player.sendMessage(config.getHistoryEmpty());
            return true;
        }

        plugin.getMenuManager().openMenu(player);
        return true;
    }
}
