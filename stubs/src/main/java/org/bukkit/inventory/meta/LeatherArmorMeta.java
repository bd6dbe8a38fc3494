// Part of the stand-in for the Paper server: meta of dyeable leather armour.
package org.bukkit.inventory.meta;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import org.bukkit.Color;

public class LeatherArmorMeta extends ItemMeta {
    private Color color;

    /**
     * A null colour is stored as no colour here, whereas Paper treats null as the default leather
     * colour.
     */
    public void setColor(Color color) { this.color = color; }
    @Override public LeatherArmorMeta clone() { return (LeatherArmorMeta) super.clone(); }
    @Override
    protected void writeMore(DataOutput out) throws IOException { out.writeInt(color == null ? -1 : color.asRGB()); }

    @Override
    protected void readMore(DataInput in) throws IOException {
        int rgb = in.readInt();
        color = rgb < 0 ? null : Color.fromRGB(rgb);
    }
}
