// Stand-in for the game server's API: how a typed name is matched against player names.
package com.hypixel.hytale.server.core;

public enum NameMatching {
    EXACT_IGNORE_CASE;

    public boolean matches(String typed, String name) { return name.equalsIgnoreCase(typed); }
}
