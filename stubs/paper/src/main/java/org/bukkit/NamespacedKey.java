// Stand-in for Paper's org.bukkit.NamespacedKey: a namespace:key pair.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {

    /** Parses "namespace:key"; a key without a namespace is in "minecraft". */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? new NamespacedKey("minecraft", text)
                : new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
    }

    public String asString() {
        return namespace + ":" + key;
    }

    @Override
    public String toString() {
        return asString();
    }
}
