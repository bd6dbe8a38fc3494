// Part of the stand-in for the Paper server: door block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;

public interface Door extends Directional, Bisected {
    enum Hinge { LEFT, RIGHT }

    Hinge getHinge();

    void setHinge(Hinge hinge);

    boolean isOpen();

    void setOpen(boolean open);
}
