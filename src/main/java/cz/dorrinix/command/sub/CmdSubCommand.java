/*
 * Edits the list of commands stored on the player head block the sender is looking at, and offers
 * tab completions drawn from that same head. Every action in execute first finds the targeted head
 * within the configured look distance. It then loads the head's stored HeadCommandData, or builds
 * an unsaved default with a CLICK trigger and the configured default radius. Next it changes that
 * object and writes it back through the StorageManager. Permission is checked twice: mayUse lets
 * the sender into the command at all, and each branch then checks its own node. tabComplete
 * repeats the head look-up so it can suggest IDs taken from the targeted head's data.
 */
package cz.dorrinix.command.sub;

import cz.dorrinix.DorriNixPlugin;
import cz.dorrinix.command.headcmd.HeadCommandData;
import cz.dorrinix.command.headcmd.HeadCommandEntry;
import cz.dorrinix.config.ConfigManager;
import cz.dorrinix.storage.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /lh cmd add|set|remove|list|trigger|clear — managing head commands.
 * Operates on the block the player is currently looking at.
 */
public class CmdSubCommand {

    /**
     * Serves both as the tab-completion list and as the set of permission suffixes mayUse tries.
     * "delete" is accepted by execute as an alias of remove, but it is absent here, so it is never
     * suggested.
     */
    private static final List<String> ACTIONS = List.of("add", "set", "remove", "list", "trigger", "clear");

    private final DorriNixPlugin plugin;

    public CmdSubCommand(DorriNixPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean execute(CommandSender sender, String[] args) {
        ConfigManager config = plugin.getConfigManager();

        if (!(sender instanceof Player player)) {
            sender.sendMessage(config.getOnlyPlayer());
            return true;
        }

        // Passing here needs only one action's permission. A player holding only
        // dorrinix.command.cmd.list gets past this check and is then refused inside the add
        // branch.
        if (!mayUse(player)) {
            player.sendMessage(config.getNoPermission());
            return true;
        }

        if (args.length == 0) {
            player.sendMessage(config.getCmdUsage());
            return true;
        }

        // Get head the player is looking at
        Block target = player.getTargetBlockExact(config.getMaxLookDistance());
        // Floor and wall heads both count. getTargetBlockExact yields null when no block is hit
        // within range, and that case gets the same message as looking at a non-head block.
        if (target == null || (target.getType() != Material.PLAYER_HEAD && target.getType() != Material.PLAYER_WALL_HEAD)) {
            player.sendMessage(config.getCmdNotLookingAtHead());
            return true;
        }

        Location loc = target.getLocation();
        StorageManager storage = plugin.getStorageManager();
        HeadCommandData data = storage.getHeadCommandData(loc);
        // The default object is only written to storage by branches that call setHeadCommandData.
        // A list on an empty head, or any input that fails validation, therefore leaves storage
        // untouched.
        if (data == null) {
            data = new HeadCommandData("CLICK", config.getDefaultProximityRadius(), new ArrayList<>());
        }

        // Lowercasing lets "ADD" and "add" match the same case. args[0] is safe to read because an
        // empty array was rejected above.
        String sub = args[0].toLowerCase();

        switch (sub) {
            case "add" -> {
                if (!hasCmdPermission(player, "add")) {
                    player.sendMessage(config.getNoPermission());
                    return true;
                }
                if (args.length < 4) {
                    player.sendMessage(config.getPrefix() + "§cUsage: /lh cmd add <id> <player|console> <command>");
                    return true;
                }
                int id;
                try {
                    id = Integer.parseInt(args[1]);
                } catch (NumberFormatException e) {
                    player.sendMessage(config.getPrefix() + "§cID must be a valid number.");
                    return true;
                }
                // The executor is stored in upper case, so "console" is saved as "CONSOLE". Only
                // PLAYER and CONSOLE pass the check below.
                String executor = args[2].toUpperCase();
                if (!"PLAYER".equals(executor) && !"CONSOLE".equals(executor)) {
                    player.sendMessage(config.getPrefix() + "§cExecutor must be 'player' or 'console'.");
                    return true;
                }
                // Joins every argument from index 3 onward with single spaces. For args
                // ["add","2","console","say","hi"] the stored command is "say hi".
                StringBuilder cmdBuilder = new StringBuilder();
                for (int i = 3; i < args.length; i++) {
                    if (!cmdBuilder.isEmpty()) cmdBuilder.append(" ");
                    cmdBuilder.append(args[i]);
                }
                String cmdStr = cmdBuilder.toString();
                // Unlike set, this branch does not check whether the ID already exists; what
                // happens with a duplicate ID is decided by addCommand.
                data.addCommand(new HeadCommandEntry(id, executor, cmdStr));
                storage.setHeadCommandData(loc, data);
                player.sendMessage(config.getCmdAdded(id, executor, cmdStr));
            }
            case "set" -> {
                if (!hasCmdPermission(player, "set")) {
                    player.sendMessage(config.getNoPermission());
                    return true;
                }
                if (args.length < 4) {
                    player.sendMessage(config.getPrefix() + "§cUsage: /lh cmd set <existing_id> <player|console> <command>");
                    return true;
                }
                int id;
                try {
                    id = Integer.parseInt(args[1]);
                } catch (NumberFormatException e) {
                    player.sendMessage(config.getPrefix() + "§cID must be a valid number.");
                    return true;
                }
                // set only replaces an existing entry. The ID is checked before the executor, so
                // an unknown ID is reported even when the executor is also invalid.
                if (!data.hasCommand(id)) {
                    player.sendMessage(config.getCmdNotFound(id));
                    return true;
                }
                String executor = args[2].toUpperCase();
                if (!"PLAYER".equals(executor) && !"CONSOLE".equals(executor)) {
                    player.sendMessage(config.getPrefix() + "§cExecutor must be 'player' or 'console'.");
                    return true;
                }
                StringBuilder cmdBuilder = new StringBuilder();
                for (int i = 3; i < args.length; i++) {
                    if (!cmdBuilder.isEmpty()) cmdBuilder.append(" ");
                    cmdBuilder.append(args[i]);
                }
                String cmdStr = cmdBuilder.toString();
                data.setCommand(new HeadCommandEntry(id, executor, cmdStr));
                storage.setHeadCommandData(loc, data);
                player.sendMessage(config.getCmdSet(id, executor, cmdStr));
            }
            // "delete" is an alias, and it is checked against the "remove" permission.
            case "remove", "delete" -> {
                if (!hasCmdPermission(player, "remove")) {
                    player.sendMessage(config.getNoPermission());
                    return true;
                }
                if (args.length < 2) {
                    player.sendMessage(config.getPrefix() + "§cUsage: /lh cmd remove <id>");
                    return true;
                }
                int id;
                try {
                    id = Integer.parseInt(args[1]);
                } catch (NumberFormatException e) {
                    player.sendMessage(config.getPrefix() + "§cID must be a valid number.");
                    return true;
                }
                // Storage is written only when removeCommand reports that it removed something. An
                // unknown ID changes nothing and reports not-found.
                if (data.removeCommand(id)) {
                    storage.setHeadCommandData(loc, data);
                    player.sendMessage(config.getCmdRemoved(id));
                } else {
                    player.sendMessage(config.getCmdNotFound(id));
                }
            }
            case "list" -> {
                if (!hasCmdPermission(player, "list")) {
                    player.sendMessage(config.getNoPermission());
                    return true;
                }
                String triggerInfo = data.getTrigger();
                // Only proximity triggers show a radius, for example "PROXIMITY (5.0m)". A CLICK
                // head shows just "CLICK" even though it also holds a radius.
                if ("PROXIMITY".equalsIgnoreCase(triggerInfo)) {
                    triggerInfo += " (" + data.getRadius() + "m)";
                }
                if (data.isEmpty()) {
                    player.sendMessage(config.getCmdListHeader(triggerInfo));
                    player.sendMessage(config.getCmdListEmpty());
                } else {
                    player.sendMessage(config.getCmdListHeader(triggerInfo));
                    for (HeadCommandEntry entry : data.getCommands()) {
                        player.sendMessage(config.getCmdListEntry(entry.id(), entry.executor(), entry.command()));
                    }
                }
            }
            case "trigger" -> {
                if (!hasCmdPermission(player, "trigger")) {
                    player.sendMessage(config.getNoPermission());
                    return true;
                }
                if (args.length < 2) {
                    player.sendMessage(config.getPrefix() + "§cUsage: /lh cmd trigger <click|proximity> [radius]");
                    return true;
                }
                String triggerType = args[1].toUpperCase();
                if (!"CLICK".equals(triggerType) && !"PROXIMITY".equals(triggerType)) {
                    player.sendMessage(config.getPrefix() + "§cTrigger must be 'click' or 'proximity'.");
                    return true;
                }
                // The trigger is changed before the radius is read. A missing, non-numeric or
                // non-positive radius is ignored without any message, so "/lh cmd trigger
                // proximity -2" keeps the old radius. Switching to CLICK leaves the stored radius
                // as it was.
                data.setTrigger(triggerType);
                if ("PROXIMITY".equals(triggerType) && args.length >= 3) {
                    try {
                        double radius = Double.parseDouble(args[2]);
                        if (radius > 0) data.setRadius(radius);
                    } catch (NumberFormatException ignored) {}
                }
                storage.setHeadCommandData(loc, data);
                String trigDesc = triggerType + ("PROXIMITY".equals(triggerType) ? " (" + data.getRadius() + "m)" : "");
                player.sendMessage(config.getCmdTriggerSet(trigDesc));
            }
            case "clear" -> {
                if (!hasCmdPermission(player, "clear")) {
                    player.sendMessage(config.getNoPermission());
                    return true;
                }
                // Deletes the whole record, trigger and radius included, whether or not anything
                // was stored. The next access then starts again from defaults.
                storage.removeHeadCommandData(loc);
                player.sendMessage(config.getCmdCleared());
            }
            // Unknown actions show usage only after the head check. Typing a wrong action while
            // not looking at a head therefore gives the not-looking message instead.
            default -> player.sendMessage(config.getCmdUsage());
        }
        // Returning true in every path stops Bukkit from printing the plugin.yml usage text.
        return true;
    }

    /**
     * Any one of three nodes grants an action: the specific node, the general cmd node, or admin.
     */
    private static boolean hasCmdPermission(CommandSender sender, String sub) {
        return sender.hasPermission("dorrinix.command.cmd." + sub)
                || sender.hasPermission("dorrinix.command.cmd")
                || sender.hasPermission("dorrinix.admin");
    }

    /** Whether the sender may use at least one /lh cmd sub-command. */
    public static boolean mayUse(CommandSender sender) {
        return ACTIONS.stream().anyMatch(action -> hasCmdPermission(sender, action));
    }

    public List<String> tabComplete(CommandSender sender, String[] args) {
        // args[0] is the action here. The first position completes against ACTIONS by
        // case-insensitive prefix, and an empty prefix lists all six.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            List<String> list = new ArrayList<>();
            for (String sub : ACTIONS) {
                if (sub.startsWith(partial)) list.add(sub);
            }
            return list;
        }

        String sub = args[0].toLowerCase();

        // Find the looked-at head to get its data for contextual suggestions
        HeadCommandData data = null;
        // Console senders, and players not looking at a head, leave data null. The branches below
        // then fall back to fixed suggestions.
        if (sender instanceof Player player) {
            Block target = player.getTargetBlockExact(plugin.getConfigManager().getMaxLookDistance());
            if (target != null && (target.getType() == Material.PLAYER_HEAD || target.getType() == Material.PLAYER_WALL_HEAD)) {
                data = plugin.getStorageManager().getHeadCommandData(target.getLocation());
            }
        }

        // add → suggest the next available ID
        if ("add".equals(sub)) {
            if (args.length == 2) {
                // Suggests the head's next free ID, or 1 when the head has no stored data.
                int nextId = (data != null) ? data.getNextAvailableId() : 1;
                return List.of(String.valueOf(nextId));
            }
            if (args.length == 3) {
                String partial = args[2].toLowerCase();
                List<String> list = new ArrayList<>();
                if ("player".startsWith(partial)) list.add("player");
                if ("console".startsWith(partial)) list.add("console");
                return list;
            }
        }

        // remove/set → suggest existing IDs
        if ("set".equals(sub) || "remove".equals(sub) || "delete".equals(sub)) {
            if (args.length == 2) {
                // Existing IDs are filtered by what has been typed. A head with no data or no
                // commands falls back to suggesting "1".
                if (data != null && !data.isEmpty()) {
                    String partial = args[1].toLowerCase();
                    List<String> list = new ArrayList<>();
                    for (String idStr : data.getExistingIdStrings()) {
                        if (idStr.startsWith(partial)) list.add(idStr);
                    }
                    return list;
                }
                return List.of("1");
            }
            if ("set".equals(sub) && args.length == 3) {
                String partial = args[2].toLowerCase();
                List<String> list = new ArrayList<>();
                if ("player".startsWith(partial)) list.add("player");
                if ("console".startsWith(partial)) list.add("console");
                return list;
            }
        }

        // trigger
        if ("trigger".equals(sub)) {
            if (args.length == 2) {
                String partial = args[1].toLowerCase();
                List<String> list = new ArrayList<>();
                if ("click".startsWith(partial)) list.add("click");
                if ("proximity".startsWith(partial)) list.add("proximity");
                return list;
            }
            // Radius hints appear only when the trigger argument is exactly "proximity", ignoring
            // case; a partial word gets none.
            if (args.length == 3 && "proximity".equalsIgnoreCase(args[1])) {
                return List.of("3", "5", "10");
            }
        }

        return Collections.emptyList();
    }
}
