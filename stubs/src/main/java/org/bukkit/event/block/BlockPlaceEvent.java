// Part of the stand-in for the Paper server: a player places a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Holds every placement detail in final fields; canBuild is fixed at construction, whereas Bukkit
 * lets listeners change it with setBuild.
 */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final BlockState replaced;
    private final Block against;
    private final ItemStack itemInHand;
    private final Player player;
    private final boolean canBuild;
    private final EquipmentSlot hand;
    private boolean cancelled;

    public BlockPlaceEvent(Block placed, BlockState replaced, Block against, ItemStack itemInHand,
            Player player, boolean canBuild, EquipmentSlot hand) {
        super(placed);
        this.replaced = replaced;
        this.against = against;
        this.itemInHand = itemInHand;
        this.player = player;
        this.canBuild = canBuild;
        this.hand = hand;
    }

    public Block getBlockPlaced() { return getBlock(); }
    public BlockState getBlockReplacedState() { return replaced; }
    public Block getBlockAgainst() { return against; }
    public ItemStack getItemInHand() { return itemInHand; }
    public Player getPlayer() { return player; }
    public boolean canBuild() { return canBuild; }
    public EquipmentSlot getHand() { return hand; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
