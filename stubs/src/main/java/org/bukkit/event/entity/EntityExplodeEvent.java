// Part of the stand-in for the Paper server: an entity (creeper, TNT...) explodes; listeners may trim the block list.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class EntityExplodeEvent extends EntityEvent {
    private final List<Block> blocks;

    public EntityExplodeEvent(Entity entity, List<Block> blocks) {
        super(entity);
        this.blocks = new ArrayList<>(blocks);
    }

    public List<Block> blockList() { return blocks; }
}
