/*
 * Persists sofas to sofas.yml in the given folder and reads them back. load validates every row
 * before returning, so one bad row aborts the whole load with an IOException and no partial list
 * is returned. save rewrites the full set under a format marker into a temporary file and then
 * moves it over the real one.
 */
package world.our.minecraft.sofas;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

final class SofaStore {
    private final File file;

    SofaStore(File folder) {
        file = new File(folder, "sofas.yml");
    }

    List<Sofa> load() throws IOException, InvalidConfigurationException {
        // A missing file is treated as no sofas rather than an error.
        if (!file.exists()) return List.of();
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file);
        // Only format 1 with a sofas section is accepted.
        if (!yaml.isInt("format") || yaml.getInt("format") != 1 || !yaml.isConfigurationSection("sofas")) {
            throw new IOException("沙发数据格式无效，保留原文件");
        }
        List<Sofa> result = new ArrayList<>();
        Set<SofaPosition> used = new HashSet<>();
        try {
            // Row keys are only labels; save renumbers them, so nothing depends on their values.
            for (String id : yaml.getConfigurationSection("sofas").getKeys(false)) {
                ConfigurationSection row = yaml.getConfigurationSection("sofas." + id);
                if (row == null || !row.isInt("x") || !row.isInt("y") || !row.isInt("z")) {
                    throw new IllegalArgumentException("沙发坐标缺失或不是整数");
                }
                int x = row.getInt("x");
                int y = row.getInt("y");
                int z = row.getInt("z");
                // The long cast keeps Math.abs from returning a negative value for
                // Integer.MIN_VALUE; horizontal limit is 30,000,000 and y must lie in -2048 to
                // 2048.
                if (Math.abs((long) x) > 30_000_000 || Math.abs((long) z) > 30_000_000
                        || y < -2048 || y > 2048) {
                    throw new IllegalArgumentException("沙发坐标越界");
                }
                // A missing world or owner falls back to an empty string, which UUID.fromString
                // rejects with IllegalArgumentException, as BlockFace.valueOf does for an unknown
                // front; the catch below turns these into IOException.
                Sofa sofa = new Sofa(
                        new SofaPosition(UUID.fromString(row.getString("world", "")), x, y, z),
                        UUID.fromString(row.getString("owner", "")),
                        BlockFace.valueOf(row.getString("front", ""))
                );
                // Every block a sofa occupies must be unique across all sofas, so any overlap
                // fails the load.
                for (SofaPosition part : sofa.parts()) {
                    if (!used.add(part)) throw new IllegalArgumentException("沙发位置重叠");
                }
                result.add(sofa);
            }
        } catch (IllegalArgumentException failure) {
            throw new IOException("沙发数据无效，保留原文件", failure);
        }
        return List.copyOf(result);
    }

    void save(Collection<Sofa> sofas) throws IOException {
        Files.createDirectories(file.toPath().getParent());
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("format", 1);
        yaml.createSection("sofas");
        // Ids are reassigned 0, 1, 2 in the collection's iteration order on every save.
        int id = 0;
        for (Sofa sofa : sofas) {
            String path = "sofas." + id++;
            yaml.set(path + ".world", sofa.anchor().world().toString());
            yaml.set(path + ".x", sofa.anchor().x());
            yaml.set(path + ".y", sofa.anchor().y());
            yaml.set(path + ".z", sofa.anchor().z());
            yaml.set(path + ".owner", sofa.owner().toString());
            yaml.set(path + ".front", sofa.front().name());
        }
        // Writing to a separate file first means a failed save leaves the previous sofas.yml in
        // place.
        File temporary = new File(file.getParentFile(), "sofas.yml.tmp");
        yaml.save(temporary);
        try {
            Files.move(temporary.toPath(), file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException failure) {
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
