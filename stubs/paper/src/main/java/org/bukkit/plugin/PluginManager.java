// Stand-in for Paper's org.bukkit.plugin.PluginManager: loads the jars in plugins/, enables them, and calls event handlers.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {
    }

    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    /** Loads every jar in the folder by its plugin.yml, through one shared class loader (stand-in only). */
    public void loadPlugins(File folder) {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        List<URL> urls = new ArrayList<>();
        for (File jar : jars) {
            try {
                urls.add(jar.toURI().toURL());
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), getClass().getClassLoader());
        for (File jar : jars) {
            try (JarFile jarFile = new JarFile(jar)) {
                PluginDescriptionFile description = new PluginDescriptionFile(jarFile.getInputStream(jarFile.getEntry("plugin.yml")));
                JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getConstructor().newInstance();
                plugin.init(description, new File(folder, description.getName()), jar);
                plugins.add(plugin);
                description.getCommands().forEach((name, settings) -> {
                    PluginCommand command = new PluginCommand(name, PluginDescriptionFile.list(settings.get("aliases")), plugin);
                    // A later plugin's command replaces an earlier one of the same name here;
                    // Paper also registers prefixed pluginname:command labels, and these are not
                    // registered here.
                    commands.put(name.toLowerCase(), command);
                    command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(), command));
                });
                // Child permissions and the op defaults are not recorded here; only each node's
                // default value is kept, as a string.
                description.getPermissionSettings().forEach((node, settings) -> permissionDefaults.put(node, String.valueOf(settings.get("default"))));
            } catch (Exception e) {
                Bukkit.getServer().print("[SEVERE] Could not load " + jar.getName() + ": " + e);
            }
        }
        // Booleans sort with false first, and the sort is stable. So a plugin with no loaded soft
        // dependency comes before any that has one, and the load order holds within each group.
        // For example, with A softdepending on B and B on C, the order is C, then A and B in jar
        // order, which may leave A ahead of B. Hard depend entries are not read at all, whereas
        // Paper orders the whole dependency graph and skips plugins whose hard dependencies are
        // missing.
        plugins.sort(Comparator.comparing(p -> p.getDescription().getSoftDepend().stream().anyMatch(name -> getPlugin(name) != null)));
    }

    /** Enables the loaded plugins, soft dependencies first (stand-in only). */
    public void enablePlugins() {
        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            plugin.setEnabled(true);
            try {
                plugin.onEnable();
            } catch (RuntimeException | LinkageError e) {
                plugin.getLogger().severe("Error while enabling " + plugin.getName() + ": " + e);
                plugin.setEnabled(false);
            }
        }
    }

    /** Disables the enabled plugins in reverse order (stand-in only). */
    public void disablePlugins() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        for (JavaPlugin plugin : reversed) {
            if (!plugin.isEnabled()) continue;
            plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                plugin.onDisable();
            } catch (RuntimeException e) {
                plugin.getLogger().severe("Error while disabling " + plugin.getName() + ": " + e);
            }
            plugin.setEnabled(false);
            // Only the event handlers are removed here. The plugin's scheduled tasks keep running,
            // whereas Paper also cancels a disabled plugin's tasks.
            handlers.removeIf(h -> h.plugin() == plugin);
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** The command of that name or alias (stand-in only). */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Whether plugin.yml gives the node to players who are not op (default true or "not op") (stand-in only). */
    public boolean isGrantedByDefault(String node) {
        String value = permissionDefaults.get(node);
        // Only the spellings true and not op count here; Bukkit's PermissionDefault also accepts
        // forms such as notop and !op.
        return "true".equalsIgnoreCase(value) || "not op".equalsIgnoreCase(value);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods lists public methods only, so a non-public handler is never registered here;
        // Paper also scans declared methods. A method with a wrong signature is skipped silently
        // here, where Paper reports it.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0], annotation.priority(), annotation.ignoreCancelled()));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /** Calls each handler of the event, LOWEST to MONITOR; a cancelled event skips those that ignore cancelled ones. */
    public void callEvent(Event event) {
        // Events are dispatched on whatever thread calls this; Paper refuses to fire a synchronous
        // event from an async thread. The copy lets handlers register listeners during dispatch
        // without a ConcurrentModificationException.
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.type().isInstance(event)) continue;
            if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                Bukkit.getServer().print("[SEVERE] Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName() + ": " + cause);
            }
        }
    }
}
