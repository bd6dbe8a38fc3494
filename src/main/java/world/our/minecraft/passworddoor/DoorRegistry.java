/*
 * The registered password doors, kept in doors.yml in the module folder with one numbered row per
 * door (world, x, y, z, owner, optional salt and hash, crafted). It finds the door a clicked or
 * threatened block belongs to, sets PINs, and opens doors for 5 seconds; closeExpired, run by the
 * module's timer, shuts them again. An unreadable doors.yml stops the module from enabling and is
 * never overwritten.
 */
package world.our.minecraft.passworddoor;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Door;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

final class DoorRegistry {
    /**
     * 5 seconds at 20 ticks per second.
     */
    private static final int OPEN_TICKS = 100;

    private final PasswordDoorModule plugin;
    private final File file;
    private final Map<DoorKey, DoorEntry> doors = new LinkedHashMap<>();
    /**
     * Server tick at which each open door closes again.
     */
    private final Map<DoorKey, Integer> openUntil = new HashMap<>();
    /**
     * Stays false while doors.yml could not be read, so save never replaces it with an empty file.
     */
    private boolean loaded;

    DoorRegistry(PasswordDoorModule plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "doors.yml");
    }

    void load() {
        doors.clear();
        openUntil.clear();
        loaded = false;
        if (file.isFile()) {
            YamlConfiguration yaml = new YamlConfiguration();
            try {
                yaml.load(file);
            } catch (IOException | InvalidConfigurationException failure) {
                throw new IllegalStateException("无法读取 " + file + "，已保留原文件", failure);
            }
            ConfigurationSection rows = yaml.getConfigurationSection("doors");
            int invalid = 0;
            if (rows != null) {
                for (String name : rows.getKeys(false)) {
                    DoorEntry entry = read(rows.getConfigurationSection(name));
                    if (entry == null || doors.containsKey(entry.key)) {
                        invalid++;
                    } else {
                        doors.put(entry.key, entry);
                    }
                }
            }
            if (invalid > 0) {
                plugin.getLogger().warning("doors.yml 中忽略了 " + invalid + " 条无效记录");
            }
        }
        loaded = true;
    }

    /**
     * Null for a row that is not a section, lacks an integer coordinate or has a bad UUID. A row
     * without the crafted flag is a pillar door.
     */
    private static DoorEntry read(ConfigurationSection row) {
        if (row == null || !row.isInt("x") || !row.isInt("y") || !row.isInt("z")) {
            return null;
        }
        try {
            DoorKey key = new DoorKey(UUID.fromString(String.valueOf(row.getString("world"))),
                    row.getInt("x"), row.getInt("y"), row.getInt("z"));
            UUID owner = UUID.fromString(String.valueOf(row.getString("owner")));
            return new DoorEntry(key, owner, row.getString("salt"), row.getString("hash"),
                    row.getBoolean("crafted", false));
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * Writes a temporary file and moves it over doors.yml; failures are logged.
     */
    void save() {
        if (!loaded) {
            return;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        int number = 0;
        for (DoorEntry entry : doors.values()) {
            String path = "doors." + number++;
            yaml.set(path + ".world", entry.key.world().toString());
            yaml.set(path + ".x", entry.key.x());
            yaml.set(path + ".y", entry.key.y());
            yaml.set(path + ".z", entry.key.z());
            yaml.set(path + ".owner", entry.owner.toString());
            if (entry.hasPin()) {
                yaml.set(path + ".salt", entry.salt);
                yaml.set(path + ".hash", entry.hash);
            }
            yaml.set(path + ".crafted", entry.isCrafted());
        }
        File temporary = new File(file.getParentFile(), "doors.yml.tmp");
        try {
            Files.createDirectories(file.getParentFile().toPath());
            yaml.save(temporary);
            try {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException failure) {
            plugin.getLogger().log(Level.SEVERE, "无法保存密码门数据", failure);
        }
    }

    Collection<DoorEntry> all() {
        return Collections.unmodifiableCollection(doors.values());
    }

    DoorEntry get(DoorKey key) {
        return doors.get(key);
    }

    /**
     * Registers a crafted door without a PIN and saves; false when the key is already taken.
     */
    boolean registerPlaced(DoorKey key, UUID owner) {
        if (doors.containsKey(key)) {
            return false;
        }
        doors.put(key, new DoorEntry(key, owner, null, null, true));
        save();
        return true;
    }

    /**
     * The door whose half or pillar this block is. Only the keys that could own the block are
     * looked up: the block and the one below it for door halves, plus both beside each
     * horizontal neighbour for pillars.
     */
    DoorEntry findInteract(Block block) {
        return find(block, false);
    }

    /**
     * Like findInteract, and also the door standing on this block.
     */
    DoorEntry findProtected(Block block) {
        return find(block, true);
    }

    private DoorEntry find(Block block, boolean withSupport) {
        DoorKey at = DoorKey.at(block);
        for (DoorKey candidate : List.of(at, at.relative(0, -1, 0))) {
            DoorEntry entry = doors.get(candidate);
            if (entry != null && entry.isDoor(block)) {
                return entry;
            }
        }
        if (withSupport && doors.containsKey(at.relative(0, 1, 0))) {
            return doors.get(at.relative(0, 1, 0));
        }
        if (block.getType() != Material.IRON_BLOCK) {
            return null;
        }
        for (int[] side : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            for (int dy = 0; dy >= -1; dy--) {
                DoorEntry entry = doors.get(at.relative(side[0], dy, side[1]));
                if (entry != null && entry.isPillar(block)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * The registered door directly beside this one, at the same height, with the same facing and
     * the opposite hinge; null if there is none or either chunk is unloaded. The side a vanilla
     * double door's partner stands on (clockwise of the facing for a left hinge) is tried first,
     * then the other side.
     */
    DoorEntry mirroredPartner(DoorEntry entry) {
        Block lower = entry.key.block();
        if (lower == null || !(lower.getBlockData() instanceof Door door)) {
            return null;
        }
        BlockFace facing = door.getFacing();
        int first = door.getHinge() == Door.Hinge.LEFT ? 1 : -1;
        for (int side : new int[]{first, -first}) {
            // (-modZ, modX) is the facing turned clockwise, and its negation anticlockwise.
            DoorEntry neighbour = doors.get(entry.key.relative(-side * facing.getModZ(), 0, side * facing.getModX()));
            Block other = neighbour == null ? null : neighbour.key.block();
            if (other != null && other.getBlockData() instanceof Door otherDoor
                    && otherDoor.getFacing() == facing && otherDoor.getHinge() != door.getHinge()) {
                return neighbour;
            }
        }
        return null;
    }

    /**
     * Gives the entry, and the partner when not null, the PIN with a fresh salt each, then saves.
     */
    void setPin(DoorEntry entry, DoorEntry partner, String pin) {
        for (DoorEntry target : partner == null ? List.of(entry) : List.of(entry, partner)) {
            target.salt = PinHasher.newSalt();
            target.hash = PinHasher.hash(pin, target.salt);
        }
        save();
    }

    void open(DoorEntry entry) {
        openAll(List.of(entry));
    }

    void openPair(DoorEntry first, DoorEntry second) {
        openAll(List.of(first, second));
    }

    /**
     * Opens both halves of each door; opening an open door again restarts its 5 seconds.
     */
    private void openAll(List<DoorEntry> entries) {
        int closeAt = Bukkit.getCurrentTick() + OPEN_TICKS;
        for (DoorEntry entry : entries) {
            Block lower = entry.key.block();
            if (lower != null) {
                setOpen(lower, true);
                openUntil.put(entry.key, closeAt);
            }
        }
    }

    /**
     * Closes doors whose time is up. A door in an unloaded chunk is dropped from the timer here and
     * closed by closeInChunk when its chunk loads.
     */
    void closeExpired() {
        int now = Bukkit.getCurrentTick();
        openUntil.entrySet().removeIf(open -> {
            if (open.getValue() > now) {
                return false;
            }
            Block lower = open.getKey().block();
            if (lower != null && doors.containsKey(open.getKey())) {
                setOpen(lower, false);
            }
            return true;
        });
    }

    void closeAllLoaded() {
        openUntil.clear();
        for (DoorEntry entry : doors.values()) {
            Block lower = entry.key.block();
            if (lower != null) {
                setOpen(lower, false);
            }
        }
    }

    /**
     * Closes every door whose lower half lies in the chunk that has just loaded.
     */
    void closeInChunk(World world, int chunkX, int chunkZ) {
        UUID worldId = world.getUID();
        for (DoorEntry entry : doors.values()) {
            DoorKey key = entry.key;
            if (key.world().equals(worldId) && key.x() >> 4 == chunkX && key.z() >> 4 == chunkZ) {
                openUntil.remove(key);
                setOpen(world.getBlockAt(key.x(), key.y(), key.z()), false);
            }
        }
    }

    /**
     * Unregisters and saves, then clears both door halves, because the listener cancelled the
     * break and the game will not.
     */
    void remove(DoorEntry entry) {
        if (doors.remove(entry.key, entry)) {
            openUntil.remove(entry.key);
            save();
        }
        Block lower = entry.key.block();
        if (lower != null) {
            for (Block half : List.of(lower.getRelative(BlockFace.UP), lower)) {
                if (half.getType() == Material.IRON_DOOR) {
                    half.setType(Material.AIR, false);
                }
            }
        }
    }

    /**
     * Sets both halves without physics, so neither half updates the other midway.
     */
    private static void setOpen(Block lower, boolean open) {
        for (Block half : List.of(lower, lower.getRelative(BlockFace.UP))) {
            if (half.getBlockData() instanceof Door door) {
                door.setOpen(open);
                half.setBlockData(door, false);
            }
        }
    }
}
