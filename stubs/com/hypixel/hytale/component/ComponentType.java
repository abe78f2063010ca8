// Stand-in for the game server's API: the key under which a component kind is stored on an entity.
package com.hypixel.hytale.component;

public final class ComponentType<ECS_TYPE, T> {
}
