/*
 * Where one registered machine stands: the world's UUID and the block coordinates. machines.yml
 * stores each machine as one "world:x:y:z" string; parse turns a malformed row into an empty
 * Optional so MachineRegistry can count it and skip it.
 */
package world.our.minecraft.itemmultiplier;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;

record MachineLocation(UUID worldId, int x, int y, int z) {
    static MachineLocation from(Block block) {
        return new MachineLocation(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
    }

    String encode() {
        return worldId + ":" + x + ":" + y + ":" + z;
    }

    static Optional<MachineLocation> parse(String value) {
        try {
            String[] parts = value.split(":", -1);
            if (parts.length != 4) {
                return Optional.empty();
            }
            return Optional.of(new MachineLocation(
                    UUID.fromString(parts[0]),
                    Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3])));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Empty when the world is gone or the chunk is not loaded; never loads a chunk.
     */
    Optional<Block> loadedBlock() {
        World world = Bukkit.getWorld(worldId);
        if (world == null || !world.isChunkLoaded(x >> 4, z >> 4)) {
            return Optional.empty();
        }
        return Optional.of(world.getBlockAt(x, y, z));
    }
}
