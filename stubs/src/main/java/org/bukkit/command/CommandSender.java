// Part of the stand-in for the Paper server: whoever runs a command (console or player).
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(String message);

    void sendMessage(Component message);

    boolean hasPermission(String permission);

    boolean isOp();

    String getName();
}
