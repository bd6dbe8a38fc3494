/*
 * Shows a 36-slot chest menu for the Builder Gun held in the player's current hotbar slot and
 * turns clicks in it into changes to the gun's stored load: rounds, a grass flag, single or burst
 * fire, and house style. open builds a Menu that records the player, the hotbar slot and the gun's
 * id, then draws it. Every click first checks that the same gun still sits in that slot. Each
 * accepted change goes through commit, which writes the new load back onto the gun and redraws the
 * whole menu from it, so the icons always mirror the gun's data.
 */
package world.our.minecraft.housebuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** A dedicated player interface for changing a Builder Gun's persistent state. */
final class BuilderWorkbench implements Listener {
    /**
     * Raw slot indices in the top inventory; clicks there report the same index as getRawSlot,
     * which is how handleSlot matches them.
     */
    static final int AMMO_SLOT = 11;
    static final int GRASS_SLOT = 14;
    static final int SINGLE_SLOT = 16;
    static final int BURST_SLOT = 25;

    /**
     * Maps a raw slot to the style its button selects; refresh draws these buttons and handleSlot
     * looks clicks up here.
     */
    private static final Map<Integer, HouseStyle> STYLES = Map.of(
            28, HouseStyle.CLASSIC,
            30, HouseStyle.SPRUCE_CABIN,
            32, HouseStyle.CHERRY_TEAHOUSE,
            34, HouseStyle.TIMBER_MANOR
    );

    private final BuilderItems items;

    BuilderWorkbench(BuilderItems items) {
        this.items = items;
    }

    /**
     * The menu binds to whatever hotbar slot is selected now, so the gun must stay in that slot
     * while the menu is open.
     */
    Menu open(Player player, BuilderItems.Load load) {
        Menu menu = new Menu(player.getUniqueId(), player.getInventory().getHeldItemSlot(), load.id());
        refresh(menu, load);
        player.openInventory(menu.inventory);
        return menu;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        // The holder check is the only way a view is recognised as this menu; any other inventory
        // is left alone.
        if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu)) return;
        // A click from anyone other than the owner is cancelled, so only the owner can change the
        // gun.
        if (!(event.getWhoClicked() instanceof Player player) || !player.getUniqueId().equals(menu.player)) {
            event.setCancelled(true);
            return;
        }

        // Rereading the gun on every click means a gun moved away or replaced by another gun
        // (different id) freezes the menu rather than writing to the wrong item.
        ItemStack gun = player.getInventory().getItem(menu.hotbarSlot);
        BuilderItems.Load load = items.read(gun);
        if (load == null || !load.id().equals(menu.gun)) {
            event.setCancelled(true);
            return;
        }

        // Number keys, offhand swap, collect-to-cursor and clicks on the gun's own hotbar slot
        // could move the gun or lift icons out of the menu, so they are refused outright.
        if (event.getAction() == InventoryAction.COLLECT_TO_CURSOR
                || event.getClick() == ClickType.NUMBER_KEY
                || event.getClick() == ClickType.SWAP_OFFHAND
                || (event.getClickedInventory() == event.getView().getBottomInventory()
                    && event.getSlot() == menu.hotbarSlot)) {
            event.setCancelled(true);
            return;
        }

        // Menu slots hold only icons, so every click on them is cancelled and only plain left or
        // right clicks, or shift-left on loaded ammo, change state.
        if (event.getClickedInventory() == menu.inventory) {
            event.setCancelled(true);
            if (event.getClick() == ClickType.LEFT || event.getClick() == ClickType.RIGHT) {
                handleSlot(event, player, menu, gun, load);
            } else if (event.getRawSlot() == AMMO_SLOT && event.getClick() == ClickType.SHIFT_LEFT
                    && empty(event.getCursor()) && load.rounds() > 0) {
                // Shift-left on the ammo slot with an empty cursor moves all rounds into the
                // player's inventory.
                unloadToInventory(player, menu, gun, load);
            }
        } else if (event.isShiftClick()) {
            // Shift-clicks in the player's own inventory would otherwise push items into the menu;
            // they are cancelled and treated as loading instead. Plain clicks there stay normal.
            event.setCancelled(true);
            loadFromInventory(event, player, menu, gun, load);
        }
    }

    /**
     * Drags over any slot are always cancelled, since a drag could drop items into the menu.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof Menu) event.setCancelled(true);
    }

    private void handleSlot(InventoryClickEvent event, Player player, Menu menu,
                            ItemStack gun, BuilderItems.Load load) {
        int slot = event.getRawSlot();
        // The fire-mode buttons work whatever is on the cursor; burst is true only for the burst
        // slot.
        if (slot == SINGLE_SLOT || slot == BURST_SLOT) {
            commit(player, menu, gun, load.withBurst(slot == BURST_SLOT));
            return;
        }

        HouseStyle style = STYLES.get(slot);
        if (style != null) {
            commit(player, menu, gun, load.withStyle(style));
            return;
        }

        // With an empty cursor, the ammo and grass slots give items out instead of taking them in.
        ItemStack cursor = event.getCursor();
        if (empty(cursor)) {
            if (slot == AMMO_SLOT && load.rounds() > 0) {
                if (event.getClick() == ClickType.LEFT) {
                    // Left click cycles through the numbered styles; right click takes half the rounds.
                    commit(player, menu, gun, load.withStyle(load.style().nextNumbered()));
                } else {
                    // Right click takes half, rounded up: 5 rounds gives 3 to the cursor and
                    // leaves 2; 1 round gives 1 and leaves 0.
                    int withdrawn = (load.rounds() + 1) / 2;
                    commit(player, menu, gun, load.withRounds(load.rounds() - withdrawn));
                    event.getView().setCursor(items.ammunition(withdrawn));
                }
            } else if (slot == GRASS_SLOT && load.grass()) {
                // The grass block is handed back as a plain new stack, matching what transferable
                // accepts when it is put in again.
                commit(player, menu, gun, load.withGrass(false));
                event.getView().setCursor(new ItemStack(Material.GRASS_BLOCK));
            }
            return;
        }

        // Right click offers one item and left click offers the whole cursor stack; transferable
        // then caps the amount.
        int requested = event.getClick() == ClickType.RIGHT ? 1 : cursor.getAmount();
        int accepted = transferable(slot, cursor, load, requested);
        if (accepted == 0) return;
        // Commit happens before the cursor is shrunk, so the gun's load is written before the
        // items leave the cursor.
        commit(player, menu, gun, loaded(slot, load, accepted));
        event.getView().setCursor(remainder(cursor, accepted));
    }

    private void unloadToInventory(Player player, Menu menu, ItemStack gun, BuilderItems.Load load) {
        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(
                items.ammunition(load.rounds()));
        // addItem returns what did not fit; that count stays loaded. With 20 rounds and 5 left
        // over, the gun keeps 5. If nothing fit, nothing is written.
        int remaining = leftover.values().stream().mapToInt(ItemStack::getAmount).sum();
        if (remaining == load.rounds()) return;
        commit(player, menu, gun, load.withRounds(remaining));
    }

    private void loadFromInventory(InventoryClickEvent event, Player player, Menu menu,
                                   ItemStack gun, BuilderItems.Load load) {
        // Only stacks from the player's own inventory are loaded.
        if (event.getClickedInventory() != event.getView().getBottomInventory()) return;
        ItemStack stack = event.getCurrentItem();
        if (empty(stack)) return;
        // Any non-ammo stack is checked against the grass slot, where transferable rejects all but
        // a plain grass block.
        int slot = items.isAmmunition(stack) ? AMMO_SLOT : GRASS_SLOT;
        int accepted = transferable(slot, stack, load, stack.getAmount());
        if (accepted == 0) return;
        commit(player, menu, gun, loaded(slot, load, accepted));
        event.setCurrentItem(remainder(stack, accepted));
    }

    /**
     * Returns how many items the slot can take, or 0 to refuse. Ammo fills up to 64 rounds: 60
     * loaded plus a stack of 10 accepts 4. Grass takes exactly one, only when none is loaded and
     * the block has no item meta.
     */
    private int transferable(int slot, ItemStack stack, BuilderItems.Load load, int requested) {
        if (slot == AMMO_SLOT && items.isAmmunition(stack)) return Math.min(requested, BuilderItems.CAPACITY - load.rounds());
        if (slot == GRASS_SLOT && !load.grass() && stack.getType() == Material.GRASS_BLOCK && !stack.hasItemMeta())
            return 1;
        return 0;
    }

    /**
     * Callers pass only AMMO_SLOT or GRASS_SLOT with a count above 0, so any other slot means
     * grass.
     */
    private BuilderItems.Load loaded(int slot, BuilderItems.Load load, int count) {
        return slot == AMMO_SLOT ? load.withRounds(load.rounds() + count) : load.withGrass(true);
    }

    /**
     * Every state change goes through here so the item in the hotbar slot and the icons never
     * disagree.
     */
    private void commit(Player player, Menu menu, ItemStack gun, BuilderItems.Load load) {
        player.getInventory().setItem(menu.hotbarSlot, items.write(gun, load));
        refresh(menu, load);
    }

    private void refresh(Menu menu, BuilderItems.Load load) {
        Inventory inventory = menu.inventory;
        ItemStack filler = icon(Material.GRAY_STAINED_GLASS_PANE, " ", NamedTextColor.GRAY);
        // Filling every slot first clears icons left over from the previous state before the live
        // slots are drawn on top.
        for (int slot = 0; slot < inventory.getSize(); slot++) inventory.setItem(slot, filler);

        // Lighter 3x3 block of panes in columns 1-3 of the first three rows.
        ItemStack preview = icon(Material.LIGHT_GRAY_STAINED_GLASS_PANE, " ", NamedTextColor.GRAY);
        for (int row = 0; row < 3; row++) {
            for (int column = 1; column <= 3; column++) inventory.setItem(row * 9 + column, preview);
        }

        // An empty gun shows a pane prompt; a loaded one shows ammunition whose stack size is the
        // round count.
        inventory.setItem(AMMO_SLOT, load.rounds() == 0
                ? icon(Material.YELLOW_STAINED_GLASS_PANE, "建造弹 · 点击装入", NamedTextColor.YELLOW)
                : loadedAmmoIcon(load));
        inventory.setItem(GRASS_SLOT, load.grass()
                ? new ItemStack(Material.GRASS_BLOCK)
                : icon(Material.BROWN_STAINED_GLASS_PANE, "草块格 · 可选，铺在门口", NamedTextColor.GREEN));
        inventory.setItem(SINGLE_SLOT, button("单发 · 点一下发一颗", !load.burst()));
        inventory.setItem(BURST_SLOT, button("连发 · 点一下连发三颗", load.burst()));

        // The selected style is found by identity, so exactly one button gets the tick.
        STYLES.forEach((slot, style) -> inventory.setItem(slot, styleButton(style, load.style() == style)));
    }

    /**
     * Uses ammunition(rounds) for the look and amount, then replaces its name and lore with the
     * current style and usage hints.
     */
    private ItemStack loadedAmmoIcon(BuilderItems.Load load) {
        ItemStack icon = items.ammunition(load.rounds());
        HouseStyle style = load.style();
        icon.editMeta(meta -> {
            meta.displayName(BuilderItems.text("建造弹 · " + style.roundLabel(), NamedTextColor.GREEN));
            meta.lore(List.of(
                    BuilderItems.text(style.title + " · " + style.footprint(), NamedTextColor.YELLOW),
                    BuilderItems.text("光标为空时左键切换 1 → 2 → 3", NamedTextColor.GRAY),
                    BuilderItems.text("右键取一半 · Shift＋左键快速取出", NamedTextColor.GRAY)
            ));
        });
        return icon;
    }

    private static ItemStack styleButton(HouseStyle style, boolean selected) {
        ItemStack item = icon(style.icon,
                style.numberedTitle() + " · " + style.footprint() + (selected ? " ✓" : ""),
                selected ? NamedTextColor.GREEN : NamedTextColor.WHITE);
        item.lore(List.of(
                BuilderItems.text(style.detail, NamedTextColor.GRAY),
                BuilderItems.text("净空 " + style.height + " 格", NamedTextColor.GRAY)
        ));
        return item;
    }

    /**
     * Selected buttons swap to lime concrete with a tick and green text, so single and burst
     * always show opposite states.
     */
    private static ItemStack button(String title, boolean selected) {
        return icon(selected ? Material.LIME_CONCRETE : Material.WHITE_CONCRETE,
                selected ? title + " ✓" : title, selected ? NamedTextColor.GREEN : NamedTextColor.WHITE);
    }

    private static ItemStack icon(Material material, String title, NamedTextColor color) {
        ItemStack item = new ItemStack(material);
        item.editMeta(meta -> meta.displayName(BuilderItems.text(title, color)));
        return item;
    }

    /**
     * Null and empty stacks both count as an empty cursor or slot.
     */
    private static boolean empty(ItemStack item) {
        return item == null || item.isEmpty();
    }

    /**
     * Returns what is left after removing items without changing the original: a stack of 10 less
     * 4 gives a copy of 6, and removing all 10 gives an empty stack.
     */
    private static ItemStack remainder(ItemStack stack, int removed) {
        if (stack.getAmount() == removed) return ItemStack.empty();
        ItemStack copy = stack.clone();
        copy.setAmount(stack.getAmount() - removed);
        return copy;
    }

    /**
     * Serves as the inventory holder, which lets onClick and onDrag recognise the view and read
     * its owner, hotbar slot and gun id.
     */
    static final class Menu implements InventoryHolder {
        final UUID player;
        final int hotbarSlot;
        final UUID gun;
        final Inventory inventory;

        Menu(UUID player, int hotbarSlot, UUID gun) {
            this.player = player;
            this.hotbarSlot = hotbarSlot;
            this.gun = gun;
            // Passing this as holder ties the inventory to the Menu; 36 slots gives four rows,
            // which fits the highest style slot, 34.
            this.inventory = Bukkit.createInventory(this, 36,
                    Component.text("造屋机枪 · 装弹工作台"));
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
