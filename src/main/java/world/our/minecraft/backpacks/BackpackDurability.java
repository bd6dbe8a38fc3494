/*
 * Holds the backpack's fixed durability cap and armor values, and adds worn damage clamped between
 * zero and that cap.
 */
package world.our.minecraft.backpacks;

public final class BackpackDurability {
    public static final int MAX = 384;
    public static final double ARMOR = 7;
    public static final double TOUGHNESS = 1;

    private BackpackDurability() {}

    public static int wornDamage(int current, int loss) {
        // Widening to long stops a huge loss from overflowing before the cap applies, and negative
        // inputs count as zero. Example: current 380 plus loss 10 gives 390, which is cut to 384.
        return (int) Math.min(MAX, Math.max(0L, current) + Math.max(0L, loss));
    }
}
