// Part of the stand-in for the Paper server: a plug-in's command with its executor and completer.
package org.bukkit.command;

import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String usage, String permission, Plugin plugin) {
        super(usage, permission);
        this.plugin = plugin;
        this.executor = (CommandExecutor) plugin;
        this.tabCompleter = (TabCompleter) plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor == null ? (CommandExecutor) plugin : executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.tabCompleter = completer;
    }

    // Host: runs the command as the server would; false from the executor sends the usage text.
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled plug-in gets a message and false in this stub, where Bukkit's PluginCommand
        // throws CommandException.
        if (!plugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + plugin.getName()
                    + " - plugin is disabled.");
            return false;
        }
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return false;
        }
        boolean handled;
        try {
            handled = executor.onCommand(sender, this, label, args);
        } catch (RuntimeException failure) {
            plugin.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "'", failure);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
        if (!handled && getUsage() != null && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return handled;
    }
}
