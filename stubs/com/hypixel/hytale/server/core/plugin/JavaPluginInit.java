// Stand-in for the game server's API: what the host hands a plug-in it creates: the server's registries.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.CommandRegistry;

public class JavaPluginInit {
    final CommandRegistry commandRegistry;
    final EntityStoreRegistry entityStoreRegistry;

    public JavaPluginInit(CommandRegistry commandRegistry, EntityStoreRegistry entityStoreRegistry) {
        this.commandRegistry = commandRegistry;
        this.entityStoreRegistry = entityStoreRegistry;
    }
}
