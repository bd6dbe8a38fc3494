// Part of the stand-in for the Paper server: an entity changes pose (sleeping, sneaking...).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Pose;

public class EntityPoseChangeEvent extends EntityEvent {
    private final Pose pose;

    public EntityPoseChangeEvent(Entity entity, Pose pose) {
        super(entity);
        this.pose = pose;
    }

    public Pose getPose() { return pose; }
}
