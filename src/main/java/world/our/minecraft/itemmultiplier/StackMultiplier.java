/*
 * Computes the multiplied item total and splits it into stack sizes, each at most the maximum
 * stack size.
 */
package world.our.minecraft.itemmultiplier;

import java.util.ArrayList;
import java.util.List;

final class StackMultiplier {
    private StackMultiplier() {
    }

    static List<Integer> split(int inputAmount, int multiplier, int maxStackSize) {
        if (inputAmount < 1) {
            throw new IllegalArgumentException("inputAmount must be positive");
        }
        if (multiplier < 2) {
            throw new IllegalArgumentException("multiplier must be at least 2");
        }
        if (maxStackSize < 1) {
            throw new IllegalArgumentException("maxStackSize must be positive");
        }

        // Widened to long and multiplied exactly, so an overflowing product throws
        // ArithmeticException; 10 times 3 with max 16 gives 16 and 14.
        long remaining = Math.multiplyExact((long) inputAmount, multiplier);
        List<Integer> stacks = new ArrayList<>((int) ((remaining + maxStackSize - 1L) / maxStackSize));
        while (remaining > 0L) {
            int amount = (int) Math.min(remaining, maxStackSize);
            stacks.add(amount);
            remaining -= amount;
        }
        return List.copyOf(stacks);
    }
}
