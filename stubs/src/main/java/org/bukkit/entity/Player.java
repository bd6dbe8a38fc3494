// Part of the stand-in for the Paper server: an online player, with what tests read back.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.RayTraceResult;

/**
 * Keeps player state in plain fields and records chat, action-bar and particle output in lists for
 * tests instead of sending anything. The open view switches between one fixed crafting view and
 * one opened view, and the cursor item is carried across.
 */
public class Player extends LivingEntity implements InventoryHolder {
    private final Server server;
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final InventoryView crafting;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Set<NamespacedKey> recipes = new LinkedHashSet<>();
    private final List<String> messages = new ArrayList<>(), actionBars = new ArrayList<>(), particles = new ArrayList<>();
    /**
     * Each player gets a separate scoreboard here, whereas Bukkit starts players on the shared
     * main scoreboard.
     */
    private final Scoreboard scoreboard = new Scoreboard();
    private InventoryView view;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op, sneaking;

    public Player(Server server, String name, UUID id, Location location) {
        super(location.getWorld(), location, EntityType.PLAYER);
        this.server = server;
        this.name = name;
        this.id = id;
        crafting = new InventoryView(new CraftingInventory(this, 4), inventory, this, InventoryType.CRAFTING);
        view = crafting;
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    public boolean isOnline() { return server.getPlayer(id) == this; }
    @Override public boolean isValid() { return super.isValid() && isOnline(); }

    // Fires PlayerTeleportEvent (and PlayerChangedWorldEvent when the world changes).
    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone());
        Bukkit.getPluginManager().callEvent(event);
        World before = getWorld();
        if (event.isCancelled() || !super.teleport(event.getTo())) return false;
        if (getWorld() != before) Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        return true;
    }

    @Override public PlayerInventory getInventory() { return inventory; }
    public InventoryView getOpenInventory() { return view; }

    // Closes what is open, then fires InventoryOpenEvent; null when cancelled.
    public InventoryView openInventory(Inventory top) {
        ItemStack cursor = view.getCursor();
        view.setCursor(null);
        closeInventory();
        // The type is WORKBENCH for a crafting inventory and CHEST for any other, not the top
        // inventory's own type as in Bukkit.
        InventoryView opened = new InventoryView(top, inventory, this,
                top instanceof CraftingInventory ? InventoryType.WORKBENCH : InventoryType.CHEST);
        opened.setCursor(cursor);
        InventoryOpenEvent event = new InventoryOpenEvent(opened);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            crafting.setCursor(cursor);
            return null;
        }
        view = opened;
        return opened;
    }

    // Fires InventoryCloseEvent for an open view; the cursor item goes back to the inventory (or drops).
    public void closeInventory() {
        if (view != crafting) Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        ItemStack cursor = view.getCursor();
        view.setCursor(null);
        view = crafting;
        if (!cursor.isEmpty()) inventory.addItem(cursor).values().forEach(left -> getWorld().dropItem(getLocation(), left));
    }

    public ItemStack getItemOnCursor() { return view.getCursor(); }

    // Explicit grants (setPermission) win; otherwise the plug-in's plugin.yml defaults.
    @Override
    public boolean hasPermission(String permission) {
        Boolean granted = permissions.get(permission);
        return granted != null ? granted : server.permissionDefault(permission, op);
    }

    // Host: grant (true) or deny (false) a permission to this player.
    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }

    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    /**
     * Always true here, unlike Bukkit, where a player hidden with hidePlayer cannot be seen.
     */
    public boolean canSee(Player other) { return true; }
    public Scoreboard getScoreboard() { return scoreboard; }

    /**
     * Checks only that the chunk is loaded in the world, not that it was sent to this client.
     */
    public boolean isChunkSent(long chunkKey) {
        return isOnline() && getWorld().isChunkLoaded((int) chunkKey, (int) (chunkKey >> 32));
    }

    // The first block hit from the eyes within range (passable blocks such as levers count).
    public Block getTargetBlockExact(int range) {
        Location eye = getEyeLocation();
        RayTraceResult hit = getWorld().rayTrace(eye, eye.getDirection(), range, FluidCollisionMode.NEVER, false, 0, entity -> false);
        return hit == null ? null : hit.getHitBlock();
    }

    @Override public void sendMessage(String message) { messages.add(message); }
    @Override public void sendMessage(Component message) { messages.add(PlainTextComponentSerializer.plainText().serialize(message)); }
    public void sendActionBar(Component message) { actionBars.add(PlainTextComponentSerializer.plainText().serialize(message)); }

    // Host: chat and action-bar messages received so far, as plain text.
    public List<String> messages() { return messages; }
    public List<String> actionBars() { return actionBars; }

    // Particles only this player sees, recorded like World.particles().
    public <T> void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        spawnParticle(particle, at.getX(), at.getY(), at.getZ(), count, offsetX, offsetY, offsetZ, extra, data, false);
    }

    /**
     * The force flag, offsets and extra are not used; only a line of text is recorded.
     */
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY,
                                  double offsetZ, double extra, T data, boolean force) {
        particles.add(particle + " " + x + "," + y + "," + z + " x" + count + (data == null ? "" : " " + data));
    }

    // Host: particles spawned for this player so far.
    public List<String> particles() { return particles; }

    public boolean discoverRecipe(NamespacedKey recipe) { return recipes.add(recipe); }
    public int discoverRecipes(Collection<NamespacedKey> keys) { return (int) keys.stream().filter(recipes::add).count(); }
    public boolean undiscoverRecipe(NamespacedKey recipe) { return recipes.remove(recipe); }
    public boolean hasDiscoveredRecipe(NamespacedKey recipe) { return recipes.contains(recipe); }

    // Host: the player says a chat line (fires AsyncChatEvent on the calling thread).
    public void chat(String message) {
        Bukkit.getPluginManager().callEvent(new AsyncChatEvent(this, Component.text(message)));
    }
}
