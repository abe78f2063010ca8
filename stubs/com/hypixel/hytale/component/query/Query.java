// Stand-in for the game server's API: which entities a system applies to.
package com.hypixel.hytale.component.query;

public interface Query<ECS_TYPE> {
}
