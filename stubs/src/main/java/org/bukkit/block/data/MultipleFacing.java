// Part of the stand-in for the Paper server: block data connected on several faces (fences, panes).
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface MultipleFacing extends BlockData {
    void setFace(BlockFace face, boolean connected);
}
