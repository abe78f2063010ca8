// Stand-in for the game server's API: the registered commands, and the dispatch of a line a player types.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandRegistry {
    private final Map<String, AbstractCommand> commands = new HashMap<>();

    public void registerCommand(AbstractCommand command) { commands.put(command.getName().toLowerCase(), command); }

    /** Runs a line such as "/tpp set home" for the player who typed it. */
    public void dispatch(PlayerRef sender, String line) {
        List<String> words = Arrays.asList(line.trim().replaceFirst("^/", "").split("\\s+"));
        AbstractCommand command = commands.get(words.get(0).toLowerCase());
        CommandContext ctx = new CommandContext(sender);
        if (command == null) ctx.sendMessage(Message.raw("Unknown command: /" + words.get(0)));
        else command.dispatch(ctx, "/" + command.getName(), words.subList(1, words.size()));
    }
}
