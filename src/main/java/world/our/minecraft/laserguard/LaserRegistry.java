/*
 * The registered lasers, keyed by LaserBlock.key() and stored in lasers.yml as a sorted "lasers"
 * list of LaserBlock.encode() strings. Rows that LaserBlock.parse rejects are counted and skipped
 * with a warning; adding or removing a laser saves at once. An unreadable lasers.yml stops the
 * module from enabling and is never overwritten.
 */
package world.our.minecraft.laserguard;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

final class LaserRegistry {
    private static final String LASERS_PATH = "lasers";

    private final LaserGuardModule plugin;
    private final File file;
    private final Map<String, LaserBlock> lasers = new HashMap<>();
    /**
     * Stays false while lasers.yml could not be read, so save never replaces it with an empty file.
     */
    private boolean loaded;

    LaserRegistry(LaserGuardModule plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "lasers.yml");
    }

    void load() {
        lasers.clear();
        loaded = false;
        if (!file.isFile()) {
            loaded = true;
            return;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException failure) {
            throw new IllegalStateException("无法读取 " + file + "，已保留原文件", failure);
        }
        int invalidEntries = 0;
        for (String encoded : yaml.getStringList(LASERS_PATH)) {
            Optional<LaserBlock> parsed = LaserBlock.parse(encoded);
            if (parsed.isPresent()) {
                lasers.put(parsed.get().key(), parsed.get());
            } else {
                invalidEntries++;
            }
        }
        if (invalidEntries > 0) {
            plugin.getLogger().warning("lasers.yml 中忽略了 " + invalidEntries + " 条无效记录");
        }
        loaded = true;
    }

    void add(LaserBlock laser) {
        if (!laser.equals(lasers.put(laser.key(), laser))) {
            save();
        }
    }

    void remove(LaserBlock laser) {
        if (lasers.remove(laser.key()) != null) {
            save();
        }
    }

    LaserBlock get(UUID worldId, int x, int y, int z) {
        // The owner is not part of the key, so any owner finds the entry.
        return lasers.get(new LaserBlock(worldId, x, y, z, null).key());
    }

    List<LaserBlock> snapshot() {
        return List.copyOf(lasers.values());
    }

    void save() {
        if (!loaded) {
            return;
        }
        if (!plugin.getDataFolder().isDirectory() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().severe("无法创建激光器数据目录：" + plugin.getDataFolder());
            return;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set(LASERS_PATH, lasers.values().stream().map(LaserBlock::encode).sorted().toList());
        try {
            yaml.save(file);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "无法保存激光器位置", exception);
        }
    }
}
