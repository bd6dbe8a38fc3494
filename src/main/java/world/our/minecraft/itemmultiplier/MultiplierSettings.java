/*
 * Immutable snapshot of the multiplier configuration. It is built from the plugin's config, with
 * each number forced into a fixed range so callers can use the values without checking them.
 */
package world.our.minecraft.itemmultiplier;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

record MultiplierSettings(
        int multiplier,
        long scanPeriodTicks,
        double inputDistance,
        double inputRadius,
        double outputDistance,
        int pickupDelayTicks,
        Set<Material> blockedMaterials) {

    static MultiplierSettings from(ItemMultiplierModule plugin) {
        FileConfiguration config = plugin.getConfig();
        // Out-of-range values are clamped, not rejected: a multiplier of 1 becomes 2 and 100
        // becomes 64, which also meets StackMultiplier's minimum of 2.
        int multiplier = clamp(config.getInt("multiplier", 2), 2, 64);
        long scanPeriod = clamp(config.getLong("scan-period-ticks", 2L), 1L, 20L);
        double inputDistance = clamp(config.getDouble("input-distance", 0.85d), 0.55d, 1.5d);
        double inputRadius = clamp(config.getDouble("input-radius", 0.55d), 0.2d, 1.25d);
        double outputDistance = clamp(config.getDouble("output-distance", 0.9d), 0.55d, 1.5d);
        int pickupDelay = clamp(config.getInt("pickup-delay-ticks", 8), 0, 100);

        Set<Material> blocked = EnumSet.noneOf(Material.class);
        for (String configured : config.getStringList("blocked-materials")) {
            // Names are trimmed and upper-cased before matching; unknown names and air are logged
            // and skipped rather than failing the load.
            Material material = Material.matchMaterial(configured.trim().toUpperCase(Locale.ROOT));
            if (material == null || material.isAir()) {
                plugin.getLogger().warning("忽略未知的 blocked-materials 项：" + configured);
                continue;
            }
            blocked.add(material);
        }

        // The blocked set is copied into an unmodifiable set, so the record can't be changed
        // through it.
        return new MultiplierSettings(multiplier, scanPeriod, inputDistance, inputRadius,
                outputDistance, pickupDelay, Set.copyOf(blocked));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
