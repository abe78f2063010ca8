// Stand-in for the game server's API: a named group that systems can be placed in.
package com.hypixel.hytale.component;

public final class SystemGroup<ECS_TYPE> {
}
