// Stand-in for the game server's API: what the block events share: the block acted on, its type, and
// whether a system cancelled the action.
package com.hypixel.hytale.server.core.event.events.ecs;

import org.joml.Vector3i;

public abstract class BlockEvent {
    private final Vector3i targetBlock;
    private final String blockType;
    private boolean cancelled;

    protected BlockEvent(Vector3i targetBlock, String blockType) {
        this.targetBlock = targetBlock;
        this.blockType = blockType;
    }

    public Vector3i getTargetBlock() { return targetBlock; }

    /** The block's type name, or null where there is none. */
    public String getBlockType() { return blockType; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
