/*
 * Immutable description of one placed sofa: its anchor block, owner and the horizontal direction
 * it faces. Every other position is derived from the anchor by stepping along right(): the four
 * blocks at steps -1 to 2, and the two seats at steps 0 and 1.
 */
package world.our.minecraft.sofas;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.block.BlockFace;

public record Sofa(SofaPosition anchor, UUID owner, BlockFace front) {
    public Sofa {
        Objects.requireNonNull(anchor);
        Objects.requireNonNull(owner);
        // Only the four horizontal faces are accepted, which is why right() can treat any other
        // face as impossible.
        if (!List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST).contains(front)) {
            throw new IllegalArgumentException("沙发朝向必须是水平四向");
        }
    }

    /**
     * A quarter turn clockwise seen from above; a sofa facing NORTH extends toward EAST.
     */
    public BlockFace right() {
        return switch (front) {
            case NORTH -> BlockFace.EAST;
            case EAST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.WEST;
            case WEST -> BlockFace.NORTH;
            default -> throw new IllegalStateException();
        };
    }

    /**
     * The index order is fixed: 0 and 3 are the outer ends, 1 is the anchor and 2 is its
     * neighbour; callers rely on these indices.
     */
    public List<SofaPosition> parts() {
        return List.of(anchor.offset(right(), -1), anchor,
                anchor.offset(right(), 1), anchor.offset(right(), 2));
    }

    public SofaPosition seat(int slot) {
        if (slot < 0 || slot > 1) {
            throw new IllegalArgumentException("沙发只有两个座位");
        }
        // Seat 0 is the anchor itself and seat 1 is one step to the right.
        return anchor.offset(right(), slot);
    }
}
