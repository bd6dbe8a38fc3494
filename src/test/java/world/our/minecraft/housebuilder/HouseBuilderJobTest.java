/*
 * Jobs 13-16: the house builder gun, from the workbench through houses, shots and wall frames,
 * driven as players and the console would.
 */
package world.our.minecraft.housebuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Door;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

import world.our.minecraft.luckygame.PluginTest;

/**
 * Each test builds its own players through gunner or loaded, then drives the gun with clicks and
 * events and reads the outcome from lore, action bar notices, blocks and entities.
 */
class HouseBuilderJobTest extends PluginTest {
    /**
     * The one notice for a hit on a player refused by world PvP or by team friendly fire.
     */
    private static final String PVP_REFUSED = "这里的 PvP、队伍友伤或玩家状态不允许命中。";
    private static final int HOTBAR = 63; // raw slot of hotbar 0 below the 36-slot workbench

    @Test
    void giveThenLoadAndSetUpTheGunAtTheWorkbench() {
        Player bob = gunner("Bob", 20);
        // Bob has no admin rights, so give is refused; he still holds the gun that gunner gave him
        // from the console.
        server.dispatchCommand(bob, "housebuilder give Bob"); // not an admin
        assertEquals("你没有发放造屋机枪或建造弹的权限。", last(bob.messages()));
        // While the gunner looks straight up, a left click in the air opens the workbench instead
        // of firing.
        click(bob, Action.LEFT_CLICK_AIR, null, BlockFace.UP);
        assertEquals("造屋机枪 · 装弹工作台", plain(bob.getOpenInventory().title()));
        // Hotbar slots 1 and 2 hold what the console gave; shift-clicking moves them into the
        // workbench.
        slot(bob, HOTBAR + 1, ClickType.SHIFT_LEFT); // the 20 rounds
        slot(bob, HOTBAR + 2, ClickType.SHIFT_LEFT); // the grass block
        slot(bob, BuilderWorkbench.BURST_SLOT, ClickType.LEFT);
        // Slot 32 picks a design; the lore then shows burst, 20/64 rounds, grass loaded and design
        // 2.
        slot(bob, 32, ClickType.LEFT); // cherry teahouse
        assertTrue(lore(gun(bob)).startsWith("连发 · 建造弹 20/64 · 已装草块\n图纸 · 2 · 樱花茶屋 15×11\n"));

        // A right click on the ammo slot takes half of the 20 rounds, leaving 10/64 in the gun. A
        // left click puts them back, and a shift-click unloads all 20 to hotbar 1.
        slot(bob, BuilderWorkbench.AMMO_SLOT, ClickType.RIGHT);
        assertEquals(10, bob.getItemOnCursor().getAmount());
        assertTrue(lore(gun(bob)).contains("10/64"));
        slot(bob, BuilderWorkbench.AMMO_SLOT, ClickType.LEFT); // the cursor goes back in
        slot(bob, BuilderWorkbench.AMMO_SLOT, ClickType.SHIFT_LEFT);
        assertTrue(lore(gun(bob)).contains(" 0/64"));
        assertEquals(20, bob.getInventory().getItem(1).getAmount());
    }

    @Test
    void leftClickOnTheFloorBuildsTheHouseLayerByLayerFacingThePlayer() {
        Player bob = loaded("Bob", 5, true, false);
        // Aims from 8 blocks south at floor block 0,64,0; null means no notice, so the build has
        // started.
        assertNull(shootFloor(bob, 0, 0)); // from the south
        ticks(1);
        // After one tick the first layer stands, with the doorway gap on Bob's side at z 4.
        assertEquals(Material.GRASS_BLOCK, world.getBlockAt(0, 65, 4).getType()); // doorway on Bob's side
        assertTrue(world.getBlockAt(0, 66, 4).isEmpty());
        ticks(1);
        // The door comes on the second tick and faces south, toward the shooter.
        assertEquals(BlockFace.SOUTH, ((Door) world.getBlockAt(0, 66, 4).getBlockData()).getFacing());
        // One layer per tick: after 8 ticks y 73 is still empty, and on the 9th tick the ridge
        // appears.
        ticks(6);
        assertTrue(world.getBlockAt(0, 73, 0).isEmpty());
        ticks(1);
        assertEquals(Material.DARK_PRISMARINE, world.getBlockAt(0, 73, 0).getType()); // ridge, layer 9
        // The build spends one round, 5 becoming 4, and reports the finished house in the action
        // bar.
        assertTrue(lore(gun(bob)).startsWith("单发 · 建造弹 4/64\n"));
        assertEquals("经典小屋盖好了！", last(bob.actionBars()));
    }

    @Test
    void aSiteInUseIsRefusedWithItsReasonAndAnInterruptedBuildRollsBack() {
        Player bob = loaded("Bob", 5, false, false);
        // Each refusal gives its reason in turn: a hole in the 9×9 floor at -4,64,4, a fence
        // inside the 9-block clearance, and a cow on the floor.
        world.getBlockAt(-4, 64, 4).setType(Material.AIR);
        assertEquals("需要一片 9×9 的平整实心地基。", shootFloor(bob, 0, 0));
        world.getBlockAt(-4, 64, 4).setType(Material.STONE);
        world.getBlockAt(4, 73, -4).setType(Material.OAK_FENCE);
        assertEquals("9×9 地基上方需要留 9 格净空。", shootFloor(bob, 0, 0));
        world.getBlockAt(4, 73, -4).setType(Material.AIR);
        LivingEntity cow = mob(EntityType.COW, 3.5, -3.5);
        assertEquals("地基上有人、动物或摆放的物品，请让出地基。", shootFloor(bob, 0, 0));
        cow.remove();
        Player op = join("Op");
        op.teleport(new Location(world, 15, 65, 15));
        // The spawn protection refusal appears only while Op has op status; once it is removed the
        // site is accepted.
        op.setOp(true);
        assertEquals("地基进入了出生点保护区。", shootFloor(bob, 0, 0));
        op.setOp(false);

        assertNull(shootFloor(bob, 0, 0));
        ticks(2);
        Player eve = loaded("Eve", 5, false, false);
        // Eve's floor 6 blocks east overlaps Bob's 9×9 site, which spans x -4 to 4, so she is
        // refused while his build runs.
        assertEquals("这片地基正在盖房。", shootFloor(eve, 6, 0));
        // Taking the gun out of the main hand mid-build removes the placed blocks and refunds the
        // round, back to 5/64.
        bob.getInventory().setItem(8, gun(bob)); // the gun leaves the hand mid-build
        bob.getInventory().setItemInMainHand(null);
        ticks(1);
        assertTrue(world.getBlockAt(0, 65, 0).isEmpty() && world.getBlockAt(-4, 66, 4).isEmpty());
        assertTrue(lore(bob.getInventory().getItem(8)).contains(" 5/64"));
    }

    @Test
    void aZombieInTheLineOfFireFallsForOneRoundACowIsRefusedBurstFiresTwiceMore() {
        Player bob = loaded("Bob", 5, false, true);
        // Four zombies on the line x 0.5 at z 4.5, 2.5, 0.5 and -1.5, two blocks apart going
        // north.
        LivingEntity[] zombies = {mob(EntityType.ZOMBIE, 0.5, 4.5), mob(EntityType.ZOMBIE, 0.5, 2.5),
                mob(EntityType.ZOMBIE, 0.5, 0.5), mob(EntityType.ZOMBIE, 0.5, -1.5)};
        // A target at height 66.62 matches the eye height used in face, so the aim is level.
        face(bob, 0.5, 8.5, 0.5, 66.62, -20); // level, northwards along the line
        click(bob, Action.LEFT_CLICK_AIR, null, BlockFace.UP);
        // The first round fells only the nearest zombie.
        assertTrue(zombies[0].isDead() && !zombies[1].isDead());
        assertEquals("一发击倒！", last(bob.actionBars()));
        assertTrue(lore(gun(bob)).contains(" 4/64"));
        // Burst adds two follow-up shots BURST_INTERVAL ticks apart, each felling the next zombie;
        // three shots cost three rounds, 5 becoming 2.
        ticks(HouseBuilderModule.BURST_INTERVAL);
        assertTrue(zombies[1].isDead() && !zombies[2].isDead());
        ticks(HouseBuilderModule.BURST_INTERVAL);
        assertTrue(zombies[2].isDead());
        ticks(40); // no third follow-up
        assertTrue(!zombies[3].isDead() && lore(gun(bob)).contains(" 2/64"));

        LivingEntity cow = mob(EntityType.COW, 0.5, 4.5);
        // Aims at the cow's body; the refusal names the allowed targets and spends no round.
        face(bob, 0.5, 8.5, 0.5, 65.7, 4.5);
        assertEquals("建造弹可击倒僵尸和允许 PvP 的玩家。", fire(bob));
        assertTrue(!cow.isDead() && lore(gun(bob)).contains(" 2/64"));
    }

    @Test
    void aPlayerFallsOnlyWherePvpAndTheTeamAllowIt() {
        Player bob = loaded("Bob", 5, false, false);
        Player eve = join("Eve");
        eve.teleport(new Location(world, 0.5, 65, 4.5));
        face(bob, 0.5, 8.5, 0.5, 66.62, -20);
        world.setPVP(false);
        // Refused shots cost nothing: from 5 rounds only the one hit brings the gun to 4/64.
        assertEquals(PVP_REFUSED, fire(bob));
        world.setPVP(true);
        Team team = eve.getScoreboard().registerNewTeam("red");
        team.addEntry("Eve");
        team.addEntry("Bob");
        team.setAllowFriendlyFire(false);
        assertEquals(PVP_REFUSED, fire(bob));
        team.setAllowFriendlyFire(true);
        assertEquals("一发击倒！", fire(bob));
        assertTrue(eve.isDead() && lore(gun(bob)).contains(" 4/64"));
    }

    @Test
    void rightClickAWallHangsTheGunInAHiddenFrameThatOnlyThePlacerTakesBack() {
        Player bob = gunner("Bob", 1);
        Block wall = world.getBlockAt(3, 65, 0);
        wall.setType(Material.STONE);
        // A right click on the west face hangs an invisible frame holding the gun, empties the
        // hand, and tags the frame with Bob's UUID under placed_house_builder.
        ItemFrame frame = hang(bob, wall);
        assertTrue(!frame.isVisible() && gun(bob).isEmpty());
        assertEquals(BuilderItems.BUILDER, frame.getItem().getType());
        assertEquals(bob.getUniqueId().toString(), frame.getPersistentDataContainer()
                .get(new NamespacedKey(plugin, "placed_house_builder"), PersistentDataType.STRING));
        Player eve = join("Eve");
        // Eve's interaction leaves the frame in place, and both damage and an entity-caused break
        // are cancelled.
        call(new PlayerInteractEntityEvent(eve, frame, EquipmentSlot.HAND));
        assertTrue(frame.isValid() && gun(eve).isEmpty());
        assertTrue(call(new EntityDamageEvent(frame, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 5)).isCancelled());
        assertTrue(call(new HangingBreakEvent(frame, HangingBreakEvent.RemoveCause.ENTITY)).isCancelled());
        // Bob's own interaction removes the frame and puts the gun back in his hand.
        call(new PlayerInteractEntityEvent(bob, frame, EquipmentSlot.HAND));
        assertTrue(!frame.isValid() && gun(bob).getType() == BuilderItems.BUILDER);

        frame = hang(bob, wall);
        // With the wall gone, the physics break removes the frame and the gun drops as an item
        // entity.
        breakBlock(bob, wall);
        call(new HangingBreakEvent(frame, HangingBreakEvent.RemoveCause.PHYSICS)); // the server: support gone
        assertTrue(!frame.isValid());
        assertEquals(BuilderItems.BUILDER, world.getEntitiesByClass(Item.class).getFirst().getItemStack().getType());
    }

    /** A player given the gun, grass and rounds by the console, standing off the middle looking up. */
    private Player gunner(String name, int rounds) {
        Player player = join(name);
        // The console gives the gun, grass and the given number of rounds to the named player.
        server.dispatchCommand(server.getConsoleSender(), "housebuilder give " + name + " " + rounds);
        // Yaw 0 and pitch -90 make the player look straight up.
        player.teleport(new Location(world, 15.5, 65, 15.5, 0, -90));
        return player;
    }

    /** The gunner loads the rounds (and the grass, and picks burst) at the workbench and closes it. */
    private Player loaded(String name, int rounds, boolean grass, boolean burst) {
        Player player = gunner(name, rounds);
        click(player, Action.LEFT_CLICK_AIR, null, BlockFace.UP);
        slot(player, HOTBAR + 1, ClickType.SHIFT_LEFT);
        if (grass) {
            slot(player, HOTBAR + 2, ClickType.SHIFT_LEFT);
        }
        if (burst) {
            slot(player, BuilderWorkbench.BURST_SLOT, ClickType.LEFT);
        }
        // Closes the workbench so that later left clicks fire instead of reopening it.
        player.closeInventory();
        return player;
    }

    /** Stands at x,65,z with the eyes turned to the point tx,ty,tz. */
    private void face(Player player, double x, double z, double tx, double ty, double tz) {
        Location at = new Location(world, x, 65, z);
        // Takes the eyes as feet plus 1.62, that is 66.62, and points the view from there to the
        // target.
        player.teleport(at.setDirection(new Vector(tx - x, ty - 66.62, tz - z)));
    }

    /** After the cooldown, left-clicks the top of floor block x,64,z from 8 blocks south; the notice, if any. */
    private String shootFloor(Player player, int x, int z) {
        // Waits out the cooldown, then compares the action bar count so that a missing notice
        // comes back as null.
        ticks(5);
        int notices = player.actionBars().size();
        face(player, x + 0.5, z + 8.5, x + 0.5, 65, z + 0.5);
        click(player, Action.LEFT_CLICK_BLOCK, world.getBlockAt(x, 64, z), BlockFace.UP);
        return player.actionBars().size() == notices ? null : last(player.actionBars());
    }

    /** After the cooldown, left-clicks the air ahead; the last notice. */
    private String fire(Player player) {
        ticks(5);
        click(player, Action.LEFT_CLICK_AIR, null, BlockFace.UP);
        return last(player.actionBars());
    }

    private ItemFrame hang(Player player, Block wall) {
        click(player, Action.RIGHT_CLICK_BLOCK, wall, BlockFace.WEST);
        // Returns the frame added most recently, which is the one this click hung.
        return world.getEntitiesByClass(ItemFrame.class).getLast();
    }

    private LivingEntity mob(EntityType type, double x, double z) {
        // Creates the mob at y 65 and adds it straight to the world.
        LivingEntity mob = new LivingEntity(world, new Location(world, x, 65, z), type);
        world.addEntity(mob);
        return mob;
    }

    private static String last(List<String> lines) {
        return lines.getLast();
    }

    private InventoryClickEvent slot(Player player, int raw, ClickType type) {
        // Shift-clicks are sent as MOVE_TO_OTHER_INVENTORY and all other clicks as PICKUP_ALL.
        return call(new InventoryClickEvent(player.getOpenInventory(), raw, type,
                type.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.PICKUP_ALL));
    }

    private static ItemStack gun(Player player) {
        return player.getInventory().getItemInMainHand();
    }

    private static String lore(ItemStack item) {
        // Joins the plain lore lines with newlines so that asserts can match text across lines.
        return item.getItemMeta().lore().stream().map(HouseBuilderJobTest::plain).collect(Collectors.joining("\n"));
    }

    private static String plain(net.kyori.adventure.text.Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }
}
