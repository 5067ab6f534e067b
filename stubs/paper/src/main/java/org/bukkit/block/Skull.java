// Stand-in for Paper's org.bukkit.block.Skull: a player head's block state with its own persistent data.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataContainer;

public class Skull extends BlockState {

    private final PersistentDataContainer data;

    public Skull(Block block, PersistentDataContainer data) {
        super(block);
        this.data = data;
    }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        block.setData(data.copy());
        return true;
    }
}
