// Stand-in for the game server's API: a set of component types; the empty one matches every entity.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

public final class Archetype<ECS_TYPE> implements Query<ECS_TYPE> {
    public static <ECS_TYPE> Archetype<ECS_TYPE> empty() { return new Archetype<>(); }
}
