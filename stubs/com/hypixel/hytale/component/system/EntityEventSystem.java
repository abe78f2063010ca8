// Stand-in for the game server's API: a system the host hands each event of one class to.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;

public abstract class EntityEventSystem<ECS_TYPE, EventType> {
    private final Class<EventType> eventType;

    protected EntityEventSystem(Class<EventType> eventType) { this.eventType = eventType; }

    public Class<EventType> getEventType() { return eventType; }

    public abstract void handle(int index, ArchetypeChunk<ECS_TYPE> chunk, Store<ECS_TYPE> store,
                                CommandBuffer<ECS_TYPE> commandBuffer, EventType event);
}
