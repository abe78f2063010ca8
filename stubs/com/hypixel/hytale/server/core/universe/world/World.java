// Stand-in for the game server's API: a world: its name, its entities, and its default spawn.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class World {
    private final String name;
    private final Transform spawnPoint;
    private final EntityStore entityStore = new EntityStore(this);

    public World(String name, Transform spawnPoint) {
        this.name = name;
        this.spawnPoint = spawnPoint;
    }

    public String getName() { return name; }

    public EntityStore getEntityStore() { return entityStore; }

    /** Where players appear when they join this world and no other place is asked for. */
    public Transform getSpawnPoint() { return spawnPoint; }

    /** Runs the task on this world; the stand-in has one thread, so it runs now. */
    public void execute(Runnable task) { task.run(); }
}
