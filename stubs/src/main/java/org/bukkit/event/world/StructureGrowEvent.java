// Part of the stand-in for the Paper server: a tree or mushroom grows; listeners may trim the new states.
package org.bukkit.event.world;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.BlockState;
import org.bukkit.event.Event;

public class StructureGrowEvent extends Event {
    private final List<BlockState> blocks;

    public StructureGrowEvent(List<BlockState> blocks) { this.blocks = new ArrayList<>(blocks); }

    public List<BlockState> getBlocks() { return blocks; }
}
