/*
 * The /itemmultiplier (/im) command: info shows the multiplier and the number of registered
 * machines; give and reload are for admins only. Any other argument pattern returns false, so the
 * server shows the usage text.
 */
package world.our.minecraft.itemmultiplier;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class ItemMultiplierCommand implements CommandExecutor, TabCompleter {
    private static final String ADMIN = "itemmultiplier.admin";

    private final ItemMultiplierModule plugin;

    ItemMultiplierCommand(ItemMultiplierModule plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Info needs no permission: "/im" and "/im INFO" both land here, while "/im info x" falls
        // through to the final return false.
        if (args.length == 0 || (args.length == 1 && args[0].equalsIgnoreCase("info"))) {
            sender.sendMessage("物品增倍器：背面投入，正面吐出。配方：黑曜石 O，钻石 D：ODO / ODO / ODO。");
            sender.sendMessage("当前倍率 ×" + plugin.settings().multiplier() + "，已登记 " + plugin.machineCount() + " 台。");
            return true;
        }
        // Only 2 or 3 arguments reach give; "/im give" alone or with extra words returns false and
        // shows usage.
        if (args[0].equalsIgnoreCase("give") && args.length >= 2 && args.length <= 3) {
            if (!sender.hasPermission(ADMIN)) {
                sender.sendMessage("你没有发放物品增倍器的权限。");
                return true;
            }
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                sender.sendMessage("该玩家当前不在线。");
                return true;
            }
            int amount;
            try {
                // Amount defaults to 1. Text such as "abc" and values such as 0 or 65 all get the
                // same 1–64 message.
                amount = args.length == 3 ? Integer.parseInt(args[2]) : 1;
            } catch (NumberFormatException failure) {
                sender.sendMessage("数量必须为 1–64。");
                return true;
            }
            if (amount < 1 || amount > 64) {
                sender.sendMessage("数量必须为 1–64。");
                return true;
            }
            // A single machine item is created and scaled to the amount, so up to 64 arrive as one
            // stack.
            ItemStack item = plugin.createMachineItem();
            item.setAmount(amount);
            // Items that do not fit in the inventory are dropped at the player's feet.
            target.getInventory().addItem(item).values().forEach(leftover -> target.getWorld()
                    .dropItemNaturally(target.getLocation(), leftover));
            sender.sendMessage("已给 " + target.getName() + " 发放 " + amount + " 台物品增倍器。");
            return true;
        }
        // The multiplier in the reply is read after reloadPlugin, so it shows the newly loaded
        // value.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission(ADMIN)) {
                sender.sendMessage("你没有重载物品增倍器的权限。");
                return true;
            }
            plugin.reloadPlugin();
            sender.sendMessage("物品增倍器配置已重载，当前倍率 ×" + plugin.settings().multiplier() + "。");
            return true;
        }
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        boolean admin = sender.hasPermission(ADMIN);
        // First argument: admins are offered info, give and reload, and others only info. Second
        // argument after give: online player names, for admins only. Anything else gets no
        // suggestions.
        List<String> options = args.length == 1
                ? admin ? List.of("info", "give", "reload") : List.of("info")
                : args.length == 2 && args[0].equalsIgnoreCase("give") && admin
                ? Bukkit.getOnlinePlayers().stream().map(Player::getName).toList()
                : List.of();
        // Matching ignores case: "GI" becomes "gi" and matches "give". Names keep their own case
        // in the returned list.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }
}
