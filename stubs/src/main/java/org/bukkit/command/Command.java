// Part of the stand-in for the Paper server: a command declared in plugin.yml.
package org.bukkit.command;

public class Command {
    private final String usage;
    private final String permission;

    protected Command(String usage, String permission) {
        this.usage = usage;
        this.permission = permission;
    }

    public String getUsage() {
        return usage;
    }

    public String getPermission() {
        return permission;
    }
}
