// Stand-in for the game server's API: where a system runs relative to others.
package com.hypixel.hytale.component.dependency;

public interface Dependency<ECS_TYPE> {
}
