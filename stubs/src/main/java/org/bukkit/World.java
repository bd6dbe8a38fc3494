// Part of the stand-in for the Paper server: a world with sparse blocks, chunks, entities and recorded effects.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    private static final BlockData AIR = Material.AIR.createBlockData();

    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Block, BlockData> blocks = new HashMap<>();
    private final Map<Block, BlockState> tiles = new HashMap<>();
    private final Set<Long> unloadedChunks = new HashSet<>();
    private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder border = new WorldBorder();
    private final List<String> particles = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final List<Block> fluidTicks = new ArrayList<>();
    private final Location spawn = new Location(this, 0.5, 64, 0.5);
    private boolean pvp = true;

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public WorldBorder getWorldBorder() { return border; }
    public Location getSpawnLocation() { return spawn.clone(); }
    public boolean getPVP() { return pvp; }
    public void setPVP(boolean pvp) { this.pvp = pvp; }
    /** Follows the server tick. */
    public long getGameTime() { return Bukkit.getCurrentTick(); }

    /** Game rules keep their defaults here. */
    public <T> T getGameRuleValue(GameRules<T> rule) { return rule.defaultValue; }

    // Blocks: air unless stored; Block and BlockState read and write through these.

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location location) { return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ()); }

    /** Stand-in: the stored data (not a copy). */
    public BlockData storedData(int x, int y, int z) { return blocks.getOrDefault(new Block(this, x, y, z), AIR); }

    /** Stand-in: the stored tile state of a block, or null. */
    public BlockState storedTile(int x, int y, int z) { return tiles.get(new Block(this, x, y, z)); }

    /** Stand-in: the positions holding something other than air. */
    public Set<Block> storedBlocks() { return Set.copyOf(blocks.keySet()); }

    /** Stand-in: stores data; a given tile replaces the kept one, which otherwise stays only while the material does. */
    public void store(int x, int y, int z, BlockData data, BlockState tile) {
        if (y < getMinHeight() || y >= getMaxHeight()) return;
        Block block = new Block(this, x, y, z);
        if (data.getMaterial() != storedData(x, y, z).getMaterial()) tiles.remove(block);
        if (tile != null) tiles.put(block, tile);
        if (data.getMaterial().isAir()) blocks.remove(block); else blocks.put(block, data);
    }

    /** Stand-in: blocks whose fluidTick() was called, in order. */
    public List<Block> fluidTicks() { return fluidTicks; }

    // Chunks: every chunk is loaded until unloadChunk.

    public boolean isChunkLoaded(int x, int z) { return !unloadedChunks.contains(Chunk.getChunkKey(x, z)); }
    public Chunk getChunkAt(int x, int z) { return new Chunk(this, x, z); }

    /** The loaded chunks that hold blocks or entities. */
    public Chunk[] getLoadedChunks() {
        Set<Chunk> chunks = new HashSet<>();
        blocks.keySet().forEach(b -> chunks.add(b.getChunk()));
        entities.forEach(e -> chunks.add(getBlockAt(e.getLocation()).getChunk()));
        return chunks.stream().filter(c -> isChunkLoaded(c.getX(), c.getZ())).toArray(Chunk[]::new);
    }

    /** Fires ChunkLoadEvent when the chunk was unloaded. */
    public boolean loadChunk(int x, int z) {
        if (unloadedChunks.remove(Chunk.getChunkKey(x, z))) Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(getChunkAt(x, z)));
        return true;
    }

    /** Fires ChunkUnloadEvent and marks the chunk unloaded; blocks and entities stay stored. */
    public boolean unloadChunk(int x, int z) {
        if (!isChunkLoaded(x, z)) return true;
        Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(getChunkAt(x, z)));
        unloadedChunks.add(Chunk.getChunkKey(x, z));
        return true;
    }

    // Entities.

    /** Stand-in: adds the entity (created with its (World, Location) constructor) and fires EntityAddToWorldEvent. */
    public void addEntity(Entity entity) {
        if (entities.contains(entity)) return;
        entities.add(entity);
        Bukkit.getPluginManager().callEvent(new EntityAddToWorldEvent(entity));
    }

    /** Stand-in: removes the entity and fires EntityRemoveFromWorldEvent. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) Bukkit.getPluginManager().callEvent(new EntityRemoveFromWorldEvent(entity));
    }

    public List<Entity> getEntities() { return List.copyOf(entities); }

    public <T extends Entity> List<T> getEntitiesByClass(Class<T> type) {
        return entities.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** Creates the entity by its (World, Location) constructor, lets setup configure it, then adds it. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        T entity;
        try {
            entity = type.getConstructor(World.class, Location.class).newInstance(this, location.clone());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), failure);
        }
        if (setup != null) setup.accept(entity);
        addEntity(entity);
        return entity;
    }

    public Item dropItem(Location location, ItemStack stack) {
        return spawn(location, Item.class, item -> item.setItemStack(stack.clone()));
    }

    /** Same as dropItem here (no random offset). */
    public Item dropItemNaturally(Location location, ItemStack stack) { return dropItem(location, stack); }

    public List<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter) {
        return entities.stream().filter(e -> e.getBoundingBox().overlaps(box) && (filter == null || filter.test(e))).toList();
    }

    public List<Entity> getNearbyEntities(Location center, double x, double y, double z, Predicate<? super Entity> filter) {
        return getNearbyEntities(new BoundingBox(center.getX() - x, center.getY() - y, center.getZ() - z,
                center.getX() + x, center.getY() + y, center.getZ() + z), filter);
    }

    public List<LivingEntity> getNearbyLivingEntities(Location center, double x, double y, double z) {
        return getNearbyEntities(center, x, y, z, e -> e instanceof LivingEntity).stream().map(LivingEntity.class::cast).toList();
    }

    /** Nearest hit: solid blocks by box, other non-air non-fluid blocks as cubes unless ignored, filtered entities by box + raySize. */
    public RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids,
                                   boolean ignorePassableBlocks, double raySize, Predicate<? super Entity> filter) {
        Vector from = start.toVector(), dir = direction.clone().normalize();
        RayTraceResult best = null;
        double bestDistance = Double.MAX_VALUE;
        Set<Block> seen = new HashSet<>();
        for (double t = 0; t <= maxDistance + 0.05; t += 0.05) {
            Vector point = from.clone().add(dir.clone().multiply(t));
            Block block = getBlockAt((int) Math.floor(point.getX()), (int) Math.floor(point.getY()), (int) Math.floor(point.getZ()));
            if (!seen.add(block) || block.isEmpty() || block.isLiquid() || ignorePassableBlocks && block.isPassable()) continue;
            BoundingBox box = block.isPassable() ? BoundingBox.of(block) : block.getBoundingBox();
            RayTraceResult hit = box.rayTrace(from, dir, maxDistance);
            if (hit != null && hit.getHitPosition().subtract(from).length() < bestDistance) {
                bestDistance = hit.getHitPosition().subtract(from).length();
                best = new RayTraceResult(hit.getHitPosition(), block, hit.getHitBlockFace(), null);
            }
        }
        for (Entity entity : entities) {
            if (filter != null && !filter.test(entity)) continue;
            RayTraceResult hit = entity.getBoundingBox().expand(raySize).rayTrace(from, dir, maxDistance);
            if (hit != null && hit.getHitPosition().subtract(from).length() < bestDistance) {
                bestDistance = hit.getHitPosition().subtract(from).length();
                best = new RayTraceResult(hit.getHitPosition(), null, hit.getHitBlockFace(), entity);
            }
        }
        return best;
    }

    // Effects, recorded as "NAME x,y,z ..." lines.

    public void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, at, count, offsetX, offsetY, offsetZ, extra, null);
    }

    public <T> void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        particles.add(particle + " " + at.getX() + "," + at.getY() + "," + at.getZ() + " x" + count + (data == null ? "" : " " + data));
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        sounds.add(sound + " " + at.getX() + "," + at.getY() + "," + at.getZ() + " " + volume + " " + pitch);
    }

    /** Stand-in: particles spawned so far, e.g. "DUST 1.5,64.5,0.5 x1 DustOptions[color=Color[red=255, ...". */
    public List<String> particles() { return particles; }

    /** Stand-in: sounds played so far, e.g. "BLOCK_AMETHYST_BLOCK_CHIME 1.5,66.0,0.5 0.8 1.45". */
    public List<String> sounds() { return sounds; }

    @Override
    public String toString() { return "World{" + name + "}"; }
}
