// Part of the stand-in for the Paper server: the data of a placed block (made by Material.createBlockData).
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.structure.StructureRotation;

public interface BlockData extends Cloneable {
    Material getMaterial();

    BlockData clone();

    /** Turns facing, axis and connected faces in place. */
    void rotate(StructureRotation rotation);
}
