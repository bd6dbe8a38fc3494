// Part of the stand-in for the Paper server: the six faces of a block.
package org.bukkit.block;

import org.bukkit.util.Vector;

public enum BlockFace {
    /**
     * Only the six cartesian faces exist in this stub; Bukkit's BlockFace also has diagonal faces
     * and SELF, which are not cartesian.
     */
    NORTH(0, 0, -1), EAST(1, 0, 0), SOUTH(0, 0, 1), WEST(-1, 0, 0), UP(0, 1, 0), DOWN(0, -1, 0);

    private final int modX, modY, modZ;

    BlockFace(int modX, int modY, int modZ) {
        this.modX = modX;
        this.modY = modY;
        this.modZ = modZ;
    }

    public int getModX() { return modX; }
    public int getModY() { return modY; }
    public int getModZ() { return modZ; }

    public boolean isCartesian() { return Math.abs(modX) + Math.abs(modY) + Math.abs(modZ) == 1; }

    public Vector getDirection() { return new Vector(modX, modY, modZ); }

    public BlockFace getOppositeFace() {
        for (BlockFace face : values()) {
            if (face.modX == -modX && face.modY == -modY && face.modZ == -modZ) return face;
        }
        throw new IllegalStateException();
    }
}
