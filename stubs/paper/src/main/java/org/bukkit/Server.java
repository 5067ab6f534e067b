// Stand-in for the Paper server (org.bukkit.Server): loads the plug-ins in plugins/, runs the main thread at
// 20 ticks a second, the vanilla commands that DorriNix and its operators use, and the console lines that
// stand for what players' game clients send (see the README).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public class Server {

    /**
     * Only these vanilla labels are known in this stub, and each accepts just the argument shapes
     * that vanilla() reads; Paper has many more, and any other label that is not a plug-in command
     * gets "Unknown command".
     */
    private static final Set<String> VANILLA = Set.of("say", "execute", "op", "deop", "gamemode", "tag", "xp", "scoreboard", "give", "tp", "stop");
    private static final Pattern EXECUTE = Pattern.compile("execute positioned (-?[\\d.]+) (-?[\\d.]+) (-?[\\d.]+) in (\\S+) run (.+)");

    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private volatile boolean running = true;

    private Server(PrintStream out) {
        this.out = out;
        worlds.put("world", new World("world", NamespacedKey.fromString("minecraft:overworld")));
        worlds.put("world_nether", new World("world_nether", NamespacedKey.fromString("minecraft:the_nether")));
    }

    /** Runs a server in the current folder, with standard input as its console until `stop` or the input's end. */
    public static void main(String[] args) throws IOException {
        Server server = start(new File("."), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && server.running; line = in.readLine()) {
            server.run(line);
        }
        server.run("stop");
    }

    /** Starts a server in the folder, printing to out, with the plug-ins in its plugins/ loaded and enabled. */
    public static Server start(File folder, PrintStream out) {
        Server server = new Server(out);
        Bukkit.setServer(server);
        server.pluginManager.loadPlugins(new File(folder, "plugins"));
        new Thread(server::tickLoop, "Server thread").start();
        server.onMainThread(server.pluginManager::enablePlugins);
        server.print("Done: the stand-in server is running");
        return server;
    }

    /** Runs one console line on the main thread and returns when it is done; `wait <ticks>` returns after those ticks. */
    public void run(String line) {
        if (!running) return;
        if (line.trim().matches("wait \\d+")) {
            long until = scheduler.getCurrentTick() + Long.parseLong(line.trim().substring(5));
            while (running && scheduler.getCurrentTick() < until) {
                LockSupport.parkNanos(5_000_000L);
            }
        } else {
            onMainThread(() -> handle(line));
        }
    }

    private void onMainThread(Runnable task) {
        CompletableFuture.runAsync(task, r -> scheduler.runTask(null, r)).join();
    }

    private void tickLoop() {
        while (running) {
            // Aims at 50 ms a tick, 20 ticks a second; a tick that runs long is not made up,
            // because a negative wait returns at once.
            long next = System.nanoTime() + 50_000_000L;
            scheduler.tick();
            LockSupport.parkNanos(next - System.nanoTime());
        }
    }

    /** Prints one line, colour codes stripped (stand-in only). */
    public void print(String line) {
        out.println(line.replaceAll("§.", "").replace('\n', ' '));
    }

    /** A logger that prints "[LEVEL] [name] message" (stand-in only). */
    public Logger createLogger(String name) {
        Logger logger = new Logger(name, null) { };
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (record.getThrown() != null ? ": " + record.getThrown() : ""));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    // ---- Server API ----

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public World getWorld(String name) { return worlds.get(name); }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase());
        return player != null && player.isOnline() ? player : null;
    }

    /** Runs a command line as the sender: a plug-in's command, else a vanilla one (op only for players). */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.trim();
        String[] words = line.split("\\s+");
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        try {
            PluginCommand command = pluginManager.getCommand(label);
            if (command != null) {
                return command.execute(sender, label, args);
            }
            if (!VANILLA.contains(label)) {
                sender.sendMessage("Unknown command: " + line);
                return false;
            }
            // A player here needs only op for every vanilla command, while Paper checks a
            // permission for each command; senders that are not players skip this check.
            if (sender instanceof Player player && !player.isOp()) {
                sender.sendMessage("You don't have permission to use /" + label);
                return false;
            }
            return vanilla(sender, label, args, line);
        } catch (RuntimeException e) {
            sender.sendMessage("An error occurred while running " + line + ": " + e);
            return false;
        }
    }

    private boolean vanilla(CommandSender sender, String label, String[] a, String line) {
        switch (label) {
            case "say" -> print("[" + (sender instanceof Player p ? p.getName() : "Server") + "] " + String.join(" ", a));
            case "execute" -> {
                Matcher m = EXECUTE.matcher(line);
                if (!m.matches() || world(m.group(4)) == null) {
                    sender.sendMessage("Incorrect argument for command: " + line);
                    return false;
                }
                // The position and world are checked and then dropped: the inner command runs for
                // the same sender, unlike vanilla execute, which runs it at that position in that
                // world.
                return dispatchCommand(sender, m.group(5));
            }
            case "op", "deop" -> {
                Player target = players.computeIfAbsent(a[0].toLowerCase(), n -> newPlayer(a[0]));
                target.setOp(label.equals("op"));
                sender.sendMessage("Made " + target.getName() + (target.isOp() ? " a server operator" : " no longer a server operator"));
            }
            case "gamemode" -> {
                Player target = player(a[1]);
                target.setGameMode(GameMode.valueOf(a[0].toUpperCase()));
                sender.sendMessage("Set " + target.getName() + "'s game mode to " + a[0]);
            }
            case "tag" -> {
                Player target = player(a[0]);
                if (a[1].equals("add")) {
                    target.getScoreboardTags().add(a[2]);
                } else {
                    target.getScoreboardTags().remove(a[2]);
                }
                sender.sendMessage("Tags of " + target.getName() + ": " + target.getScoreboardTags());
            }
            case "xp" -> {
                Player target = player(a[1]);
                target.setLevel(Integer.parseInt(a[2]));
                sender.sendMessage("Set the level of " + target.getName() + " to " + a[2]);
            }
            case "scoreboard" -> {
                Scoreboard board = scoreboardManager.getMainScoreboard();
                if (a[0].equals("objectives")) {
                    board.registerNewObjective(a[2], a[3]);
                    sender.sendMessage("Created new objective " + a[2]);
                } else {
                    // Any first word other than objectives is read as players set <name>
                    // <objective> <value>, so "scoreboard players set p1 coins 5" sets p1's coins
                    // to 5, and vanilla's other scoreboard forms are not supported.
                    board.getObjective(a[3]).getScore(a[2]).setScore(Integer.parseInt(a[4]));
                    sender.sendMessage("Set " + a[3] + " for " + a[2] + " to " + a[4]);
                }
            }
            case "give" -> {
                Player target = player(a[0]);
                ItemStack item = new ItemStack(Material.valueOf(a[1].toUpperCase()), a.length > 2 ? Integer.parseInt(a[2]) : 1);
                target.getInventory().addItem(item).values().forEach(rest -> target.getWorld().dropItemNaturally(target.getLocation(), rest));
                sender.sendMessage("Gave " + item.getAmount() + " " + a[1] + " to " + target.getName());
            }
            case "tp" -> {
                Player target = player(a[0]);
                // A fifth argument naming a world, by name or by key such as minecraft:the_nether,
                // is accepted here, although vanilla tp takes no such argument.
                World world = a.length > 4 ? Objects.requireNonNull(world(a[4]), "no world " + a[4]) : target.getWorld();
                target.teleport(new Location(world, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3])));
                sender.sendMessage("Teleported " + target.getName() + " to " + target.getLocation());
            }
            default -> stop();
        }
        return true;
    }

    private void stop() {
        pluginManager.disablePlugins();
        running = false;
        print("Server stopped");
    }

    // ---- Console lines ----

    private void handle(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "join" -> join(w[1]);
                case "quit" -> quit(player(w[1]));
                case "chat" -> chat(player(w[1]), rest(line, 2));
                case "tab" -> tab(player(w[1]), rest(line, 2));
                case "look" -> {
                    Block target = block(player(w[1]).getWorld(), w, 2);
                    player(w[1]).setTarget(target);
                    print(w[1] + " looks at " + target);
                }
                case "hold" -> player(w[1]).getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
                case "place" -> place(player(w[1]), block(player(w[1]).getWorld(), w, 2));
                case "break" -> breakBlock(player(w[1]), block(player(w[1]).getWorld(), w, 2));
                case "use" -> {
                    // One PlayerInteractEvent goes out for each EquipmentSlot constant with the
                    // same block, so a listener that keeps only HAND reacts once per use.
                    for (EquipmentSlot hand : EquipmentSlot.values()) {
                        pluginManager.callEvent(new PlayerInteractEvent(player(w[1]), Action.RIGHT_CLICK_BLOCK, block(player(w[1]).getWorld(), w, 2), hand));
                    }
                }
                case "explode" -> explode(block(worlds.get("world"), w, 1), Double.parseDouble(w[4]), w.length > 5);
                case "piston" -> piston(block(worlds.get("world"), w, 1), w[4].equals("push"));
                case "update" -> print("update " + (call(new BlockPhysicsEvent(block(worlds.get("world"), w, 1))) ? "cancelled" : "done"));
                case "menu", "drag" -> click(player(w[1]), Integer.parseInt(w[2]), w[0].equals("drag"));
                case "close" -> player(w[1]).closeInventory();
                case "inv" -> inventory(player(w[1]));
                default -> dispatchCommand(console, line);
            }
        } catch (RuntimeException e) {
            print("Could not run \"" + line.trim() + "\": " + e);
        }
    }

    private static String rest(String line, int words) {
        return line.stripLeading().split("\\s+", words + 1)[words];
    }

    private Player newPlayer(String name) {
        return new Player(name, new Location(worlds.get("world"), 0, 64, 0));
    }

    private Player player(String name) {
        return Objects.requireNonNull(players.get(name.toLowerCase()), "no player " + name);
    }

    private World world(String nameOrKey) {
        return worlds.values().stream()
                .filter(w -> w.getName().equals(nameOrKey) || w.getKey().asString().equals(nameOrKey))
                .findFirst().orElse(null);
    }

    private static Block block(World world, String[] w, int i) {
        return world.getBlockAt(Integer.parseInt(w[i]), Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]));
    }

    /** Calls the event and tells whether it was cancelled. */
    private <E extends Event & Cancellable> boolean call(E event) {
        pluginManager.callEvent(event);
        return event.isCancelled();
    }

    private void join(String name) {
        Player player = players.computeIfAbsent(name.toLowerCase(), n -> newPlayer(name));
        if (player.isOnline()) return;
        player.setOnline(true);
        print(player.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        print(player.getName() + " left the game");
    }

    private void chat(Player player, String text) {
        if (!text.startsWith("/")) {
            print("<" + player.getName() + "> " + text);
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
        if (!call(event)) {
            player.performCommand(event.getMessage().substring(1));
        }
    }

    private void tab(Player player, String text) {
        // The limit -1 keeps a trailing empty word, so "/cmd " asks for completions of an empty
        // first argument, as a client's trailing space does; only plug-in commands complete here.
        String[] words = text.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = pluginManager.getCommand(words[0]);
        List<String> completions = command == null || command.getTabCompleter() == null ? List.of()
                : command.getTabCompleter().onTabComplete(player, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        print("tab: " + completions);
    }

    private void place(Player player, Block block) {
        PlayerInventory inventory = player.getInventory();
        ItemStack hand = inventory.getItemInMainHand();
        if (hand == null) {
            print(player.getName() + " holds nothing to place");
            return;
        }
        Material before = block.getType();
        block.setType(hand.getType());
        if (call(new BlockPlaceEvent(block, hand, player))) {
            block.setType(before);
            print("place cancelled");
            return;
        }
        if (player.getGameMode() != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
            if (hand.getAmount() == 0) inventory.setItem(inventory.getHeldItemSlot(), null);
        }
        print(player.getName() + " placed " + block);
    }

    private void breakBlock(Player player, Block block) {
        Material type = block.getType();
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        if (type == Material.AIR || call(event)) {
            print("break cancelled");
            return;
        }
        String broken = block.toString();
        block.setType(Material.AIR);
        print(player.getName() + " broke " + broken);
        // Drops one plain item of the broken type, with a wall head dropped as a player head,
        // rather than the game's loot drops; a head's owner and texture are not carried over.
        if (event.isDropItems() && player.getGameMode() != GameMode.CREATIVE) {
            block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5),
                    new ItemStack(type == Material.PLAYER_WALL_HEAD ? Material.PLAYER_HEAD : type));
        }
    }

    private void explode(Block centre, double radius, boolean byBlock) {
        // Takes every non-air block this world has already handed out within straight-line radius
        // of the centre, unlike the game's ray-cast blast; the ArrayList copy lets listeners
        // remove blocks, and only the blocks left become air.
        List<Block> blocks = new ArrayList<>(centre.getWorld().getBlocks().stream()
                .filter(b -> b.getType() != Material.AIR && b.getLocation().distance(centre.getLocation()) <= radius).toList());
        boolean cancelled = byBlock ? call(new BlockExplodeEvent(centre, blocks)) : call(new EntityExplodeEvent(blocks));
        print(cancelled ? "explosion cancelled" : "explosion destroyed " + blocks);
        if (!cancelled) blocks.forEach(b -> b.setType(Material.AIR));
    }

    private void piston(Block block, boolean push) {
        List<Block> moved = List.of(block);
        if (push ? call(new BlockPistonExtendEvent(block, moved)) : call(new BlockPistonRetractEvent(block, moved))) {
            print("piston cancelled");
            return;
        }
        // Only this one block moves, one step along x (+1 for push, -1 for pull), rather than
        // along a piston's facing.
        Block to = block.getWorld().getBlockAt(block.getX() + (push ? 1 : -1), block.getY(), block.getZ());
        to.setType(block.getType());
        to.setData(block.getData());
        block.setType(Material.AIR);
        print("piston moved " + to);
    }

    private void click(Player player, int slot, boolean drag) {
        Inventory menu = player.getOpenMenu();
        if (menu == null) {
            print(player.getName() + " has no menu open");
            return;
        }
        boolean cancelled = drag ? call(new InventoryDragEvent(menu, player))
                : call(new InventoryClickEvent(menu, player, slot, slot < menu.getSize() ? menu.getItem(slot) : null));
        print((drag ? "drag " : "click ") + (cancelled ? "cancelled" : "done"));
    }

    private void inventory(Player player) {
        list(player.getName() + " inventory", player.getInventory());
        if (player.getOpenMenu() != null) {
            list(player.getName() + " menu \"" + player.getOpenMenu().getTitle() + "\"", player.getOpenMenu());
        }
    }

    private void list(String heading, Inventory inventory) {
        print(heading + ":");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) print("  " + slot + ": " + inventory.getItem(slot));
        }
    }
}
