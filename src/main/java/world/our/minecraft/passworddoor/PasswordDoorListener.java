/*
 * Turns a specially tagged iron door into a PIN-locked door. Placing one registers it and asks the
 * placer for a PIN in chat, and right-clicking asks either for a new PIN or for the PIN that opens
 * it; the player's next chat message is taken as the answer. Chat arrives off the main thread, so
 * onChat only claims the pending request and hands the text to acceptInput on the server thread.
 * acceptInput checks expiry, distance, format, ownership and the PIN hash. The pending and
 * retryAfter maps, keyed by player UUID, carry state between these steps, and the remaining
 * handlers keep protected blocks from being broken, powered, pushed or blown up.
 */
package world.our.minecraft.passworddoor;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.type.Door;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;

final class PasswordDoorListener implements Listener {
    private static final String PREFIX = "§b[密码门] §f";
    /**
     * A prompt stays answerable for 60 seconds. The deadline is stamped when the prompt is made
     * and checked only once the answer reaches acceptInput.
     */
    private static final long PROMPT_MILLIS = 60_000;

    private enum Action { SET, OPEN }
    /**
     * Holds the door key rather than the entry, so the entry is looked up again when the answer
     * arrives; if the door was removed in between, the answer is ignored.
     */
    private record Pending(DoorKey key, Action action, long expiresAt) {}

    private final PasswordDoorModule plugin;
    private final DoorRegistry registry;
    /**
     * At most one open request per player, and a new prompt replaces the old one. It is concurrent
     * because onChat removes from it on the async chat thread.
     */
    private final ConcurrentHashMap<UUID, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds before which a player's next OPEN answer is refused. It is set 2000 ms
     * ahead after each wrong PIN.
     */
    private final ConcurrentHashMap<UUID, Long> retryAfter = new ConcurrentHashMap<>();

    PasswordDoorListener(PasswordDoorModule plugin, DoorRegistry registry) {
        this.plugin = plugin;
        this.registry = registry;
    }

    /**
     * Runs at MONITOR and skips cancelled placements, so only placements that other listeners let
     * stand are registered.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (!plugin.isDoorItem(event.getItemInHand())) return;
        DoorKey placed = DoorKey.at(event.getBlockPlaced());
        UUID owner = event.getPlayer().getUniqueId();
        // Registration runs in a scheduled task, which rechecks that the block is still an iron
        // door before reading its half.
        Bukkit.getScheduler().runTask(plugin.owner(), () -> registerPlacedDoor(placed, owner));
    }

    private void registerPlacedDoor(DoorKey placed, UUID owner) {
        Block block = placed.block();
        if (block == null || block.getType() != Material.IRON_DOOR
                || !(block.getBlockData() instanceof Door data)) return;
        // A door spans two blocks and is keyed by its lower half, so a TOP half is shifted one
        // block down.
        Block lower = data.getHalf() == Bisected.Half.TOP ? block.getRelative(BlockFace.DOWN) : block;
        DoorKey key = DoorKey.at(lower);
        // The owner is prompted only when registerPlaced accepts the key and the owner is still
        // online.
        if (registry.registerPlaced(key, owner)) {
            Player player = Bukkit.getPlayer(owner);
            if (player != null) {
                player.sendMessage(PREFIX + "密码门已放好！请在聊天输入栏输入 4–8 位数字，设置密码。");
                prompt(player, registry.get(key), Action.SET);
            }
        }
    }

    /**
     * Not ignoreCancelled, so right-clicks already cancelled by other listeners still reach the
     * prompts.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent event) {
        // Only the main-hand event of a click is handled, so one click never prompts twice.
        if (event.getHand() != EquipmentSlot.HAND || event.getClickedBlock() == null
                || !event.getAction().isRightClick()) return;
        Block clicked = event.getClickedBlock();
        DoorEntry entry = registry.findInteract(clicked);
        if (entry == null) return;
        Player player = event.getPlayer();

        // 右键铁块柱不会开门；只有潜行的门主或 OP 可以借此重设密码。
        if (entry.isPillar(clicked)) {
            if (player.isSneaking() && mayManage(player, entry)) {
                event.setCancelled(true);
                prompt(player, entry, Action.SET);
                player.sendMessage(PREFIX + "请输入新的 4–8 位数字密码。");
            }
            return;
        }

        // Cases in order: a sneaking manager on a door with a PIN resets it; a door without a PIN
        // can only be set by a manager; otherwise anyone, including the owner when not sneaking,
        // is asked for the PIN.
        event.setCancelled(true);
        if (player.isSneaking() && mayManage(player, entry) && entry.hasPin()) {
            prompt(player, entry, Action.SET);
            player.sendMessage(PREFIX + "请输入新的 4–8 位数字密码。");
        } else if (!entry.hasPin()) {
            if (!mayManage(player, entry)) {
                player.sendMessage(PREFIX + "门主还没有设置密码。");
                return;
            }
            prompt(player, entry, Action.SET);
            player.sendMessage(PREFIX + "请输入 4–8 位数字，设置密码。");
        } else {
            prompt(player, entry, Action.OPEN);
            player.sendMessage(PREFIX + "请在聊天输入栏输入密码；输入 /passworddoor cancel 可取消。");
        }
    }

    /**
     * Overwrites any earlier request. For example, prompted at t=1000 gives expiresAt 61000.
     */
    private void prompt(Player player, DoorEntry entry, Action action) {
        pending.put(player.getUniqueId(), new Pending(entry.key, action, System.currentTimeMillis() + PROMPT_MILLIS));
    }

    /**
     * LOWEST priority cancels the message before other chat listeners act on it. remove() means a
     * request is consumed by exactly the next message from that player.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        Pending request = pending.remove(event.getPlayer().getUniqueId());
        if (request == null) return;
        event.setCancelled(true);
        String input = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        UUID playerId = event.getPlayer().getUniqueId();
        // Registry, world and block work is handed to the main thread.
        Bukkit.getScheduler().runTask(plugin.owner(), () -> acceptInput(playerId, request, input));
    }

    private void acceptInput(UUID playerId, Pending request, String input) {
        Player player = Bukkit.getPlayer(playerId);
        DoorEntry entry = registry.get(request.key());
        // If the player left or the door was removed since the prompt, the answer is dropped
        // without a message.
        if (player == null || entry == null) return;
        // The request is already consumed, so a late answer means right-clicking the door again.
        if (System.currentTimeMillis() > request.expiresAt()) {
            player.sendMessage(PREFIX + "输入已超时，请重新右键密码门。");
            return;
        }
        Block door = entry.key.block();
        if (door == null || !door.getWorld().equals(player.getWorld())
                || player.getLocation().distanceSquared(door.getLocation()) > 36) {
            player.sendMessage(PREFIX + "请站在门附近操作。");
            return;
        }
        // Only 4 to 8 digits pass: "1234" is accepted, while "123" or "12a4" re-prompts with the
        // same action and a fresh deadline.
        if (!input.matches("\\d{4,8}")) {
            player.sendMessage(PREFIX + "密码必须是 4–8 位数字，请重新输入。");
            prompt(player, entry, request.action());
            return;
        }
        if (request.action() == Action.SET) {
            // Ownership is checked again at answer time, not only at the click.
            if (!mayManage(player, entry)) {
                player.sendMessage(PREFIX + "只有门主可以设置密码。");
                return;
            }
            DoorEntry partner = registry.mirroredPartner(entry);
            // The neighbouring door of a pair gets the same PIN only if this player may manage it
            // too.
            boolean canSetPartner = partner != null && mayManage(player, partner);
            registry.setPin(entry, canSetPartner ? partner : null, input);
            if (canSetPartner) {
                player.sendMessage(PREFIX + "两扇密码门已设置为相同密码。右键任意一扇即可输入密码开门。");
            } else if (partner != null) {
                player.sendMessage(PREFIX + "当前密码门设置成功。旁边的门属于其他玩家，不能替他设置密码。");
            } else {
                player.sendMessage(PREFIX + "密码设置成功。右键铁门即可输入密码开门。");
            }
            return;
        }

        long now = System.currentTimeMillis();
        // The cooldown applies only to OPEN answers. A wrong PIN at t=10000 refuses attempts until
        // t=12000, and a refused attempt also consumes the request.
        if (retryAfter.getOrDefault(playerId, 0L) > now) {
            player.sendMessage(PREFIX + "请稍等两秒后再试。");
            return;
        }
        if (!PinHasher.matches(input, entry.salt, entry.hash)) {
            retryAfter.put(playerId, now + 2_000);
            player.sendMessage(PREFIX + "密码错误，请右键铁门重试。");
            return;
        }
        retryAfter.remove(playerId);
        DoorEntry partner = registry.mirroredPartner(entry);
        // The partner opens too only when its own hash matches the same input, so doors with
        // different PINs open separately.
        if (partner != null && partner.hasPin() && PinHasher.matches(input, partner.salt, partner.hash)) {
            registry.openPair(entry, partner);
            player.sendMessage(PREFIX + "密码正确，两扇密码门已同时开启 5 秒。");
        } else {
            registry.open(entry);
            player.sendMessage(PREFIX + "密码正确，铁门已开启 5 秒。"
                    + (partner == null ? "" : "旁边那扇门尚未设置相同密码，因此不会联动。"));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Support blocks stay unbreakable even for the owner, and non-managers are refused
        // everything else. Breaking the door half is cancelled, so the game does not break that
        // block and removeAndReturn decides the drop. Breaking a pillar proceeds normally with the
        // entry removed.
        DoorEntry entry = registry.findProtected(event.getBlock());
        if (entry == null) return;
        Player player = event.getPlayer();
        if (entry.isSupport(event.getBlock())) {
            event.setCancelled(true);
            player.sendMessage(PREFIX + "请先拆除密码门，再挖门下方的支撑块。");
            return;
        }
        if (!mayManage(player, entry)) {
            event.setCancelled(true);
            player.sendMessage(PREFIX + "只有这扇门的放置者或 OP 可以挖掉它。");
            return;
        }
        if (entry.isDoor(event.getBlock())) {
            event.setCancelled(true);
            removeAndReturn(player, entry);
        } else if (entry.isPillar(event.getBlock())) {
            registry.remove(entry);
            player.sendMessage(PREFIX + "密码门已拆除，铁门已收回；生存模式中铁块正常掉落。");
        }
    }

    @EventHandler(ignoreCancelled = true) public void onRedstone(BlockRedstoneEvent event) {
        // Door blocks of registered doors always get zero current, so redstone cannot open them.
        DoorEntry entry = registry.findProtected(event.getBlock()); if (entry != null && entry.isDoor(event.getBlock())) event.setNewCurrent(0);
    }
    @EventHandler(ignoreCancelled = true) public void onPistonExtend(BlockPistonExtendEvent event) {
        // The whole push fails if any moved block is protected.
        if (event.getBlocks().stream().anyMatch(block -> registry.findProtected(block) != null)) event.setCancelled(true);
    }
    @EventHandler(ignoreCancelled = true) public void onPistonRetract(BlockPistonRetractEvent event) {
        if (event.getBlocks().stream().anyMatch(block -> registry.findProtected(block) != null)) event.setCancelled(true);
    }
    @EventHandler(ignoreCancelled = true) public void onEntityExplode(EntityExplodeEvent event) {
        // Protected blocks are only taken out of the list; the rest of the explosion still
        // happens.
        event.blockList().removeIf(block -> registry.findProtected(block) != null);
    }
    @EventHandler(ignoreCancelled = true) public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(block -> registry.findProtected(block) != null);
    }
    @EventHandler public void onChunkLoad(ChunkLoadEvent event) {
        // Each chunk load passes its world and chunk coordinates to closeInChunk.
        registry.closeInChunk(event.getWorld(), event.getChunk().getX(), event.getChunk().getZ());
    }
    @EventHandler public void onQuit(PlayerQuitEvent event) {
        // Clears both per-player maps so they do not keep entries for players who left.
        UUID id = event.getPlayer().getUniqueId(); pending.remove(id); retryAfter.remove(id);
    }
    @EventHandler public void onJoin(PlayerJoinEvent event) { plugin.showRecipe(event.getPlayer()); }

    /**
     * A tagged door item drops only for crafted doors broken by non-creative players. The new item
     * carries no PIN, so the next placement asks for one again.
     */
    void removeAndReturn(Player player, DoorEntry entry) {
        registry.remove(entry);
        if (entry.isCrafted() && player.getGameMode() != GameMode.CREATIVE) {
            player.getWorld().dropItemNaturally(entry.key.block().getLocation(), plugin.createDoorItem());
            player.sendMessage(PREFIX + "密码门已拆除，物品已掉落；下次放置需要重新设置密码。");
        } else {
            player.sendMessage(PREFIX + "密码门已拆除。");
        }
    }
    void cancel(Player player) {
        if (pending.remove(player.getUniqueId()) != null) player.sendMessage(PREFIX + "已取消输入。");
        else player.sendMessage(PREFIX + "当前没有待输入的密码。");
    }
    /**
     * An owner UUID match or operator status. It decides every set, reset and break check above.
     */
    static boolean mayManage(Player player, DoorEntry entry) {
        return entry.owner.equals(player.getUniqueId()) || player.isOp();
    }
    static String prefix() { return PREFIX; }
}
