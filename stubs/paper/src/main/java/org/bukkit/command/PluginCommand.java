// Stand-in for Paper's org.bukkit.command.PluginCommand: a plugin.yml command handed to its executor.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, Plugin plugin) {
        super(name, aliases);
        this.plugin = plugin;
    }

    public Plugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // False if disabled or unset; Paper throws when disabled and defaults executor to plugin.
        return plugin.isEnabled() && executor != null && executor.onCommand(sender, this, label, args);
    }
}
