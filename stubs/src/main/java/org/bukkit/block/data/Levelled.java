// Part of the stand-in for the Paper server: block data with a fluid level.
package org.bukkit.block.data;

public interface Levelled extends BlockData {
    int getLevel();

    void setLevel(int level);

    int getMaximumLevel();
}
