// Part of the stand-in for the Paper server: block data attached to a floor, wall or ceiling.
package org.bukkit.block.data;

public interface FaceAttachable extends BlockData {
    enum AttachedFace { FLOOR, WALL, CEILING }

    AttachedFace getAttachedFace();
}
