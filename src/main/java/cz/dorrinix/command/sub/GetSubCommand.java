/*
 * Gives the sender a player head item for a named player. The skin lookup runs asynchronously
 * through SkinFetcherService. Both its success and failure handlers switch back to the main server
 * thread with runTask before touching the player, the inventory or storage. The head is built from
 * the fetched texture, or from a fallback when nothing usable comes back. The ID that HeadBuilder
 * writes into the item's persistent data links the item to a saved skin record and to the history
 * entry.
 */
package cz.dorrinix.command.sub;

import cz.dorrinix.DorriNixPlugin;
import cz.dorrinix.builder.HeadBuilder;
import cz.dorrinix.config.ConfigManager;
import cz.dorrinix.history.HistoryEntry;
import cz.dorrinix.model.PlayerSkinData;
import cz.dorrinix.service.SkinFetcherService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles /lh get <nick> — fetches a player's skin and gives them a head item.
 */
public class GetSubCommand {

    private final DorriNixPlugin plugin;

    public GetSubCommand(DorriNixPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean execute(CommandSender sender, String[] args) {
        ConfigManager config = plugin.getConfigManager();

        if (!(sender instanceof Player player)) {
            sender.sendMessage(config.getOnlyPlayer());
            return true;
        }

        // Any of three nodes allows use: the specific get node, the general use node, or admin.
        if (!player.hasPermission("dorrinix.command.get") && !player.hasPermission("dorrinix.use") && !player.hasPermission("dorrinix.admin")) {
            player.sendMessage(config.getNoPermission());
            return true;
        }

        // Here args[0] is the nickname. tabComplete reads the name from args[1], so its array is
        // offset by one from this one. Extra arguments after the name are ignored.
        if (args.length < 1 || args[0].isBlank()) {
            player.sendMessage(config.getUsageGet());
            return true;
        }

        String targetName = args[0].trim();
        player.sendMessage(config.getFetching(targetName));

        SkinFetcherService fetcher = plugin.getSkinFetcherService();
        fetcher.fetchSkinAsync(targetName).thenAccept(optSkinData -> {
            // The future can complete off the main thread, and Bukkit's player and world API is
            // meant to be used on the server thread. Everything below therefore runs inside
            // runTask.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The player may have left while the fetch ran. In that case nothing is given,
                // saved or recorded.
                if (!player.isOnline()) return;

                PlayerSkinData skinData = optSkinData.orElse(null);
                // Falls back to "Default" when there is no skin data or it carries no account
                // type. The same value goes to both the skin record and history.
                String accountType = (skinData != null && skinData.accountType() != null) ? skinData.accountType() : "Default";
                ItemStack headItem;

                // No result and a result without a texture are handled the same way: a not-found
                // message followed by a fallback head.
                if (skinData != null && skinData.hasTexture()) {
                    headItem = HeadBuilder.createHead(skinData, config);
                } else {
                    player.sendMessage(config.getNotFound(targetName));
                    headItem = HeadBuilder.createFallbackHead(targetName, config);
                }

                // Get the unique ID stored inside the item and save it
                ItemMeta meta = headItem.getItemMeta();
                // Stays empty when the item lacks the UUID key. The skin mapping is then not
                // saved, but history still records the entry with an empty head ID.
                String headIdStr = "";
                if (meta != null && meta.getPersistentDataContainer().has(HeadBuilder.KEY_UUID, PersistentDataType.STRING)) {
                    headIdStr = meta.getPersistentDataContainer().get(HeadBuilder.KEY_UUID, PersistentDataType.STRING);
                    String texture = skinData != null ? skinData.textureBase64() : "";

                    // Save UUID to skin mapping
                    plugin.getStorageManager().saveHeadSkinByUuid(headIdStr, targetName, texture, accountType);
                }

                // addItem returns the stacks that did not fit. For this single head the leftover
                // is the head itself, so the whole item is dropped at the player's feet.
                Map<Integer, ItemStack> leftover = player.getInventory().addItem(headItem);
                if (!leftover.isEmpty()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), headItem);
                    player.sendMessage(config.getInventoryFull());
                } else {
                    player.sendMessage(config.getSuccess(targetName));
                }

                // Save history entry referencing headIdStr
                if (config.isHistoryEnabled() && plugin.getStorageManager() != null) {
                    String texture = skinData != null ? skinData.textureBase64() : "";
                    plugin.getStorageManager().addPlayerHistory(player.getUniqueId(), new HistoryEntry(targetName, headIdStr, texture, System.currentTimeMillis(), accountType));
                }
            });
        }).exceptionally(ex -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    player.sendMessage(config.getApiError());
                    ItemStack fallback = HeadBuilder.createFallbackHead(targetName, config);
                    if (!player.getInventory().addItem(fallback).isEmpty()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), fallback);
                        player.sendMessage(config.getInventoryFull());
                    }
                }
            });
            // The handler must return a value of the future's type; null ends the chain.
            return null;
        });

        return true;
    }

    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Matches online player names by case-insensitive prefix but returns each name in its real
        // casing.
        if (args.length == 2) {
            String partial = args[1].toLowerCase();
            List<String> completions = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(partial)) {
                    completions.add(p.getName());
                }
            }
            return completions;
        }
        return List.of();
    }
}
