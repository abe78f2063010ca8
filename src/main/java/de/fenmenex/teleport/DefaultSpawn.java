package de.fenmenex.teleport;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * The default spawn of a world, for worlds that have no spawn stored by /tpp world spawn.
 */
final class DefaultSpawn {

    /**
     * Only static use; the private constructor keeps instances from being made.
     */
    private DefaultSpawn() {}

    /**
     * The position and facing of the world's own default spawn point for the player at ref in
     * store, as the world reports it. Every player has the same default spawn in a world.
     */
    @Nonnull
    static Transform spawnPointOn(@Nonnull World world, @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        return world.getSpawnPoint();
    }
}
