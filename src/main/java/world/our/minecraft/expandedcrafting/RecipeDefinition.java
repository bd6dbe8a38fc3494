/*
 * Parses the recipes config section into immutable definitions and turns each one into a Bukkit
 * ShapedRecipe. readAll walks the direct child sections, skips any whose enabled flag is false,
 * and passes the rest to read. read checks the id, result, amount, shape and ingredients. Every
 * problem becomes an IllegalArgumentException prefixed with the recipe id by invalid. createRecipe
 * repeats only the checks that depend on a material's item properties, such as its stack limit.
 */
package world.our.minecraft.expandedcrafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;

record RecipeDefinition(String id, Material result, int amount, List<String> shape, Map<Character, Material> ingredients) {
    static List<RecipeDefinition> readAll(ConfigurationSection config) {
        ConfigurationSection recipes = config.getConfigurationSection("recipes");
        // A missing section is an error, but an empty map (recipes: {}) passes and yields an empty
        // list.
        if (recipes == null) {
            throw new IllegalArgumentException("缺少 recipes 配置节；禁用所有配方可使用 recipes: {}");
        }
        List<RecipeDefinition> definitions = new ArrayList<>();
        for (String id : recipes.getKeys(false)) {
            ConfigurationSection section = recipes.getConfigurationSection(id);
            if (section == null) {
                throw new IllegalArgumentException("配方 " + id + " 必须是配置节");
            }
            // enabled defaults to true, so a section without the flag is loaded.
            if (section.getBoolean("enabled", true)) {
                definitions.add(read(id, section));
            }
        }
        return List.copyOf(definitions);
    }

    private static RecipeDefinition read(String id, ConfigurationSection section) {
        // The id becomes the recipe key, so "iron_saw" passes and "Iron Saw" fails.
        if (!id.matches("[a-z0-9_-]+")) {
            throw invalid(id, "名称只能包含小写英文字母、数字、下划线和连字符");
        }
        Material result = material(id, section.getString("result.material"));
        // Checking isInt first means a value like 2.5 or "three" is rejected instead of being
        // coerced by getInt.
        if (section.contains("result.amount") && !section.isInt("result.amount")) {
            throw invalid(id, "result.amount 必须是整数");
        }
        int amount = section.getInt("result.amount", 1);
        // 64 is only the outer bound. The material's own stack limit is checked in createRecipe.
        if (amount < 1 || amount > 64) {
            throw invalid(id, "result.amount 必须在 1–64 之间，且不超过成品的堆叠上限");
        }
        List<?> rawShape = section.getList("shape");
        // A single non-string element, such as a number, rejects the whole shape.
        if (rawShape == null || rawShape.isEmpty() || rawShape.size() > 3
                || rawShape.stream().anyMatch(element -> !(element instanceof String))) {
            throw invalid(id, "shape 必须包含 1–3 行字符串");
        }
        List<String> shape = rawShape.stream().map(String.class::cast).toList();
        // Width comes from the first row; ["AB", "C"] fails because the second row has length 1,
        // not 2.
        int width = shape.getFirst().length();
        if (width < 1 || width > 3 || shape.stream().anyMatch(line -> line.length() != width)) {
            throw invalid(id, "shape 每行必须有 1–3 格，各行长度必须相同");
        }

        // Spaces are empty grid slots. The other characters are collected once each, in
        // first-appearance order.
        Set<Character> symbols = new LinkedHashSet<>();
        for (String row : shape) {
            for (char symbol : row.toCharArray()) {
                if (symbol != ' ') {
                    symbols.add(symbol);
                }
            }
        }
        // Rejects shapes such as ["   "] that have no ingredient slot at all.
        if (symbols.isEmpty()) {
            throw invalid(id, "配方不能全部为空格");
        }

        ConfigurationSection ingredientSection = section.getConfigurationSection("ingredients");
        if (ingredientSection == null) {
            throw invalid(id, "缺少 ingredients 配置节");
        }
        Map<Character, Material> ingredients = new LinkedHashMap<>();
        for (String symbol : ingredientSection.getKeys(false)) {
            // Keys such as "AB", " " or a letter missing from the shape are rejected here.
            if (symbol.length() != 1 || symbol.charAt(0) == ' ' || !symbols.contains(symbol.charAt(0))) {
                throw invalid(id, "ingredients 中的符号必须是 shape 使用的单个非空格字符：" + symbol);
            }
            ingredients.put(symbol.charAt(0), material(id, ingredientSection.getString(symbol)));
        }
        // The loop already guarantees every key is a shape symbol, so this catches the reverse
        // case: shape "AB" with only A defined fails.
        if (!ingredients.keySet().equals(symbols)) {
            throw invalid(id, "shape 使用的每个非空格字符都必须在 ingredients 中定义");
        }
        // Map.copyOf does not keep insertion order; the ingredient order is irrelevant to the
        // recipe.
        return new RecipeDefinition(id, result, amount, shape, Map.copyOf(ingredients));
    }

    ShapedRecipe createRecipe(NamespacedKey key) {
        // Stack limits vary by material; for example, an amount of 32 is rejected for a result
        // that stacks to 16.
        if (!result.isItem() || amount > result.getMaxStackSize()) {
            throw invalid(id, "成品必须是可用物品，数量不能超过其堆叠上限");
        }
        ShapedRecipe recipe = new ShapedRecipe(key, new ItemStack(result, amount));
        // The shape must be set before setIngredient, which rejects a symbol that does not appear
        // in the shape.
        recipe.shape(shape.toArray(String[]::new));
        for (Map.Entry<Character, Material> entry : ingredients.entrySet()) {
            if (!entry.getValue().isItem()) {
                throw invalid(id, "材料不是可用物品：" + entry.getValue());
            }
            recipe.setIngredient(entry.getKey(), entry.getValue());
        }
        return recipe;
    }

    private static Material material(String id, String name) {
        // matchMaterial tolerates letter case and a minecraft: prefix; a missing key gives null
        // and fails below.
        Material material = name == null ? null : Material.matchMaterial(name);
        // The air variants and legacy materials cannot serve as results or ingredients.
        if (material == null || material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR || material.isLegacy()) {
            throw invalid(id, "未知或不可用的物品材料：" + name);
        }
        return material;
    }

    /**
     * Returns rather than throws, so callers write throw invalid(...) and the compiler sees each
     * branch end.
     */
    private static IllegalArgumentException invalid(String id, String message) {
        return new IllegalArgumentException("配方 " + id + "：" + message);
    }
}
