// Part of the stand-in for the Paper server: the custom model data of an item.
package org.bukkit.inventory.meta.components;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CustomModelDataComponent {
    private List<Boolean> flags = List.of();

    public void setFlags(List<Boolean> flags) { this.flags = List.copyOf(flags); }

    // Stand-in only: meta hands out copies.
    public CustomModelDataComponent copy() {
        var copy = new CustomModelDataComponent();
        copy.flags = flags;
        return copy;
    }

    // Stand-in only: byte form used by item serialization.
    public void write(DataOutput out) throws IOException {
        out.writeInt(flags.size());
        for (var flag : flags) out.writeBoolean(flag);
    }

    public static CustomModelDataComponent read(DataInput in) throws IOException {
        var flags = new ArrayList<Boolean>();
        for (int count = in.readInt(); count > 0; count--) flags.add(in.readBoolean());
        var component = new CustomModelDataComponent();
        component.flags = List.copyOf(flags);
        return component;
    }
}
