// Stand-in for the game server's API: changes a system queues for later; the plug-in queues none.
package com.hypixel.hytale.component;

public final class CommandBuffer<ECS_TYPE> {
}
