// Part of the stand-in for the Paper server: a player clicks air or a block (once per hand).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clicked;
    private final BlockFace face;
    private final EquipmentSlot hand;
    private Event.Result useBlock;
    private Event.Result useItem = Event.Result.DEFAULT;

    // A click on air starts with the block use denied, so it counts as cancelled.
    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clicked, BlockFace face,
            EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.item = item;
        this.clicked = clicked;
        this.face = face;
        this.hand = hand;
        this.useBlock = clicked == null ? Event.Result.DENY : Event.Result.DEFAULT;
    }

    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clicked; }
    public BlockFace getBlockFace() { return face; }
    public EquipmentSlot getHand() { return hand; }
    public Event.Result useInteractedBlock() { return useBlock; }
    public void setUseInteractedBlock(Event.Result result) { this.useBlock = result; }
    public Event.Result useItemInHand() { return useItem; }
    public void setUseItemInHand(Event.Result result) { this.useItem = result; }

    // Cancelled means the block use is denied; cancelling denies both uses.
    public boolean isCancelled() { return useBlock == Event.Result.DENY; }

    public void setCancelled(boolean cancel) {
        useBlock = cancel ? Event.Result.DENY : Event.Result.DEFAULT;
        useItem = cancel ? Event.Result.DENY : Event.Result.DEFAULT;
    }
}
