/*
 * Lets a player set a house builder down as an invisible item frame on a solid block's top or
 * side, and take it back later. place checks the target cell and the held item, spawns a tagged
 * frame holding the item, fires a HangingPlaceEvent, and only then clears the main hand. The
 * placer key in the frame's persistent data marks the frames this class owns and records who
 * placed them, and every listener checks it first through tagged. The listeners cancel vanilla
 * handling for tagged frames, so the item leaves only through retrieve or a drop when the frame
 * loses its support.
 */
package world.our.minecraft.housebuilder;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Rotation;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;

/**
 * A deployed house builder is contained in an invisible item frame: later right-clicks retrieve the
 * complete item, and the frame drops nothing when damaged.
 */
final class BuilderDisplays implements Listener {
    private final HouseBuilderModule module;
    /**
     * The presence of this key marks a frame as placed here, and its string value is the placer's
     * UUID, which retrieve compares.
     */
    private final NamespacedKey placer;

    BuilderDisplays(HouseBuilderModule module) {
        this.module = module;
        this.placer = new NamespacedKey(module.owner(), "placed_house_builder");
    }

    /** Places the main-hand item only while it still matches the load the caller validated. */
    String place(Player player, Block support, BlockFace face, BuilderItems.Load expected) {
        // Rejects the underside, faces off the six axes, and supports that are not occluding
        // blocks, so the frame only ever hangs on a side face or rests on a top face.
        if (face == BlockFace.DOWN || !face.isCartesian() || !support.getType().isOccluding()) {
            return "请选一块实心方块的顶面或侧面。";
        }
        Block cell = support.getRelative(face);
        World world = cell.getWorld();
        // Shifting block coordinates right by four gives chunk coordinates, so x = 37 gives chunk
        // 2 and x = -1 gives chunk -1. The cell must be in a loaded chunk, be empty, have its
        // centre inside the world border and hold no item frame yet.
        if (!world.isChunkLoaded(cell.getX() >> 4, cell.getZ() >> 4) || !cell.isEmpty()
                || !world.getWorldBorder().isInside(cell.getLocation().add(0.5, 0.5, 0.5))
                || !world.getNearbyEntities(BoundingBox.of(cell),
                entity -> entity instanceof ItemFrame).isEmpty()) {
            return "这里没有空位摆放机枪。";
        }
        if (module.spawnProtected(player, support) || module.spawnProtected(player, cell)) {
            return "这里受到出生点保护。";
        }
        ItemStack source = player.getInventory().getItemInMainHand();
        // Because the whole Load is compared, including its id, the check fails for a different
        // builder, or for the same builder once its rounds or settings have changed.
        if (!expected.equals(module.items.read(source))) {
            return "请把机枪拿在主手。";
        }
        // The consumer configures the frame before it is added to the world, so it appears already
        // invisible, tagged and holding the item.
        ItemFrame frame = world.spawn(cell.getLocation().add(0.5, 0.5, 0.5), ItemFrame.class,
                created -> {
            created.setFacingDirection(face, true);
            created.setVisible(false);
            // With a zero drop chance, vanilla drops nothing when the frame breaks, so
            // onSupportLost drops the item itself.
            created.setItemDropChance(0.0F);
            created.getPersistentDataContainer().set(placer, PersistentDataType.STRING,
                    player.getUniqueId().toString());
            created.setItem(source, false);
            if (face == BlockFace.UP) {
                created.setRotation(floorRotation(player.getFacing()));
            }
        });
        // Firing the event after the spawn lets other listeners veto the placement. The main hand
        // is read again afterwards because those listeners may have changed it.
        HangingPlaceEvent event = new HangingPlaceEvent(frame, player, support, face,
                EquipmentSlot.HAND, source);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || !frame.isValid()
                || !expected.equals(module.items.read(player.getInventory().getItemInMainHand()))) {
            frame.remove();
            return "这里无法摆放机枪。";
        }
        // The hand is cleared only after the frame has survived the event, so a cancelled
        // placement leaves the item with the player.
        player.getInventory().setItemInMainHand(ItemStack.empty());
        return face == BlockFace.UP ? "机枪已放在地上。右键拿回。" : "机枪已挂上墙。右键拿回。";
    }

    /**
     * Turns a floor frame to follow the player's facing: EAST gives CLOCKWISE, SOUTH gives
     * FLIPPED, WEST gives COUNTER_CLOCKWISE, and NORTH or any other face gives NONE.
     */
    private static Rotation floorRotation(BlockFace facing) {
        return switch (facing) {
            case EAST -> Rotation.CLOCKWISE;
            case SOUTH -> Rotation.FLIPPED;
            case WEST -> Rotation.COUNTER_CLOCKWISE;
            default -> Rotation.NONE;
        };
    }

    // Cancel both main- and off-hand interaction events; only the main hand may retrieve.
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEntityEvent event) { retrieve(event); }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteractAt(PlayerInteractAtEntityEvent event) { retrieve(event); }

    private void retrieve(PlayerInteractEntityEvent event) {
        // Untagged frames are left alone. Tagged ones are cancelled for either hand, so vanilla
        // never rotates them or takes out their item.
        if (!(event.getRightClicked() instanceof ItemFrame frame) || !tagged(frame)) return;
        event.setCancelled(true);
        // If both handlers run for one click, the first call removes the frame and the second
        // stops at this validity check.
        if (event.getHand() != EquipmentSlot.HAND || !frame.isValid()) return;
        Player player = event.getPlayer();
        String placerId = frame.getPersistentDataContainer().get(placer, PersistentDataType.STRING);
        // The module must allow the player, and the player must be the recorded placer or hold the
        // admin permission. A frame with no placer value matches no one but admins.
        if (!module.allowed(player) || (!player.getUniqueId().toString().equals(placerId)
                && !player.hasPermission(HouseBuilderModule.ADMIN))) {
            module.notice(player, "只有摆放者或管理员能拿回这把机枪。");
            return;
        }
        ItemStack item = frame.getItem();
        // A frame holding anything that does not read as a builder is left in place.
        if (module.items.read(item) == null) return;
        // An empty main hand takes the item directly. Otherwise the item needs a free slot,
        // because firstEmpty returns -1 when the inventory is full.
        if (player.getInventory().getItemInMainHand().isEmpty()) {
            player.getInventory().setItemInMainHand(item);
        } else if (player.getInventory().firstEmpty() != -1) {
            player.getInventory().addItem(item);
        } else {
            module.notice(player, "请先空出一个物品栏格子。");
            return;
        }
        // The frame is removed only after the item has reached the inventory.
        frame.remove();
        module.notice(player, "拿回了造屋机枪。");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // All damage to tagged frames is cancelled, so hits cannot knock the item out.
        if (event.getEntity() instanceof ItemFrame frame && tagged(frame)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSupportLost(HangingBreakEvent event) {
        if (!(event.getEntity() instanceof ItemFrame frame) || !tagged(frame)) return;
        // Every break of a tagged frame is cancelled. Only PHYSICS, OBSTRUCTION and EXPLOSION then
        // remove it here, and any other cause leaves it hanging.
        event.setCancelled(true);
        if (event.getCause() != HangingBreakEvent.RemoveCause.PHYSICS
                && event.getCause() != HangingBreakEvent.RemoveCause.OBSTRUCTION
                && event.getCause() != HangingBreakEvent.RemoveCause.EXPLOSION) return;
        ItemStack item = frame.getItem();
        if (module.items.read(item) == null || !frame.isValid()) return;
        // The location is saved before remove, and the item is dropped by hand because the frame's
        // drop chance is zero.
        Location location = frame.getLocation();
        frame.remove();
        frame.getWorld().dropItemNaturally(location, item);
    }

    /**
     * Checks only that the key exists, not which player it names.
     */
    boolean tagged(ItemFrame frame) {
        return frame.getPersistentDataContainer().has(placer, PersistentDataType.STRING);
    }
}
