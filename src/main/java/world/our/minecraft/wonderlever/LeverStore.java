/*
 * Persists lever states and pending fluid block positions as YAML in levers.yml inside the given
 * directory. load fills the supplied LeverIndex and returns the fluid positions, turning any
 * malformed content into an IOException without writing anything. save rebuilds the whole file
 * from the index and fluid set, writing a temporary file that then replaces levers.yml.
 */
package world.our.minecraft.wonderlever;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

final class LeverStore {
  private final File file;

  LeverStore(File dir) {
    this.file = new File(dir, "levers.yml");
  }

  Set<BlockKey> load(LeverIndex index) throws IOException, InvalidConfigurationException {
    var fluids = new HashSet<BlockKey>();
    // A missing file is not an error: the index is left as passed and an empty set is returned.
    if (!file.isFile()) return fluids;
    var yaml = new YamlConfiguration();
    yaml.load(file);
    // A file without a format key is read as version 1; if the key is present it must be exactly
    // the integer 1.
    if (yaml.contains("format") && (!yaml.isInt("format") || yaml.getInt("format") != 1)) throw new IOException("不支持的拉杆数据版本");
    for (var path : new String[]{"levers", "pending-fluids"})
      if (yaml.contains(path) && !yaml.isConfigurationSection(path)) throw new IOException("拉杆数据结构无效：" + path);
    var levers = yaml.getConfigurationSection("levers");
    // Every per-record problem, including UUID.fromString or Rule.valueOf rejecting an owner,
    // world or rule name, surfaces as IllegalArgumentException and is rewrapped below as
    // IOException.
    try {
      if (levers != null) for (var key : levers.getKeys(false)) {
        var row = levers.getConfigurationSection(key);
        if (row == null) throw new IllegalArgumentException("拉杆记录不是对象：" + key);
        if (!row.isInt("radius") || !row.isString("selected") || !row.isList("blocked")) throw new IllegalArgumentException("拉杆范围、模式或状态数据缺失／类型不正确");
        var blockKey = readKey(row);
        // Positions already in the passed index also count, so two records for one block abort the
        // whole load.
        if (index.get(blockKey) != null) throw new IllegalArgumentException("重复的拉杆位置");
        var blocked = EnumSet.noneOf(Rule.class);
        for (var value : row.getList("blocked"))
          if (value instanceof String name) blocked.add(Rule.valueOf(name));
          else throw new IllegalArgumentException("禁用状态必须是字符串列表");
        // The defaults for radius and selected are never used because their types were checked
        // above; owner is not checked, so an absent owner makes UUID.fromString throw.
        index.put(new LeverState(blockKey, UUID.fromString(row.getString("owner", "")), row.getInt("radius", 16), Rule.valueOf(row.getString("selected", "WATER")), blocked));
      }
      var pending = yaml.getConfigurationSection("pending-fluids");
      if (pending != null) for (var key : pending.getKeys(false)) {
        var row = pending.getConfigurationSection(key);
        if (row == null) throw new IllegalArgumentException("液体记录不是对象：" + key);
        fluids.add(readKey(row));
      }
      return fluids;
    } catch (IllegalArgumentException exception) {
      throw new IOException("拉杆数据无效，保留原文件：" + exception.getMessage(), exception);
    }
  }

  void save(LeverIndex index, Set<BlockKey> fluids) throws IOException {
    Files.createDirectories(file.toPath().getParent());
    var yaml = new YamlConfiguration();
    yaml.set("format", 1);
    // Records are renumbered from 0 on every save; load uses the keys only in error messages, so
    // only their uniqueness matters.
    int number = 0;
    for (var state : index.all()) {
      var path = "levers." + number++;
      writeKey(yaml, path, state.key());
      yaml.set(path + ".owner", state.owner().toString());
      yaml.set(path + ".radius", state.radius());
      yaml.set(path + ".selected", state.selected().name());
      // Sorting the names keeps the blocked list in the same order between saves.
      yaml.set(path + ".blocked", state.blocked().stream().map(Enum::name).sorted().toList());
    }
    number = 0;
    for (var key : fluids) writeKey(yaml, "pending-fluids." + number++, key);
    /* write to a temporary file first, then replace the real one, atomically where supported */
    var temporary = new File(file.getParentFile(), "levers.yml.tmp");
    // The temporary file sits in the same directory, so the move below is a rename; if this save
    // throws, levers.yml keeps its previous content.
    yaml.save(temporary);
    try {
      Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException unsupported) {
      // Fallback for file systems without atomic moves: the file is still replaced, just not
      // atomically.
      Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * Each coordinate must be a YAML integer and world must parse as a UUID; otherwise load reports
   * the IllegalArgumentException as an IOException.
   */
  private BlockKey readKey(ConfigurationSection row) {
    for (var coordinate : new String[]{"x", "y", "z"})
      if (!row.isInt(coordinate)) throw new IllegalArgumentException("坐标缺失或不是整数");
    return new BlockKey(UUID.fromString(row.getString("world", "")), row.getInt("x"), row.getInt("y"), row.getInt("z"));
  }

  private void writeKey(YamlConfiguration yaml, String path, BlockKey key) {
    yaml.set(path + ".world", key.world().toString());
    yaml.set(path + ".x", key.x());
    yaml.set(path + ".y", key.y());
    yaml.set(path + ".z", key.z());
  }
}
