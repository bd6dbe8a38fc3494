/*
 * Keeps the set of machine locations in memory and mirrors it to machines.yml in the plugin's data
 * folder, as a list of encoded strings under the machines key. load replaces the set from the
 * file. The mutating methods save only when the set actually changed, except addWithoutSaving,
 * which leaves saving to the caller.
 */
package world.our.minecraft.itemmultiplier;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;

final class MachineRegistry {
    private static final String MACHINES_PATH = "machines";

    private final ItemMultiplierModule plugin;
    private final File file;
    private final Set<MachineLocation> machines = new HashSet<>();

    MachineRegistry(ItemMultiplierModule plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "machines.yml");
    }

    void load() {
        // Cleared first so a reload never keeps old entries; a missing file leaves the registry
        // empty.
        machines.clear();
        if (!file.isFile()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        int invalidEntries = 0;
        // Entries that fail to parse are counted and skipped, and the next save writes only the
        // valid ones, so they drop out of the file.
        for (String encoded : yaml.getStringList(MACHINES_PATH)) {
            Optional<MachineLocation> parsed = MachineLocation.parse(encoded);
            if (parsed.isPresent()) {
                machines.add(parsed.get());
            } else {
                invalidEntries++;
            }
        }
        if (invalidEntries > 0) {
            plugin.getLogger().warning("machines.yml 中忽略了 "
                    + invalidEntries + " 条无效记录");
        }
    }

    boolean add(Block block) {
        boolean changed = machines.add(MachineLocation.from(block));
        if (changed) {
            save();
        }
        return changed;
    }

    boolean addWithoutSaving(Block block) {
        return machines.add(MachineLocation.from(block));
    }

    boolean remove(Block block) {
        boolean changed = machines.remove(MachineLocation.from(block));
        if (changed) {
            save();
        }
        return changed;
    }

    void removeAll(Set<MachineLocation> locations) {
        if (machines.removeAll(locations)) {
            save();
        }
    }

    List<MachineLocation> snapshot() {
        // Returns an unmodifiable copy, so callers can iterate while the set changes.
        return List.copyOf(machines);
    }

    int size() {
        return machines.size();
    }

    void save() {
        // If the data folder can't be created, the save is skipped and only logged.
        if (!plugin.getDataFolder().isDirectory() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().severe("无法创建插件配置目录：" + plugin.getDataFolder());
            return;
        }
        List<String> encoded = new ArrayList<>(machines.size());
        // Sorting keeps the file's order stable between saves regardless of hash order.
        machines.stream().map(MachineLocation::encode).sorted().forEach(encoded::add);
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set(MACHINES_PATH, encoded);
        try {
            yaml.save(file);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "无法保存物品增倍器位置", exception);
        }
    }
}
