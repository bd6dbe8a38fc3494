// Part of the stand-in for the Paper server: materials the plug-in names, with plain properties.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.BlockDataHandler;

public enum Material {
    AIR, CAVE_AIR, VOID_AIR, WATER, LAVA,
    STONE, DIRT, BEDROCK, GRASS_BLOCK, COBBLESTONE, OBSIDIAN, IRON_BLOCK, MAGMA_BLOCK, BARRIER, CACTUS, POWDER_SNOW,
    CAMPFIRE, SOUL_CAMPFIRE, BARREL, BOOKSHELF, CRAFTING_TABLE, DISPENSER, SMOKER, LANTERN, LEVER,
    DARK_PRISMARINE, STONE_BRICKS, SMOOTH_QUARTZ, POLISHED_ANDESITE, WHITE_TERRACOTTA, PURPLE_GLAZED_TERRACOTTA,
    LIME_CONCRETE, WHITE_CONCRETE, MAGENTA_CARPET, WATER_CAULDRON, CHERRY_SAPLING,
    OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS, DARK_OAK_PLANKS, CHERRY_PLANKS, WARPED_PLANKS,
    OAK_LOG, SPRUCE_LOG, STRIPPED_OAK_WOOD, STRIPPED_BIRCH_WOOD, STRIPPED_SPRUCE_LOG, STRIPPED_CHERRY_LOG,
    STRIPPED_DARK_OAK_LOG,
    OAK_STAIRS, SPRUCE_STAIRS, DARK_OAK_STAIRS, CHERRY_STAIRS, DARK_PRISMARINE_STAIRS, DEEPSLATE_BRICK_STAIRS,
    DEEPSLATE_TILE_STAIRS, POLISHED_ANDESITE_STAIRS, STONE_BRICK_STAIRS,
    DARK_PRISMARINE_SLAB, DEEPSLATE_TILE_SLAB, STONE_BRICK_SLAB, SMOOTH_QUARTZ_SLAB,
    OAK_DOOR, SPRUCE_DOOR, DARK_OAK_DOOR, CHERRY_DOOR, IRON_DOOR, CHERRY_TRAPDOOR,
    OAK_FENCE, SPRUCE_FENCE, DARK_OAK_FENCE, CHERRY_FENCE,
    OAK_PRESSURE_PLATE, SPRUCE_PRESSURE_PLATE, BAMBOO_PRESSURE_PLATE,
    BLUE_BED, ORANGE_BED, PINK_BED, RED_BED,
    BROWN_STAINED_GLASS, LIGHT_BLUE_STAINED_GLASS, LIGHT_GRAY_STAINED_GLASS, ORANGE_STAINED_GLASS, WHITE_STAINED_GLASS,
    BROWN_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE,
    POTTED_AZURE_BLUET, POTTED_CHERRY_SAPLING, POTTED_FERN, POTTED_FLOWERING_AZALEA_BUSH, POTTED_POPPY,
    WHITE_WOOL, ORANGE_WOOL, MAGENTA_WOOL, LIGHT_BLUE_WOOL, YELLOW_WOOL, LIME_WOOL, PINK_WOOL, GRAY_WOOL,
    LIGHT_GRAY_WOOL, CYAN_WOOL, PURPLE_WOOL, BLUE_WOOL, BROWN_WOOL, GREEN_WOOL, RED_WOOL, BLACK_WOOL,
    SHULKER_BOX, BUNDLE, ARROW, BOOK, CARROT_ON_A_STICK, CLAY_BALL, DIAMOND, LEATHER_CHESTPLATE, STICK,
    SADDLE, LEATHER, IRON_INGOT, NAME_TAG, STRING, PAPER;

    /**
     * Every material property below comes from these name rules, not from Paper's per-material
     * game data. A part matches the whole name, a trailing "_part" or a leading "part_", so "AIR"
     * also covers CAVE_AIR and "LEATHER" also covers LEATHER_CHESTPLATE.
     */
    private boolean is(String... parts) {
        for (String part : parts) {
            if (name().equals(part) || name().endsWith("_" + part) || name().startsWith(part + "_")) return true;
        }
        return false;
    }

    public boolean isAir() { return is("AIR"); }

    public boolean isBlock() { return !is("BUNDLE", "ARROW", "BOOK", "CARROT_ON_A_STICK", "CLAY_BALL", "DIAMOND", "LEATHER", "STICK",
            "SADDLE", "INGOT", "NAME_TAG", "STRING", "PAPER"); }

    public boolean isItem() { return !isAir() && !is("WATER", "LAVA", "CAULDRON", "POTTED"); }

    /** Whether entities collide with it. */
    public boolean isSolid() {
        return isBlock() && !isAir() && !is("WATER", "LAVA", "LEVER", "POWDER_SNOW", "PLATE", "SAPLING");
    }

    /** A full opaque cube. */
    public boolean isOccluding() {
        return isSolid() && !is("STAIRS", "SLAB", "DOOR", "TRAPDOOR", "FENCE", "PANE", "GLASS", "BED", "CARPET", "LANTERN",
                "CACTUS", "CAMPFIRE", "BARRIER", "POTTED", "CAULDRON");
    }

    public int getMaxStackSize() { return is("CARROT_ON_A_STICK", "CHESTPLATE", "BED", "SADDLE", "BUNDLE", "SHULKER_BOX") ? 1 : 64; }

    public boolean isLegacy() { return false; }

    public BlockData createBlockData() { return BlockDataHandler.create(this); }

    /** Accepts "stone", "STONE" or "minecraft:stone". */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
