// Stand-in for the game server's API: a player places a block.
package com.hypixel.hytale.server.core.event.events.ecs;

import org.joml.Vector3i;

public class PlaceBlockEvent extends BlockEvent {
    public PlaceBlockEvent(Vector3i targetBlock, String blockType) { super(targetBlock, blockType); }
}
