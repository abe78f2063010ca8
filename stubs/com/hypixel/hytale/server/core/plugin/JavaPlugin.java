// Stand-in for the game server's API: the base of a plug-in; the host calls setup() once it is created
// and shutdown() when the server stops.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.CommandRegistry;

public abstract class JavaPlugin {
    private final JavaPluginInit init;

    protected JavaPlugin(JavaPluginInit init) { this.init = init; }

    public CommandRegistry getCommandRegistry() { return init.commandRegistry; }

    public EntityStoreRegistry getEntityStoreRegistry() { return init.entityStoreRegistry; }

    protected void setup() {}

    protected void shutdown() {}

    /** The host's part: start the plug-in. */
    public final void start() { setup(); }

    /** The host's part: stop the plug-in. */
    public final void stop() { shutdown(); }
}
