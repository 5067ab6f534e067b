/*
 * Reloads the plugin for a sender holding the reload or admin permission. Unlike the other
 * actions, this one also works from the console.
 */
package cz.dorrinix.command.sub;

import cz.dorrinix.DorriNixPlugin;
import cz.dorrinix.config.ConfigManager;

import org.bukkit.command.CommandSender;

/**
 * Handles /lh reload — reloads the plugin.
 */
public class ReloadSubCommand {

    private final DorriNixPlugin plugin;

    public ReloadSubCommand(DorriNixPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean execute(CommandSender sender, String[] args) {
        ConfigManager config = plugin.getConfigManager();

        if (!sender.hasPermission("dorrinix.command.reload") && !sender.hasPermission("dorrinix.admin")) {
            sender.sendMessage(config.getNoPermission());
            return true;
        }

        plugin.reloadPlugin();
        // The manager is looked up again here instead of reusing config, so the success message
        // comes from whichever manager the plugin holds after reloadPlugin.
        sender.sendMessage(plugin.getConfigManager().getReloadSuccess());
        return true;
    }
}
