// Stand-in for the game server's API: a component that asks the host to move the entity, into another
// world when one is named.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

public class Teleport {
    private static final ComponentType<EntityStore, Teleport> TYPE = new ComponentType<>();
    private final World world;
    private final Transform transform;

    private Teleport(World world, Transform transform) {
        this.world = world;
        this.transform = transform;
    }

    public static Teleport createForPlayer(Vector3d position, Rotation3f rotation) {
        return new Teleport(null, new Transform(position, rotation));
    }

    public static Teleport createForPlayer(World world, Transform transform) { return new Teleport(world, transform); }

    public static ComponentType<EntityStore, Teleport> getComponentType() { return TYPE; }

    /** The world to move into, or null for the entity's own. */
    public World getWorld() { return world; }

    public Transform getTransform() { return transform; }
}
