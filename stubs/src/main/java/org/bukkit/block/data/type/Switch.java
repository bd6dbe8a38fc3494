// Part of the stand-in for the Paper server: lever block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.bukkit.block.data.FaceAttachable;

public interface Switch extends Directional, FaceAttachable {
    boolean isPowered();

    void setPowered(boolean powered);
}
