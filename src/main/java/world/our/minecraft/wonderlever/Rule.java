/*
 * Toggleable rules with display labels; next() cycles in declaration order, wrapping from
 * VILLAGER_SLEEP to WATER.
 */
package world.our.minecraft.wonderlever;

public enum Rule {
  WATER("水流动"), LAVA("岩浆流动"), MAGMA_DAMAGE("岩浆块伤害玩家"), VILLAGER_SLEEP("村民睡床");

  private final String label;

  Rule(String label) {
    this.label = label;
  }

  public String label() {
    return label;
  }

  public Rule next() {
    var values = values();
    return values[(ordinal() + 1) % values.length];
  }
}
