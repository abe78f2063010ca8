// Stand-in for the game server's API: the systems plug-ins register for entities, and the host's hand-over
// of an event to each system registered for its class.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

public class EntityStoreRegistry {
    private final List<EntityEventSystem<EntityStore, ?>> systems = new ArrayList<>();

    public void registerSystem(EntityEventSystem<EntityStore, ?> system) { systems.add(system); }

    /** Hands the event to the systems for its class, with the entity it concerns at index 0. */
    @SuppressWarnings("unchecked")
    public void dispatch(Object event, Ref<EntityStore> ref) {
        for (EntityEventSystem<EntityStore, ?> system : systems) {
            if (system.getEventType() == event.getClass()) {
                ((EntityEventSystem<EntityStore, Object>) system).handle(0, new ArchetypeChunk<>(List.of(ref)),
                        ref.getStore(), new CommandBuffer<>(), event);
            }
        }
    }
}
