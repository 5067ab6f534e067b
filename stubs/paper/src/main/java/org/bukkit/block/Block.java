// Stand-in for Paper's org.bukkit.block.Block: one block of a world, with the data of its block entity.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private PersistentDataContainer data = new PersistentDataContainer();

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Material getType() { return type; }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    /** Sets the type; the block entity's data starts empty. */
    public void setType(Material type) {
        this.type = type;
        this.data = new PersistentDataContainer();
    }

    /** A snapshot of the block; a Skull for player heads. */
    public BlockState getState() {
        return type == Material.PLAYER_HEAD || type == Material.PLAYER_WALL_HEAD ? new Skull(this, data.copy()) : new BlockState(this);
    }

    /** The block entity's data (stand-in only: written by Skull.update and moved by pistons). */
    public PersistentDataContainer getData() { return data; }
    public void setData(PersistentDataContainer data) { this.data = data; }

    @Override
    public String toString() {
        return type + " at " + x + " " + y + " " + z;
    }
}
