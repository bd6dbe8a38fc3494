/*
 * Builds three fixed house designs (a spruce cabin, a cherry teahouse and a timber manor) by
 * recording blocks into a HousePlan passed in by the caller. Each public design lays the
 * foundation and entrance steps, then the walls, windows and doors, then calls its private roof
 * helper and finally places the furniture. Coordinates are passed with the layer first, then z and
 * x, as the roof loops name them; fill, frame and beam take two z,x corners on one layer, and
 * column takes z, x and a y range. Where several calls touch the same cell, their order decides
 * the result.
 */
package world.our.minecraft.housebuilder;

import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Stairs;

/**
 * Holds only static design methods; the private constructor keeps it from being instantiated.
 */
final class HouseDesigns {

    private HouseDesigns() {
    }

    static void spruceCabin(HousePlan plan, boolean grass) {
        plan.fill(1, 1, 1, 9, 6, Material.SPRUCE_PLANKS);
        plan.frame(1, 1, 1, 9, 6, Material.COBBLESTONE);
        // The floor spans z 1–9 and x 1–6 on layer 1; the porch row at x 7 and the steps at x 8
        // reach past it over z 3–7.
        plan.fill(1, 3, 7, 7, 7, Material.SPRUCE_PLANKS);

        for (int z = 3; z <= 7; z++) {
            plan.direction(1, z, 8, Material.SPRUCE_STAIRS, BlockFace.NORTH);
        }
        // When grass is set, layer 1 at z 5, x 6 (the z,x that the door below uses) becomes grass;
        // the other two designs do the same under their doors.
        if (grass) {
            plan.add(1, 5, 6, Material.GRASS_BLOCK);
        }

        for (int y = 2; y <= 4; y++) {
            plan.frame(y, 1, 1, 9, 6, Material.SPRUCE_PLANKS);
        }

        // Each end wall (z 1 and z 9) gets log posts at x 1, 4 and 6, with glass panes between
        // them at x 2, 3 and 5 on layer 3.
        for (int z : new int[]{1, 9}) {
            for (int x : new int[]{1, 4, 6}) {
                plan.column(z, x, 2, 4, Material.STRIPPED_SPRUCE_LOG);
            }
            for (int x : new int[]{2, 3, 5}) {
                plan.add(3, z, x, Material.BROWN_STAINED_GLASS);
            }
        }

        // The side walls at x 1 and x 6 get windows at z 2–3 and z 7–8, under a log beam on layer
        // 4.
        for (int x : new int[]{1, 6}) {
            plan.fill(3, 2, x, 3, x, Material.BROWN_STAINED_GLASS);
            plan.fill(3, 7, x, 8, x, Material.BROWN_STAINED_GLASS);
            plan.beam(4, 2, x, 8, x, Material.STRIPPED_SPRUCE_LOG, Axis.X);
        }

        plan.door(5, 6, Material.SPRUCE_DOOR, Door.Hinge.LEFT);

        cabinRoof(plan);

        // These panes sit in the gable planks that cabinRoof lays at x 1 and x 6, so they must be
        // placed after cabinRoof runs.
        plan.add(7, 5, 6, Material.ORANGE_STAINED_GLASS);
        plan.add(7, 5, 1, Material.ORANGE_STAINED_GLASS);
        for (int z : new int[]{2, 8}) {
            plan.add(2, z, 7, Material.SPRUCE_PLANKS);
            plan.add(3, z, 7, z == 2 ? Material.POTTED_FERN : Material.POTTED_POPPY);
        }
        for (int z : new int[]{3, 7}) {
            plan.add(2, z, 7, Material.SPRUCE_FENCE);
            plan.lantern(3, z, 7, false);
        }

        plan.bed(2, 3, 2, Material.ORANGE_BED);
        plan.bed(2, 5, 2, Material.ORANGE_BED);
        plan.add(2, 4, 2, Material.BARREL);
        plan.lantern(3, 4, 2, false);
        plan.direction(2, 8, 2, Material.SMOKER, BlockFace.WEST);
        plan.column(8, 2, 3, 9, Material.STONE_BRICKS);
        plan.add(10, 8, 2, Material.STONE_BRICK_SLAB);

        plan.direction(2, 2, 5, Material.SPRUCE_STAIRS, BlockFace.WEST);
        plan.add(2, 3, 5, Material.SPRUCE_FENCE);
        plan.add(3, 3, 5, Material.SPRUCE_PRESSURE_PLATE);
        plan.add(2, 7, 5, Material.CRAFTING_TABLE);
        plan.add(2, 8, 5, Material.BARREL);
        plan.lantern(3, 8, 5, false);
    }

    /**
     * Gable roof with its ridge along x: y = 5 + min(z, 10 − z), so z 0 and z 10 give y 5 and z 5
     * gives the ridge at y 10. Steps face EAST below the ridge and WEST beyond it, and brick
     * stairs trim the overhanging edges at x 0 and x 7.
     */
    private static void cabinRoof(HousePlan plan) {
        for (int z = 0; z <= 10; z++) {
            int y = 5 + Math.min(z, 10 - z);
            for (int x = 0; x <= 7; x++) {
                if (z == 5) {
                    plan.add(y, z, x, Material.DEEPSLATE_TILE_SLAB);
                } else {
                    Material mat = (x == 0 || x == 7)
                            ? Material.DEEPSLATE_BRICK_STAIRS : Material.DEEPSLATE_TILE_STAIRS;
                    plan.direction(y, z, x, mat, z < 5 ? BlockFace.EAST : BlockFace.WEST);
                }
            }
            // Fills the gable under the roof at x 1 and x 6; at z 3 the roof is at y 8, so planks
            // go in at y 5–7. At z 0 and z 10 the range is empty.
            for (int gableY = 5; gableY < y; gableY++) {
                plan.add(gableY, z, 1, Material.SPRUCE_PLANKS);
                plan.add(gableY, z, 6, Material.SPRUCE_PLANKS);
            }
        }
    }

    /**
     * Uses the same sequence as the cabin on a larger plot: an andesite-edged base of z 1–13 and x
     * 1–9, terracotta walls on z 2–12 and x 2–7, a veranda along x 8–9 and a hipped roof.
     */
    static void cherryTeahouse(HousePlan plan, boolean grass) {
        plan.fill(1, 1, 1, 13, 9, Material.CHERRY_PLANKS);
        plan.frame(1, 1, 1, 13, 9, Material.POLISHED_ANDESITE);

        for (int z = 5; z <= 9; z++) {
            plan.direction(1, z, 10, Material.POLISHED_ANDESITE_STAIRS, BlockFace.NORTH);
        }
        if (grass) {
            plan.add(1, 7, 7, Material.GRASS_BLOCK);
        }

        for (int y = 2; y <= 4; y++) {
            plan.frame(y, 2, 2, 12, 7, Material.WHITE_TERRACOTTA);
        }
        for (int z : new int[]{2, 5, 9, 12}) {
            for (int x : new int[]{2, 7}) {
                plan.column(z, x, 2, 4, Material.STRIPPED_CHERRY_LOG);
            }
        }

        for (int y = 2; y <= 3; y++) {
            for (int z : new int[]{3, 4, 6, 8, 10, 11}) {
                plan.add(y, z, 2, Material.WHITE_STAINED_GLASS);
                plan.add(y, z, 7, Material.WHITE_STAINED_GLASS);
            }
            for (int z : new int[]{2, 12}) {
                plan.fill(y, z, 4, z, 5, Material.WHITE_STAINED_GLASS);
            }
        }

        plan.door(7, 7, Material.CHERRY_DOOR, Door.Hinge.LEFT);
        // The layer-5 ceiling covers the wall top; the log beam at x 8 spans the veranda and rests
        // on the posts at z 2 and z 12.
        plan.fill(5, 2, 2, 12, 7, Material.CHERRY_PLANKS);
        plan.beam(5, 2, 8, 12, 8, Material.STRIPPED_CHERRY_LOG, Axis.X);

        for (int z : new int[]{2, 12}) {
            plan.column(z, 8, 2, 5, Material.STRIPPED_CHERRY_LOG);
        }
        for (int z : new int[]{4, 10}) {
            plan.lantern(4, z, 8, true);
        }
        plan.add(2, 3, 8, Material.POTTED_CHERRY_SAPLING);
        plan.add(2, 11, 8, Material.POTTED_CHERRY_SAPLING);

        // Each chain is four fences: the first connects EAST, the middle two connect both ways and
        // the last connects WEST. EAST therefore points toward higher z; start 1 covers z 1–4 and
        // start 10 covers z 10–13.
        for (int start : new int[]{1, 10}) {
            plan.fence(2, start, 9, Material.CHERRY_FENCE, BlockFace.EAST);
            for (int z = start + 1; z < start + 3; z++) {
                plan.fence(2, z, 9, Material.CHERRY_FENCE, BlockFace.EAST, BlockFace.WEST);
            }
            plan.fence(2, start + 3, 9, Material.CHERRY_FENCE, BlockFace.WEST);
        }

        teahouseRoof(plan);

        plan.bed(2, 4, 3, Material.PINK_BED);
        plan.bed(2, 10, 3, Material.PINK_BED);
        for (int z : new int[]{3, 11}) {
            plan.add(2, z, 3, Material.BARREL);
            plan.lantern(3, z, 3, false);
        }
        plan.fill(2, 6, 4, 8, 4, Material.SMOOTH_QUARTZ_SLAB);
        plan.add(2, 7, 4, Material.SMOOTH_QUARTZ);
        plan.fill(2, 6, 3, 8, 3, Material.MAGENTA_CARPET);
        plan.fill(2, 6, 5, 8, 5, Material.MAGENTA_CARPET);
        plan.add(3, 7, 4, Material.POTTED_FLOWERING_AZALEA_BUSH);
        plan.add(2, 11, 5, Material.CRAFTING_TABLE);
        plan.direction(2, 3, 5, Material.SMOKER, BlockFace.EAST);
    }

    /**
     * Hipped roof over x 0–9 and z 0–14. The height is 5 plus the smaller of the two distances to
     * an edge, so x caps the depth at 4 (x 4–5) and z at 7.
     */
    private static void teahouseRoof(HousePlan plan) {
        for (int x = 0; x <= 9; x++) {
            for (int z = 0; z <= 14; z++) {
                int slope = Math.min(z, 14 - z);
                int endSlope = Math.min(x, 9 - x);
                int depth = Math.min(slope, endSlope);
                int y = 5 + depth;
                // The ridge is checked first, so cells at z 4 and z 10 with x 4–5 become full
                // blocks closing the ridge ends rather than corner stairs.
                if (depth == 4) {
                    plan.add(y, z, x, z == 4 || z == 10
                            ? Material.DARK_PRISMARINE : Material.DARK_PRISMARINE_SLAB);
                } else if (slope == endSlope) {
                    // hip corners where the side and end slopes meet
                    BlockFace side = z < 7 ? BlockFace.EAST : BlockFace.WEST;
                    BlockFace end = x < 5 ? BlockFace.SOUTH : BlockFace.NORTH;
                    // OUTER_LEFT applies when both slopes lie on the low-z and low-x side, or both
                    // on the high side. Example: x 2, z 2 gives slope 2 = endSlope 2, EAST and
                    // SOUTH, so OUTER_LEFT at y 7.
                    boolean outerLeft = (side == BlockFace.EAST) == (end == BlockFace.SOUTH);
                    plan.stair(y, z, x, Material.DARK_PRISMARINE_STAIRS, end,
                            outerLeft ? Stairs.Shape.OUTER_LEFT : Stairs.Shape.OUTER_RIGHT);
                } else {
                    // Off the diagonal, the nearer edge picks the slope. Example: x 2, z 1 gives
                    // slope 1 < endSlope 2, so an EAST-facing stair at y 6.
                    plan.direction(y, z, x, Material.DARK_PRISMARINE_STAIRS,
                            slope < endSlope
                                    ? (z < 7 ? BlockFace.EAST : BlockFace.WEST)
                                    : (x < 5 ? BlockFace.SOUTH : BlockFace.NORTH));
                }
            }
        }
    }

    /**
     * The ground storey has stone bricks on layer 2, terracotta on layers 3–4 and 6–8, and a full
     * dark-oak floor on layer 5 that splits the two storeys.
     */
    static void timberManor(HousePlan plan, boolean grass) {
        plan.fill(1, 1, 1, 15, 10, Material.SPRUCE_PLANKS);
        plan.frame(1, 1, 1, 15, 10, Material.STONE_BRICKS);
        plan.fill(1, 5, 11, 11, 11, Material.STONE_BRICKS);

        for (int z = 6; z <= 10; z++) {
            plan.direction(1, z, 12, Material.STONE_BRICK_STAIRS, BlockFace.NORTH);
        }
        if (grass) {
            plan.add(1, 8, 10, Material.GRASS_BLOCK);
        }

        plan.frame(2, 1, 1, 15, 10, Material.STONE_BRICKS);
        for (int y : new int[]{3, 4, 6, 7, 8}) {
            plan.frame(y, 1, 1, 15, 10, Material.WHITE_TERRACOTTA);
        }
        // This fill also covers the wall ring on layer 5; the beams that follow then run along its
        // outer edges.
        plan.fill(5, 1, 1, 15, 10, Material.DARK_OAK_PLANKS);

        for (int x : new int[]{1, 10}) {
            plan.beam(5, 1, x, 15, x, Material.STRIPPED_DARK_OAK_LOG, Axis.X);
            for (int z : new int[]{1, 4, 8, 12, 15}) {
                plan.column(z, x, 2, 8, Material.STRIPPED_DARK_OAK_LOG);
            }
            for (int z : new int[]{2, 3, 6, 7, 10, 11, 13, 14}) {
                for (int y : new int[]{3, 4, 6, 7}) {
                    plan.add(y, z, x, Material.LIGHT_GRAY_STAINED_GLASS);
                }
            }
        }

        for (int z : new int[]{1, 15}) {
            plan.beam(5, z, 2, z, 9, Material.STRIPPED_DARK_OAK_LOG, Axis.Z);
            for (int x : new int[]{4, 7}) {
                plan.column(z, x, 2, 8, Material.STRIPPED_DARK_OAK_LOG);
            }
            for (int x : new int[]{2, 3, 5, 6, 8, 9}) {
                for (int y : new int[]{3, 4, 6, 7}) {
                    plan.add(y, z, x, Material.LIGHT_GRAY_STAINED_GLASS);
                }
            }
        }

        // Two doors at z 8 and z 9 on the x 10 wall, with opposite hinges, form a double door.
        plan.door(8, 10, Material.DARK_OAK_DOOR, Door.Hinge.LEFT);
        plan.door(9, 10, Material.DARK_OAK_DOOR, Door.Hinge.RIGHT);

        plan.beam(5, 5, 11, 11, 11, Material.STRIPPED_DARK_OAK_LOG, Axis.X);
        for (int z : new int[]{5, 11}) {
            plan.column(z, 11, 2, 4, Material.STRIPPED_DARK_OAK_LOG);
        }
        for (int z : new int[]{6, 10}) {
            plan.lantern(4, z, 11, true);
        }

        manorRoof(plan);
        manorInterior(plan);
    }

    /**
     * The main gable rises along x: backHeight = 8 + min(x, 11 − x), from 8 at x 0 to 13 at x 5–6.
     * A front cross-gable of height 12 − |z − 8| is drawn only where it pokes above that.
     */
    private static void manorRoof(HousePlan plan) {
        for (int x = 0; x <= 11; x++) {
            int backHeight = 8 + Math.min(x, 11 - x);
            for (int z = 0; z <= 16; z++) {
                int frontHeight = 12 - Math.abs(z - 8);
                // Example: at x 8, backHeight is 11, so only z 8 (height 12) shows. At x 11,
                // backHeight is 8, so all of z 5–11 (heights 9–12) shows.
                if (x >= 8 && z >= 5 && z <= 11 && frontHeight > backHeight) {
                    if (z == 8) {
                        plan.add(frontHeight, z, x, Material.DEEPSLATE_TILE_SLAB);
                    } else {
                        plan.direction(frontHeight, z, x, Material.DEEPSLATE_TILE_STAIRS,
                                z < 8 ? BlockFace.EAST : BlockFace.WEST);
                    }
                } else if (x == 5 || x == 6) {
                    plan.add(backHeight, z, x, Material.DEEPSLATE_TILE_SLAB);
                } else {
                    plan.direction(backHeight, z, x, Material.DEEPSLATE_TILE_STAIRS,
                            x < 5 ? BlockFace.SOUTH : BlockFace.NORTH);
                }
            }

            // The end gables at z 1 and z 15 are filled from layer 9 up to below the roof, with
            // log centres at x 5–6.
            for (int y = 9; y < backHeight; y++) {
                Material wall = (x == 5 || x == 6)
                        ? Material.STRIPPED_DARK_OAK_LOG : Material.WHITE_TERRACOTTA;
                plan.add(y, 1, x, wall);
                plan.add(y, 15, x, wall);
            }
        }

        // The cross-gable face at x 10 is filled up to below its roof; the log post and the glass
        // at layer 10 are then set into it.
        for (int z = 5; z <= 11; z++) {
            for (int y = 9; y < 12 - Math.abs(z - 8); y++) {
                plan.add(y, z, 10, Material.WHITE_TERRACOTTA);
            }
        }
        plan.column(8, 10, 9, 11, Material.STRIPPED_DARK_OAK_LOG);
        plan.fill(10, 7, 10, 9, 10, Material.LIGHT_GRAY_STAINED_GLASS);
    }

    private static void manorInterior(HousePlan plan) {
        // Two stair flights at z 7 and z 8 climb one layer for each step toward lower x, from x 6
        // on layer 2 to x 3 on layer 5. Clearing x 4–5 on layer 5 opens the upper floor above
        // them.
        for (int z : new int[]{7, 8}) {
            for (int y = 2; y <= 5; y++) {
                plan.direction(y, z, 8 - y, Material.DARK_OAK_STAIRS, BlockFace.NORTH);
            }
            for (int x = 4; x <= 5; x++) {
                plan.clear(5, z, x);
            }
        }

        // Fence railings on layer 6 border the stair opening at z 6 and z 9. The chain runs x 3–5,
        // so SOUTH points toward higher x.
        for (int z : new int[]{6, 9}) {
            plan.fence(6, z, 3, Material.DARK_OAK_FENCE, BlockFace.SOUTH);
            plan.fence(6, z, 4, Material.DARK_OAK_FENCE, BlockFace.NORTH, BlockFace.SOUTH);
            plan.fence(6, z, 5, Material.DARK_OAK_FENCE, BlockFace.NORTH);
        }

        for (int z : new int[]{3, 5, 11, 13}) {
            plan.bed(6, z, 2, z < 8 ? Material.RED_BED : Material.BLUE_BED);
        }
        for (int z : new int[]{2, 6, 10, 14}) {
            plan.add(6, z, 2, Material.BARREL);
            plan.lantern(7, z, 2, false);
        }
        for (int z : new int[]{3, 13}) {
            plan.fill(6, z - 1, 9, z + 1, 9, Material.BOOKSHELF);
            plan.add(7, z, 9, Material.POTTED_AZURE_BLUET);
        }

        // The loop value goes in the z slot: a spruce table at z 4–5, x 7, with stair seats at z 3
        // and z 6.
        plan.direction(2, 3, 7, Material.SPRUCE_STAIRS, BlockFace.WEST);
        plan.direction(2, 6, 7, Material.SPRUCE_STAIRS, BlockFace.EAST);
        for (int x : new int[]{4, 5}) {
            plan.add(2, x, 7, Material.SPRUCE_FENCE);
            plan.add(3, x, 7, Material.SPRUCE_PRESSURE_PLATE);
        }
        plan.add(2, 11, 8, Material.CRAFTING_TABLE);
        plan.fill(2, 12, 8, 13, 8, Material.BARREL);

        for (int z : new int[]{4, 12}) {
            for (int x : new int[]{4, 8}) {
                plan.lantern(4, z, x, true);
            }
        }
        // The smoker at z 13, x 4 has a stone-brick column from layer 3 to 12 above it, capped by
        // a slab on layer 13.
        plan.direction(2, 13, 4, Material.SMOKER, BlockFace.WEST);
        plan.column(13, 4, 3, 12, Material.STONE_BRICKS);
        plan.add(13, 13, 4, Material.STONE_BRICK_SLAB);
    }
}
