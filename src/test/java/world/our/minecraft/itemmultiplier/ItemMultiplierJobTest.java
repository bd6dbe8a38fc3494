/*
 * Exercises the item multiplier module end to end through PluginTest. A machine is a dispenser,
 * crafted or handed out by "im give", placed at spot() and recorded in machines.yml as a row of
 * world UID and block x, y, z. The helpers read and edit the module's files under the temporary
 * server root, throw item entities at the machine's back, and sweep every item entity out of the
 * world, so each check sees only what the last step produced. Order matters: config edits take
 * effect only after restart() or "im reload", and ticks must pass before the machine moves items.
 */
package world.our.minecraft.itemmultiplier;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import world.our.minecraft.luckygame.LuckyGamePlugin;
import world.our.minecraft.luckygame.PluginTest;

class ItemMultiplierJobTest extends PluginTest {
    /** The machine spot; a placed dispenser faces north, so its back is at z + 1. */
    private Block spot() {
        // y 65 sits directly on the stone floor that PluginTest lays at y 64, and x, z 0 is inside
        // that floor.
        return world.getBlockAt(0, 65, 0);
    }

    private Path file(String name) {
        // Everything resolves under the per-test temporary root, so each test starts with no
        // module files unless it writes them.
        return root.resolve(Path.of("plugins", "LuckyGame", "item-multiplier", name));
    }

    private String machines() throws Exception {
        // Files.readString throws NoSuchFileException when the file is absent, so steps where it
        // may not exist yet use Files.exists instead.
        return Files.readString(file("machines.yml"));
    }

    private void editConfig(String from, String to) throws Exception {
        // Plain text substitution, so from must match the config text exactly; the module sees the
        // change only after restart() or "im reload".
        Files.writeString(file("config.yml"), Files.readString(file("config.yml")).replace(from, to));
    }

    /** Takes every item entity out of the world and returns their stacks. */
    private List<ItemStack> collect() {
        List<ItemStack> stacks = new ArrayList<>();
        // Removing each entity after reading it keeps later collect calls and entity counts from
        // seeing earlier drops.
        for (Item item : world.getEntitiesByClass(Item.class)) {
            stacks.add(item.getItemStack());
            item.remove();
        }
        return stacks;
    }

    private Item throwIn(Material material, int amount) {
        // x 0.5 centres the item on column 0, z 1.4 lies inside the block behind the machine at z
        // 1, and y 65.2 is just above the floor, so the item rests at the machine's back.
        return world.dropItem(new Location(world, 0.5, 65.2, 1.4), new ItemStack(material, amount));
    }

    private ItemStack machineItem(Player player) {
        // The console gives the machine, which lands in slot 0 because each caller has just joined
        // with an empty inventory.
        server.dispatchCommand(server.getConsoleSender(), "im give " + player.getName());
        return player.getInventory().getItem(0);
    }

    @Test
    void craftPlaceShowBreakExplodeAndRecover() throws Exception {
        Player ann = join("Ann");
        // Three rows of obsidian, diamond, obsidian: a diamond column between two obsidian
        // columns, which must craft into the dispenser machine.
        ItemStack machine = craft(ann, grid("ODO/ODO/ODO", 'O', Material.OBSIDIAN, 'D', Material.DIAMOND));
        assertEquals(Material.DISPENSER, machine.getType());
        String row = world.getUID() + ":0:65:0";
        // With canBuild false the harness restores the old block, so a refused placement must
        // register nothing and leave machines.yml unwritten.
        place(ann, spot(), machine.clone(), false);
        assertFalse(Files.exists(file("machines.yml")));
        place(ann, spot(), machine.clone());
        assertTrue(machines().contains(row));
        // Right-clicking the machine is cancelled, so its dispenser inventory does not open, and
        // the latest action bar starts with the module name and the ×2 multiplier.
        assertTrue(click(ann, Action.RIGHT_CLICK_BLOCK, spot(), BlockFace.UP).isCancelled());
        assertTrue(ann.actionBars().get(ann.actionBars().size() - 1).startsWith("物品增倍器 ×2"));

        // A survival break drops exactly one stack that isSimilar to the crafted item, so its meta
        // carries over, and the row leaves machines.yml.
        breakBlock(ann, spot());
        List<ItemStack> drops = collect();
        assertEquals(1, drops.size());
        assertTrue(drops.get(0).isSimilar(machine));
        assertFalse(machines().contains(row));

        place(ann, spot(), machine.clone());
        // In creative mode the break drops nothing but still unregisters the machine.
        ann.setGameMode(GameMode.CREATIVE);
        breakBlock(ann, spot());
        assertTrue(collect().isEmpty());
        assertFalse(machines().contains(row));

        place(ann, spot(), machine.clone());
        Block stone = world.getBlockAt(3, 64, 3);
        // The blast lists both the machine and a stone; the machine is taken out of the list,
        // turned to air and dropped as the machine item, while the stone stays in the list.
        BlockExplodeEvent blast = call(new BlockExplodeEvent(stone, List.of(spot(), stone)));
        assertEquals(List.of(stone), blast.blockList());
        assertTrue(spot().getType().isAir());
        assertTrue(collect().get(0).isSimilar(machine));
        assertFalse(machines().contains(row));

        // machines.yml is lost while the machine's chunk is unloaded: loading the chunk finds it again.
        place(ann, spot(), machine.clone());
        // The chunk is unloaded and machines.yml deleted while the plugin is down; the file stays
        // absent after the new start, and loading the chunk alone registers the machine again.
        world.unloadChunk(0, 0);
        server.getPluginManager().disablePlugin(plugin);
        Files.delete(file("machines.yml"));
        plugin = (LuckyGamePlugin) server.loadPlugin(PluginTest.class.getClassLoader());
        assertFalse(Files.exists(file("machines.yml")));
        world.loadChunk(0, 0);
        assertTrue(machines().contains(row));
    }

    @Test
    void aWonderLeverOnTheMachineKeepsItWhole() throws Exception {
        Player ann = join("Ann");
        place(ann, spot(), machineItem(ann));
        server.dispatchCommand(server.getConsoleSender(), "wl give Ann");
        // The lever goes on the north face, the machine's front.
        place(ann, spot().getRelative(BlockFace.NORTH), ann.getInventory().getItemInMainHand());
        ticks(1);
        // With the lever attached, neither the player's break nor the explosion removes the
        // dispenser; nothing drops and the row stays.
        assertTrue(breakBlock(ann, spot()).isCancelled());
        Block stone = world.getBlockAt(3, 64, 3);
        call(new BlockExplodeEvent(stone, List.of(spot(), stone)));
        assertEquals(Material.DISPENSER, spot().getType());
        assertTrue(collect().isEmpty());
        assertTrue(machines().contains(world.getUID() + ":0:65:0"));
    }

    @Test
    void itemsThrownInAtTheBackComeOutOfTheFrontMultiplied() throws Exception {
        Player ann = join("Ann");
        place(ann, spot(), machineItem(ann));
        // The default config has an empty blocked-materials list; blocking bedrock takes effect
        // only through restart().
        editConfig("blocked-materials: []", "blocked-materials: [bedrock]");
        restart();

        // 40 stone × 2 = 80, which leaves as one full stack of 64 and then 16, both north of the
        // machine at z < 0.
        throwIn(Material.STONE, 40);
        ticks(4);
        List<Item> out = world.getEntitiesByClass(Item.class);
        assertEquals(List.of(64, 16), out.stream().map(item -> item.getItemStack().getAmount()).toList());
        for (Item item : out) {
            assertEquals(Material.STONE, item.getItemStack().getType());
            assertTrue(item.getLocation().getZ() < 0, "out of the front, north of the machine");
        }

        // Output thrown back in is not multiplied again; a blocked material stays where it lies.
        out.get(1).teleport(new Location(world, 0.5, 65.2, 1.4));
        Item bedrock = throwIn(Material.BEDROCK, 5);
        ticks(4);
        assertEquals(3, world.getEntitiesByClass(Item.class).size());
        assertTrue(bedrock.isValid());
        assertEquals(5, bedrock.getItemStack().getAmount());
        assertEquals(16, out.get(1).getItemStack().getAmount());
        assertTrue(out.get(1).isValid());
    }

    @Test
    void imCommandTellsGivesAndReloads() throws Exception {
        Player bob = join("Bob");
        // With nothing placed the status reports ×2 and 0 registered machines; "im info" later
        // gives the same form of line.
        server.dispatchCommand(bob, "im");
        assertTrue(bob.messages().contains("当前倍率 ×2，已登记 0 台。"));
        // Without permission the give is refused and slot 0 stays empty; as op, a count of 3 puts
        // three machines in slot 0.
        server.dispatchCommand(bob, "im give Bob");
        assertTrue(bob.messages().contains("你没有发放物品增倍器的权限。"));
        assertNull(bob.getInventory().getItem(0));
        bob.setOp(true);
        server.dispatchCommand(bob, "im give Bob 3");
        assertEquals(3, bob.getInventory().getItem(0).getAmount());
        place(bob, spot(), bob.getInventory().getItem(0));
        server.dispatchCommand(bob, "im info");
        assertTrue(bob.messages().contains("当前倍率 ×2，已登记 1 台。"));

        // Reload rereads config.yml without a restart: 3 stone × 5 = 15 in one stack.
        editConfig("multiplier: 2", "multiplier: 5");
        server.dispatchCommand(bob, "im reload");
        assertTrue(bob.messages().contains("物品增倍器配置已重载，当前倍率 ×5。"));
        throwIn(Material.STONE, 3);
        ticks(4);
        assertEquals(List.of(15), collect().stream().map(ItemStack::getAmount).toList());
    }

    @Test
    void giveRefusesBadInputAndDropsWhatDoesNotFit() {
        Player bob = join("Bob");
        var console = server.getConsoleSender();
        // 0 and 65 fall outside 1 to 64 and "many" is not a number; each draws the same range
        // message, so it appears three times.
        for (String amount : new String[]{"0", "65", "many"}) {
            server.dispatchCommand(console, "im give Bob " + amount);
        }
        assertEquals(3, console.messages().stream().filter("数量必须为 1–64。"::equals).count());
        // An offline name and an unknown subcommand, the latter answered with usage, give nothing
        // and drop nothing.
        server.dispatchCommand(console, "im give Nobody");
        assertTrue(console.messages().contains("该玩家当前不在线。"));
        server.dispatchCommand(console, "im explode");
        assertTrue(console.messages().get(console.messages().size() - 1).contains("/im [info|give"));
        assertTrue(collect().isEmpty());
        assertNull(bob.getInventory().getItem(0));

        // 36 slots are the hotbar plus main storage; with all full of dirt the two machines cannot
        // fit and drop as one stack of 2 dispensers.
        for (int slot = 0; slot < 36; slot++) {
            bob.getInventory().setItem(slot, new ItemStack(Material.DIRT));
        }
        server.dispatchCommand(console, "im give Bob 2");
        List<ItemStack> dropped = collect();
        assertEquals(1, dropped.size());
        assertEquals(2, dropped.get(0).getAmount());
        assertEquals(Material.DISPENSER, dropped.get(0).getType());
    }

    @Test
    void machinesYmlSkipsMalformedRowsAndForgetsVanishedMachines() throws Exception {
        Player ann = join("Ann");
        place(ann, spot(), machineItem(ann));
        // The plugin is disabled before writing so its save on stop cannot overwrite the
        // hand-written file.
        server.getPluginManager().disablePlugin(plugin);
        String row = world.getUID() + ":0:65:0";
        // One good row, then three bad ones: a non-numeric coordinate, an unknown world, and only
        // three numbers with no world; the load logs 3 ignored and keeps 1 machine.
        Files.writeString(file("machines.yml"), "machines: ['" + row + "', '" + world.getUID() + ":1:x:2', "
                + "'nowhere:1:2:3', '1:2:3']\n");
        plugin = (LuckyGamePlugin) server.loadPlugin(PluginTest.class.getClassLoader());
        assertTrue(server.log().stream().anyMatch(line -> line.contains("machines.yml 中忽略了 3 条无效记录")));
        server.dispatchCommand(ann, "im");
        assertTrue(ann.messages().contains("当前倍率 ×2，已登记 1 台。"));

        // A machine whose block is gone without a break event is dropped by the next scan.
        spot().setType(Material.STONE);
        ticks(4);
        assertFalse(machines().contains(row));
    }
}
