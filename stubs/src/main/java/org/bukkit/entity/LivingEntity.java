// Part of the stand-in for the Paper server: an entity with health (generic mobs by EntityType).
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

public class LivingEntity extends Entity {
    private double health = 20, absorption;
    private boolean dead, collidable = true, swimming, gliding;

    public LivingEntity(World world, Location location, EntityType type) { super(world, location, type); }

    public double getHealth() { return health; }

    // Health 0 kills: a player stays dead in the world (PlayerDeathEvent), a mob is removed.
    public void setHealth(double health) {
        this.health = Math.max(0, health);
        if (this.health > 0 || dead) return;
        dead = true;
        if (this instanceof Player player) Bukkit.getPluginManager().callEvent(new PlayerDeathEvent(player));
        else remove();
    }

    public double getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(double amount) { absorption = amount; }

    // Fires EntityDamageEvent; absorption is used up before health.
    public void damage(double amount, Entity source) {
        if (isDead() || isInvulnerable()) return;
        EntityDamageEvent event = new EntityDamageEvent(this, source == null ? EntityDamageEvent.DamageCause.CUSTOM
                : EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        double left = event.getDamage() - absorption;
        absorption = Math.max(0, -left);
        if (left > 0) setHealth(health - left);
    }

    @Override
    public boolean isDead() { return dead || super.isDead(); }

    public Location getEyeLocation() {
        double eye = getType() == EntityType.PLAYER ? 1.62 : getType().height * 0.85;
        return getLocation().add(0, eye, 0);
    }

    public boolean isSleeping() { return getPose() == Pose.SLEEPING; }
    public boolean isCollidable() { return collidable; }
    public void setCollidable(boolean collidable) { this.collidable = collidable; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    public boolean isGliding() { return gliding; }
    public void setGliding(boolean gliding) { this.gliding = gliding; }
}
