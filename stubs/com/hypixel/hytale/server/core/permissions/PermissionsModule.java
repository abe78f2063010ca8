// Stand-in for the game server's API: the permissions each player holds; operators hold "*".
package com.hypixel.hytale.server.core.permissions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PermissionsModule {
    private static PermissionsModule instance;
    private final Map<UUID, Set<String>> permissions = new HashMap<>();

    /** The host makes one for each server run; it is the one get() gives. */
    public PermissionsModule() { instance = this; }

    public static PermissionsModule get() { return instance; }

    public void addPermission(UUID uuid, String permission) {
        permissions.computeIfAbsent(uuid, k -> new HashSet<>()).add(permission);
    }

    public boolean hasPermission(UUID uuid, String permission) {
        return permissions.getOrDefault(uuid, Set.of()).contains(permission);
    }
}
