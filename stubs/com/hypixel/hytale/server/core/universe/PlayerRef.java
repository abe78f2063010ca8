// Stand-in for the game server's API: an online player: name, UUID, entity, and the messages sent to it.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.function.Consumer;

public class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>();
    private final UUID uuid;
    private final String username;
    private final Consumer<Message> inbox;
    private Ref<EntityStore> reference;

    public PlayerRef(UUID uuid, String username, Consumer<Message> inbox) {
        this.uuid = uuid;
        this.username = username;
        this.inbox = inbox;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    public UUID getUuid() { return uuid; }

    public String getUsername() { return username; }

    /** The player's entity in the world it is in. */
    public Ref<EntityStore> getReference() { return reference; }

    public void setReference(Ref<EntityStore> reference) { this.reference = reference; }

    public void sendMessage(Message message) { inbox.accept(message); }
}
