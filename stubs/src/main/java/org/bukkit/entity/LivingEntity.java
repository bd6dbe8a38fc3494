// Part of the stand-in for the Paper server: an entity with health (generic mobs by EntityType).
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

public class LivingEntity extends Entity {
    private double health = 20;
    private boolean dead, collidable = true;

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

    // No absorption here: nothing gives any.
    public double getAbsorptionAmount() { return 0; }

    // Fires EntityDamageEvent.
    public void damage(double amount, Entity source) {
        if (isDead() || isInvulnerable()) return;
        EntityDamageEvent event = new EntityDamageEvent(this, source == null ? EntityDamageEvent.DamageCause.CUSTOM
                : EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        if (event.getDamage() > 0) setHealth(health - event.getDamage());
    }

    @Override
    public boolean isDead() { return dead || super.isDead(); }

    public Location getEyeLocation() {
        double eye = getType() == EntityType.PLAYER ? 1.62 : getType().height * 0.85;
        return getLocation().add(0, eye, 0);
    }

    public boolean isSleeping() { return getPose() == Pose.SLEEPING; }
    public void setCollidable(boolean collidable) { this.collidable = collidable; }
    // Nothing makes an entity swim or glide here.
    public boolean isSwimming() { return false; }
    public boolean isGliding() { return false; }
}
