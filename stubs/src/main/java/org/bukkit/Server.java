// Part of the stand-in for the Paper server: the server itself, with its host-only controls.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import io.papermc.paper.plugin.configuration.PluginMeta;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File root;
    private final List<String> log = new ArrayList<>();
    private final Logger logger = newLogger("Server");
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler(logger);
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final List<World> worlds = new ArrayList<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private int currentTick;
    /**
     * Fixed at 16 here, where Paper reads the server's spawn-protection setting.
     */
    private final int spawnRadius = 16;

    public Server(File root) {
        this.root = root;
    }

    // Host: a logger whose records print to stdout as "[name] message" and are kept in log().
    public Logger newLogger(String name) {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            private final Formatter formatter = new Formatter() {
                @Override
                public String format(LogRecord record) {
                    return formatMessage(record);
                }
            };

            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                String line = "[" + name + "] " + level + formatter.format(record);
                synchronized (log) {
                    log.add(record.getThrown() == null ? line : line + " (" + record.getThrown() + ")");
                }
                System.out.println(line);
                if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
        return created;
    }

    // Host: every log line so far, with the thrown exception's summary if any.
    public List<String> log() {
        synchronized (log) {
            return List.copyOf(log);
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    // Host: one server tick.
    public void tick() {
        currentTick++;
        scheduler.tick(currentTick);
    }

    public int currentTick() {
        return currentTick;
    }

    // Host: loads the plug-in described by the plugin.yml that the loader itself holds, then enables it.
    public Plugin loadPlugin(ClassLoader loader) {
        URL descriptor = loader instanceof URLClassLoader own && own.findResource("plugin.yml") != null
                ? own.findResource("plugin.yml") : loader.getResource("plugin.yml");
        if (descriptor == null) throw new IllegalArgumentException("No plugin.yml in " + loader);
        Map<String, Object> yml;
        try (InputStream in = descriptor.openStream()) {
            yml = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException failure) {
            throw new IllegalArgumentException("Cannot read " + descriptor, failure);
        }
        String name = (String) yml.get("name");
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName((String) yml.get("main"), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException failure) {
            throw new IllegalArgumentException("Cannot create main class of " + name, failure);
        }
        plugin.init(this, new PluginMeta(name, String.valueOf(yml.get("version"))), new File(root, "plugins/" + name), loader);
        if (yml.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((permission, body) -> permissionDefaults.put(
                    permission.toString().toLowerCase(Locale.ROOT),
                    body instanceof Map<?, ?> map && map.get("default") != null ? map.get("default").toString() : "op"));
        }
        commands.values().removeIf(old -> old.getPlugin().getName().equals(name)); // a reloaded plug-in replaces its commands
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((label, body) -> registerCommand(plugin, label.toString(), body instanceof Map<?, ?> map ? map : Map.of()));
        }
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    private void registerCommand(Plugin plugin, String name, Map<?, ?> body) {
        Object aliases = body.get("aliases");
        List<String> aliasList = aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                : aliases == null ? List.of() : List.of(aliases.toString());
        PluginCommand command = new PluginCommand(body.get("usage") == null ? "/" + name : body.get("usage").toString(),
                body.get("permission") == null ? null : body.get("permission").toString(), plugin);
        commands.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT), command);
        commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
        aliasList.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.strip().replaceFirst("^/", "").split(" +");
        // Only commands declared in a loaded plugin.yml are found. Vanilla and server commands
        // such as /help are unknown here, so they print the message and give false.
        PluginCommand command = words[0].isEmpty() ? null : getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(words, 1, words.length));
    }

    // Host: whether a player without explicit grants has the permission, from plugin.yml defaults (undeclared: ops only).
    public boolean permissionDefault(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission.toLowerCase(Locale.ROOT), "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    // Host: a new world; the first one is the main world.
    public World createWorld(String name) {
        World world = new World(name);
        worlds.add(world);
        return world;
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    public World getWorld(UUID id) {
        return worlds.stream().filter(world -> world.getUID().equals(id)).findFirst().orElse(null);
    }

    // Host: a player joins at the first world's spawn.
    public Player addPlayer(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        World world = worlds.getFirst();
        Player player = new Player(this, name, id, world.getSpawnLocation());
        players.put(id, player);
        world.addEntity(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Set<Player> getOperators() {
        // Only online players are checked here, while Paper returns every operator, offline ones
        // included.
        return players.values().stream().filter(Player::isOp).collect(Collectors.toSet());
    }

    public int getSpawnRadius() {
        return spawnRadius;
    }

    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new Inventory(owner, size, title);
    }

    public boolean addRecipe(Recipe recipe) {
        return addRecipe(recipe, false);
    }

    // Resending to players has nothing to do here.
    public boolean addRecipe(Recipe recipe, boolean resend) {
        NamespacedKey key = ((Keyed) recipe).getKey();
        return recipes.putIfAbsent(key, recipe) == null;
    }

    public Recipe getRecipe(NamespacedKey key) {
        return recipes.get(key);
    }

    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    public Iterator<Recipe> recipeIterator() {
        return new ArrayList<>(recipes.values()).iterator();
    }

    // Host: the first registered shaped recipe that a 3x3 crafting grid matches, or null.
    public Recipe craftingRecipe(ItemStack[] grid9) {
        for (Recipe recipe : recipes.values()) {
            if (recipe instanceof ShapedRecipe shaped && shaped.matches(grid9)) return recipe;
        }
        return null;
    }
}
