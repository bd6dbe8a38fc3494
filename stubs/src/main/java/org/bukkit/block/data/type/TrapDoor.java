// Part of the stand-in for the Paper server: trapdoor block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Waterlogged;

public interface TrapDoor extends Directional, Bisected, Waterlogged {
    boolean isOpen();

    void setOpen(boolean open);
}
