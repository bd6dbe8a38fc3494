// Part of the stand-in for the Paper server: a light handle on one block position of a world.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;

public final class Block {
    private final World world;
    private final int x, y, z;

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
    public Location getLocation() { return new Location(world, x, y, z); }
    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    public Block getRelative(BlockFace face) { return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ()); }

    public Material getType() { return world.storedData(x, y, z).getMaterial(); }
    public BlockData getBlockData() { return world.storedData(x, y, z).clone(); }
    public void setType(Material type) { setBlockData(type.createBlockData()); }
    /**
     * applyPhysics is ignored here, so neighbours are never updated, unlike Paper when it is true.
     */
    public void setType(Material type, boolean applyPhysics) { setType(type); }
    public void setBlockData(BlockData data) { world.store(x, y, z, data.clone(), null); }
    public void setBlockData(BlockData data, boolean applyPhysics) { setBlockData(data); }

    /** A snapshot; tile blocks (dispensers) carry their persistent data and name. */
    public BlockState getState() {
        BlockData data = getBlockData();
        return data.getMaterial() == Material.DISPENSER ? new Dispenser(this, data, world.storedTile(x, y, z)) : new BlockState(this, data);
    }

    public boolean isEmpty() { return getType().isAir(); }
    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    public boolean isPassable() { return !getType().isSolid(); }

    /** Full cube for solid blocks, half for slabs, a sixteenth for carpets, empty for passable ones. */
    public BoundingBox getBoundingBox() {
        String name = getType().name();
        // Doors, fences, stairs, beds and other solids that are neither slab nor carpet get a full
        // cube here, where Paper uses each block's own shape.
        double height = isPassable() ? 0 : name.endsWith("_SLAB") ? 0.5 : name.endsWith("_CARPET") ? 0.0625 : 1;
        double width = isPassable() ? 0 : 1;
        return new BoundingBox(x, y, z, x + width, y + height, z + width);
    }

    /** Recorded in the world's fluidTicks() list. */
    public void fluidTick() { world.fluidTicks().add(this); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return Objects.hash(world, x, y, z); }

    @Override
    public String toString() { return "Block{" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "}"; }
}
