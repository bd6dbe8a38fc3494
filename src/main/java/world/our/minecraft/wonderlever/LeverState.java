/*
 * Immutable lever record holding a block key, an owner, a radius from 1 to 64, a selected rule and
 * the set of blocked rules; cycle and toggle return changed copies.
 */
package world.our.minecraft.wonderlever;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

public record LeverState(BlockKey key, UUID owner, int radius, Rule selected, Set<Rule> blocked) {
    public LeverState {
        if (radius < 1 || radius > 64) {
            throw new IllegalArgumentException("范围须为 1–64 格");
        }
        // Set.copyOf makes an unmodifiable copy, so later changes to the caller's set cannot reach
        // the record.
        blocked = Set.copyOf(blocked);
    }

    public LeverState cycle() {
        return new LeverState(key, owner, radius, selected.next(), blocked);
    }

    public LeverState toggle() {
        EnumSet<Rule> next = EnumSet.noneOf(Rule.class);
        next.addAll(blocked);
        // remove returns false when the rule is absent, so a single call both tests membership and
        // flips it.
        if (!next.remove(selected)) {
            next.add(selected);
        }
        return new LeverState(key, owner, radius, selected, next);
    }

    public boolean prohibits(Rule rule, BlockKey target) {
        return blocked.contains(rule) && key.contains(target, radius);
    }
}
