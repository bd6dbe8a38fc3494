// Part of the stand-in for the Paper server: block data along an axis (logs).
package org.bukkit.block.data;

import org.bukkit.Axis;

public interface Orientable extends BlockData {
    void setAxis(Axis axis);
}
