// Stand-in for the game server's API: a command whose body needs no player in a world.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

public abstract class CommandBase extends AbstractCommand {
    protected CommandBase(String name, String description) { super(name, description); }

    @Override
    protected void invoke(CommandContext ctx) { executeSync(ctx); }

    protected abstract void executeSync(CommandContext ctx);
}
