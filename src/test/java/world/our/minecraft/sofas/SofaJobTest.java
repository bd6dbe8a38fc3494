/*
 * Exercises the sofa feature end to end: crafting from cherry planks and sticks, and placing a row
 * of cherry stair seats between open trapdoor arms. It also covers sitting and standing,
 * owner-only breaking with one drop, the record in sofas.yml, the sofa command and protection from
 * world events. Each test places at (0, 65, 0) from a player made by near(), so the row spans x =
 * -1..2 at z = 0.
 */
package world.our.minecraft.sofas;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.block.data.type.Switch;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import world.our.minecraft.luckygame.PluginTest;

class SofaJobTest extends PluginTest {
    /** A player north of the sofa spot, facing south: the sofa faces north and runs x = -1..2 at z = 0. */
    private Player near(String name) {
        Player player = join(name);
        player.teleport(new Location(world, 0.5, 65, -2.5));
        return player;
    }

    private ItemStack craftSofa(Player player) {
        return craft(player, grid("P P/PPP/S S", 'P', Material.CHERRY_PLANKS, 'S', Material.STICK));
    }

    private Block at(int x, int z) {
        return world.getBlockAt(x, 65, z);
    }

    /**
     * A test only checks whether the owner's UUID appears in this text, which tells whether the
     * sofa is on record.
     */
    private String stored() throws Exception {
        return Files.readString(root.resolve(Path.of("plugins", "LuckyGame", "sofas", "sofas.yml")));
    }

    @Test
    void craftPlaceSitStandAndBreak() throws Exception {
        Player ann = near("Ann");
        ItemStack sofa = craftSofa(ann);
        assertNotNull(sofa);
        // Placing on x = 0 builds the whole row: open trapdoor arms at x = -1 and 2, and stairs at
        // 0 and 1 facing south, so their backs are away from the player.
        assertFalse(place(ann, at(0, 0), sofa.clone()).isCancelled());
        ticks(1);
        for (int x : new int[]{-1, 2}) {
            assertEquals(Material.CHERRY_TRAPDOOR, at(x, 0).getType());
            assertTrue(((TrapDoor) at(x, 0).getBlockData()).isOpen());
        }
        for (int x : new int[]{0, 1}) {
            assertEquals(Material.CHERRY_STAIRS, at(x, 0).getType());
            assertEquals(BlockFace.SOUTH, ((Stairs) at(x, 0).getBlockData()).getFacing());
        }
        assertTrue(stored().contains(ann.getUniqueId().toString()));

        click(ann, Action.RIGHT_CLICK_BLOCK, at(1, 0), BlockFace.UP);
        assertTrue(ann.isInsideVehicle());
        assertTrue(ann.leaveVehicle());
        ticks(1);
        assertFalse(ann.isInsideVehicle());
        Location stood = ann.getLocation();
        // Standing up puts the player at the clicked seat's x centre, 1.5, one block in front of
        // the row at z = -0.5, and no armour stand is left in the world.
        assertEquals(List.of(1.5, 65.0, -0.5), List.of(stood.getX(), stood.getY(), stood.getZ()));
        assertTrue(world.getEntitiesByClass(ArmorStand.class).isEmpty());

        // Only the owner may break the sofa. Her break clears all four blocks, yields exactly one
        // sofa item of amount 1 and removes the record.
        assertTrue(breakBlock(near("Bob"), at(0, 0)).isCancelled());
        assertFalse(breakBlock(ann, at(0, 0)).isCancelled());
        ticks(1);
        for (int x = -1; x <= 2; x++) {
            assertTrue(at(x, 0).getType().isAir());
        }
        List<Item> drops = world.getEntitiesByClass(Item.class);
        assertEquals(1, drops.size());
        assertTrue(drops.get(0).getItemStack().isSimilar(sofa));
        assertEquals(1, drops.get(0).getItemStack().getAmount());
        assertFalse(stored().contains(ann.getUniqueId().toString()));

        // Ann now stands at z = 2.5 facing south (yaw 0), so a sofa at (0, 65, 5) would also span
        // x = -1..2. Stone at x = 2 blocks its east arm, so placement is cancelled and nothing is
        // built or recorded.
        ann.teleport(new Location(world, 0.5, 65, 2.5));
        at(2, 5).setType(Material.STONE);
        assertTrue(place(ann, at(0, 5), sofa.clone()).isCancelled());
        ticks(1);
        assertTrue(at(0, 5).getType().isAir());
        assertFalse(stored().contains(ann.getUniqueId().toString()));
    }

    @Test
    void sofaCommandGivesOnlyForAdminsAndTellsInfo() {
        Player bob = near("Bob");
        // A player without the right is refused. The console's amount of 65 lies outside 1–64 and
        // gives nothing, while 2 puts a stack of two in the first slot.
        server.dispatchCommand(bob, "sofa give Bob");
        assertTrue(bob.messages().contains("你没有发放沙发的权限。"));
        server.dispatchCommand(server.getConsoleSender(), "sofa give Bob 65");
        assertTrue(server.getConsoleSender().messages().contains("数量必须为 1–64。"));
        assertNull(bob.getInventory().getItem(0));
        server.dispatchCommand(server.getConsoleSender(), "sofa give Bob 2");
        ItemStack given = bob.getInventory().getItem(0);
        assertEquals(2, given.getAmount());
        place(bob, at(0, 0), given);
        ticks(1);
        // The plain sofa command ends its info with the count of registered sofas, one after this
        // placement.
        server.dispatchCommand(bob, "sofa");
        assertTrue(bob.messages().get(bob.messages().size() - 1).endsWith("已登记 1 组。"));
    }

    @Test
    void worldEventsLeaveTheSofaAlone() {
        Player ann = near("Ann");
        place(ann, at(0, 0), craftSofa(ann));
        ticks(1);
        Block seat = at(0, 0);
        Block floor = world.getBlockAt(0, 64, 0);
        Block aside = at(5, 5);
        // The seat ignores physics and water flowing in from the north, and is spared from
        // explosions along with the floor below it, which also does not burn; a block away from
        // the sofa may still burn and blow up.
        assertTrue(call(new BlockPhysicsEvent(seat)).isCancelled());
        assertTrue(call(new BlockFromToEvent(at(0, -1), seat)).isCancelled());
        assertTrue(call(new BlockBurnEvent(floor)).isCancelled());
        assertFalse(call(new BlockBurnEvent(aside)).isCancelled());
        assertEquals(List.of(aside), call(new BlockExplodeEvent(aside, List.of(seat, floor, aside))).blockList());
        // A block pushed into the arm at x = -1 is refused; one pulled away from the seat is not.
        assertTrue(call(new BlockPistonExtendEvent(at(-3, 0), List.of(at(-2, 0)), BlockFace.EAST)).isCancelled());
        assertFalse(call(new BlockPistonRetractEvent(at(0, -3), List.of(at(0, -1)), BlockFace.SOUTH)).isCancelled());
    }

    @Test
    void breakingTheSofaKeepsTheBlockAWonderLeverHangsOn() {
        Player ann = near("Ann");
        place(ann, at(0, 0), craftSofa(ann));
        ticks(1);
        server.dispatchCommand(server.getConsoleSender(), "wl give Ann");
        place(ann, at(0, 1), ann.getInventory().getItem(0)); // on the back of the seat at x = 0
        Switch lever = (Switch) at(0, 1).getBlockData();
        // Facing south, the lever hangs on the seat block north of it.
        lever.setFacing(BlockFace.SOUTH);
        at(0, 1).setBlockData(lever);
        ticks(1);
        // With a wonder lever hanging on the sofa, breaking the seat or even the far arm is
        // refused, and the seat stays.
        assertTrue(breakBlock(ann, at(0, 0)).isCancelled());
        assertTrue(breakBlock(ann, at(-1, 0)).isCancelled());
        ticks(1);
        assertEquals(Material.CHERRY_STAIRS, at(0, 0).getType());
    }
}
