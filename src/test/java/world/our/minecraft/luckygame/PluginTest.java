/*
 * Base of the job tests: a fresh stand-in server per test with one world and a stone floor at
 * y = 64, LuckyGame loaded from its plugin.yml as the host loads it, and the few player actions
 * the jobs start from (placing, breaking, clicking, crafting).
 */
package world.our.minecraft.luckygame;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

public abstract class PluginTest {
    @TempDir
    protected Path root;
    protected Server server;
    protected World world;
    protected LuckyGamePlugin plugin;

    @BeforeEach
    void startServer() throws Exception {
        beforeStart();
        server = new Server(root.toFile());
        Bukkit.setServer(server);
        world = server.createWorld("world");
        for (int x = -20; x <= 20; x++) {
            for (int z = -20; z <= 20; z++) {
                world.getBlockAt(x, 64, z).setType(Material.STONE);
            }
        }
        plugin = (LuckyGamePlugin) server.loadPlugin(PluginTest.class.getClassLoader());
    }

    /** Runs before the server starts, e.g. to lay out data folders under root. */
    protected void beforeStart() throws Exception {
    }

    @AfterEach
    void stopServer() {
        if (plugin.isEnabled()) {
            server.getPluginManager().disablePlugin(plugin);
        }
    }

    /** Stops and starts the plug-in again on the same server and world. */
    protected void restart() {
        server.getPluginManager().disablePlugin(plugin);
        plugin = (LuckyGamePlugin) server.loadPlugin(PluginTest.class.getClassLoader());
    }

    protected void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    protected <T extends Event> T call(T event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    protected Player join(String name) {
        return server.addPlayer(name);
    }

    /** The player places the item in their main hand at block, as the server does before the event. */
    protected BlockPlaceEvent place(Player player, Block block, ItemStack item) {
        return place(player, block, item, true);
    }

    /** With canBuild false the server refuses the spot (spawn protection) and puts the block back. */
    protected BlockPlaceEvent place(Player player, Block block, ItemStack item, boolean canBuild) {
        player.getInventory().setItemInMainHand(item);
        BlockState replaced = block.getState();
        block.setType(item.getType());
        BlockPlaceEvent event = call(new BlockPlaceEvent(block, replaced, block.getRelative(BlockFace.DOWN),
                item, player, canBuild, EquipmentSlot.HAND));
        if (event.isCancelled() || !canBuild) {
            replaced.update(true, false);
        } else {
            item.setAmount(item.getAmount() - 1);
            player.getInventory().setItemInMainHand(item);
        }
        return event;
    }

    /** The player breaks the block; when nothing cancels it, the block becomes air. */
    protected BlockBreakEvent breakBlock(Player player, Block block) {
        BlockBreakEvent event = call(new BlockBreakEvent(block, player));
        if (!event.isCancelled()) {
            block.setType(Material.AIR);
        }
        return event;
    }

    protected PlayerInteractEvent click(Player player, Action action, Block block, BlockFace face) {
        return call(new PlayerInteractEvent(player, action, player.getInventory().getItemInMainHand(), block, face,
                EquipmentSlot.HAND));
    }

    /** Lays the nine stacks in a workbench grid as a player would and takes the result, or null. */
    protected ItemStack craft(Player player, ItemStack... grid) {
        CraftingInventory table = new CraftingInventory(player, 9);
        for (int i = 0; i < 9; i++) {
            table.setItem(i + 1, grid[i]);
        }
        InventoryView view = player.openInventory(table);
        Recipe recipe = server.craftingRecipe(table.getMatrix());
        table.setResult(recipe == null ? null : recipe.getResult());
        call(new PrepareItemCraftEvent(table, recipe));
        ItemStack result = table.getResult();
        if (result == null || result.getType() == Material.AIR
                || call(new CraftItemEvent(recipe, view, 0, ClickType.LEFT, InventoryAction.PICKUP_ALL)).isCancelled()) {
            result = null;
        }
        player.closeInventory();
        return result;
    }

    protected static ItemStack[] grid(String rows, Object... legend) {
        ItemStack[] grid = new ItemStack[9];
        String cells = rows.replace("/", "");
        for (int i = 0; i < 9; i++) {
            for (int k = 0; k < legend.length; k += 2) {
                if (cells.charAt(i) == (char) legend[k]) {
                    Object value = legend[k + 1];
                    grid[i] = value instanceof ItemStack stack ? stack.clone() : new ItemStack((Material) value);
                }
            }
        }
        return grid;
    }
}
