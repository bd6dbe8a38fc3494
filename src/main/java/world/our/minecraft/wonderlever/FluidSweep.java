/*
 * Enumerates each block position in the cube of side 2·radius+1 around a lever, one per next()
 * call, by decoding a single counter into x, y and z offsets; contains() tests whether a key lies
 * within the lever's radius.
 */
package world.our.minecraft.wonderlever;

final class FluidSweep {
    private final LeverState state;
    private final int side;
    private final long total;
    private long cursor;

    FluidSweep(LeverState state) {
        this.state = state;
        side = state.radius() * 2 + 1;
        total = (long) side * side * side;
    }

    boolean hasNext() {
        return cursor < total;
    }

    BlockKey next() {
        // Example with radius 1: side is 3, and position 5 gives offsets 5 % 3 = 2, 5 / 3 % 3 = 1
        // and 5 / 9 = 0, so the block at x+1, y, z-1.
        long position = cursor++;
        // Walks the cube around the lever x first, then y, then z.
        return new BlockKey(
                state.key().world(),
                state.key().x() - state.radius() + (int) (position % side),
                state.key().y() - state.radius() + (int) (position / side % side),
                state.key().z() - state.radius() + (int) (position / ((long) side * side)));
    }

    boolean contains(BlockKey key) {
        return state.key().contains(key, state.radius());
    }
}
