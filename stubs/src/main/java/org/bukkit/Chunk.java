// Part of the stand-in for the Paper server: a light handle on a 16x16 column of a world.
package org.bukkit;

import java.util.Objects;

import org.bukkit.block.BlockState;
import org.bukkit.block.Dispenser;
import org.bukkit.entity.Entity;

public final class Chunk {
    private final World world;
    private final int x, z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public static long getChunkKey(int x, int z) { return (long) x & 0xffffffffL | ((long) z & 0xffffffffL) << 32; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }

    /** States of the tile blocks (dispensers) stored in this chunk. */
    public BlockState[] getTileEntities() {
        return world.storedBlocks().stream().filter(b -> b.getX() >> 4 == x && b.getZ() >> 4 == z)
                .map(b -> b.getState()).filter(s -> s instanceof Dispenser).toArray(BlockState[]::new);
    }

    public Entity[] getEntities() {
        return world.getEntities().stream().filter(e -> e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z)
                .toArray(Entity[]::new);
    }

    @Override
    public boolean equals(Object o) { return o instanceof Chunk c && c.world == world && c.x == x && c.z == z; }

    @Override
    public int hashCode() { return Objects.hash(world, x, z); }

    @Override
    public String toString() { return "Chunk{" + world.getName() + " " + x + "," + z + "}"; }
}
