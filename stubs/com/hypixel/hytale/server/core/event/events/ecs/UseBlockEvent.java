// Stand-in for the game server's API: a player uses a block; Pre comes before the use and can cancel it.
package com.hypixel.hytale.server.core.event.events.ecs;

import org.joml.Vector3i;

public final class UseBlockEvent {
    private UseBlockEvent() {}

    public static class Pre extends BlockEvent {
        public Pre(Vector3i targetBlock, String blockType) { super(targetBlock, blockType); }
    }
}
