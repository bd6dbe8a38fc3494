// Part of the stand-in for the Paper server: a villager with brain memories and sleep.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.memory.MemoryKey;

public class Villager extends LivingEntity {
    private final Map<MemoryKey<?>, Object> memories = new HashMap<>();

    public Villager(World world, Location location) { super(world, location, EntityType.VILLAGER); }

    @SuppressWarnings("unchecked")
    public <T> T getMemory(MemoryKey<T> key) { return (T) memories.get(key); }

    public <T> void setMemory(MemoryKey<T> key, T value) {
        if (value == null) memories.remove(key);
        else memories.put(key, value);
    }

    // Lies down in the bed at the location (fires EntityPoseChangeEvent).
    public boolean sleep(Location bed) {
        if (isSleeping() || isDead()) return false;
        teleport(bed);
        setPose(Pose.SLEEPING);
        return true;
    }

    public void wakeup() {
        if (isSleeping()) setPose(Pose.STANDING);
    }
}
