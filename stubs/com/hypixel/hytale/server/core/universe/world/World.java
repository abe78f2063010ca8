// Stand-in for the game server's API: a world: its name and its entities.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class World {
    private final String name;
    private final EntityStore entityStore = new EntityStore(this);

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public EntityStore getEntityStore() { return entityStore; }

    /** Runs the task on this world; the stand-in has one thread, so it runs now. */
    public void execute(Runnable task) { task.run(); }
}
