// Stand-in for the game server's API: a chat message sent to a player.
package com.hypixel.hytale.server.core;

public record Message(String text) {
    public static Message raw(String text) { return new Message(text); }
}
