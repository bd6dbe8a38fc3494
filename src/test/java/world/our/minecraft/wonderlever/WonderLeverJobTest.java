/*
 * Tests the wonder lever, crafted from eight iron blocks around a diamond or handed out by wl give
 * and recorded in levers.yml. While powered, it stops fluids, hot-floor damage to its owner or
 * villager sleep nearby, depending on a mode changed by sneak-clicks. Only the owner can switch it
 * or break it, its support block is protected, and old item names are updated on join. The
 * constructor keeps the running test's name so that beforeStart writes a bad radius only for
 * invalidRadiusStopsStartUp.
 */
package world.our.minecraft.wonderlever;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Switch;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.entity.EntityDamageByBlockEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

import world.our.minecraft.luckygame.PluginTest;

class WonderLeverJobTest extends PluginTest {
    private final String test;

    /**
     * JUnit builds a new instance for each test method and injects TestInfo, so this field names
     * just the current test.
     */
    WonderLeverJobTest(TestInfo info) {
        test = info.getTestMethod().orElseThrow().getName();
    }

    @Override
    protected void beforeStart() throws Exception {
        if (test.equals("invalidRadiusStopsStartUp")) {
            Path config = root.resolve("plugins/LuckyGame/wonder-lever/config.yml");
            Files.createDirectories(config.getParent());
            // A radius of 0 is below the allowed 1–64, so that test expects the plugin to be
            // disabled with that message in the log.
            Files.writeString(config, "radius: 0\n");
        }
    }

    @Test
    void leverStopsFluidsAroundItForItsOwner() {
        Player owner = join("Alice");
        ItemStack item = craft(owner, grid("III/IDI/III", 'I', Material.IRON_BLOCK, 'D', Material.DIAMOND));
        assertNotNull(item);
        // The item is copied before placing, since the drop compared at the end must match the
        // item as crafted.
        ItemStack original = item.clone();
        Block lever = world.getBlockAt(0, 65, 0);
        place(owner, lever, item);
        ticks(1);
        assertTrue(plugin.getDataFolder().toPath().resolve("wonder-lever/levers.yml").toFile().isFile());
        // A few ticks later, the owner has been shown particles whose line starts with TRAIL.
        ticks(5);
        assertTrue(owner.particles().stream().anyMatch(line -> line.startsWith("TRAIL")));

        click(owner, Action.RIGHT_CLICK_BLOCK, lever, BlockFace.UP);
        assertTrue(((Switch) lever.getBlockData()).isPowered());
        // Powered in its default mode, the lever stops water 16 blocks east but not 17, so the
        // default reach is 16 blocks.
        Block water = fluid(Material.WATER, 16, 65, 0);
        assertTrue(flow(water).isCancelled());
        assertFalse(flow(fluid(Material.WATER, 17, 65, 0)).isCancelled());

        // The state outlives a restart, and the same water is still held.
        restart();
        assertTrue(flow(water).isCancelled());
        click(owner, Action.RIGHT_CLICK_BLOCK, lever, BlockFace.UP);
        assertFalse(((Switch) lever.getBlockData()).isPowered());
        // Switching the lever off queues a fluid tick on the held water, and its flow is no longer
        // cancelled.
        ticks(1);
        assertTrue(world.fluidTicks().contains(water));
        assertFalse(flow(water).isCancelled());

        // One sneak click and then a plain click move it to lava: lava three blocks off diagonally
        // is stopped, and water no longer is.
        owner.setSneaking(true);
        click(owner, Action.RIGHT_CLICK_BLOCK, lever, BlockFace.UP);
        owner.setSneaking(false);
        click(owner, Action.RIGHT_CLICK_BLOCK, lever, BlockFace.UP);
        assertTrue(flow(fluid(Material.LAVA, 3, 65, 3)).isCancelled());
        assertFalse(flow(water).isCancelled());

        Player other = join("Bob");
        // Another player's click leaves the lever powered, and his break is refused.
        click(other, Action.RIGHT_CLICK_BLOCK, lever, BlockFace.UP);
        assertTrue(((Switch) lever.getBlockData()).isPowered());
        assertTrue(breakBlock(other, lever).isCancelled());

        // The owner's break drops an item like the crafted one and ends the lava guard.
        assertFalse(breakBlock(owner, lever).isCancelled());
        ticks(1);
        assertTrue(world.getEntitiesByClass(Item.class).stream().anyMatch(drop -> drop.getItemStack().isSimilar(original)));
        assertFalse(flow(fluid(Material.LAVA, 3, 65, 3)).isCancelled());
    }

    @Test
    void playerAndVillagerRulesAndTheSupportBlock() {
        Player owner = join("Alice");
        Block lever = giveAndPlace(owner, 0, 65, 0);
        // Two sneak clicks from the default lead to a mode where the owner takes no hot-floor
        // damage on magma within reach. Magma 20 blocks away still hurts, and the villager is not
        // guarded.
        owner.setSneaking(true);
        click(owner, Action.RIGHT_CLICK_BLOCK, lever, BlockFace.UP);
        click(owner, Action.RIGHT_CLICK_BLOCK, lever, BlockFace.UP);
        owner.setSneaking(false);
        click(owner, Action.RIGHT_CLICK_BLOCK, lever, BlockFace.UP);

        Block magma = world.getBlockAt(2, 64, 2);
        magma.setType(Material.MAGMA_BLOCK);
        Block farMagma = world.getBlockAt(20, 64, 0);
        farMagma.setType(Material.MAGMA_BLOCK);
        Villager villager = world.spawn(new Location(world, 2.5, 65, 2.5), Villager.class, v -> { });
        assertTrue(hurt(magma, owner).isCancelled());
        assertFalse(hurt(farMagma, owner).isCancelled());
        assertFalse(hurt(magma, villager).isCancelled());

        // A further sneak click and a plain click lead to a mode in which a villager put to sleep
        // nearby is awake one tick later.
        owner.setSneaking(true);
        click(owner, Action.RIGHT_CLICK_BLOCK, lever, BlockFace.UP);
        owner.setSneaking(false);
        click(owner, Action.RIGHT_CLICK_BLOCK, lever, BlockFace.UP);
        villager.sleep(new Location(world, 3.5, 65, 3.5));
        ticks(1);
        assertFalse(villager.isSleeping());

        // the default lever hangs on a wall facing north, so on the block south of it
        Block support = lever.getRelative(BlockFace.SOUTH);
        assertTrue(breakBlock(owner, support).isCancelled());
        assertFalse(breakBlock(owner, lever.getRelative(BlockFace.DOWN)).isCancelled());
    }

    @Test
    void placementTheServerRefusesIsNotRegistered() {
        Player owner = join("Alice");
        server.dispatchCommand(server.getConsoleSender(), "wl give Alice");
        Block spot = world.getBlockAt(5, 65, 5);
        place(owner, spot, owner.getInventory().getItem(0), false);
        ticks(1);
        // The module's index is read with the module's own key function, and the refused placement
        // must leave no entry in it.
        assertNull(((WonderLeverModule) plugin.feature("wonder-lever")).index.get(WonderLeverModule.key(spot)));
    }

    @Test
    void oldItemsAreRenamedAndWlShowsTheLeverLookedAt() {
        Player owner = join("Alice");
        giveAndPlace(owner, 0, 65, 0);
        // Standing north of the lever and looking south and 25 degrees down, the owner gets a wl
        // reply about the lever in view, starting with its water setting.
        owner.teleport(new Location(world, 0.5, 65, -2.5, 0, 25));
        server.dispatchCommand(owner, "wl");
        assertTrue(owner.messages().getLast().startsWith("水 允许"), owner.messages().getLast());

        server.dispatchCommand(server.getConsoleSender(), "wl give Alice");
        ItemStack old = owner.getInventory().getItem(0);
        old.editMeta(meta -> meta.displayName(Component.text("奇妙拉杆", NamedTextColor.LIGHT_PURPLE)
                .decoration(TextDecoration.ITALIC, false)));
        owner.getInventory().setItem(0, old);
        // A join event renames a lever item that still carries the old name, keeping its colour
        // and non-italic style.
        call(new PlayerJoinEvent(owner));
        assertEquals(Component.text("彩虹拉杆", NamedTextColor.LIGHT_PURPLE).decoration(TextDecoration.ITALIC, false),
                owner.getInventory().getItem(0).getItemMeta().displayName());
    }

    @Test
    void invalidRadiusStopsStartUp() {
        assertFalse(plugin.isEnabled());
        assertTrue(server.log().stream().anyMatch(line -> line.contains("radius 必须为 1–64")));
    }

    private Block giveAndPlace(Player player, int x, int y, int z) {
        server.dispatchCommand(server.getConsoleSender(), "wl give " + player.getName());
        Block lever = world.getBlockAt(x, y, z);
        // The default lever faces north and so hangs on the block south of it, where this stone
        // gives it a support.
        lever.getRelative(BlockFace.SOUTH).setType(Material.STONE);
        place(player, lever, player.getInventory().getItem(0));
        ticks(1);
        return lever;
    }

    private Block fluid(Material type, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(type);
        return block;
    }

    /**
     * Fires a flow from the block into the one above it, and the returned event tells whether the
     * plugin cancelled it.
     */
    private BlockFromToEvent flow(Block from) {
        return call(new BlockFromToEvent(from, from.getRelative(BlockFace.UP)));
    }

    private EntityDamageByBlockEvent hurt(Block magma, org.bukkit.entity.Entity victim) {
        return call(new EntityDamageByBlockEvent(magma, victim, DamageCause.HOT_FLOOR, 1));
    }
}
