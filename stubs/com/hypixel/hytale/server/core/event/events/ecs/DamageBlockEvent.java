// Stand-in for the game server's API: a player damages a block.
package com.hypixel.hytale.server.core.event.events.ecs;

import org.joml.Vector3i;

public class DamageBlockEvent extends BlockEvent {
    public DamageBlockEvent(Vector3i targetBlock, String blockType) { super(targetBlock, blockType); }
}
