package world.our.minecraft.backpacks;

/** Maps the 50 content slots of a backpack page view to the 100 stored slots. */
public final class PageLayout {
	private PageLayout() {}

	public static int index(int page, int slot) {
		return page * 50 + slot;
	}
}
