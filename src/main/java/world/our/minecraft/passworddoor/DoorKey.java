/*
 * Where a password door stands: the world UUID and the coordinates of its lower half. It is the
 * registry's map key and what a pending chat prompt remembers, so it holds no Block reference.
 */
package world.our.minecraft.passworddoor;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;

record DoorKey(UUID world, int x, int y, int z) {
    static DoorKey at(Block block) {
        return new DoorKey(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
    }

    DoorKey relative(int dx, int dy, int dz) {
        return new DoorKey(world, x + dx, y + dy, z + dz);
    }

    /**
     * Null when the world is gone or the chunk is not loaded, so callers never load chunks.
     */
    Block block() {
        World loaded = Bukkit.getWorld(world);
        if (loaded == null || !loaded.isChunkLoaded(x >> 4, z >> 4)) {
            return null;
        }
        return loaded.getBlockAt(x, y, z);
    }
}
