/*
 * One registered password door. Salt and hash are Base64 text from PinHasher and are both null
 * until a PIN is set. Doors placed from the crafted item are crafted and have no pillars; rows
 * without the crafted flag, such as doors imported from the old PasswordDoor plugin, are pillar
 * doors whose iron blocks left and right of both halves belong to the door.
 */
package world.our.minecraft.passworddoor;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Door;

final class DoorEntry {
    final DoorKey key;
    final UUID owner;
    String salt;
    String hash;
    private final boolean crafted;

    DoorEntry(DoorKey key, UUID owner, String salt, String hash, boolean crafted) {
        this.key = key;
        this.owner = owner;
        this.salt = salt;
        this.hash = hash;
        this.crafted = crafted;
    }

    boolean hasPin() {
        return salt != null && hash != null;
    }

    boolean isCrafted() {
        return crafted;
    }

    /**
     * Either half: the lower half at the key or the upper half one block above it.
     */
    boolean isDoor(Block block) {
        DoorKey at = DoorKey.at(block);
        return at.equals(key) || at.equals(key.relative(0, 1, 0));
    }

    boolean isSupport(Block block) {
        return DoorKey.at(block).equals(key.relative(0, -1, 0));
    }

    /**
     * An iron block beside either half, to the left or right of the facing. The facing is read
     * from the lower half, so nothing counts as a pillar while that chunk is unloaded.
     */
    boolean isPillar(Block block) {
        if (crafted || block.getType() != Material.IRON_BLOCK) {
            return false;
        }
        Block lower = key.block();
        if (lower == null || !(lower.getBlockData() instanceof Door door)) {
            return false;
        }
        BlockFace facing = door.getFacing();
        DoorKey at = DoorKey.at(block);
        for (int side = -1; side <= 1; side += 2) {
            for (int dy = 0; dy <= 1; dy++) {
                // (-modZ, modX) is the facing turned clockwise, and its negation anticlockwise.
                if (at.equals(key.relative(-side * facing.getModZ(), dy, side * facing.getModX()))) {
                    return true;
                }
            }
        }
        return false;
    }
}
