/*
 * Tests the laser guard module: a laser is a purple glazed terracotta block placed by a player and
 * stored in lasers.yml as world UID, x, y, z and owner UUID. Two lasers in line form a beam drawn
 * as red dust, which sets other players alight while leaving the owner alone. The helpers place
 * lasers through the place event, stand players on the floor, fetch the last reply of "laser", and
 * read beam heights from the particle log, clearing it so each check covers only the ticks since
 * the previous one.
 */
package world.our.minecraft.laserguard;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import world.our.minecraft.luckygame.LuckyGamePlugin;
import world.our.minecraft.luckygame.PluginTest;

class LaserGuardJobTest extends PluginTest {
    /**
     * Only dust whose description matches this red, size 1.0 text counts as beam.
     */
    private static final String DUST = "DustOptions[color=Color[red=255, green=0, blue=0], size=1.0]";

    private Path lasersYml() {
        return root.resolve(Path.of("plugins", "LuckyGame", "laser-guard", "lasers.yml"));
    }

    private void laser(Player owner, int x, int y, int z) {
        // Placing through the harness fires the place event, which is how the owner reaches the
        // row in lasers.yml.
        place(owner, world.getBlockAt(x, y, z), new ItemStack(Material.PURPLE_GLAZED_TERRACOTTA));
    }

    private Player standing(String name, double x, double z) {
        Player player = join(name);
        player.teleport(new Location(world, x, 65, z));
        return player;
    }

    private String lastLaserReply(Player player) {
        server.dispatchCommand(player, "laser");
        return player.messages().get(player.messages().size() - 1);
    }

    /** The heights of the red dust drawn since the last call. */
    private Set<Double> dustHeights() {
        // Each line is split on spaces and its second field on commas; the second coordinate, y,
        // is the height kept.
        Set<Double> heights = world.particles().stream().filter(line -> line.startsWith("DUST ") && line.endsWith(DUST))
                .map(line -> Double.parseDouble(line.split(" ")[1].split(",")[1])).collect(Collectors.toSet());
        world.particles().clear();
        return heights;
    }

    @Test
    void twoLasersFormABeamThatBurnsStrangersUntilOneEndBreaks() throws Exception {
        // Both players stand between the lasers at x 0 and 3, at block height 65, so only
        // ownership decides who burns.
        Player ann = standing("Ann", 2.5, 0.5);
        Player bob = standing("Bob", 1.5, 0.5);
        // a spot the server refuses (spawn protection) registers nothing
        place(ann, world.getBlockAt(3, 65, 0), new ItemStack(Material.PURPLE_GLAZED_TERRACOTTA), false);
        assertFalse(Files.exists(lasersYml()));
        laser(ann, 0, 65, 0);
        laser(ann, 3, 65, 0);
        assertTrue(Files.readString(lasersYml()).contains(world.getUID() + ":3:65:0:" + ann.getUniqueId()));
        ticks(5);
        // 65.5 is the centre height of lasers at y 65.
        assertEquals(Set.of(65.5), dustHeights());
        assertTrue(bob.getFireTicks() > 0);
        assertEquals(0, ann.getFireTicks());
        assertTrue(lastLaserReply(bob).endsWith("已登记 2 台激光器，当前 1 道光束。"));
        // The message before the count names the laser block.
        assertTrue(bob.messages().get(bob.messages().size() - 2).contains("紫色带釉陶瓦"));
        // A wonder lever hung on the laser protects it: the cancelled break must keep it registered.
        server.dispatchCommand(server.getConsoleSender(), "wl give Bob");
        // The lever at z -1 hangs on the laser at 0, 65, 0; the cancelled break must leave the
        // beam drawn.
        place(bob, world.getBlockAt(0, 65, -1), bob.getInventory().getItem(0));
        assertTrue(breakBlock(ann, world.getBlockAt(0, 65, 0)).isCancelled());
        ticks(5);
        assertEquals(Set.of(65.5), dustHeights());

        breakBlock(ann, world.getBlockAt(3, 65, 0));
        // Fire is cleared by hand so that 0 after five ticks shows the beam is gone and no longer
        // burns.
        bob.setFireTicks(0);
        ticks(5);
        assertEquals(Set.of(), dustHeights());
        assertEquals(0, bob.getFireTicks());
        assertTrue(lastLaserReply(bob).endsWith("已登记 1 台激光器，当前 0 道光束。"));

        laser(ann, 3, 65, 0);
        // The restart reloads from lasers.yml, and the beam and burning return.
        restart();
        ticks(5);
        assertEquals(Set.of(65.5), dustHeights());
        assertTrue(bob.getFireTicks() > 0);
        assertTrue(lastLaserReply(ann).endsWith("已登记 2 台激光器，当前 1 道光束。"));
    }

    @Test
    void beamsNeedAGapAClearPathAndAtMostMaxDistance() {
        Player ann = join("Ann");
        // Each pair on its own height, so no two pairs line up with each other.
        laser(ann, 0, 70, 0);
        world.getBlockAt(1, 70, 0).setType(Material.STONE);
        laser(ann, 3, 70, 0);
        laser(ann, 0, 72, 0);
        laser(ann, 1, 72, 0);
        laser(ann, 0, 74, 0);
        laser(ann, 17, 74, 0);
        laser(ann, 0, 76, 0);
        laser(ann, 16, 76, 0);
        laser(ann, 0, 78, 0);
        world.getBlockAt(0, 78, 1).setType(Material.LEVER);
        laser(ann, 0, 78, 3);
        ticks(5);
        assertEquals(Set.of(76.5, 78.5), dustHeights());
    }

    @Test
    void lasersYmlKeepsOldSixPartRowsAndSkipsBrokenOnes() throws Exception {
        Player ann = join("Ann");
        // Disabling first keeps the stop save from overwriting the hand-written file.
        server.getPluginManager().disablePlugin(plugin);
        String prefix = "'" + world.getUID();
        // The six-part row ending EAST and the five-part row load; the row ending UP, the
        // non-numeric z and "nothing" are the three skipped rows.
        Files.writeString(lasersYml(), "lasers: [" + String.join(", ", List.of(
                prefix + ":0:65:0:" + ann.getUniqueId() + ":EAST'",
                prefix + ":4:65:0:" + ann.getUniqueId() + "'",
                prefix + ":0:65:4:" + ann.getUniqueId() + ":UP'",
                prefix + ":0:65:x:" + ann.getUniqueId() + "'",
                "'nothing'")) + "]\n");
        plugin = (LuckyGamePlugin) server.loadPlugin(PluginTest.class.getClassLoader());
        assertTrue(server.log().stream().anyMatch(line -> line.contains("lasers.yml 中忽略了 3 条无效记录")));
        // The blocks are set without place events after loading, so the two loaded rows alone must
        // yield a beam 4 apart.
        for (Block end : List.of(world.getBlockAt(0, 65, 0), world.getBlockAt(4, 65, 0))) {
            end.setType(Material.PURPLE_GLAZED_TERRACOTTA);
        }
        ticks(5);
        assertTrue(lastLaserReply(ann).endsWith("已登记 2 台激光器，当前 1 道光束。"));

        // A lasers.yml that no longer parses stops the start and is never overwritten.
        server.getPluginManager().disablePlugin(plugin);
        // The unclosed quote and bracket make the YAML unparseable; the start stops and the stop
        // afterwards leaves the file byte-for-byte unchanged.
        String broken = "lasers: ['" + world.getUID() + ":0:65:0:" + ann.getUniqueId() + "\n";
        Files.writeString(lasersYml(), broken);
        plugin = (LuckyGamePlugin) server.loadPlugin(PluginTest.class.getClassLoader());
        server.getPluginManager().disablePlugin(plugin);
        assertEquals(broken, Files.readString(lasersYml()));
    }
}
