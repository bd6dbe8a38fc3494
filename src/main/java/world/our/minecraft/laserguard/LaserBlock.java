/*
 * A registered laser block position with its owner, encoded for storage as world UUID, x, y, z and
 * owner UUID joined by colons.
 */
package world.our.minecraft.laserguard;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

record LaserBlock(UUID worldId, int x, int y, int z, UUID ownerId) {
    static LaserBlock of(Block block, UUID ownerId) {
        return new LaserBlock(block.getWorld().getUID(),
                block.getX(), block.getY(), block.getZ(), ownerId);
    }

    String key() {
        return worldId + ":" + x + ":" + y + ":" + z;
    }

    String encode() {
        return key() + ":" + ownerId;
    }

    static Optional<LaserBlock> parse(String value) {
        try {
            String[] parts = value.split(":", -1);
            // Accepts five fields, or six where the sixth must be a horizontal block face, which
            // is checked and then dropped.
            if (parts.length != 5 && parts.length != 6) {
                return Optional.empty();
            }
            if (parts.length == 6) {
                BlockFace oldFacing = BlockFace.valueOf(parts[5]);
                if (oldFacing != BlockFace.NORTH && oldFacing != BlockFace.SOUTH
                        && oldFacing != BlockFace.EAST && oldFacing != BlockFace.WEST) {
                    return Optional.empty();
                }
            }
            return Optional.of(new LaserBlock(
                    UUID.fromString(parts[0]),
                    Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3]),
                    UUID.fromString(parts[4])));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    World world() {
        return Bukkit.getWorld(worldId);
    }

    Block loadedBlock() {
        World world = world();
        // Returns null rather than loading the chunk; x >> 4 gives the chunk coordinate, so x -1
        // falls in chunk -1.
        if (world == null || !world.isChunkLoaded(x >> 4, z >> 4)) {
            return null;
        }
        return world.getBlockAt(x, y, z);
    }
}
