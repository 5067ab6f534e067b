// Stand-in for Paper's org.bukkit.command.ConsoleCommandSender: what it is sent is printed.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;

public class ConsoleCommandSender implements CommandSender {

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print(message);
    }

    @Override
    public void sendMessage(Component message) {
        // Styling is dropped here, while Paper's console renders colours.
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
