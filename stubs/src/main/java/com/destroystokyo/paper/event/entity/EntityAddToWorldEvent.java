// Part of the stand-in for the Paper server: an entity has been added to a world.
package com.destroystokyo.paper.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityEvent;

public class EntityAddToWorldEvent extends EntityEvent {
    public EntityAddToWorldEvent(Entity entity) { super(entity); }
}
