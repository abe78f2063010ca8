// Stand-in for the game server's API: how a typed word becomes an argument's value.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

public final class ArgTypes {
    public static final Function<String, String> STRING = word -> word;

    private ArgTypes() {}
}
