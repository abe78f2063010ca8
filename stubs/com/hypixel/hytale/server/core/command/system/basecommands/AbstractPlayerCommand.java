// Stand-in for the game server's API: a command run by a player, handed the player's entity and world.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class AbstractPlayerCommand extends AbstractCommand {
    protected AbstractPlayerCommand(String name, String description) { super(name, description); }

    /** A usage variant: it has no name of its own and is reached through its parent's. */
    protected AbstractPlayerCommand(String description) { super("", description); }

    @Override
    protected void invoke(CommandContext ctx) {
        PlayerRef player = ctx.getSender();
        Ref<EntityStore> ref = player.getReference();
        Store<EntityStore> store = ref.getStore();
        execute(ctx, store, ref, player, store.getExternalData().getWorld());
    }

    protected abstract void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);
}
