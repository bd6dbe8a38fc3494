/*
 * Builds a house as a three-dimensional grid of Bukkit block data, indexed by height, row and
 * column, which callers read back one horizontal layer at a time as positioned parts. The
 * constructor picks a structure rotation from the chosen front face. It then fills the grid either
 * with the built-in classic layout or by handing itself to HouseDesigns for the other styles.
 * Every placement helper takes block data laid out for a south front and rotates it before storing
 * it. Heights are 1-based throughout, rows run from the back (0) to the front, and columns start
 * at 0.
 */
package world.our.minecraft.housebuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Lantern;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.block.structure.StructureRotation;

final class HousePlan {

    /**
     * Grid position used only for the fixed window and skylight lookups in the classic layout.
     */
    private record Cell(int col, int row) {
    }

    /**
     * One non-empty block of a layer, with its unrotated grid position and its already-rotated
     * block data.
     */
    record Part(int col, int row, BlockData data) {
    }

    /**
     * Outer-ring wall cells whose height-3 block becomes glass in the classic layout; the front
     * row 8 gets four of them, two on each side of the door column 4.
     */
    private static final Set<Cell> WINDOWS = Set.of(
            new Cell(2, 0), new Cell(6, 0),
            new Cell(0, 2), new Cell(8, 2),
            new Cell(0, 5), new Cell(0, 7),
            new Cell(1, 8), new Cell(3, 8),
            new Cell(8, 5), new Cell(8, 7),
            new Cell(5, 8), new Cell(7, 8));
    /**
     * Interior cell that gets no ceiling block and a glass roof block instead of a stair.
     */
    private static final Cell SKYLIGHT = new Cell(2, 6);

    /**
     * Indexed [height - 1][row][col]; null means nothing is placed there.
     */
    private final BlockData[][][] blocks;
    private final StructureRotation rotation;

    HousePlan(HouseStyle style, BlockFace front, boolean grass) {
        blocks = new BlockData[style.height][style.depth][style.width];
        // Maps the front to the rotation that turns the south-facing layout toward it; up, down
        // and diagonal faces are rejected before any block is placed.
        rotation = switch (front) {
            case SOUTH -> StructureRotation.NONE;
            case WEST -> StructureRotation.CLOCKWISE_90;
            case NORTH -> StructureRotation.CLOCKWISE_180;
            case EAST -> StructureRotation.COUNTERCLOCKWISE_90;
            default -> throw new IllegalArgumentException("House front must be horizontal");
        };
        // The rotation is assigned before this point, so any placement helper called from the
        // HouseDesigns methods already rotates its blocks.
        switch (style) {
            case CLASSIC -> classic(grass);
            case SPRUCE_CABIN -> HouseDesigns.spruceCabin(this, grass);
            case CHERRY_TEAHOUSE -> HouseDesigns.cherryTeahouse(this, grass);
            case TIMBER_MANOR -> HouseDesigns.timberManor(this, grass);
        }
    }

    // The plan is laid out for a south front; add() rotates every block for West, North or East.
    private void classic(boolean grass) {
        // Visits each of the 9x9 cells once. Columns and rows 0 and 8 form the outer wall, and row
        // 4 is an inner wall between the back and front rooms.
        for (int row = 0; row < HouseStyle.CLASSIC.depth; row++) {
            for (int col = 0; col < HouseStyle.CLASSIC.width; col++) {
                Cell cell = new Cell(col, row);
                boolean edge = col == 0 || col == 8 || row == 0 || row == 8;
                boolean opening = col == 4 && (row == 4 || row == 8);
                // Floor at height 1: rows 0–3 are cherry, and the front rows are oak for columns
                // 0–4 and warped for 5–8; the front doorway cell (4, 8) turns to grass when
                // requested.
                Material floor = row < 4 ? Material.CHERRY_PLANKS
                        : col > 4 ? Material.WARPED_PLANKS : Material.OAK_PLANKS;
                add(1, col, row, opening && row == 8 && grass ? Material.GRASS_BLOCK : floor);

                // Both gaps at column 4, in the inner wall at row 4 and the front wall at row 8,
                // stay open at heights 2 and 3 and get only a lintel at height 4.
                if (opening) {
                    if (row == 8) {
                        add(4, col, row, Material.OAK_PLANKS);
                    } else {
                        add(4, col, row, Material.BIRCH_PLANKS);
                    }
                } else if (edge || row == 4) {
                    // Corners get stripped wood, other outer cells planks and the inner wall
                    // birch; the same material fills heights 2 to 4, except window cells, which
                    // take glass at height 3.
                    boolean corner = (col == 0 || col == 8) && (row == 0 || row == 8);
                    Material wall = corner ? Material.STRIPPED_OAK_WOOD
                            : edge ? Material.OAK_PLANKS : Material.BIRCH_PLANKS;
                    add(2, col, row, wall);
                    add(3, col, row, WINDOWS.contains(cell) ? Material.LIGHT_BLUE_STAINED_GLASS : wall);
                    add(4, col, row, wall);
                }
                // The height-5 ceiling covers the interior 7x7 except the skylight cell.
                if (!edge && !SKYLIGHT.equals(cell)) {
                    add(5, col, row, Material.BIRCH_PLANKS);
                }

                // The roof height rises by one per column toward the centre: column 0 gives 5,
                // column 2 gives 7, column 4 gives 9, and it falls back to 5 at column 8.
                int top = 5 + Math.min(col, 8 - col);
                // The back and front rows fill the gable up to just below the roof block; for
                // example, column 3 gets planks at heights 5–7 under a roof block at 8.
                if (row == 0 || row == 8) {
                    for (int y = 5; y < top; y++) {
                        add(y, col, row, Material.OAK_PLANKS);
                    }
                }
                // With the skylight at column 2, this glass sits at height 7.
                if (SKYLIGHT.equals(cell)) {
                    add(top, col, row, Material.LIGHT_BLUE_STAINED_GLASS);
                } else {
                    // Column 4 takes a full ridge block; stairs face east on columns 0–3 and west
                    // on columns 5–8.
                    if (col == 4) {
                        add(top, col, row, Material.DARK_PRISMARINE);
                    } else {
                        direction(top, col, row, Material.DARK_PRISMARINE_STAIRS,
                                col < 4 ? BlockFace.EAST : BlockFace.WEST);
                    }
                }
            }
        }

        // The door goes in the front doorway and overwrites nothing, because the opening branch
        // left heights 2 and 3 empty there.
        door(4, 8, Material.OAK_DOOR, Door.Hinge.LEFT);

        // Beds take rows 2 (head) and 3 (foot) in columns 2 and 6, with logs and barrels beside
        // the heads in row 2.
        for (int col : new int[]{2, 6}) {
            bed(2, col, 2, Material.PINK_BED);
        }
        for (int col : new int[]{1, 7}) {
            // A fresh log is created per column because add rotates the data it is given in place.
            Orientable log = (Orientable) Material.OAK_LOG.createBlockData();
            log.setAxis(Axis.Y);
            add(2, col, 2, log);
        }
        for (int col : new int[]{3, 5}) {
            // Barrels face up, and standing lanterns go one row behind them, in row 1 at the same
            // height.
            direction(2, col, 2, Material.BARREL, BlockFace.UP);
            lantern(2, col, 1, false);
        }
        // Fence posts with pressure plates on top fill row 6 at columns 1–2, with stairs in rows 5
        // and 7 facing north and south, away from row 6.
        for (int col : new int[]{1, 2}) {
            add(2, col, 6, Material.OAK_FENCE);
            add(3, col, 6, Material.OAK_PRESSURE_PLATE);
        }
        for (int col : new int[]{1, 2, 3}) {
            direction(2, col, 5, Material.OAK_STAIRS, BlockFace.NORTH);
            direction(2, col, 7, Material.OAK_STAIRS, BlockFace.SOUTH);
        }
        direction(2, 5, 5, Material.BARREL, BlockFace.SOUTH);
        direction(2, 6, 5, Material.BARREL, BlockFace.SOUTH);
        direction(2, 7, 5, Material.SMOKER, BlockFace.WEST);

        // The cauldron is filled to whatever maximum level its block data reports rather than a
        // fixed number.
        Levelled sink = (Levelled) Material.WATER_CAULDRON.createBlockData();
        sink.setLevel(sink.getMaximumLevel());
        add(2, 7, 6, sink);
        add(2, 7, 7, Material.STRIPPED_BIRCH_WOOD);
        add(3, 7, 7, Material.BAMBOO_PRESSURE_PLATE);

        // Hanging lanterns at height 4 sit directly under the height-5 ceiling.
        lantern(4, 4, 2, true);
        lantern(4, 3, 6, true);
        lantern(4, 6, 6, true);
    }

    /**
     * Returns the non-null blocks of one 1-based height in row-then-column order. An empty list
     * means that height is empty, and a height outside 1 to the style height throws
     * ArrayIndexOutOfBoundsException.
     */
    List<Part> layer(int height) {
        List<Part> parts = new ArrayList<>();
        BlockData[][] layer = blocks[height - 1];
        for (int row = 0; row < layer.length; row++) {
            for (int col = 0; col < layer[row].length; col++) {
                BlockData data = layer[row][col];
                if (data != null) {
                    parts.add(new Part(col, row, data));
                }
            }
        }
        return parts;
    }

    // Block data is given for a south front and rotated to the selected front.
    void add(int height, int col, int row, Material material) {
        add(height, col, row, material.createBlockData());
    }

    /**
     * Rotation mutates the given data, so an instance must pass through here only once; a later
     * add at the same cell replaces the earlier block.
     */
    private void add(int height, int col, int row, BlockData data) {
        data.rotate(rotation);
        blocks[height - 1][row][col] = data;
    }

    /**
     * Resets a cell to empty, so that layer() skips it.
     */
    void clear(int height, int col, int row) {
        blocks[height - 1][row][col] = null;
    }

    void fill(int height, int left, int back, int right, int front, Material material) {
        fill(height, left, back, right, front, material.createBlockData());
    }

    /**
     * A single rotated instance is stored in every cell of the inclusive rectangle, so equal
     * bounds give a single line or cell.
     */
    private void fill(int height, int left, int back, int right, int front, BlockData data) {
        data.rotate(rotation);
        for (int row = back; row <= front; row++) {
            for (int col = left; col <= right; col++) {
                blocks[height - 1][row][col] = data;
            }
        }
    }

    /**
     * Covers the rectangle's border. It fills the full back and front rows, then the sides without
     * their end cells so corners are not written twice, and each fill builds its own block data.
     */
    void frame(int height, int left, int back, int right, int front, Material material) {
        fill(height, left, back, right, back, material);
        fill(height, left, front, right, front, material);
        fill(height, left, back + 1, left, front - 1, material);
        fill(height, right, back + 1, right, front - 1, material);
    }

    /**
     * Stores one rotated instance at every height from bottom to top inclusive.
     */
    void column(int col, int row, int bottom, int top, Material material) {
        BlockData data = material.createBlockData();
        data.rotate(rotation);
        for (int height = bottom; height <= top; height++) {
            blocks[height - 1][row][col] = data;
        }
    }

    /**
     * The material must be orientable or the cast throws ClassCastException; the axis is given for
     * a south front and rotated by fill.
     */
    void beam(int height, int left, int back, int right, int front, Material material, Axis axis) {
        Orientable beam = (Orientable) material.createBlockData();
        beam.setAxis(axis);
        fill(height, left, back, right, front, beam);
    }

    void direction(int height, int col, int row, Material material, BlockFace facing) {
        Directional data = (Directional) material.createBlockData();
        data.setFacing(facing);
        add(height, col, row, data);
    }

    /**
     * Facing and shape are set before add, so the facing is rotated with the plan.
     */
    void stair(int height, int col, int row, Material material, BlockFace facing, Stairs.Shape shape) {
        Stairs stair = (Stairs) material.createBlockData();
        stair.setFacing(facing);
        stair.setShape(shape);
        add(height, col, row, stair);
    }

    /**
     * The connected faces are given for a south front and are turned along with the plan by add.
     */
    void fence(int height, int col, int row, Material material, BlockFace... connected) {
        MultipleFacing fence = (MultipleFacing) material.createBlockData();
        for (BlockFace face : connected) {
            fence.setFace(face, true);
        }
        add(height, col, row, fence);
    }

    /**
     * Places a two-high door at heights 2 and 3, with the lower half at 2.
     */
    void door(int col, int row, Material material, Door.Hinge hinge) {
        door(2, col, row, material, hinge, Bisected.Half.BOTTOM);
        door(3, col, row, material, hinge, Bisected.Half.TOP);
    }

    private void door(int height, int col, int row, Material material, Door.Hinge hinge,
                      Bisected.Half half) {
        Door door = (Door) material.createBlockData();
        door.setHalf(half);
        // Doors always face south in the layout, and the plan rotation turns them to the chosen
        // front.
        door.setFacing(BlockFace.SOUTH);
        door.setHinge(hinge);
        add(height, col, row, door);
    }

    /**
     * The head goes at headRow and the foot one row further toward the front, consistent with the
     * north facing set below.
     */
    void bed(int height, int col, int headRow, Material material) {
        bed(height, col, headRow, material, Bed.Part.HEAD);
        bed(height, col, headRow + 1, material, Bed.Part.FOOT);
    }

    private void bed(int height, int col, int row, Material material, Bed.Part part) {
        Bed bed = (Bed) material.createBlockData();
        bed.setPart(part);
        bed.setFacing(BlockFace.NORTH);
        add(height, col, row, bed);
    }

    void lantern(int height, int col, int row, boolean hanging) {
        Lantern lamp = (Lantern) Material.LANTERN.createBlockData();
        lamp.setHanging(hanging);
        add(height, col, row, lamp);
    }
}
