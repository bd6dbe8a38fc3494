/*
 * Rebuilds the list of beams from the registered laser blocks and holds the result for readers.
 * From each valid source it walks east and south up to maxDistance blocks. The walk stops at an
 * unloaded chunk, at a non-passable block, or at the first valid registered block at least two
 * away, which forms a beam. Each rebuild replaces the list as a whole.
 */
package world.our.minecraft.laserguard;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

final class BeamManager {
    private final LaserRegistry registry;
    private final int maxDistance;
    private List<Beam> beams = List.of();

    BeamManager(LaserRegistry registry, int maxDistance) {
        this.registry = registry;
        this.maxDistance = maxDistance;
    }

    List<Beam> beams() {
        return beams;
    }

    void rebuild() {
        List<Beam> found = new ArrayList<>();
        for (LaserBlock source : registry.snapshot()) {
            if (!valid(source)) {
                continue;
            }
            World world = source.world();
            // Searching only east and south finds each pair once, from its western or northern
            // end.
            for (BlockFace axis : List.of(BlockFace.EAST, BlockFace.SOUTH)) {
                for (int distance = 1; distance <= maxDistance; distance++) {
                    int x = source.x() + axis.getModX() * distance;
                    int z = source.z() + axis.getModZ() * distance;
                    Block pathBlock = loaded(world, x, source.y(), z);
                    if (pathBlock == null) {
                        break;
                    }
                    LaserBlock target = registry.get(source.worldId(), x, source.y(), z);
                    // The target is tested before passability, so the target block's own solidity
                    // doesn't stop the beam.
                    if (valid(target) && alignedWithGap(source, target)) {
                        found.add(new Beam(source.ownerId(), target.ownerId(), world,
                                source.x(), source.y(), source.z(), target.x(), target.z()));
                        break;
                    }
                    if (!pathBlock.isPassable()) {
                        break;
                    }
                }
            }
        }
        beams = List.copyOf(found);
    }

    private boolean valid(LaserBlock entry) {
        if (entry == null) {
            return false;
        }
        Block block = entry.loadedBlock();
        // An entry counts only while its chunk is loaded and its block is still purple glazed
        // terracotta.
        return block != null && block.getType() == Material.PURPLE_GLAZED_TERRACOTTA;
    }

    static boolean alignedWithGap(LaserBlock source, LaserBlock target) {
        if (!source.worldId().equals(target.worldId()) || source.y() != target.y()) {
            return false;
        }
        long dx = Math.abs((long) target.x() - source.x());
        long dz = Math.abs((long) target.z() - source.z());
        // Requires at least one block of gap: x 5 and 7 qualify, but 5 and 6 don't.
        return (dx >= 2 && dz == 0) || (dz >= 2 && dx == 0);
    }

    private static Block loaded(World world, int x, int y, int z) {
        if (world == null || !world.isChunkLoaded(x >> 4, z >> 4)) {
            return null;
        }
        return world.getBlockAt(x, y, z);
    }
}
