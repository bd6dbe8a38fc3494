// Part of the stand-in for the Paper server: lantern block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

public interface Lantern extends Waterlogged {
    void setHanging(boolean hanging);
}
