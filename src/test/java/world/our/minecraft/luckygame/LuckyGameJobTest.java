/*
 * Tests the combined plugin as a whole: start and stop order of its modules, the luckygame
 * command, refusal to start beside a loaded legacy ItemMultiplier, import of legacy data folders,
 * and rollback when one module fails. The constructor keeps the running test method's name so that
 * beforeStart, which PluginTest calls before building the server, lays out only the files that
 * test needs. Checks read the server log, with assertInOrder requiring the given fragments on
 * successive lines in order.
 */
package world.our.minecraft.luckygame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

class LuckyGameJobTest extends PluginTest {
    /** The stand-alone plug-in that LuckyGame replaced; its main class for the legacy plugin.yml. */
    public static class Legacy extends JavaPlugin {
    }

    private final String test;

    LuckyGameJobTest(TestInfo info) {
        // JUnit passes TestInfo to the constructor, which runs before the @BeforeEach startServer,
        // so test is set when beforeStart reads it.
        test = info.getTestMethod().orElseThrow().getName();
    }

    @Override
    protected void beforeStart() throws Exception {
        if (test.equals("legacyFolderIsImportedOnlyWhenModuleFolderIsAbsent")) {
            // A LaserGuard folder with a plain file and a symbolic link to a folder elsewhere, and
            // an ItemMultiplier folder whose module folder already exists, so only LaserGuard
            // should be imported.
            write("plugins/LaserGuard/old/note.txt", "laser");
            write("mounted/note.txt", "moved");
            Files.createSymbolicLink(root.resolve("plugins/LaserGuard/moved"), root.resolve("mounted"));
            write("plugins/ItemMultiplier/note.txt", "legacy");
            Files.createDirectories(root.resolve("plugins/LuckyGame/item-multiplier"));
        } else if (test.equals("failingModuleDisablesThePlugin")) {
            // A plain file where the sofas module puts its folder makes that module fail to start.
            write("plugins/LuckyGame/sofas", "a file where the sofas folder belongs");
        }
    }

    @Test
    void startsEightModulesInOrderAndStopsThemInReverse() throws Exception {
        assertTrue(plugin.isEnabled());
        // Seven module start lines, then the summary line; the scheduler holds tasks and recipes
        // are registered.
        assertInOrder("物品增倍器已启用", "激光器已启用", "密码门已启用", "扩展合成已启用", "旅行背包已启用",
                "彩虹拉杆已启用", "双人樱花木沙发已启用", "六项功能统一加载");
        assertFalse(server.getScheduler().pendingTasks().isEmpty());
        assertTrue(server.recipeIterator().hasNext());
        // Both saves fail on stop, so the log shows which module stopped first.
        Files.createDirectories(root.resolve("plugins/LuckyGame/item-multiplier/machines.yml"));
        Files.createDirectories(root.resolve("plugins/LuckyGame/laser-guard/lasers.yml"));

        server.getPluginManager().disablePlugin(plugin);

        assertInOrder("无法保存激光器位置", "无法保存物品增倍器位置");
        assertFalse(server.recipeIterator().hasNext());
        assertTrue(server.getScheduler().pendingTasks().isEmpty());
        // After stop the plugin folder holds exactly the seven module folders.
        try (Stream<Path> folders = Files.list(root.resolve("plugins/LuckyGame"))) {
            assertEquals(Set.of("item-multiplier", "laser-guard", "password-door", "expanded-crafting",
                    "wearable-backpacks", "wonder-lever", "sofas"),
                    folders.map(folder -> folder.getFileName().toString()).collect(Collectors.toSet()));
        }
    }

    @Test
    void luckygameCommandPrintsVersionFeaturesAndCommands() {
        server.dispatchCommand(server.getConsoleSender(), "luckygame");

        String reply = String.join("\n", server.getConsoleSender().messages());
        // The reply must start with LuckyGame and a three-part version; (?s) lets .* span the
        // joined lines.
        assertTrue(reply.matches("(?s)LuckyGame \\d+\\.\\d+\\.\\d+：.*"), reply);
        for (String feature : List.of("物品增倍器", "激光器", "密码门", "扩展合成", "旅行背包", "彩虹拉杆", "沙发", "造屋机枪")) {
            assertTrue(reply.contains(feature), feature);
        }
        for (String command : List.of("im", "laser", "pd", "bp", "wl", "sofa", "housebuilder")) {
            assertTrue(reply.contains("/" + command), command);
            // Each listed command must also be registered with the server.
            assertNotNull(server.getPluginCommand(command), command);
        }
    }

    @Test
    void loadedLegacyPluginStopsStartup() throws Exception {
        // The folder holding plugin.yml serves as the plugin jar: the URLClassLoader finds the
        // file there, and its parent supplies the Legacy class.
        Path jar = write("legacy/plugin.yml", "name: ItemMultiplier\nversion: 1.0\nmain: " + Legacy.class.getName());
        server.loadPlugin(new URLClassLoader(new URL[] {jar.getParent().toUri().toURL()}, getClass().getClassLoader()));
        // The count before restart lets an unchanged count prove that no module started again.
        int started = log("物品增倍器已启用").size();

        restart();

        assertFalse(plugin.isEnabled());
        assertEquals(1, log("请停服移除旧 ItemMultiplier").size());
        assertEquals(started, log("物品增倍器已启用").size());
    }

    @Test
    void legacyFolderIsImportedOnlyWhenModuleFolderIsAbsent() throws Exception {
        Path modules = root.resolve("plugins/LuckyGame");
        assertEquals("laser", Files.readString(modules.resolve("laser-guard/old/note.txt")));
        // The linked folder's contents arrive as well; laser-guard also gains config.yml, no
        // .importing folder is left, and the ItemMultiplier note is not copied because
        // item-multiplier already existed.
        assertEquals("moved", Files.readString(modules.resolve("laser-guard/moved/note.txt")));
        assertTrue(Files.exists(modules.resolve("laser-guard/config.yml")));
        assertFalse(Files.exists(modules.resolve("laser-guard.importing")));
        assertFalse(Files.exists(modules.resolve("item-multiplier/note.txt")));
        assertEquals(List.of("[LuckyGame] 已导入 LaserGuard → LuckyGame/laser-guard"), log("已导入"));
        assertTrue(plugin.isEnabled());
    }

    @Test
    void failingModuleDisablesThePlugin() {
        // The sofas failure leaves the plugin disabled with one failure line and no sofa start
        // line.
        assertFalse(plugin.isEnabled());
        assertEquals(1, log("LuckyGame 启动失败").size());
        assertTrue(log("双人樱花木沙发已启用").isEmpty());
        // The modules started before it are stopped again.
        assertFalse(server.recipeIterator().hasNext());
        assertTrue(server.getScheduler().pendingTasks().isEmpty());
    }

    private Path write(String path, String text) throws Exception {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    private List<String> log(String part) {
        return server.log().stream().filter(line -> line.contains(part)).toList();
    }

    private void assertInOrder(String... parts) {
        List<String> lines = server.log();
        int at = -1;
        for (String part : parts) {
            int next = at + 1;
            while (next < lines.size() && !lines.get(next).contains(part)) {
                next++;
            }
            // The message gives the line the search started after and the whole log.
            assertTrue(next < lines.size(), part + " after line " + at + " in " + lines);
            at = next;
        }
    }
}
