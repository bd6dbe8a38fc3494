// Part of the stand-in for the Paper server: an axis-aligned box.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * Bukkit's BoundingBox is mutable, but this stub's bounds are final, so a box never changes after
 * construction.
 */
public class BoundingBox {
    private final double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    /** The full cube of a block position. */
    public static BoundingBox of(Block block) {
        return new BoundingBox(block.getX(), block.getY(), block.getZ(), block.getX() + 1, block.getY() + 1, block.getZ() + 1);
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }

    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /**
     * Bukkit's expand resizes this box in place and returns it, whereas this stub leaves the box
     * as it is and returns a new one.
     */
    public BoundingBox expand(double amount) {
        return new BoundingBox(minX - amount, minY - amount, minZ - amount, maxX + amount, maxY + amount, maxZ + amount);
    }

    /** Where a ray (normalized direction) enters this box within maxDistance, with the face it enters by; null on a miss. */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        double[] s = {start.getX(), start.getY(), start.getZ()}, d = {direction.getX(), direction.getY(), direction.getZ()};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        BlockFace[][] faces = {{BlockFace.WEST, BlockFace.EAST}, {BlockFace.DOWN, BlockFace.UP}, {BlockFace.NORTH, BlockFace.SOUTH}};
        double near = 0, far = maxDistance;
        BlockFace face = null;
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0) {
                if (s[i] < lo[i] || s[i] > hi[i]) return null;
                continue;
            }
            double enter = ((d[i] > 0 ? lo[i] : hi[i]) - s[i]) / d[i], exit = ((d[i] > 0 ? hi[i] : lo[i]) - s[i]) / d[i];
            if (enter > near || face == null && enter == near) {
                near = Math.max(near, enter);
                face = faces[i][d[i] > 0 ? 0 : 1];
            }
            far = Math.min(far, exit);
        }
        return near <= far ? new RayTraceResult(start.clone().add(direction.clone().multiply(near)), null, face, null) : null;
    }

    @Override
    public String toString() {
        return "BoundingBox[" + minX + "," + minY + "," + minZ + " .. " + maxX + "," + maxY + "," + maxZ + "]";
    }
}
