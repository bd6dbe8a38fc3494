/*
 * Lists the house styles with their id, title, width, depth and height in blocks, icon material
 * and description, plus helpers for labelling and ordering them. The three non-classic styles form
 * a numbered cycle in NUMBERED, which drives round labels and stepping to the next style, while
 * CLASSIC stands outside it.
 */
package world.our.minecraft.housebuilder;

import java.util.List;

import org.bukkit.Material;

enum HouseStyle {
    CLASSIC("classic", "经典小屋", 9, 9, 9, Material.OAK_PLANKS,
            "客厅、厨房、双人卧室和天窗"),
    SPRUCE_CABIN("spruce_cabin", "云杉林居", 11, 9, 10, Material.SPRUCE_LOG,
            "深板岩陡顶、石烟囱和双床围炉"),
    CHERRY_TEAHOUSE("cherry_teahouse", "樱花茶屋", 15, 11, 9, Material.CHERRY_SAPLING,
            "深青四坡屋顶、灯笼游廊和矮茶桌"),
    TIMBER_MANOR("timber_manor", "双层庄园", 17, 13, 13, Material.STONE_BRICKS,
            "木框山墙、双宽楼梯和楼上四张床");

    private static final List<HouseStyle> NUMBERED = List.of(SPRUCE_CABIN, CHERRY_TEAHOUSE, TIMBER_MANOR);

    final String id;
    final String title;
    final int width;
    final int depth;
    final int height;
    final Material icon;
    final String detail;

    HouseStyle(String id, String title, int width, int depth, int height,
               Material icon, String detail) {
        this.id = id;
        this.title = title;
        this.width = width;
        this.depth = depth;
        this.height = height;
        this.icon = icon;
        this.detail = detail;
    }

    /**
     * For example, CLASSIC gives "9×9"; the height is not included.
     */
    String footprint() {
        return width + "×" + depth;
    }

    /**
     * Numbered styles give 1 to 3 by their place in NUMBERED, while CLASSIC is not in the list and
     * gets its fixed label.
     */
    String roundLabel() {
        int index = NUMBERED.indexOf(this);
        return index == -1 ? "经典" : Integer.toString(index + 1);
    }

    String numberedTitle() {
        return this == CLASSIC ? title : roundLabel() + " · " + title;
    }

    /**
     * Cycles SPRUCE_CABIN → CHERRY_TEAHOUSE → TIMBER_MANOR → SPRUCE_CABIN; for CLASSIC, indexOf
     * returns -1, so it steps to SPRUCE_CABIN.
     */
    HouseStyle nextNumbered() {
        int next = NUMBERED.indexOf(this) + 1;
        return NUMBERED.get(next == NUMBERED.size() ? 0 : next);
    }

    /**
     * Unknown or null ids fall back to CLASSIC rather than failing.
     */
    static HouseStyle fromId(String id) {
        for (HouseStyle style : values()) {
            if (style.id.equals(id)) {
                return style;
            }
        }
        return CLASSIC;
    }
}
