// Part of the stand-in for the Paper server: an entity has been removed from a world.
package com.destroystokyo.paper.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityEvent;

public class EntityRemoveFromWorldEvent extends EntityEvent {
    public EntityRemoveFromWorldEvent(Entity entity) { super(entity); }
}
