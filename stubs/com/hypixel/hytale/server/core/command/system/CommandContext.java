// Stand-in for the game server's API: one run of a command: who typed it and the words its arguments took.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.HashMap;
import java.util.Map;

public class CommandContext {
    private final PlayerRef sender;
    final Map<RequiredArg<?>, Object> values = new HashMap<>();

    public CommandContext(PlayerRef sender) { this.sender = sender; }

    public PlayerRef getSender() { return sender; }

    public Object getValue(RequiredArg<?> arg) { return values.get(arg); }

    public void sendMessage(Message message) { sender.sendMessage(message); }
}
