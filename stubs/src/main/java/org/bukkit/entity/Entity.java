// Part of the stand-in for the Paper server: the base of every entity.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.EntityPoseChangeEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class Entity implements CommandSender {
    private final UUID id = UUID.randomUUID();
    private final EntityType type;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final List<Entity> passengers = new ArrayList<>();
    private World world;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private Entity vehicle;
    private Pose pose = Pose.STANDING;
    private boolean removed, gravity = true, invulnerable, silent, persistent = true;
    private int fireTicks;

    public Entity(World world, Location location, EntityType type) {
        this.world = world;
        this.location = location.clone();
        this.location.setWorld(world);
        this.type = type;
    }

    public UUID getUniqueId() { return id; }
    public EntityType getType() { return type; }
    public World getWorld() { return world; }
    public Location getLocation() { return location.clone(); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public boolean teleport(Location to) {
        // An entity that carries passengers is still moved in this stub, leaving them in place,
        // where Paper returns false for such a teleport unless told to keep the passengers.
        if (removed) return false;
        if (vehicle != null) vehicle.dismount(this, false);
        World target = to.getWorld() == null ? world : to.getWorld();
        location = to.clone();
        location.setWorld(target);
        if (target != world) {
            world.removeEntity(this);
            world = target;
            target.addEntity(this);
        }
        return true;
    }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    // Horizontal facing from yaw: 0 south, 90 west, 180 north, 270 east.
    public BlockFace getFacing() {
        int quarter = Math.floorMod(Math.round(location.getYaw() / 90f), 4);
        return new BlockFace[]{BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST}[quarter];
    }

    public BoundingBox getBoundingBox() {
        double half = type.width / 2;
        return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half,
                location.getX() + half, location.getY() + type.height, location.getZ() + half);
    }

    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }

    public boolean isDead() { return removed; }
    public boolean isValid() { return !isDead(); }

    public void remove() {
        if (removed) return;
        for (Entity passenger : List.copyOf(passengers)) dismount(passenger, false);
        if (vehicle != null) vehicle.dismount(this, false);
        removed = true;
        world.removeEntity(this);
    }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    // The passenger leaves any other vehicle and is moved onto this one.
    public boolean addPassenger(Entity passenger) {
        if (passenger == this || removed || passenger.isDead() || passengers.contains(passenger)) return false;
        if (passenger.vehicle != null && !passenger.leaveVehicle()) return false;
        passengers.add(passenger);
        passenger.vehicle = this;
        // The passenger is put exactly at the vehicle's location in this stub, where in Minecraft
        // a passenger sits at the vehicle's riding offset above it.
        Location seat = getLocation();
        seat.setYaw(passenger.location.getYaw());
        seat.setPitch(passenger.location.getPitch());
        passenger.location = seat;
        passenger.world = world;
        return true;
    }

    public boolean eject() {
        boolean any = false;
        for (Entity passenger : List.copyOf(passengers)) any |= dismount(passenger, true);
        return any;
    }

    public boolean leaveVehicle() { return vehicle != null && vehicle.dismount(this, true); }

    // Fires EntityDismountEvent; only a cancellable dismount can be refused.
    private boolean dismount(Entity passenger, boolean cancellable) {
        EntityDismountEvent event = new EntityDismountEvent(passenger, this, cancellable);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        passengers.remove(passenger);
        passenger.vehicle = null;
        return true;
    }

    public Entity getVehicle() { return vehicle; }
    public boolean isInsideVehicle() { return vehicle != null; }

    public Pose getPose() { return pose; }
    void setPose(Pose pose) {
        this.pose = pose;
        Bukkit.getPluginManager().callEvent(new EntityPoseChangeEvent(this, pose));
    }

    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { fireTicks = ticks; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    // Entities other than players ignore messages and hold no permissions.
    @Override public void sendMessage(String message) {}
    @Override public void sendMessage(Component message) {}
    @Override public boolean hasPermission(String permission) { return isOp(); }
    @Override public boolean isOp() { return false; }
    /**
     * Gives the type constant, such as ARMOR_STAND, in this stub, where Paper gives the entity's
     * custom name or its type's display name.
     */
    @Override public String getName() { return type.name(); }
}
