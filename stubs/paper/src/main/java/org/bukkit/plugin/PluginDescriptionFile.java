// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile: what a jar's plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream in) {
        this.yaml = new Yaml().load(in);
    }

    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public List<String> getAuthors() { return list(yaml.containsKey("authors") ? yaml.get("authors") : yaml.get("author")); }
    public List<String> getSoftDepend() { return list(yaml.get("softdepend")); }

    /** The commands by name, each with its settings (aliases, usage, ...). */
    public Map<String, Map<String, Object>> getCommands() { return section("commands"); }

    /** The permissions by node, each with its settings (default, ...) (stand-in only). */
    public Map<String, Map<String, Object>> getPermissionSettings() { return section("permissions"); }

    /** A value that is a list, or a single value, as a list of strings. */
    public static List<String> list(Object value) {
        return value == null ? List.of() : value instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of(value.toString());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> section(String key) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (yaml.get(key) instanceof Map<?, ?> map) {
            map.forEach((k, v) -> result.put(k.toString(), v instanceof Map ? (Map<String, Object>) v : Map.of()));
        }
        return result;
    }
}
