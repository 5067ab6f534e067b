// Stand-in for the PlaceholderAPI plug-in: `papi parse <player> <text>` prints the text with its placeholders filled.
package me.clip.placeholderapi;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin implements CommandExecutor {

    @Override
    public void onEnable() {
        getCommand("papi").setExecutor(this);
    }

    @Override
    public void onDisable() {
        PlaceholderAPI.EXPANSIONS.clear();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            sender.sendMessage("Usage: /papi parse <player> <text>");
            return true;
        }
        String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        // A name with no online player passes null to the expansions here, and the real command
        // also takes me for the sender.
        sender.sendMessage(PlaceholderAPI.setPlaceholders(Bukkit.getPlayerExact(args[1]), text));
        return true;
    }
}
