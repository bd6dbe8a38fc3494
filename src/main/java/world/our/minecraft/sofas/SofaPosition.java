/*
 * Immutable block coordinate keyed by world UUID, so equal positions work as map and set keys;
 * offset steps whole blocks, e.g. NORTH by 2 from z=5 gives z=3.
 */
package world.our.minecraft.sofas;

import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public record SofaPosition(UUID world, int x, int y, int z) {
    public static SofaPosition of(Block block) {
        return new SofaPosition(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
    }

    public SofaPosition offset(BlockFace direction, int distance) {
        return new SofaPosition(
                world,
                x + direction.getModX() * distance,
                y + direction.getModY() * distance,
                z + direction.getModZ() * distance
        );
    }
}
