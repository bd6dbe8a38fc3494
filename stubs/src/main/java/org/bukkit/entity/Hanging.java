// Part of the stand-in for the Paper server: an entity hung on a block face.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.util.BoundingBox;

public class Hanging extends Entity {
    private BlockFace facing = BlockFace.SOUTH;

    public Hanging(World world, Location location, EntityType type) { super(world, location, type); }

    @Override
    public BlockFace getFacing() { return facing; }

    public BlockFace getAttachedFace() { return facing.getOppositeFace(); }

    public boolean setFacingDirection(BlockFace face, boolean force) {
        facing = face;
        return true;
    }

    // A cube around its location (the centre of the block it occupies).
    @Override
    public BoundingBox getBoundingBox() {
        Location at = getLocation();
        double half = getType().width / 2;
        return new BoundingBox(at.getX() - half, at.getY() - half, at.getZ() - half,
                at.getX() + half, at.getY() + half, at.getZ() + half);
    }
}
