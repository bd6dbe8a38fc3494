/*
 * Job 7, the password door: the crafted door end to end, then the rules it rests on (guarding a
 * door without PIN, mirrored pairs and the sneaking reset).
 */
package world.our.minecraft.passworddoor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.type.Door;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import world.our.minecraft.luckygame.PluginTest;

class PasswordDoorJobTest extends PluginTest {
    @Test
    void craftPlaceSetPinOpenAndBreak() throws Exception {
        Player owner = join("Alice");
        ItemStack item = craft(owner, grid("II /II /II ", 'I', Material.IRON_BLOCK));
        assertNotNull(item);
        // A clone is placed so that item keeps its full stack for the similarity check against the
        // single drop once the door is broken.
        Block door = placeDoor(owner, item.clone(), 2, Door.Hinge.LEFT);
        assertTrue(last(owner).contains("设置密码"));
        answer(owner, "1234");
        assertTrue(last(owner).contains("密码设置成功"));

        Block upper = door.getRelative(BlockFace.UP);
        ask(owner, upper, "9999");
        assertTrue(last(owner).contains("密码错误"));
        // The first correct PIN does not open the door: the reply mentions two seconds and the
        // door stays shut.
        ask(owner, upper, "1234");
        assertTrue(last(owner).contains("两秒"));
        assertFalse(isOpen(door));
        // The test waits the two seconds in wall-clock time before entering the same PIN again,
        // which then opens both halves.
        Thread.sleep(2_000);
        ask(owner, upper, "1234");
        assertTrue(isOpen(door) && isOpen(upper));
        // The door closes by itself: both halves are still open after 90 ticks and shut by 110.
        ticks(90);
        assertTrue(isOpen(door));
        ticks(20);
        assertFalse(isOpen(door) || isOpen(upper));

        // The owner's break is cancelled, yet both halves turn to air and exactly one item like
        // the crafted door drops.
        assertTrue(breakBlock(owner, door).isCancelled());
        assertEquals(Material.AIR, door.getType());
        assertEquals(Material.AIR, upper.getType());
        List<Item> drops = world.getEntitiesByClass(Item.class);
        assertEquals(1, drops.size());
        assertTrue(drops.get(0).getItemStack().isSimilar(item));
    }

    @Test
    void doorWithoutPinIsGuarded() {
        Player owner = join("Alice");
        Player bob = join("Bob");
        Block door = placeDoor(owner, doorItem(owner), 2, Door.Hinge.LEFT);
        // A PIN containing a letter is refused with a request to re-enter it. After pd cancel, the
        // next chat line gets no new reply, so setup has really ended.
        answer(owner, "12a4");
        assertTrue(last(owner).contains("重新输入"));
        server.dispatchCommand(owner, "pd cancel");
        assertTrue(last(owner).contains("已取消"));
        answer(owner, "1234");
        assertTrue(last(owner).contains("已取消"));

        // The door has no PIN, yet it refuses Bob's click and his break. It also refuses the
        // owner's break of the block under it and redstone power on its upper half, and an
        // explosion keeps only the unrelated block to the east.
        click(bob, Action.RIGHT_CLICK_BLOCK, door, BlockFace.NORTH);
        assertTrue(last(bob).contains("还没有设置密码"));
        assertTrue(breakBlock(bob, door).isCancelled());
        assertTrue(breakBlock(owner, door.getRelative(BlockFace.DOWN)).isCancelled());
        assertEquals(Material.IRON_DOOR, door.getType());
        assertEquals(0, call(new BlockRedstoneEvent(door.getRelative(BlockFace.UP), 0, 15)).getNewCurrent());
        Block beside = door.getRelative(BlockFace.EAST);
        EntityExplodeEvent blast = call(new EntityExplodeEvent(bob,
                List.of(door, door.getRelative(BlockFace.DOWN), beside)));
        assertEquals(List.of(beside), blast.blockList());
    }

    @Test
    void mirroredPairSharesPinAndSneakingOwnerResetsIt() {
        Player owner = join("Alice");
        Player bob = join("Bob");
        Block left = placeDoor(owner, doorItem(owner), 2, Door.Hinge.LEFT);
        answer(owner, "1111");
        // A right-hinged door placed next to the left-hinged one at x = 2 joins it as a pair, and
        // the reply to the second PIN mentions both doors.
        Block right = placeDoor(owner, doorItem(owner), 3, Door.Hinge.RIGHT);
        answer(owner, "2222");
        assertTrue(last(owner).contains("两扇"));

        // A sneaking owner entering a PIN on one door sets it for the pair, and Bob then opens
        // both leaves with it from the other door.
        owner.setSneaking(true);
        ask(owner, left, "3333");
        assertTrue(last(owner).contains("两扇"));
        ask(bob, right, "3333");
        assertTrue(isOpen(left) && isOpen(right));
    }

    private ItemStack doorItem(Player player) {
        return craft(player, grid("II /II /II ", 'I', Material.IRON_BLOCK));
    }

    /** Places the door item at (x, 65, 2) facing north; the server sets both halves before the event. */
    private Block placeDoor(Player player, ItemStack item, int x, Door.Hinge hinge) {
        Block lower = world.getBlockAt(x, 65, 2);
        Door data = (Door) Material.IRON_DOOR.createBlockData();
        data.setHinge(hinge);
        data.setHalf(Bisected.Half.TOP);
        lower.getRelative(BlockFace.UP).setBlockData(data);
        place(player, lower, item);
        // The same data object goes on both halves, so hinge and facing match and only the half
        // differs.
        data.setHalf(Bisected.Half.BOTTOM);
        lower.setBlockData(data);
        ticks(1);
        return lower;
    }

    private void ask(Player player, Block block, String pin) {
        click(player, Action.RIGHT_CLICK_BLOCK, block, BlockFace.NORTH);
        answer(player, pin);
    }

    private void answer(Player player, String text) {
        player.chat(text);
        ticks(1);
    }

    private static String last(Player player) {
        return player.messages().getLast();
    }

    /**
     * The block data is cast to Door, so this only works on blocks that are doors.
     */
    private static boolean isOpen(Block block) {
        return ((Door) block.getBlockData()).isOpen();
    }
}
