// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: display name, lore and persistent data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.persistence.PersistentDataContainer;

/**
 * A class with only setters for name and lore, while Paper's ItemMeta is an interface with getters
 * too.
 */
public class ItemMeta implements Cloneable {

    private String displayName;
    private List<String> lore;
    private PersistentDataContainer data = new PersistentDataContainer();

    public void setDisplayName(String name) { displayName = name; }
    public void setLore(List<String> lines) { lore = lines != null ? new ArrayList<>(lines) : null; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.setLore(lore);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "name=\"" + displayName + "\"" + (lore != null ? " lore=" + lore : "") + (data.isEmpty() ? "" : " data=" + data);
    }
}
