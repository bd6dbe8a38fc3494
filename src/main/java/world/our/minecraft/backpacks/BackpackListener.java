/*
 * Turns Bukkit events into backpack behaviour. A backpack opens from the hand, from the worn chest
 * slot, or by sneaking with the swap-hands key. The handlers guard the view of an open
 * BackpackSession and keep backpacks out of crafting, anvils, smithing and grindstones, except for
 * the repair recipe. Opening the worn backpack and navigation clicks are deferred to the next tick
 * and re-checked there. Permitted edits inside a session are left to vanilla and reported to
 * BackpackManager.changed one tick later, with at most one pending call per session. Vanilla
 * durability loss is replaced by BackpackItems.wear.
 */
package world.our.minecraft.backpacks;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Keyed;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class BackpackListener implements Listener {
    private final WearableBackpacksModule plugin;
    private final BackpackItems items;
    private final BackpackManager manager;
    private final BackpackRecipes recipes;
    /**
     * Sessions with a changed call already queued; an entry is removed when its task runs.
     */
    private final Set<BackpackSession> scheduled = new HashSet<>();

    BackpackListener(WearableBackpacksModule plugin, BackpackItems items, BackpackManager manager, BackpackRecipes recipes) {
        this.plugin = plugin;
        this.items = items;
        this.manager = manager;
        this.recipes = recipes;
    }

    /**
     * Because cancelled events are not ignored, a right-click can still open the backpack after an
     * earlier handler has cancelled it.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void interact(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        if (!items.isBackpack(event.getItem())) {
            return;
        }
        // Cancelling keeps the normal use of the item from happening alongside the open.
        event.setCancelled(true);
        // Inventory slot 40 is the off-hand; otherwise the selected hotbar slot, 0 to 8, is
        // passed.
        var slot = event.getHand() == EquipmentSlot.OFF_HAND ? 40 : event.getPlayer().getInventory().getHeldItemSlot();
        manager.open(event.getPlayer(), slot);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void click(InventoryClickEvent event) {
        // Matches a plain right-click on the worn chest slot (38) of the player's own inventory
        // screen, with an empty cursor and a single backpack.
        if (event.getWhoClicked() instanceof Player player
                && event.getView().getType() == InventoryType.CRAFTING
                && event.getClickedInventory() == event.getView().getBottomInventory()
                && event.getSlot() == 38
                && event.getClick() == ClickType.RIGHT
                && BackpackItems.empty(event.getCursor())
                && items.isBackpack(event.getCurrentItem())
                && event.getCurrentItem().getAmount() == 1) {
            event.setCancelled(true);
            // The open waits until the click event is over, and openWornLater re-checks the state
            // before opening.
            openWornLater(player, event.getCurrentItem());
            return;
        }

        if (event.getView().getTopInventory().getHolder() instanceof BackpackSession session
                && event.getWhoClicked() instanceof Player player) {
            // If the player may no longer use the session, or its last save failed, every click is
            // cancelled, which freezes the contents.
            if (!manager.accessible(player, session) || session.saveFailed) {
                event.setCancelled(true);
                return;
            }

            var raw = event.getRawSlot();
            // Creative, middle and double clicks are refused outright; these can copy items or
            // gather matching stacks from both inventories.
            if (event instanceof InventoryCreativeEvent || event.getClick() == ClickType.MIDDLE || event.getClick() == ClickType.DOUBLE_CLICK) {
                event.setCancelled(true);
                return;
            }

            // Raw slots 50-53 are the navigation row of the backpack view.
            if (raw >= 50 && raw < 54) {
                event.setCancelled(true);
                if (event.getClick() != ClickType.LEFT && event.getClick() != ClickType.RIGHT) {
                    return;
                }
                // The page change or close runs next tick, and only if the player is still looking
                // at this session's inventory. Raw 50 pages back, 52 pages forward, 53 closes and
                // 51 does nothing.
                plugin.getServer().getScheduler().runTask(plugin.owner(), () -> {
                    if (player.getOpenInventory().getTopInventory() != session.inventory) {
                        return;
                    }
                    switch (raw) {
                        case 50 -> manager.page(session, -1);
                        case 52 -> manager.page(session, 1);
                        case 53 -> player.closeInventory();
                        default -> {
                        }
                    }
                });
                return;
            }

            // A number-key click swaps with a hotbar slot and a swap-offhand click swaps with the
            // off-hand. Those stacks can also enter the view, so they are checked too.
            var hotbar = event.getClick() == ClickType.NUMBER_KEY && event.getHotbarButton() >= 0
                    ? player.getInventory().getItem(event.getHotbarButton())
                    : null;
            var offhand = event.getClick() == ClickType.SWAP_OFFHAND
                    ? player.getInventory().getItemInOffHand()
                    : null;
            // A click is blocked if any stack involved is or holds a backpack. This applies to
            // clicks in the player's own inventory while the view is open.
            if (items.containsBackpack(event.getCurrentItem()) || items.containsBackpack(event.getCursor()) || items.containsBackpack(hotbar) || items.containsBackpack(offhand)) {
                event.setCancelled(true);
                BackpackManager.message(player, "请先关闭背包再移动它；背包不能套背包。");
                return;
            }

            // Shift-clicks from raw slot 54 upward are handled here instead of by vanilla. The
            // stack is inserted into the session inventory, and the clicked slot is set to what
            // InventoryTransfer.insert returns.
            if (event.isShiftClick() && raw >= 54 && event.getClickedInventory() != null) {
                event.setCancelled(true);
                var source = event.getCurrentItem();
                if (!BackpackItems.empty(source)) {
                    event.getClickedInventory().setItem(event.getSlot(), InventoryTransfer.insert(session.inventory, source));
                    later(session);
                }
                return;
            }

            // Every other permitted click is left to vanilla and reported after it completes.
            later(session);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void drag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof BackpackSession session
                && event.getWhoClicked() instanceof Player player) {
            // A drag is refused if access is lost, a save failed, the dragged stack holds a
            // backpack, or any covered slot falls in the navigation row.
            if (!manager.accessible(player, session)
                    || session.saveFailed
                    || items.containsBackpack(event.getOldCursor())
                    || event.getRawSlots().stream().anyMatch(slot -> slot >= 50 && slot < 54)) {
                event.setCancelled(true);
                return;
            }
            later(session);
        }
    }

    /**
     * MONITOR priority only observes, so the session closes after every other handler has seen the
     * event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void close(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof BackpackSession session) {
            manager.close(session);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void swap(PlayerSwapHandItemsEvent event) {
        var player = event.getPlayer();
        var worn = player.getInventory().getChestplate();
        // Sneaking plus the swap-hands key opens the worn backpack. This only happens when no
        // other inventory is open, which the CRAFTING view type indicates.
        if (player.isSneaking() && player.getOpenInventory().getType() == InventoryType.CRAFTING && items.isBackpack(worn) && worn.getAmount() == 1) {
            event.setCancelled(true);
            openWornLater(player, worn);
            return;
        }

        // While a session is open, swapping a backpack between hands is blocked.
        if (event.getPlayer().getOpenInventory().getTopInventory().getHolder() instanceof BackpackSession
                && (items.isBackpack(event.getMainHandItem()) || items.isBackpack(event.getOffHandItem()))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void move(InventoryMoveItemEvent event) {
        // Hoppers and other automatic transfers may not move items into or out of a session
        // inventory.
        if (event.getSource().getHolder() instanceof BackpackSession || event.getDestination().getHolder() instanceof BackpackSession) {
            event.setCancelled(true);
        }
    }

    /**
     * LOWEST priority closes an open backpack before handlers at later priorities process the
     * death.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void death(PlayerDeathEvent event) {
        closePlayer(event.getPlayer());
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        closePlayer(event.getPlayer());
    }

    @EventHandler
    public void join(PlayerJoinEvent event) {
        plugin.upgradeInventory(event.getPlayer());
        plugin.discover(event.getPlayer());
    }

    /**
     * Vanilla durability loss on a backpack is always cancelled and replaced by wear, which caps
     * damage at the maximum. A zero or negative amount changes nothing.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void damage(PlayerItemDamageEvent event) {
        if (!items.isBackpack(event.getItem())) {
            return;
        }

        event.setCancelled(true);
        if (event.getDamage() <= 0) {
            return;
        }

        // Whether the item is the worn chestplate is checked before wear, because wear rewrites
        // the meta and isSimilar would no longer match afterwards.
        var chest = event.getPlayer().getInventory().getChestplate();
        var equipped = !BackpackItems.empty(chest) && chest.isSimilar(event.getItem());
        items.wear(event.getItem(), event.getDamage());
        if (equipped) {
            // Writing the updated stack back gives the chest slot the new damage and armor.
            event.getPlayer().getInventory().setChestplate(event.getItem());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void prepareCraft(PrepareItemCraftEvent event) {
        // For the repair recipe, the result is computed from the grid.
        if (event.getRecipe() instanceof Keyed keyed && recipes.repairKey.equals(keyed.getKey())) {
            event.getInventory().setResult(recipes.repairResult(event.getInventory().getMatrix()));
            return;
        }
        // Any other recipe with a backpack in the grid, or a container holding one, produces
        // nothing.
        for (var ingredient : event.getInventory().getMatrix()) {
            if (items.containsBackpack(ingredient)) {
                event.getInventory().setResult(null);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void craft(CraftItemEvent event) {
        // Crafting anything whose result is a backpack needs the permission. The repair checks
        // below still run afterwards.
        if (items.isBackpack(event.getRecipe().getResult()) && !event.getWhoClicked().hasPermission("wearablebackpacks.use")) {
            event.setCancelled(true);
        }
        if (event.getRecipe() instanceof Keyed keyed && recipes.repairKey.equals(keyed.getKey())) {
            // The repair result is recomputed from the grid when it is taken. The take only goes
            // through if it matches the shown result, yields one item, the cursor is empty and the
            // click is a plain left or right click, so shift-clicks and other bulk takes are
            // refused.
            var expected = recipes.repairResult(event.getInventory().getMatrix());
            if (expected == null
                    || !expected.isSimilar(event.getCurrentItem())
                    || event.getCurrentItem().getAmount() != 1
                    || !BackpackItems.empty(event.getCursor())
                    || (event.getClick() != ClickType.LEFT && event.getClick() != ClickType.RIGHT)) {
                event.setCancelled(true);
                if (event.getWhoClicked() instanceof Player player) {
                    BackpackManager.message(player, "修复背包请用空光标普通点击成品；需要中央背包和周围 8 个铁块。");
                }
            }
            return;
        }
        // Repeats the prepareCraft check at the moment a result is taken.
        for (var ingredient : event.getInventory().getMatrix()) {
            if (items.containsBackpack(ingredient)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void anvil(PrepareAnvilEvent event) {
        if (hasIngredient(event.getInventory())) {
            event.setResult(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void smith(PrepareSmithingEvent event) {
        if (hasIngredient(event.getInventory())) {
            event.setResult(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void grind(PrepareGrindstoneEvent event) {
        if (hasIngredient(event.getInventory())) {
            event.setResult(null);
        }
    }

    /**
     * Scans every slot the inventory reports, at any nesting depth.
     */
    private boolean hasIngredient(Inventory inventory) {
        for (var item : inventory.getContents()) {
            if (items.containsBackpack(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a view backed by a session is closed; other open inventories are left as they are.
     */
    private void closePlayer(Player player) {
        if (player.getOpenInventory().getTopInventory().getHolder() instanceof BackpackSession) {
            player.closeInventory();
        }
    }

    /**
     * The clone is a snapshot to compare against next tick. The backpack opens at slot 38 only if
     * the player is still online, on their own inventory screen with an empty cursor, and still
     * wears a similar item.
     */
    private void openWornLater(Player player, ItemStack worn) {
        var expected = worn.clone();
        plugin.getServer().getScheduler().runTask(plugin.owner(), () -> {
            if (player.isOnline()
                    && player.getOpenInventory().getType() == InventoryType.CRAFTING
                    && BackpackItems.empty(player.getOpenInventory().getCursor())
                    && expected.isSimilar(player.getInventory().getChestplate())) {
                manager.open(player, 38);
            }
        });
    }

    /**
     * Queues one manager.changed call for the next tick, after the current event has been applied
     * to the inventory; the scheduled set absorbs further calls before then. The entry is removed
     * before changed runs, so a change made during that call can queue again.
     */
    private void later(BackpackSession session) {
        if (scheduled.add(session)) {
            plugin.getServer().getScheduler().runTask(plugin.owner(), () -> {
                scheduled.remove(session);
                manager.changed(session);
            });
        }
    }
}
