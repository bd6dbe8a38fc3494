/*
 * Executor and tab completer of /passworddoor (/pd). "cancel" drops the player's pending PIN
 * prompt; anything else prints a short help. Only players may use it.
 */
package world.our.minecraft.passworddoor;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Acts as both executor and tab completer; the registry is read only to count doors in the help
 * text, and the listener only drops a player's pending prompt.
 */
final class PasswordDoorCommand implements CommandExecutor, TabCompleter {
    private final DoorRegistry registry;
    private final PasswordDoorListener listener;

    PasswordDoorCommand(DoorRegistry registry, PasswordDoorListener listener) {
        this.registry = registry;
        this.listener = listener;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks get the notice and a true result, so Bukkit prints no usage
        // line for them.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(PasswordDoorListener.prefix() + "该命令只能由玩家使用。");
            return true;
        }
        // Cancels only when there is exactly one argument equal to cancel in any case; "cancel
        // now" or no arguments fall through to the help.
        if (args.length == 1 && args[0].equalsIgnoreCase("cancel")) {
            listener.cancel(player);
            return true;
        }
        player.sendMessage(PasswordDoorListener.prefix() + "六个铁块摆成两列三行即可合成密码门；放下后在聊天输入 4–8 位数字设置密码。");
        player.sendMessage(PasswordDoorListener.prefix() + "右键门输入密码，门开启 5 秒；门主潜行右键可重设密码。");
        player.sendMessage(PasswordDoorListener.prefix() + "/pd cancel 取消待输入的密码。已登记 " + registry.all().size() + " 扇门。");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Offers cancel while the first argument is empty or a prefix of it in any case, lowered
        // with Locale.ROOT; for example "CA" becomes "ca" and matches. Later arguments get
        // nothing.
        if (args.length == 1 && "cancel".startsWith(args[0].toLowerCase(Locale.ROOT))) {
            return List.of("cancel");
        }
        return List.of();
    }
}
