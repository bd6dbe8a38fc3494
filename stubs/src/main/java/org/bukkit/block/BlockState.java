// Part of the stand-in for the Paper server: a snapshot of a block, written back by update.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class BlockState {
    private final Block block;
    private BlockData data;

    public BlockState(Block block, BlockData data) {
        this.block = block;
        this.data = data.clone();
    }

    public Block getBlock() { return block; }
    public Location getLocation() { return block.getLocation(); }
    public Material getType() { return data.getMaterial(); }
    public void setType(Material type) { data = type.createBlockData(); }
    public BlockData getBlockData() { return data.clone(); }
    public void setBlockData(BlockData data) { this.data = data.clone(); }

    /** Writes the snapshot back; without force only while the block still has the snapshot's type. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != getType()) return false;
        block.getWorld().store(block.getX(), block.getY(), block.getZ(), data.clone(), tileCopy());
        return true;
    }

    /** What the world keeps for tile blocks; null for plain blocks. */
    BlockState tileCopy() { return null; }
}
