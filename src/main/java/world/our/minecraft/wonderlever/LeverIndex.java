/*
 * Keeps lever states in memory by block key, with two chunk indexes. One maps each chunk that a
 * lever's radius reaches to that lever, for fast rule checks at a target block. The other maps the
 * single chunk where each lever sits, for range searches. put and remove keep all three maps in
 * step, and put first removes any earlier state at the same key.
 */
package world.our.minecraft.wonderlever;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class LeverIndex {
    private final Map<BlockKey, LeverState> states = new HashMap<>();
    /**
     * Chunks are 16-block columns addressed by block coordinate >> 4; one lever key appears in
     * every chunk its radius overlaps.
     */
    private final Map<ChunkKey, Set<BlockKey>> chunks = new HashMap<>();
    /**
     * Holds only the one chunk that contains each lever's own block.
     */
    private final Map<ChunkKey, Set<BlockKey>> placedChunks = new HashMap<>();

    public LeverState get(BlockKey key) {
        return states.get(key);
    }

    public Collection<LeverState> all() {
        return List.copyOf(states.values());
    }

    public void put(LeverState state) {
        // Clearing the old entries first matters when the radius changes, since stale keys would
        // otherwise stay in chunks the new radius no longer reaches.
        remove(state.key());
        states.put(state.key(), state);
        placedChunks.computeIfAbsent(placedChunk(state.key()), ignored -> new HashSet<>()).add(state.key());
        visitChunks(state, chunk -> chunks.computeIfAbsent(chunk, ignored -> new HashSet<>()).add(state.key()));
    }

    public LeverState remove(BlockKey key) {
        LeverState old = states.remove(key);
        // This cleanup runs even when no state was stored, and empty sets are dropped so that
        // neither map keeps chunks with no levers.
        Set<BlockKey> placed = placedChunks.get(placedChunk(key));
        if (placed != null) {
            placed.remove(key);
            if (placed.isEmpty()) {
                placedChunks.remove(placedChunk(key));
            }
        }

        if (old != null) {
            visitChunks(old, chunk -> {
                Set<BlockKey> entries = chunks.get(chunk);
                if (entries != null) {
                    entries.remove(key);
                    if (entries.isEmpty()) {
                        chunks.remove(chunk);
                    }
                }
            });
        }
        return old;
    }

    public boolean blocked(Rule rule, BlockKey target) {
        // Only levers whose radius reaches this chunk are checked, and prohibits then applies the
        // exact cube test; >> rounds toward negative infinity, so x = -1 falls in chunk -1, not 0.
        Set<BlockKey> entries = chunks.get(new ChunkKey(target.world(), target.x() >> 4, target.z() >> 4));
        if (entries == null) {
            return false;
        }
        for (BlockKey key : entries) {
            if (states.get(key).prohibits(rule, target)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasRule(Rule rule) {
        return states.values().stream().anyMatch(state -> state.blocked().contains(rule));
    }

    Collection<LeverState> nearby(BlockKey center, int range) {
        ArrayList<LeverState> result = new ArrayList<>();
        // Scans the chunk rectangle covering center ± range and then filters by the exact cube
        // test, because a chunk can hold levers outside the range.
        for (int x = (center.x() - range) >> 4; x <= (center.x() + range) >> 4; x++) {
            for (int z = (center.z() - range) >> 4; z <= (center.z() + range) >> 4; z++) {
                Set<BlockKey> entries = placedChunks.get(new ChunkKey(center.world(), x, z));
                if (entries == null) {
                    continue;
                }
                for (BlockKey key : entries) {
                    if (center.contains(key, range)) {
                        result.add(states.get(key));
                    }
                }
            }
        }
        return result;
    }

    private ChunkKey placedChunk(BlockKey key) {
        return new ChunkKey(key.world(), key.x() >> 4, key.z() >> 4);
    }

    // Visits every chunk that the lever's radius overlaps.
    private void visitChunks(LeverState state, Consumer<ChunkKey> visitor) {
        BlockKey key = state.key();
        // Example: radius 5 at x = 14 spans blocks 9 to 19, so chunks 0 and 1 on that axis.
        for (int x = (key.x() - state.radius()) >> 4; x <= (key.x() + state.radius()) >> 4; x++) {
            for (int z = (key.z() - state.radius()) >> 4; z <= (key.z() + state.radius()) >> 4; z++) {
                visitor.accept(new ChunkKey(key.world(), x, z));
            }
        }
    }

    private record ChunkKey(UUID world, int x, int z) {
    }
}
