/*
 * Tracks open backpack sessions so each backpack id has at most one live editor. Opening loads the
 * file's 100 slots into a session and shows them as two pages of 50 in a 54-slot chest. Each
 * change, page turn and close copies the visible page back into the session and writes all 100
 * slots through the store. A failed write is parked in pending, which keeps that id from
 * reopening, and tick retries it. tick also closes sessions whose player left or lost access, and
 * shutdown closes every session before one last tick.
 */
package world.our.minecraft.backpacks;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Runtime authority for settled backpack files and exclusive holder sessions. */
public final class BackpackManager {
	private final WearableBackpacksModule plugin;
	private final BackpackItems items;
	private final BackpackStore store;
	/**
	 * Backpack id to its single live session; removals use remove(id, session) so a stale session
	 * never evicts a newer one for the same id.
	 */
	private final Map<UUID, BackpackSession> open = new HashMap<>();
	/**
	 * Contents of a failed write, keyed by backpack id; while an id is here, open refuses it and
	 * tick keeps retrying the write.
	 */
	private final Map<UUID, ItemStack[]> pending = new HashMap<>();
	/**
	 * ChestSort's setUnsortable method, found by reflection; stays null when ChestSort is not
	 * enabled.
	 */
	private Method chestSortUnsortable;

	BackpackManager(WearableBackpacksModule plugin, BackpackItems items, BackpackStore store) {
		this.plugin = plugin;
		this.items = items;
		this.store = store;
		// If ChestSort is enabled but its API cannot be found, construction fails rather than
		// opening backpacks without the unsortable marker.
		if (Bukkit.getPluginManager().isPluginEnabled("ChestSort")) {
			try {
				Class<?> api = Class.forName("de.jeff_media.chestsort.api.ChestSortAPI", true,
						Bukkit.getPluginManager().getPlugin("ChestSort").getClass().getClassLoader());
				chestSortUnsortable = api.getMethod("setUnsortable", Inventory.class);
			} catch (ReflectiveOperationException failure) {
				throw new IllegalStateException("ChestSort API 不兼容，已停止背包加载以保护分页物品", failure);
			}
		}
	}

	public void open(Player player, int playerSlot) {
		if (!player.hasPermission("wearablebackpacks.use")) {
			message(player, "你没有使用背包的权限。");
			return;
		}
		// A player already viewing a backpack cannot open another one on top of it.
		if (player.getOpenInventory().getTopInventory().getHolder() instanceof BackpackSession) return;
		ItemStack backpack = player.getInventory().getItem(playerSlot);
		// Only a single backpack item counts; a stacked backpack is rejected.
		if (!items.isBackpack(backpack) || backpack.getAmount() != 1) {
			message(player, "请装备或手持一个背包。");
			return;
		}
		try {
			// upgrade may change the stack, so it is written back to the player's slot.
			if (items.upgrade(backpack)) player.getInventory().setItem(playerSlot, backpack);
			UUID id = items.id(backpack);
			// An untagged backpack gets a new id, and create writes an empty file before the item
			// is tagged; create fails if that file already exists.
			if (id == null) { id = UUID.randomUUID(); store.create(id); items.assign(backpack, id); player.getInventory().setItem(playerSlot, backpack); }
			if (open.containsKey(id)) { message(player, "这个背包已经被打开，请先关闭原窗口。"); return; }
			if (pending.containsKey(id)) { message(player, "这个背包的保存尚未成功，暂时锁定；请联系管理员查看日志。"); return; }
			byte[][] encoded = store.load(id);
			// Slots stored with zero length load as null, so the array always holds exactly 100
			// entries.
			ItemStack[] contents = new ItemStack[100];
			for (int slot = 0; slot < contents.length; slot++) contents[slot] = encoded[slot] == null ? null : ItemStack.deserializeBytes(encoded[slot]);
			BackpackSession session = new BackpackSession(id, player.getUniqueId(), contents);
			// Slots 0-49 show one page of items and slots 50-53 hold the controls drawn by render.
			session.inventory = Bukkit.createInventory(session, 54, Component.text("旅行背包 · 100 格", NamedTextColor.DARK_GREEN));
			// setUnsortable is static, so it is invoked with a null receiver.
			if (chestSortUnsortable != null) chestSortUnsortable.invoke(null, session.inventory);
			render(session);
			open.put(id, session);
			player.openInventory(session.inventory);
			// If the window did not become the player's top inventory, the lock is released so the
			// backpack is not left open without a window.
			if (player.getOpenInventory().getTopInventory() != session.inventory) open.remove(id, session);
		} catch (IOException | ReflectiveOperationException | RuntimeException failure) {
			plugin.getLogger().log(Level.SEVERE, "背包打开失败（保留原数据）", failure);
			message(player, "背包数据无法读取，已保留原文件。请联系管理员查看日志。");
		}
	}

	public int find(Player player) {
		//Chestplate slot, main hand, then off hand.
		for (int slot : new int[]{38, player.getInventory().getHeldItemSlot(), 40}) {
			if (items.isBackpack(player.getInventory().getItem(slot))) return slot;
		}
		return -1;
	}

	/**
	 * Access needs the owning player, a session that is still current, the use permission, and an
	 * inventory item tagged with this id. An item whose id cannot be read is skipped.
	 */
	public boolean accessible(Player player, BackpackSession session) {
		if (!player.getUniqueId().equals(session.player) || open.get(session.id) != session || !player.hasPermission("wearablebackpacks.use")) return false;
		for (ItemStack item : player.getInventory().getContents()) {
			try { if (session.id.equals(items.id(item))) return true; } catch (IllegalArgumentException ignored) { }
		}
		return false;
	}

	public void changed(BackpackSession session) {
		if (open.get(session.id) != session) return;
		session.capture();
		save(session);
		// The info book is refreshed even when the save failed, since its count comes from the
		// captured contents.
		session.inventory.setItem(51, info(session));
	}

	/**
	 * Only pages 0 and 1 exist: from page 1, direction +1 gives 2 and is ignored. The page also
	 * stays put when its save fails.
	 */
	public void page(BackpackSession session, int direction) {
		int next = session.page + direction;
		if (next < 0 || next > 1 || !saveCurrent(session)) return;
		session.page = next;
		render(session);
	}

	public void close(BackpackSession session) {
		if (open.get(session.id) != session) return;
		saveCurrent(session);
		//Release the direct-edit lock even if the settling write failed.
		//The last loadable file remains protected by atomic replacement; pending recovers it.
		open.remove(session.id, session);
	}

	public void tick() {
		//Close sessions whose player is gone or no longer carries the backpack.
		for (BackpackSession session : open.values().toArray(BackpackSession[]::new)) {
			Player player = Bukkit.getPlayer(session.player);
			if (player == null || !accessible(player, session)) {
				// With no window left to close, the session is closed directly. Otherwise the
				// player's window is closed instead.
				if (player == null || player.getOpenInventory().getTopInventory() != session.inventory) close(session);
				else player.closeInventory();
			}
		}
		//Retry writes left pending by a failed save.
		for (Map.Entry<UUID, ItemStack[]> entry : Map.copyOf(pending).entrySet()) {
			try { persist(entry.getKey(), entry.getValue()); pending.remove(entry.getKey()); BackpackSession session = open.get(entry.getKey()); if (session != null) session.saveFailed = false; }
			catch (IOException | RuntimeException ignored) { }
		}
	}

	public void shutdown() {
		for (BackpackSession session : open.values().toArray(BackpackSession[]::new)) {
			Player player = Bukkit.getPlayer(session.player);
			// Players viewing a backpack have their window closed, and the rest are closed
			// directly. tick then makes a final retry of pending writes.
			if (player != null && player.getOpenInventory().getTopInventory() == session.inventory) player.closeInventory(); else close(session);
		}
		tick();
		if (!pending.isEmpty()) plugin.getLogger().severe("仍有 " + pending.size() + " 个背包未能保存。请勿在磁盘故障时继续运行服务器！");
	}

	private boolean saveCurrent(BackpackSession session) {
		session.capture();
		return save(session);
	}

	private boolean save(BackpackSession session) {
		try { persist(session.id, session.contents); pending.remove(session.id); session.saveFailed = false; return true; }
		catch (IOException | RuntimeException failure) {
			// The array is cloned so later captures into the session do not change the queued
			// data.
			pending.put(session.id, session.contents.clone());
			// Only the first failure in a row is logged and told to the player.
			if (!session.saveFailed) {
				plugin.getLogger().log(Level.SEVERE, "背包保存失败：" + session.id, failure);
				Player player = Bukkit.getPlayer(session.player);
				if (player != null) message(player, "保存失败，背包暂时锁定并自动重试。请联系管理员检查磁盘。");
			}
			session.saveFailed = true;
			return false;
		}
	}

	private void persist(UUID id, ItemStack[] contents) throws IOException {
		byte[][] encoded = new byte[100][];
		// Empty stacks stay null and are stored with zero length.
		for (int slot = 0; slot < encoded.length; slot++) if (!BackpackItems.empty(contents[slot])) encoded[slot] = contents[slot].serializeAsBytes();
		store.save(id, encoded);
	}

	private void render(BackpackSession session) {
		for (int slot = 0; slot < 50; slot++) {
			ItemStack item = session.contents[PageLayout.index(session.page, slot)];
			// Clones keep edits in the chest separate from contents until capture copies them
			// back.
			session.inventory.setItem(slot, item == null ? null : item.clone());
		}
		session.inventory.setItem(50, button(Material.ARROW, "上一页"));
		session.inventory.setItem(51, info(session));
		session.inventory.setItem(52, button(Material.ARROW, "下一页"));
		session.inventory.setItem(53, button(Material.BARRIER, "关闭背包"));
	}

	private ItemStack info(BackpackSession session) {
		int used = 0;
		// Counts all 100 slots across both pages, so page 2 shows, for example, "第 2/2 页 · 已用
		// 37/100 格".
		for (ItemStack item : session.contents) if (!BackpackItems.empty(item)) used++;
		return button(Material.BOOK, "第 " + (session.page + 1) + "/2 页 · 已用 " + used + "/100 格");
	}

	private static ItemStack button(Material material, String name) {
		ItemStack item = new ItemStack(material);
		item.editMeta(meta -> meta.displayName(Component.text(name, NamedTextColor.YELLOW)));
		return item;
	}

	static void message(Player player, String text) { player.sendMessage(Component.text(text, NamedTextColor.YELLOW)); }
}
