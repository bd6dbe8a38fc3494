// Part of the stand-in for the Paper server: how an item is worn.
package org.bukkit.inventory.meta.components;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.meta.ItemData;

/**
 * Paper declares this as an interface with getters; this stub is a class with setters only and no
 * getters.
 */
public class EquippableComponent implements Cloneable {
    private EquipmentSlot slot;
    private NamespacedKey model;
    private EntityType allowedEntity;
    private boolean damageOnHurt = true;
    private boolean dispensable = true;
    private boolean swappable = true;

    public void setSlot(EquipmentSlot slot) { this.slot = slot; }
    public void setModel(NamespacedKey model) { this.model = model; }
    public void setAllowedEntities(EntityType type) { this.allowedEntity = type; }
    public void setDamageOnHurt(boolean damageOnHurt) { this.damageOnHurt = damageOnHurt; }
    public void setDispensable(boolean dispensable) { this.dispensable = dispensable; }
    public void setSwappable(boolean swappable) { this.swappable = swappable; }

    // Stand-in only: meta hands out copies.
    public EquippableComponent copy() {
        try {
            return (EquippableComponent) clone();
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    // Stand-in only: byte form used by item serialization.
    public void write(DataOutput out) throws IOException {
        out.writeBoolean(slot != null);
        if (slot != null) ItemData.writeConstant(out, slot);
        ItemData.writeKey(out, model);
        out.writeBoolean(allowedEntity != null);
        if (allowedEntity != null) ItemData.writeConstant(out, allowedEntity);
        out.writeBoolean(damageOnHurt);
        out.writeBoolean(dispensable);
        out.writeBoolean(swappable);
    }

    public static EquippableComponent read(DataInput in) throws IOException {
        var component = new EquippableComponent();
        if (in.readBoolean()) component.slot = ItemData.readConstant(in, EquipmentSlot.class);
        component.model = ItemData.readKey(in);
        if (in.readBoolean()) component.allowedEntity = ItemData.readConstant(in, EntityType.class);
        component.damageOnHurt = in.readBoolean();
        component.dispensable = in.readBoolean();
        component.swappable = in.readBoolean();
        return component;
    }
}
