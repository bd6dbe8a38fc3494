// Part of the stand-in for the Paper server: stairs block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Waterlogged;

public interface Stairs extends Directional, Bisected, Waterlogged {
    enum Shape { STRAIGHT, OUTER_LEFT, OUTER_RIGHT }

    void setShape(Shape shape);
}
