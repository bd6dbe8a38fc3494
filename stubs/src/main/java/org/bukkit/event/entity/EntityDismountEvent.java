// Part of the stand-in for the Paper server: an entity gets off the entity it rides.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDismountEvent extends EntityEvent implements Cancellable {
    private final Entity dismounted;
    private final boolean cancellable;
    private boolean cancelled;

    // cancellable = false for dismounts the server must carry out (death, removal).
    public EntityDismountEvent(Entity entity, Entity dismounted, boolean cancellable) {
        super(entity);
        this.dismounted = dismounted;
        this.cancellable = cancellable;
    }

    public Entity getDismounted() { return dismounted; }
    public boolean isCancellable() { return cancellable; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { this.cancelled = cancellable && cancel; }
}
