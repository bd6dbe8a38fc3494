/*
 * Tests the backpack view end to end. It covers crafting and wearing, and opening by command, from
 * the hand, from the armour slot and by sneak swap. It fills two 54-slot pages, which are saved to
 * one .wbp file per backpack id and read back after a restart. It also covers refusals for nested
 * backpacks, for a second viewer and for a missing permission. The put and press helpers stand in
 * for client clicks and each runs one tick so scheduled work finishes before the asserts, and a
 * shift-click test traces how stacks are topped up.
 */
package world.our.minecraft.backpacks;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import world.our.minecraft.luckygame.PluginTest;

/** Job 9: crafting, wearing, opening and filling a backpack, and the rules around its view. */
class BackpackJobTest extends PluginTest {
    /**
     * Uses red wool where the durability test uses white; both give a backpack.
     */
    private ItemStack craftBackpack(Player player) {
        return craft(player, grid("WIW/III/WIW", 'W', Material.RED_WOOL, 'I', Material.IRON_BLOCK));
    }

    private Inventory top(Player player) {
        return player.getOpenInventory().getTopInventory();
    }

    /** The player clicks raw slot with item on the cursor; unless cancelled the server puts it there. */
    private boolean put(Player player, int raw, ItemStack item) {
        InventoryView view = player.getOpenInventory();
        view.setCursor(item);
        InventoryClickEvent event = call(new InventoryClickEvent(view, raw, ClickType.LEFT, InventoryAction.PLACE_ALL));
        // Like the server, the item lands in the slot and the cursor empties only when the click
        // was not cancelled; the tick lets scheduled follow-ups run before the caller checks.
        if (!event.isCancelled()) {
            event.setCurrentItem(item);
            view.setCursor(null);
        }
        ticks(1);
        return !event.isCancelled();
    }

    /** 50 previous page, 52 next page, 53 close. */
    private void press(Player player, int button) {
        // A PICKUP_ALL left click on a button slot; the tick lets a scheduled page change or close
        // take effect.
        call(new InventoryClickEvent(player.getOpenInventory(), button, ClickType.LEFT, InventoryAction.PICKUP_ALL));
        ticks(1);
    }

    @Test
    void craftWearOpenFillBothPagesAndReopen() throws Exception {
        Player ann = join("Ann");
        ItemStack backpack = craftBackpack(ann);
        ItemStack other = craftBackpack(ann);
        assertEquals(7, backpack.getItemMeta().getAttributeModifiers(Attribute.ARMOR).iterator().next().getAmount());
        assertEquals(1, backpack.getItemMeta().getAttributeModifiers(Attribute.ARMOR_TOUGHNESS).iterator().next().getAmount());
        ann.getInventory().setChestplate(backpack);

        server.dispatchCommand(ann, "bp");
        // Slots 0–49 hold items, as the shift-click test fills exactly those 50; the buttons use
        // the remaining slots.
        assertEquals(54, top(ann).getSize());
        assertTrue(put(ann, 3, new ItemStack(Material.DIAMOND, 5)));
        // A second backpack is refused; a refused put leaves it on the cursor, so the next line
        // clears it.
        assertFalse(put(ann, 4, other));
        ann.getOpenInventory().setCursor(null);
        // Page 2 starts empty, so slot 3 now shows nothing.
        press(ann, 52);
        assertNull(top(ann).getItem(3));
        assertTrue(put(ann, 49, new ItemStack(Material.IRON_INGOT, 7)));
        // The close button returns the player to their own crafting view, and the contents are
        // then on disk.
        press(ann, 53);
        assertEquals(InventoryType.CRAFTING, ann.getOpenInventory().getType());

        // One file per backpack, named by its backpack_id tag plus .wbp, and it is the only file
        // in the folder.
        Path folder = root.resolve("plugins/LuckyGame/wearable-backpacks/backpacks");
        String id = ann.getInventory().getChestplate().getPersistentDataContainer()
                .get(new NamespacedKey("wearablebackpacks", "backpack_id"), PersistentDataType.STRING);
        try (var files = Files.list(folder)) {
            assertEquals(List.of(id + ".wbp"), files.map(file -> file.getFileName().toString()).toList());
        }
        // After a restart both pages come back from the file: 5 diamonds in slot 3 of page 1, 7
        // ingots in slot 49 of page 2, and button 50 returns to page 1.
        restart();
        server.dispatchCommand(ann, "bp");
        assertEquals(new ItemStack(Material.DIAMOND, 5), top(ann).getItem(3));
        assertNull(top(ann).getItem(4));
        press(ann, 52);
        assertEquals(new ItemStack(Material.IRON_INGOT, 7), top(ann).getItem(49));
        press(ann, 50);
        assertEquals(Material.DIAMOND, top(ann).getItem(3).getType());
        press(ann, 53);

        Path file = folder.resolve(id + ".wbp");
        byte[] bytes = Files.readAllBytes(file);
        // Flipping one bit at byte 40 makes the file unreadable; opening then reports the error
        // and leaves the file byte for byte as it was.
        bytes[40] ^= 1;
        Files.write(file, bytes);
        server.dispatchCommand(ann, "bp");
        assertTrue(ann.messages().contains("背包数据无法读取，已保留原文件。请联系管理员查看日志。"));
        assertArrayEquals(bytes, Files.readAllBytes(file));
    }

    @Test
    void opensFromHandWornSlotAndSneakSwap() {
        Player ann = join("Ann");
        ann.getInventory().setItemInMainHand(craftBackpack(ann));
        // Right-clicking air with a backpack in the main hand is cancelled and opens a view held
        // by a BackpackSession.
        assertTrue(click(ann, Action.RIGHT_CLICK_AIR, null, null).isCancelled());
        assertInstanceOf(BackpackSession.class, top(ann).getHolder());
        ann.closeInventory();

        ann.getInventory().setChestplate(ann.getInventory().getItemInMainHand());
        ann.getInventory().setItemInMainHand(null);
        // Raw slot 6 of the player's own view is the chestplate slot; a right click there is
        // cancelled and opens the worn backpack one tick later.
        assertTrue(call(new InventoryClickEvent(ann.getOpenInventory(), 6, ClickType.RIGHT, InventoryAction.PICKUP_ALL)).isCancelled());
        ticks(1);
        assertInstanceOf(BackpackSession.class, top(ann).getHolder());
        ann.closeInventory();

        // The hand swap goes through unless the player sneaks; while sneaking it is cancelled and
        // opens the worn backpack instead.
        assertFalse(call(new PlayerSwapHandItemsEvent(ann, null, null)).isCancelled());
        ann.setSneaking(true);
        assertTrue(call(new PlayerSwapHandItemsEvent(ann, null, null)).isCancelled());
        ticks(1);
        assertInstanceOf(BackpackSession.class, top(ann).getHolder());
    }

    @Test
    void noBackpackInsideABundleOrContainerGoesIn() {
        Player ann = join("Ann");
        ItemStack backpack = craftBackpack(ann);
        // A bundle and a shulker box each carry a backpack inside.
        ItemStack bundle = new ItemStack(Material.BUNDLE);
        bundle.editMeta(meta -> ((BundleMeta) meta).addItem(backpack));
        ItemStack box = new ItemStack(Material.SHULKER_BOX);
        box.editMeta(meta -> {
            Container state = (Container) ((BlockStateMeta) meta).getBlockState();
            state.getInventory().setItem(0, backpack);
            ((BlockStateMeta) meta).setBlockState(state);
        });
        ann.getInventory().setChestplate(backpack);
        ann.getInventory().setItem(2, box);
        server.dispatchCommand(ann, "bp");

        // Placing the bundle is refused. A number-key swap from hotbar 2 and a shift-click on raw
        // 83, which is the same hotbar slot below the 54-slot top, are both cancelled.
        assertFalse(put(ann, 0, bundle));
        ann.getOpenInventory().setCursor(null);
        InventoryView view = ann.getOpenInventory();
        assertTrue(call(new InventoryClickEvent(view, 0, ClickType.NUMBER_KEY, InventoryAction.HOTBAR_SWAP, 2)).isCancelled());
        assertTrue(call(new InventoryClickEvent(view, 83, ClickType.SHIFT_LEFT, InventoryAction.MOVE_TO_OTHER_INVENTORY)).isCancelled());
        // The box stays in hotbar slot 2 and backpack slot 0 stays empty.
        assertEquals(box, ann.getInventory().getItem(2));
        assertNull(top(ann).getItem(0));
    }

    @Test
    void oneViewPerBackpackWhileItIsCarried() {
        Player ann = join("Ann");
        Player bob = join("Bob");
        ann.getInventory().setChestplate(craftBackpack(ann));
        server.dispatchCommand(ann, "bp");
        Inventory first = top(ann);
        // Bob wears a clone with the same backpack_id, so his open is refused while Ann's view is
        // open.
        bob.getInventory().setChestplate(ann.getInventory().getChestplate().clone());
        server.dispatchCommand(bob, "bp");
        assertTrue(bob.messages().contains("这个背包已经被打开，请先关闭原窗口。"));
        assertEquals(InventoryType.CRAFTING, bob.getOpenInventory().getType());

        // Once Ann stops wearing it, her next click is cancelled and within 20 ticks her view is
        // no longer the first one, which frees the backpack for Bob.
        ann.getInventory().setChestplate(null);
        assertFalse(put(ann, 0, new ItemStack(Material.DIRT)));
        ticks(20);
        assertNotSame(first, top(ann));
        server.dispatchCommand(bob, "bp");
        assertInstanceOf(BackpackSession.class, top(bob).getHolder());
    }

    @Test
    void needsTheUsePermission() {
        Player ann = join("Ann");
        // Without wearablebackpacks.use the recipe yields nothing and a bare bp asks for a
        // backpack; a backpack crafted by Bob is still refused with the permission message.
        ann.setPermission("wearablebackpacks.use", false);
        assertNull(craftBackpack(ann));
        server.dispatchCommand(ann, "bp");
        assertTrue(ann.messages().contains("请装备或手持一个背包。"));
        ann.getInventory().setChestplate(craftBackpack(join("Bob")));
        server.dispatchCommand(ann, "bp");
        assertTrue(ann.messages().contains("你没有使用背包的权限。"));
        assertEquals(InventoryType.CRAFTING, ann.getOpenInventory().getType());
        // The console gets the players-only message.
        server.dispatchCommand(server.getConsoleSender(), "bp");
        assertTrue(server.getConsoleSender().messages().contains("该命令只能由玩家使用。"));
    }

    @Test
    void shiftClickTopsUpFillsAndHandsBackTheRest() {
        Player ann = join("Ann");
        ann.getInventory().setChestplate(craftBackpack(ann));
        server.dispatchCommand(ann, "bp");
        // Storage slots 0–49 are full of stone except 60 dirt in slot 7 and an empty slot 20.
        // Round 1 moves 64 dirt: 4 top up slot 7 and 60 go to slot 20, leaving 0. Round 2 adds 4
        // to slot 20, which makes 64, and hands back 60.
        for (int slot = 0; slot < 50; slot++) {
            top(ann).setItem(slot, new ItemStack(Material.STONE, 64));
        }
        top(ann).setItem(7, new ItemStack(Material.DIRT, 60));
        top(ann).setItem(20, null);
        for (int remains : new int[]{0, 60}) {
            ann.getInventory().setItem(9, new ItemStack(Material.DIRT, 64));
            // Raw 54 is the first slot below the 54-slot top, which is player inventory slot 9.
            call(new InventoryClickEvent(ann.getOpenInventory(), 54, ClickType.SHIFT_LEFT, InventoryAction.MOVE_TO_OTHER_INVENTORY));
            ticks(1);
            // BackpackItems.empty counts a cleared slot as 0.
            assertEquals(remains, BackpackItems.empty(ann.getInventory().getItem(9)) ? 0 : ann.getInventory().getItem(9).getAmount());
            assertEquals(new ItemStack(Material.DIRT, 64), top(ann).getItem(7));
        }
        assertEquals(new ItemStack(Material.DIRT, 64), top(ann).getItem(20));
    }
}
