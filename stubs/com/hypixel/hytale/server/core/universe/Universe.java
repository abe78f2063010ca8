// Stand-in for the game server's API: the server's worlds and online players.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Universe {
    private static Universe instance;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, PlayerRef> players = new LinkedHashMap<>();

    /** The host makes one for each server run; it is the one get() gives. */
    public Universe() { instance = this; }

    public static Universe get() { return instance; }

    public void addWorld(World world) { worlds.put(world.getName(), world); }

    public World getWorld(String name) { return worlds.get(name); }

    public Map<String, World> getWorlds() { return worlds; }

    public void addPlayer(PlayerRef player) { players.put(player.getUuid(), player); }

    public void removePlayer(UUID uuid) { players.remove(uuid); }

    public PlayerRef getPlayer(UUID uuid) { return players.get(uuid); }

    public PlayerRef getPlayerByUsername(String name, NameMatching matching) {
        for (PlayerRef player : players.values()) {
            if (matching.matches(name, player.getUsername())) return player;
        }
        return null;
    }
}
