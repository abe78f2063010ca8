// Stand-in for the game server's API: ordering against the root; the stand-in host runs systems in registration order.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

public final class RootDependency<ECS_TYPE> implements Dependency<ECS_TYPE> {
    public static <ECS_TYPE> Set<Dependency<ECS_TYPE>> lastSet() { return Set.of(new RootDependency<>()); }
}
