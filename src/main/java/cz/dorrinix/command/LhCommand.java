/*
 * Routes the command and its tab completion to four subcommand handlers that are created once in
 * the constructor and reused for every call. onCommand picks a handler from the lowercased first
 * argument, accepting history/menu and cmd/command as alias pairs, and hands it the remaining
 * arguments. onTabComplete offers first-argument names filtered by prefix and by the sender's
 * permissions, then passes deeper completion to the get and cmd handlers.
 */
package cz.dorrinix.command;

import cz.dorrinix.DorriNixPlugin;
import cz.dorrinix.command.sub.CmdSubCommand;
import cz.dorrinix.command.sub.GetSubCommand;
import cz.dorrinix.command.sub.HistorySubCommand;
import cz.dorrinix.command.sub.ReloadSubCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class LhCommand implements CommandExecutor, TabCompleter {

    private final GetSubCommand getCmd;
    private final HistorySubCommand historyCmd;
    private final CmdSubCommand headCmd;
    private final ReloadSubCommand reloadCmd;
    private final DorriNixPlugin plugin;

    public LhCommand(DorriNixPlugin plugin) {
        this.plugin = plugin;
        this.getCmd = new GetSubCommand(plugin);
        this.historyCmd = new HistorySubCommand(plugin);
        this.headCmd = new CmdSubCommand(plugin);
        this.reloadCmd = new ReloadSubCommand(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true here and for unknown subcommands means Bukkit never prints the plugin.yml
        // usage line; the configured main usage message is shown instead.
        if (args.length == 0) {
            sender.sendMessage(plugin.getConfigManager().getUsageMain());
            return true;
        }

        String sub = args[0].toLowerCase();
        String[] subArgs = new String[args.length - 1];
        // subArgs drops the subcommand word: for args ["get", "Steve"] it is ["Steve"], and for a
        // lone ["reload"] it is an empty array.
        System.arraycopy(args, 1, subArgs, 0, subArgs.length);

        return switch (sub) {
            case "get" -> getCmd.execute(sender, subArgs);
            case "history", "menu" -> historyCmd.execute(sender, subArgs);
            case "cmd", "command" -> headCmd.execute(sender, subArgs);
            case "reload" -> reloadCmd.execute(sender, subArgs);
            default -> {
                sender.sendMessage(plugin.getConfigManager().getUsageMain());
                yield true;
            }
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the primary names are offered, never the menu or command aliases; an empty partial
        // matches every name the sender is allowed to use.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            List<String> completions = new ArrayList<>();

            // Show only subcommands the player has permission for
            if ("get".startsWith(partial)
                    && (sender.hasPermission("dorrinix.command.get")
                        || sender.hasPermission("dorrinix.use")
                        || sender.hasPermission("dorrinix.admin"))) {
                completions.add("get");
            }
            if ("history".startsWith(partial)
                    && (sender.hasPermission("dorrinix.command.history")
                        || sender.hasPermission("dorrinix.command.menu")
                        || sender.hasPermission("dorrinix.use")
                        || sender.hasPermission("dorrinix.admin"))) {
                completions.add("history");
            }
            if ("cmd".startsWith(partial) && CmdSubCommand.mayUse(sender)) {
                completions.add("cmd");
            }
            if ("reload".startsWith(partial)
                    && (sender.hasPermission("dorrinix.command.reload")
                        || sender.hasPermission("dorrinix.admin"))) {
                completions.add("reload");
            }
            return completions;
        } else if (args.length >= 2) {
            String sub = args[0].toLowerCase();
            if ("get".equals(sub)) {
                // The get handler receives the full args with "get" at index 0, while the cmd
                // handler below gets them with the subcommand stripped, so the two index their
                // arguments differently.
                return getCmd.tabComplete(sender, args);
            } else if ("cmd".equals(sub) || "command".equals(sub)) {
                String[] subArgs = new String[args.length - 1];
                System.arraycopy(args, 1, subArgs, 0, subArgs.length);
                return headCmd.tabComplete(sender, subArgs);
            }
        }
        return Collections.emptyList();
    }
}
