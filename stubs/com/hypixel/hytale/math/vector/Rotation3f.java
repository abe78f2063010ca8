// Stand-in for the game server's API: a facing as pitch, yaw and roll.
package com.hypixel.hytale.math.vector;

public record Rotation3f(float pitch, float yaw, float roll) {
}
