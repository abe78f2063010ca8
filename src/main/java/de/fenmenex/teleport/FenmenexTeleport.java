/*
 * Adds personal teleport points, player-to-player teleport requests, per-world access lists and a
 * spawn protection zone to a Hytale server plugin. Saved points live in one text file per player
 * UUID. Per-world settings live in one shared worlds file, and a single protection radius lives in
 * a config file. Teleport requests are kept only in memory and expire after a minute. The /tpp and
 * /tpa commands read and change this state through the plugin instance, while five entity event
 * systems consult the same per-world map to cancel block and damage events inside a spawn zone.
 * setup loads the config and world data before any system or command is registered, so nothing
 * acts on unloaded defaults.
 */
package de.fenmenex.teleport;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Plugin entry point that owns all shared state: the in-memory request map, the per-world map and
 * the protection radius. The nested commands are static and receive this instance through their
 * constructors. The event systems are inner classes and read the instance's state directly.
 */
public class FenmenexTeleport extends JavaPlugin {

    /**
     * Age in milliseconds after which a pending request counts as expired. A request exactly 60000
     * ms old is still valid, because isExpired uses a strict greater-than.
     */
    private static final long REQUEST_TIMEOUT_MS = 60000;
    /**
     * Upper bound on saved points per player. TpSetCommand enforces it only when a new name is
     * created; overwriting an existing name is allowed at the limit.
     */
    private static final int MAX_TP_POINTS = 20;
    /**
     * Point names that TpSetCommand refuses, compared in lower case. These words are also
     * subcommand names of /tpp, so a point with one of them as its name could not be reached
     * through /tpp <name>.
     */
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("set", "del", "show", "world"));

    // Spawn protection radius — configurable via config.json
    private int spawnProtectionRadius = 50;

    /**
     * Pending requests are keyed by the UUID of the player being asked, not the asker. Each player
     * therefore holds at most one pending request, and a newer request replaces the older one.
     */
    private final ConcurrentHashMap<UUID, TpRequest> tpRequests = new ConcurrentHashMap<>();
    /**
     * Per-world settings keyed by lower-cased world name. It holds every world that has any
     * settings, including open worlds that only have a spawn or an allow list. A missing entry
     * means an open, unprotected world.
     */
    private final ConcurrentHashMap<String, WorldData> worldBlacklist = new ConcurrentHashMap<>();

    public FenmenexTeleport(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        // Order matters here: the radius and the world map are loaded before the event systems and
        // commands are registered. This way neither acts on defaults that the files would
        // override.
        loadConfig();
        loadWorldData();
        // All five systems are inner classes, so they read worldBlacklist and
        // spawnProtectionRadius from this plugin instance.
        this.getEntityStoreRegistry().registerSystem(new SpawnBreakBlockSystem());
        this.getEntityStoreRegistry().registerSystem(new SpawnPlaceBlockSystem());
        this.getEntityStoreRegistry().registerSystem(new SpawnDamageBlockSystem());
        this.getEntityStoreRegistry().registerSystem(new SpawnUseBlockSystem());
        this.getEntityStoreRegistry().registerSystem(new SpawnDamageEntitySystem());
        CommandRegistry cr = this.getCommandRegistry();
        // Both commands receive the plugin instance because they are static nested classes with no
        // implicit outer reference.
        cr.registerCommand(new TpCommand(this));
        cr.registerCommand(new TpaCommand(this));
    }

    @Override
    protected void shutdown() {
        // Only requests are dropped here. Points and world data are already on disk, since every
        // change writes its file immediately.
        tpRequests.clear();
    }

    // --- Hilfsmethoden ---

    public static boolean isOp(PlayerRef playerRef) {
        // A player counts as an operator when they hold the wildcard permission "*". The same
        // check backs isAuthorizedInSpawnZone.
        return PermissionsModule.get().hasPermission(playerRef.getUuid(), "*");
    }

    public boolean canAccessWorld(String worldName, PlayerRef playerRef) {
        // Decides in three steps. An unknown or unblocked world is open to everyone, an operator
        // passes a blocked world, and anyone else passes only if their UUID is on that world's
        // allow list. The name is lower-cased because every key in worldBlacklist is stored that
        // way.
        WorldData data = worldBlacklist.get(worldName.toLowerCase());
        if (data == null || !data.blocked) return true;
        if (isOp(playerRef)) return true;
        return data.allowedPlayers.contains(playerRef.getUuid());
    }

    /**
     * Prüft ob Koordinaten in der Spawn-Schutzzone liegen.
     */
    public boolean isInSpawnZone(String worldName, int blockX, int blockZ) {
        WorldData data = worldBlacklist.get(worldName.toLowerCase());
        // The zone is active only when the world has an entry, a spawn position and the protection
        // flag set.
        if (data == null || !data.hasSpawn() || !data.spawnProtection) return false;
        // The zone is a square, not a circle: the X and Z distances are each compared with the
        // radius. Spawn coordinates are truncated to int first. With spawnX 100.7 and radius 50,
        // block x 150 gives dx 50 and is inside, while 151 gives 51 and is outside. Height is
        // never checked.
        int dx = Math.abs(blockX - (int) data.spawnX.doubleValue());
        int dz = Math.abs(blockZ - (int) data.spawnZ.doubleValue());
        return dx <= spawnProtectionRadius && dz <= spawnProtectionRadius;
    }

    public boolean isAuthorizedInSpawnZone(UUID playerUuid) {
        // Same wildcard test as isOp, but taken by UUID because the event systems have the UUID at
        // hand rather than a PlayerRef.
        return PermissionsModule.get().hasPermission(playerUuid, "*");
    }

    // --- Daten-Klassen ---

    public static class WorldData {
        /**
         * A world starts open. Protection defaults to on but has no effect until a spawn is set,
         * since isInSpawnZone also requires hasSpawn.
         */
        public boolean blocked = false;
        public boolean spawnProtection = true;
        /**
         * The allow list uses two structures. The set answers access checks. The map keeps a
         * display name per UUID for saving, for listing, and for finding a player by name in the
         * deny command. Callers update both together.
         */
        public final Set<UUID> allowedPlayers = new HashSet<>();
        public final Map<UUID, String> allowedPlayerNames = new HashMap<>();
        /**
         * These fields are boxed so that null can mean no spawn. hasSpawn looks only at spawnX,
         * which is why the loader clears spawnX to mark a spawn line that failed to parse.
         */
        public Double spawnX, spawnY, spawnZ;
        public Float spawnPitch, spawnYaw, spawnRoll;

        public boolean hasSpawn() { return spawnX != null; }
    }

    /**
     * One saved point: the exact position and rotation, plus the world name as it was when saved.
     * That name is later compared case-sensitively when teleporting.
     */
    public static class TpPoint {
        public final String name, world;
        public final double x, y, z;
        public final float pitch, yaw, roll;

        public TpPoint(String name, String world, double x, double y, double z, float pitch, float yaw, float roll) {
            this.name = name; this.world = world; this.x = x; this.y = y; this.z = z;
            this.pitch = pitch; this.yaw = yaw; this.roll = roll;
        }

        public String serialize() {
            // Produces one line per point with eight fields separated by '|', in constructor
            // order. This is the format deserialize reads back and writePoints writes out.
            return name + "|" + world + "|" + x + "|" + y + "|" + z + "|" + pitch + "|" + yaw + "|" + roll;
        }

        @Nullable
        public static TpPoint deserialize(String line) {
            // split takes a regex, so the pipe has to be escaped. A line without exactly eight
            // fields, or with any number that fails to parse, yields null, and loadTpPoints skips
            // it.
            String[] p = line.split("\\|");
            if (p.length != 8) return null;
            try {
                return new TpPoint(p[0], p[1], Double.parseDouble(p[2]), Double.parseDouble(p[3]),
                        Double.parseDouble(p[4]), Float.parseFloat(p[5]), Float.parseFloat(p[6]), Float.parseFloat(p[7]));
            } catch (NumberFormatException e) { return null; }
        }
    }

    /**
     * A pending request, stored under the target's UUID. The timestamp is taken at construction,
     * so the 60 second window starts when /tpp <player> runs.
     */
    public static class TpRequest {
        public final UUID requesterUuid;
        public final String requesterName;
        public final long timestamp;

        public TpRequest(UUID requesterUuid, String requesterName) {
            this.requesterUuid = requesterUuid;
            this.requesterName = requesterName;
            this.timestamp = System.currentTimeMillis();
        }

        public boolean isExpired() {
            // Expiry is checked lazily. Nothing removes requests on a timer; getRequest discards
            // an expired entry when it is read.
            return System.currentTimeMillis() - timestamp > REQUEST_TIMEOUT_MS;
        }
    }

    // --- Config ---

    private File getConfigFile() {
        // A relative path, resolved against the server process's working directory. mkdirs makes
        // sure the folder exists before any read or write.
        File dir = new File("plugins/FenmenexTeleport");
        dir.mkdirs();
        return new File(dir, "config.json");
    }

    private void loadConfig() {
        File file = getConfigFile();
        // With no file present, the current default radius is written out, leaving a file to edit
        // for the next start.
        if (!file.exists()) {
            saveConfig();
            return;
        }
        // Any read or parse error ends the loop and keeps whatever value spawnProtectionRadius
        // held at that point. When several matching lines appear, the last one read wins.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Only this key is read; comment lines and unknown keys fall through.
                // substring(22) skips the 22 characters of "spawnProtectionRadius=". With a value
                // of 0, the <= test in isInSpawnZone protects only the spawn's own column.
                if (line.startsWith("spawnProtectionRadius=")) {
                    spawnProtectionRadius = Integer.parseInt(line.substring(22));
                }
            }
        } catch (Exception e) {
            // Fallback to default
        }
    }

    private void saveConfig() {
        File file = getConfigFile();
        // Overwrites the file completely. Write errors are swallowed, so a failed save only shows
        // up as an absent file on the next start.
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            writer.println("# FenmenexTeleport Config");
            writer.println("# spawnProtectionRadius: Size of spawn protection zone (blocks from center)");
            writer.println("spawnProtectionRadius=" + spawnProtectionRadius);
        } catch (IOException ignored) {}
    }

    // --- TP-Punkte ---

    private File getPlayerFile(UUID uuid) {
        // Each player's points go to a file named after their UUID. Points therefore follow the
        // account, not the current username.
        File dir = new File("plugins/FenmenexTeleport/data");
        dir.mkdirs();
        return new File(dir, uuid.toString() + ".txt");
    }

    public void saveTpPoint(UUID uuid, String name, String world, double x, double y, double z, float pitch, float yaw, float roll) {
        // Reads, modifies and rewrites the whole file on each call. The map is a LinkedHashMap
        // keyed by lower-cased name. Saving over an existing name keeps its place in the list
        // while replacing its casing, world and position. A new name is appended at the end.
        Map<String, TpPoint> points = loadTpPoints(uuid);
        points.put(name.toLowerCase(), new TpPoint(name, world, x, y, z, pitch, yaw, roll));
        writePoints(uuid, points);
    }

    public boolean deleteTpPoint(UUID uuid, String name) {
        // Returns false without touching the file when no point matches the name
        // case-insensitively.
        Map<String, TpPoint> points = loadTpPoints(uuid);
        if (points.remove(name.toLowerCase()) != null) {
            writePoints(uuid, points);
            return true;
        }
        return false;
    }

    public Map<String, TpPoint> loadTpPoints(UUID uuid) {
        File file = getPlayerFile(uuid);
        // Always returns a mutable map, which is empty when the file is absent or unreadable.
        // Insertion order follows the file, so /tpp show lists points in saved order.
        Map<String, TpPoint> points = new LinkedHashMap<>();
        if (!file.exists()) return points;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                TpPoint point = TpPoint.deserialize(line);
                // Keys are lower-cased names. When two lines differ only in case, the later line
                // replaces the earlier value but keeps the earlier position.
                if (point != null) points.put(point.name.toLowerCase(), point);
            }
        } catch (IOException ignored) {}
        return points;
    }

    private void writePoints(UUID uuid, Map<String, TpPoint> points) {
        File file = getPlayerFile(uuid);
        // Rewrites the whole file from the map. An empty map leaves an empty file rather than
        // deleting it.
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            for (TpPoint p : points.values()) {
                writer.println(p.serialize());
            }
        } catch (IOException ignored) {}
    }

    // --- World Data ---

    private File getWorldDataFile() {
        File dir = new File("plugins/FenmenexTeleport");
        dir.mkdirs();
        // All worlds share this one file, in sections each headed by the bracketed world name.
        return new File(dir, "worlds.txt");
    }

    public void loadWorldData() {
        // Clearing first makes this a full reload: worlds absent from the file disappear from
        // memory.
        worldBlacklist.clear();
        File file = getWorldDataFile();
        if (!file.exists()) return;

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            // currentWorld and currentData hold the section being read. A section is stored only
            // when the next header or the end of the file is reached.
            String currentWorld = null;
            WorldData currentData = null;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;

                // A header line flushes the previous section and starts a new one with default
                // values. A repeated header for the same world replaces the earlier section's data
                // entirely.
                if (line.startsWith("[") && line.endsWith("]")) {
                    if (currentWorld != null && currentData != null) {
                        worldBlacklist.put(currentWorld, currentData);
                    }
                    currentWorld = line.substring(1, line.length() - 1).toLowerCase();
                    currentData = new WorldData();
                } else if (currentData != null) {
                    if (line.startsWith("blocked=")) {
                        // parseBoolean yields true only for "true", ignoring case. Any other text
                        // leaves the world unblocked.
                        currentData.blocked = Boolean.parseBoolean(line.substring(8));
                    } else if (line.startsWith("spawnProtection=")) {
                        currentData.spawnProtection = Boolean.parseBoolean(line.substring(16));
                    } else if (line.startsWith("spawn=")) {
                        String[] p = line.substring(6).split(",");
                        // A spawn line needs exactly six comma-separated numbers; any other count,
                        // or a number that can't be parsed, leaves the spawn unset.
                        if (p.length == 6) {
                            try {
                                currentData.spawnX = Double.parseDouble(p[0]);
                                currentData.spawnY = Double.parseDouble(p[1]);
                                currentData.spawnZ = Double.parseDouble(p[2]);
                                currentData.spawnPitch = Float.parseFloat(p[3]);
                                currentData.spawnYaw = Float.parseFloat(p[4]);
                                currentData.spawnRoll = Float.parseFloat(p[5]);
                            } catch (NumberFormatException e) { currentData.spawnX = null; }
                        }
                    } else if (line.startsWith("allow=")) {
                        // The limit of 2 splits only at the first comma, so a name that itself
                        // contains commas stays whole. A line with no comma gets the name
                        // "unknown".
                        String[] p = line.substring(6).split(",", 2);
                        if (p.length >= 1) {
                            // A line with a malformed UUID is skipped; the load goes on.
                            try {
                                UUID uuid = UUID.fromString(p[0]);
                                String name = p.length >= 2 ? p[1] : "unknown";
                                currentData.allowedPlayers.add(uuid);
                                currentData.allowedPlayerNames.put(uuid, name);
                            } catch (IllegalArgumentException ignored) {}
                        }
                    }
                }
            }
            // Flushes the last section, which no following header would store. If an exception
            // aborts the read, sections stored so far stay and the one in progress is dropped.
            if (currentWorld != null && currentData != null) {
                worldBlacklist.put(currentWorld, currentData);
            }
        } catch (Exception ignored) {}
    }

    public void saveWorldData() {
        File file = getWorldDataFile();
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            // Writes sections in the map's iteration order, with a blank line after each, in the
            // layout loadWorldData reads. The spawn line is written only when a spawn exists.
            // Every allowed UUID gets a line, with "unknown" standing in for an absent name.
            for (Map.Entry<String, WorldData> entry : worldBlacklist.entrySet()) {
                WorldData data = entry.getValue();
                writer.println("[" + entry.getKey() + "]");
                writer.println("blocked=" + data.blocked);
                writer.println("spawnProtection=" + data.spawnProtection);
                if (data.hasSpawn()) {
                    writer.println("spawn=" + data.spawnX + "," + data.spawnY + "," + data.spawnZ
                            + "," + data.spawnPitch + "," + data.spawnYaw + "," + data.spawnRoll);
                }
                for (UUID uuid : data.allowedPlayers) {
                    String name = data.allowedPlayerNames.getOrDefault(uuid, "unknown");
                    writer.println("allow=" + uuid.toString() + "," + name);
                }
                writer.println();
            }
        } catch (IOException ignored) {}
    }

    public WorldData getOrCreateWorldData(String worldName) {
        // Creates and registers a default entry on first use. Callers can then change the returned
        // object in place and call saveWorldData to persist it.
        return worldBlacklist.computeIfAbsent(worldName.toLowerCase(), k -> new WorldData());
    }

    // --- TP-Anfragen ---

    public void addRequest(UUID targetUuid, UUID requesterUuid, String requesterName) {
        // Overwrites any pending request for the same target, whoever sent it.
        tpRequests.put(targetUuid, new TpRequest(requesterUuid, requesterName));
    }

    @Nullable
    public TpRequest getRequest(UUID targetUuid) {
        // Returns null both when there is no request and when the request has expired. An expired
        // entry is removed as a side effect.
        TpRequest req = tpRequests.get(targetUuid);
        if (req != null && req.isExpired()) {
            tpRequests.remove(targetUuid);
            return null;
        }
        return req;
    }

    public void removeRequest(UUID targetUuid) {
        // TpaCommand calls this on every outcome, so each request is used at most once.
        tpRequests.remove(targetUuid);
    }

    // --- Spawn Protection Systems ---

    public class SpawnBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        /**
         * Each of the four block systems follows the same path. It finds the world from the store
         * and stops unless the target block is inside a spawn zone. It then cancels the event for
         * a non-player entity, or for a player without the wildcard permission.
         */
        public SpawnBreakBlockSystem() { super(BreakBlockEvent.class); }
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull BreakBlockEvent event) {
            // Events without a block type are let through before any zone check is made.
            if (event.getBlockType() == null) return;
            Vector3i pos = event.getTargetBlock();
            World world = store.getExternalData().getWorld();
            if (world == null || !isInSpawnZone(world.getName(), pos.x(), pos.z())) return;
            PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
            // Inside the zone, an event raised by an entity without PlayerRef is always cancelled,
            // since there is no player whose permission could allow it.
            if (player == null) { event.setCancelled(true); return; }
            if (!isAuthorizedInSpawnZone(player.getUuid())) {
                event.setCancelled(true);
                player.sendMessage(Message.raw("This is a protected spawn zone!"));
            }
        }
        /**
         * The query is an empty archetype. The handler does its own filtering by PlayerRef, so
         * nothing depends on the query to select players.
         */
        @Nullable
        public Query<EntityStore> getQuery() { return Archetype.empty(); }
        /**
         * Every system in this plugin returns RootDependency.lastSet() for its ordering.
         */
        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }

    public class SpawnPlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        /**
         * Placement gets the same checks as breaking, but with no block-type guard, so every
         * placement target is tested.
         */
        public SpawnPlaceBlockSystem() { super(PlaceBlockEvent.class); }
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull PlaceBlockEvent event) {
            Vector3i pos = event.getTargetBlock();
            World world = store.getExternalData().getWorld();
            if (world == null || !isInSpawnZone(world.getName(), pos.x(), pos.z())) return;
            PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
            if (player == null) { event.setCancelled(true); return; }
            if (!isAuthorizedInSpawnZone(player.getUuid())) {
                event.setCancelled(true);
                player.sendMessage(Message.raw("This is a protected spawn zone!"));
            }
        }
        @Nullable
        public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }

    public class SpawnDamageBlockSystem extends EntityEventSystem<EntityStore, DamageBlockEvent> {
        /**
         * Block damage is checked like breaking, but the refusal is silent: the player gets no
         * message, only the cancelled event.
         */
        public SpawnDamageBlockSystem() { super(DamageBlockEvent.class); }
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull DamageBlockEvent event) {
            if (event.getBlockType() == null) return;

            Vector3i pos = event.getTargetBlock();
            World world = store.getExternalData().getWorld();
            if (world == null || !isInSpawnZone(world.getName(), pos.x(), pos.z())) return;
            PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
            if (player == null) { event.setCancelled(true); return; }
            if (!isAuthorizedInSpawnZone(player.getUuid())) {
                event.setCancelled(true);
            }
        }
        @Nullable
        public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }

    public class SpawnUseBlockSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {
        /**
         * Listens to the Pre phase of block use, so cancelling here refuses the interaction itself
         * inside the zone. This covers every use of a block, not only changes to it.
         */
        public SpawnUseBlockSystem() { super(UseBlockEvent.Pre.class); }
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull UseBlockEvent.Pre event) {
            Vector3i pos = event.getTargetBlock();
            World world = store.getExternalData().getWorld();
            if (world == null || !isInSpawnZone(world.getName(), pos.x(), pos.z())) return;
            PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
            if (player == null) { event.setCancelled(true); return; }
            if (!isAuthorizedInSpawnZone(player.getUuid())) {
                event.setCancelled(true);
                player.sendMessage(Message.raw("This is a protected spawn zone!"));
            }
        }
        @Nullable
        public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }

    public class SpawnDamageEntitySystem extends EntityEventSystem<EntityStore, Damage> {
        /**
         * Guards entities that are inside a spawn zone against damage. Only the victim's position
         * decides whether the zone applies; the attacker's position is never checked.
         */
        public SpawnDamageEntitySystem() { super(Damage.class); }
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull Damage damage) {
            TransformComponent transform = chunk.getComponent(index, TransformComponent.getComponentType());
            // Entities without a transform have no position to test and are left alone.
            if (transform == null) return;
            Vector3d pos = transform.getPosition();
            World world = store.getExternalData().getWorld();
            // The double position is cast to int, which truncates toward zero, before the square
            // zone test.
            if (world == null || !isInSpawnZone(world.getName(), (int) pos.x(), (int) pos.z())) return;

            Damage.Source source = damage.getSource();
            // A player attacker decides the outcome alone. Without the wildcard permission, the
            // hit is cancelled and its amount zeroed. With it, the hit goes through. Either way
            // the method returns before the victim check.
            if (source instanceof Damage.EntitySource) {
                Ref<EntityStore> attackerRef = ((Damage.EntitySource) source).getRef();
                if (attackerRef != null && attackerRef.isValid()) {
                    PlayerRef attacker = store.getComponent(attackerRef, PlayerRef.getComponentType());
                    if (attacker != null) {
                        if (!isAuthorizedInSpawnZone(attacker.getUuid())) {
                            damage.setCancelled(true);
                            damage.setAmount(0);
                            attacker.sendMessage(Message.raw("You cannot harm entities in the spawn zone!"));
                        }
                        return;
                    }
                }
            }

            // Reached for non-entity sources, invalid attacker refs and attackers without
            // PlayerRef. In these cases damage to a player in the zone is cancelled, while
            // non-player victims still take it. For example, a mob hitting a player at spawn is
            // blocked here, but a mob hitting another mob is not.
            PlayerRef victimPlayer = chunk.getComponent(index, PlayerRef.getComponentType());
            if (victimPlayer != null) {
                damage.setCancelled(true);
                damage.setAmount(0);
            }
        }
        @Nullable
        public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Nullable
        public SystemGroup<EntityStore> getGroup() { return DamageModule.get().getFilterDamageGroup(); }
    }

    // --- Commands ---

    public static class TpCommand extends CommandBase {
        public TpCommand(FenmenexTeleport plugin) {
            // Root /tpp command. The named subcommands handle set, del, show and world, and the
            // usage variant TpGoCommand takes /tpp <name>. Running /tpp with no argument prints
            // the help below.
            super("tpp", "Teleport point system");
            // Every command here is open to all players at the framework level. Operator-only
            // commands check isOp themselves inside execute.
            this.requireNoPermission();
            this.addSubCommand(new TpSetCommand(plugin));
            this.addSubCommand(new TpDelCommand(plugin));
            this.addSubCommand(new TpShowCommand(plugin));
            this.addSubCommand(new WorldCommand(plugin));
            this.addUsageVariant(new TpGoCommand(plugin));
        }
        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            ctx.sendMessage(Message.raw("=== FenmenexTeleport ==="));
            ctx.sendMessage(Message.raw("/tpp set <name> - Save teleport point"));
            ctx.sendMessage(Message.raw("/tpp del <name> - Delete teleport point"));
            ctx.sendMessage(Message.raw("/tpp show - Show all teleport points"));
            ctx.sendMessage(Message.raw("/tpp <name> - Teleport to point, player, or world"));
            ctx.sendMessage(Message.raw("/tpa - Accept teleport request"));
            ctx.sendMessage(Message.raw("/tpp world - World management"));
        }
    }

    public static class TpSetCommand extends AbstractPlayerCommand {
        private final RequiredArg<String> nameArg;
        private final FenmenexTeleport plugin;

        public TpSetCommand(FenmenexTeleport plugin) {
            super("set", "Save teleport point at current position");
            this.requireNoPermission();
            this.plugin = plugin;
            this.nameArg = this.withRequiredArg("name", "Name of the TP point", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Checks run in order: reserved name, then point limit, then position. Nothing is
            // saved unless all three pass.
            String name = this.nameArg.get(ctx);
            if (RESERVED.contains(name.toLowerCase())) {
                ctx.sendMessage(Message.raw("The name '" + name + "' is reserved!"));
                return;
            }

            // Max 20 TP points
            Map<String, TpPoint> existing = plugin.loadTpPoints(playerRef.getUuid());
            // The limit applies only to new names. With 20 points saved, /tpp set home succeeds if
            // home already exists, overwriting it, while any new name is refused.
            if (!existing.containsKey(name.toLowerCase()) && existing.size() >= MAX_TP_POINTS) {
                ctx.sendMessage(Message.raw("You have reached the maximum of " + MAX_TP_POINTS + " teleport points! Delete one first with /tpp del <name>"));
                return;
            }

            // Position and rotation are read from the caller's TransformComponent. The saved world
            // is whatever world the caller is standing in.
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) {
                ctx.sendMessage(Message.raw("Could not determine your position!"));
                return;
            }

            Vector3d pos = tc.getPosition();
            Rotation3f rot = tc.getRotation();
            String worldName = world.getName();

            plugin.saveTpPoint(playerRef.getUuid(), name, worldName,
                    pos.x(), pos.y(), pos.z(), rot.pitch(), rot.yaw(), rot.roll());
            // Coordinates are truncated to int only for display; the saved point keeps full
            // precision.
            ctx.sendMessage(Message.raw("TP point '" + name + "' saved! (" + worldName + ": "
                    + (int) pos.x() + ", " + (int) pos.y() + ", " + (int) pos.z() + ")"));
        }
    }

    public static class TpDelCommand extends AbstractPlayerCommand {
        private final RequiredArg<String> nameArg;
        private final FenmenexTeleport plugin;

        public TpDelCommand(FenmenexTeleport plugin) {
            super("del", "Delete teleport point");
            this.requireNoPermission();
            this.plugin = plugin;
            this.nameArg = this.withRequiredArg("name", "Name of the TP point", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            String name = this.nameArg.get(ctx);
            // The lookup is case-insensitive, while the reply echoes the name as it was typed.
            if (plugin.deleteTpPoint(playerRef.getUuid(), name)) {
                ctx.sendMessage(Message.raw("TP point '" + name + "' deleted!"));
            } else {
                ctx.sendMessage(Message.raw("TP point '" + name + "' not found!"));
            }
        }
    }

    public static class TpShowCommand extends AbstractPlayerCommand {
        private final FenmenexTeleport plugin;

        public TpShowCommand(FenmenexTeleport plugin) {
            super("show", "Show all teleport points");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Reads straight from the player's file each time, so the list always reflects the
            // last write.
            Map<String, TpPoint> points = plugin.loadTpPoints(playerRef.getUuid());
            if (points.isEmpty()) {
                ctx.sendMessage(Message.raw("You have no teleport points saved."));
                return;
            }
            ctx.sendMessage(Message.raw("=== Your Teleport Points ==="));
            for (TpPoint p : points.values()) {
                // Shows each point with its original casing and its world, with coordinates
                // truncated to int.
                ctx.sendMessage(Message.raw("  " + p.name + " - " + p.world + " ("
                        + (int) p.x + ", " + (int) p.y + ", " + (int) p.z + ")"));
            }
        }
    }

    // --- World Commands ---

    public static class WorldCommand extends CommandBase {
        public WorldCommand(FenmenexTeleport plugin) {
            // Groups the world settings under /tpp world. Info is open to every player; the other
            // subcommands refuse non-operators inside their own execute.
            super("world", "World teleport management");
            this.requireNoPermission();
            this.addSubCommand(new WorldBlockCommand(plugin));
            this.addSubCommand(new WorldUnblockCommand(plugin));
            this.addSubCommand(new WorldAllowCommand(plugin));
            this.addSubCommand(new WorldDenyCommand(plugin));
            this.addSubCommand(new WorldInfoCommand(plugin));
            this.addSubCommand(new WorldSpawnCommand(plugin));
        }
        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            ctx.sendMessage(Message.raw("=== World Management ==="));
            ctx.sendMessage(Message.raw("/tpp world info - Show world status"));
            ctx.sendMessage(Message.raw("--- OP only ---"));
            ctx.sendMessage(Message.raw("/tpp world block - Blacklist current world"));
            ctx.sendMessage(Message.raw("/tpp world unblock - Remove current world from blacklist"));
            ctx.sendMessage(Message.raw("/tpp world allow <player> - Allow player in this world"));
            ctx.sendMessage(Message.raw("/tpp world deny <player> - Deny player in this world"));
            ctx.sendMessage(Message.raw("/tpp world spawn - Set world spawn (+ protection zone)"));
        }
    }

    public static class WorldBlockCommand extends AbstractPlayerCommand {
        private final FenmenexTeleport plugin;
        public WorldBlockCommand(FenmenexTeleport plugin) { super("block", "Blacklist current world"); this.requireNoPermission(); this.plugin = plugin; }
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The operator check comes first, so a non-operator can neither create an entry nor
            // change one.
            if (!isOp(playerRef)) { ctx.sendMessage(Message.raw("Only operators can use this command!")); return; }
            String worldName = world.getName();
            // Works on the caller's current world. The entry is created if needed, so blocking a
            // new world also leaves an entry with protection on but no spawn.
            WorldData data = plugin.getOrCreateWorldData(worldName);
            if (data.blocked) { ctx.sendMessage(Message.raw("World '" + worldName + "' is already blacklisted!")); return; }
            data.blocked = true;
            plugin.saveWorldData();
            ctx.sendMessage(Message.raw("World '" + worldName + "' added to blacklist."));
        }
    }

    public static class WorldUnblockCommand extends AbstractPlayerCommand {
        private final FenmenexTeleport plugin;
        public WorldUnblockCommand(FenmenexTeleport plugin) { super("unblock", "Remove current world from blacklist"); this.requireNoPermission(); this.plugin = plugin; }
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!isOp(playerRef)) { ctx.sendMessage(Message.raw("Only operators can use this command!")); return; }
            String worldName = world.getName();
            // Uses a plain get rather than getOrCreateWorldData, so unblocking an unknown world
            // creates nothing.
            WorldData data = plugin.worldBlacklist.get(worldName.toLowerCase());
            if (data == null || !data.blocked) { ctx.sendMessage(Message.raw("World '" + worldName + "' is not blacklisted!")); return; }
            // Only the flag changes. The spawn and allow list are kept for when the world is
            // blocked again.
            data.blocked = false;
            plugin.saveWorldData();
            ctx.sendMessage(Message.raw("World '" + worldName + "' removed from blacklist."));
        }
    }

    public static class WorldAllowCommand extends AbstractPlayerCommand {
        private final FenmenexTeleport plugin;
        private final RequiredArg<String> playerArg;
        public WorldAllowCommand(FenmenexTeleport plugin) { super("allow", "Allow a player in this blacklisted world"); this.requireNoPermission(); this.plugin = plugin; this.playerArg = this.withRequiredArg("player", "Player name", ArgTypes.STRING); }
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!isOp(playerRef)) { ctx.sendMessage(Message.raw("Only operators can use this command!")); return; }
            String targetName = this.playerArg.get(ctx);
            // Allow needs the target to be online, because the UUID comes from the live player
            // lookup. The name stored is the player's current username, not the typed text.
            PlayerRef targetRef = Universe.get().getPlayerByUsername(targetName, NameMatching.EXACT_IGNORE_CASE);
            if (targetRef == null) { ctx.sendMessage(Message.raw("Player '" + targetName + "' not found (must be online)!")); return; }
            String worldName = world.getName();
            WorldData data = plugin.getOrCreateWorldData(worldName);
            // The allow list can be filled whether or not the world is blocked; canAccessWorld
            // consults it only once the world is blocked.
            if (data.allowedPlayers.contains(targetRef.getUuid())) { ctx.sendMessage(Message.raw(targetRef.getUsername() + " is already allowed in '" + worldName + "'!")); return; }
            data.allowedPlayers.add(targetRef.getUuid());
            data.allowedPlayerNames.put(targetRef.getUuid(), targetRef.getUsername());
            plugin.saveWorldData();
            ctx.sendMessage(Message.raw(targetRef.getUsername() + " is now allowed in '" + worldName + "'."));
        }
    }

    public static class WorldDenyCommand extends AbstractPlayerCommand {
        private final FenmenexTeleport plugin;
        private final RequiredArg<String> playerArg;
        public WorldDenyCommand(FenmenexTeleport plugin) { super("deny", "Deny a player in this blacklisted world"); this.requireNoPermission(); this.plugin = plugin; this.playerArg = this.withRequiredArg("player", "Player name", ArgTypes.STRING); }
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!isOp(playerRef)) { ctx.sendMessage(Message.raw("Only operators can use this command!")); return; }
            String targetName = this.playerArg.get(ctx);
            String worldName = world.getName();
            WorldData data = plugin.worldBlacklist.get(worldName.toLowerCase());
            if (data == null) { ctx.sendMessage(Message.raw("No world data for '" + worldName + "'!")); return; }
            UUID removeId = null;
            // Deny matches on the stored name, so players who are no longer online can still be
            // removed. The first name that matches case-insensitively is taken, and both the set
            // and the name map lose that UUID.
            for (Map.Entry<UUID, String> entry : data.allowedPlayerNames.entrySet()) {
                if (entry.getValue().equalsIgnoreCase(targetName)) { removeId = entry.getKey(); break; }
            }
            if (removeId == null) { ctx.sendMessage(Message.raw(targetName + " is not on the allow list for '" + worldName + "'!")); return; }
            data.allowedPlayers.remove(removeId);
            data.allowedPlayerNames.remove(removeId);
            plugin.saveWorldData();
            ctx.sendMessage(Message.raw(targetName + " removed from allow list for '" + worldName + "'."));
        }
    }

    public static class WorldInfoCommand extends AbstractPlayerCommand {
        private final FenmenexTeleport plugin;
        public WorldInfoCommand(FenmenexTeleport plugin) { super("info", "Show world info and blacklist status"); this.requireNoPermission(); this.plugin = plugin; }
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            String worldName = world.getName();
            // Open to every player. A world without an entry is reported with the same defaults
            // that canAccessWorld and isInSpawnZone apply to an unknown world.
            WorldData data = plugin.worldBlacklist.get(worldName.toLowerCase());
            ctx.sendMessage(Message.raw("=== World: " + worldName + " ==="));
            if (data == null) {
                ctx.sendMessage(Message.raw("  Status: Open (no restrictions)"));
                ctx.sendMessage(Message.raw("  Spawn: Not set"));
                ctx.sendMessage(Message.raw("  Spawn Protection: No"));
            } else {
                ctx.sendMessage(Message.raw("  Status: " + (data.blocked ? "BLACKLISTED" : "Open")));
                if (data.hasSpawn()) {
                    ctx.sendMessage(Message.raw("  Spawn: " + (int) data.spawnX.doubleValue() + ", " + (int) data.spawnY.doubleValue() + ", " + (int) data.spawnZ.doubleValue()));
                    // The radius shown is the single global value from config, shared by all
                    // worlds.
                    ctx.sendMessage(Message.raw("  Spawn Protection: " + (data.spawnProtection ? "ON (radius " + plugin.spawnProtectionRadius + ")" : "OFF")));
                } else {
                    ctx.sendMessage(Message.raw("  Spawn: Not set"));
                    ctx.sendMessage(Message.raw("  Spawn Protection: No (no spawn set)"));
                }
                if (data.allowedPlayers.isEmpty()) {
                    ctx.sendMessage(Message.raw("  Allowed players: none"));
                } else {
                    ctx.sendMessage(Message.raw("  Allowed players:"));
                    // Names come from allowedPlayerNames, the same map that saveWorldData writes
                    // and the deny command searches.
                    for (Map.Entry<UUID, String> entry : data.allowedPlayerNames.entrySet()) {
                        ctx.sendMessage(Message.raw("    - " + entry.getValue()));
                    }
                }
            }
        }
    }

    public static class WorldSpawnCommand extends AbstractPlayerCommand {
        private final FenmenexTeleport plugin;
        public WorldSpawnCommand(FenmenexTeleport plugin) { super("spawn", "Set world spawn at your position (+ protection zone)"); this.requireNoPermission(); this.plugin = plugin; }
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!isOp(playerRef)) { ctx.sendMessage(Message.raw("Only operators can use this command!")); return; }
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) { ctx.sendMessage(Message.raw("Could not determine your position!")); return; }
            Vector3d pos = tc.getPosition();
            Rotation3f rot = tc.getRotation();
            String worldName = world.getName();
            WorldData data = plugin.getOrCreateWorldData(worldName);
            // Stores the caller's exact position and rotation as the world spawn. It is used both
            // as the /tpp <world> destination and as the centre of the protection zone.
            data.spawnX = pos.x(); data.spawnY = pos.y(); data.spawnZ = pos.z();
            data.spawnPitch = rot.pitch(); data.spawnYaw = rot.yaw(); data.spawnRoll = rot.roll();
            // Setting a spawn always switches protection on, even if it was turned off before.
            data.spawnProtection = true;
            plugin.saveWorldData();
            ctx.sendMessage(Message.raw("World spawn for '" + worldName + "' set at " + (int) pos.x() + ", " + (int) pos.y() + ", " + (int) pos.z()));
            ctx.sendMessage(Message.raw("Spawn protection zone active (radius " + plugin.spawnProtectionRadius + " blocks)."));
        }
    }

    // --- TpGoCommand ---

    public static class TpGoCommand extends AbstractPlayerCommand {
        private final RequiredArg<String> nameArg;
        private final FenmenexTeleport plugin;

        public TpGoCommand(FenmenexTeleport plugin) {
            // Built without a command name because it is registered as a usage variant of /tpp and
            // takes its single argument directly.
            super("Teleport to a saved point, player, or world");
            this.requireNoPermission();
            this.plugin = plugin;
            this.nameArg = this.withRequiredArg("name", "Name of TP point, player, or world", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Resolution order is fixed: the caller's own point first, then an online player, then
            // a world. A point named like a player or a world therefore shadows them for its
            // owner.
            String target = this.nameArg.get(ctx);

            // 1. TP-Punkt
            Map<String, TpPoint> points = plugin.loadTpPoints(playerRef.getUuid());
            TpPoint point = points.get(target.toLowerCase());
            if (point != null) {
                // Access is checked against the point's stored world, so a point saved before that
                // world was blocked does not get past the block.
                if (!plugin.canAccessWorld(point.world, playerRef)) {
                    ctx.sendMessage(Message.raw("You don't have access to world '" + point.world + "'!"));
                    return;
                }
                teleportToPoint(ctx, store, ref, world, point);
                return;
            }

            // 2. Spieler
            PlayerRef targetPlayer = Universe.get().getPlayerByUsername(target, NameMatching.EXACT_IGNORE_CASE);
            if (targetPlayer != null) {
                // Comparing UUIDs catches the caller's own name typed in any casing, since the
                // player lookup ignores case.
                if (targetPlayer.getUuid().equals(playerRef.getUuid())) {
                    ctx.sendMessage(Message.raw("You can't teleport to yourself!"));
                    return;
                }
                Ref<EntityStore> targetEntityRef = targetPlayer.getReference();
                // When the target has no valid entity ref, the world check is skipped and the
                // request is still sent. TpaCommand checks the requester's access again at the
                // moment of accepting.
                if (targetEntityRef != null && targetEntityRef.isValid()) {
                    String targetWorldName = targetEntityRef.getStore().getExternalData().getWorld().getName();
                    if (!plugin.canAccessWorld(targetWorldName, playerRef)) {
                        ctx.sendMessage(Message.raw("You don't have access to the world '" + targetWorldName + "' where " + targetPlayer.getUsername() + " is!"));
                        return;
                    }
                }
                // Keyed by the target, so this replaces any request already pending for that
                // player.
                plugin.addRequest(targetPlayer.getUuid(), playerRef.getUuid(), playerRef.getUsername());
                ctx.sendMessage(Message.raw("Teleport request sent to " + targetPlayer.getUsername() + "! (60s valid)"));
                targetPlayer.sendMessage(Message.raw(playerRef.getUsername() + " wants to teleport to you! Type /tpa to accept."));
                return;
            }

            // 3. Welt
            World targetWorld = Universe.get().getWorld(target);
            // A world with a stored spawn is entered at that spawn; otherwise the default spawn
            // point is used.
            if (targetWorld != null) {
                if (!plugin.canAccessWorld(targetWorld.getName(), playerRef)) {
                    ctx.sendMessage(Message.raw("You don't have access to world '" + targetWorld.getName() + "'!"));
                    return;
                }
                // The map key is the lower-cased real world name, not the typed text.
                WorldData data = plugin.worldBlacklist.get(targetWorld.getName().toLowerCase());
                if (data != null && data.hasSpawn()) {
                    teleportToWorld(ctx, store, ref, world, targetWorld, data);
                } else {
                    teleportToWorldDefault(ctx, store, ref, world, targetWorld);
                }
                return;
            }

            ctx.sendMessage(Message.raw("No TP point, player, or world named '" + target + "' found!"));
        }

        private void teleportToPoint(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref, @Nonnull World currentWorld, @Nonnull TpPoint point) {
            // Same-world teleports use the position-and-rotation form. A point in another world
            // first resolves that world by name and stops with a message when Universe returns
            // null.
            Vector3d position = new Vector3d(point.x, point.y, point.z);
            Rotation3f rotation = new Rotation3f(point.pitch, point.yaw, point.roll);
            try {
                Teleport teleport;
                // World names are compared case-sensitively. Both sides come from World.getName,
                // since the point stored that name when it was saved.
                if (currentWorld.getName().equals(point.world)) {
                    teleport = Teleport.createForPlayer(position, rotation);
                } else {
                    World targetWorld = Universe.get().getWorld(point.world);
                    if (targetWorld == null) {
                        ctx.sendMessage(Message.raw("World '" + point.world + "' not found!"));
                        return;
                    }
                    teleport = Teleport.createForPlayer(targetWorld, new Transform(position, rotation));
                }
                // The move is requested by adding a Teleport component to the caller's entity. Any
                // exception from building or adding it is reported to the caller instead of
                // propagating.
                store.addComponent(ref, Teleport.getComponentType(), teleport);
                ctx.sendMessage(Message.raw("Teleported to '" + point.name + "'!"));
            } catch (Exception e) {
                ctx.sendMessage(Message.raw("Teleport error: " + e.getMessage()));
            }
        }

        private void teleportToWorldDefault(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                                            @Nonnull Ref<EntityStore> ref, @Nonnull World currentWorld, @Nonnull World targetWorld) {
            try {
                // DefaultSpawn supplies the transform for this player on the target world. The
                // same-world case unpacks that transform into position and rotation.
                Transform spawn = DefaultSpawn.spawnPointOn(targetWorld, ref, store);
                Teleport teleport;
                if (currentWorld.getName().equals(targetWorld.getName())) {
                    teleport = Teleport.createForPlayer(spawn.getPosition(), spawn.getRotation());
                } else {
                    teleport = Teleport.createForPlayer(targetWorld, spawn);
                }
                store.addComponent(ref, Teleport.getComponentType(), teleport);
                ctx.sendMessage(Message.raw("Teleported to world '" + targetWorld.getName() + "' (default spawn)!"));
            } catch (Exception e) {
                ctx.sendMessage(Message.raw("Teleport error: " + e.getMessage()));
            }
        }

        private void teleportToWorld(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref, @Nonnull World currentWorld, @Nonnull World targetWorld, @Nonnull WorldData data) {
            // Unboxes the stored spawn. This method is reached only after hasSpawn returned true.
            Vector3d position = new Vector3d(data.spawnX, data.spawnY, data.spawnZ);
            Rotation3f rotation = new Rotation3f(data.spawnPitch, data.spawnYaw, data.spawnRoll);
            try {
                Teleport teleport;
                if (currentWorld.getName().equals(targetWorld.getName())) {
                    teleport = Teleport.createForPlayer(position, rotation);
                } else {
                    teleport = Teleport.createForPlayer(targetWorld, new Transform(position, rotation));
                }
                store.addComponent(ref, Teleport.getComponentType(), teleport);
                ctx.sendMessage(Message.raw("Teleported to world '" + targetWorld.getName() + "'!"));
            } catch (Exception e) {
                ctx.sendMessage(Message.raw("Teleport error: " + e.getMessage()));
            }
        }
    }

    // --- TpaCommand ---

    public static class TpaCommand extends AbstractPlayerCommand {
        private final FenmenexTeleport plugin;

        public TpaCommand(FenmenexTeleport plugin) {
            super("tpa", "Accept teleport request");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The caller is the target of the request. It is the requester who moves, to the
            // caller's current position.
            TpRequest request = plugin.getRequest(playerRef.getUuid());
            if (request == null) {
                ctx.sendMessage(Message.raw("No pending teleport request!"));
                return;
            }
            PlayerRef requester = Universe.get().getPlayer(request.requesterUuid);
            // Each early exit removes the request, so a failed accept cannot be retried with the
            // same request.
            if (requester == null) {
                ctx.sendMessage(Message.raw(request.requesterName + " is no longer online!"));
                plugin.removeRequest(playerRef.getUuid());
                return;
            }
            // Checks the requester against the world the caller stands in now. This may differ
            // from the world checked when the request was sent.
            if (!plugin.canAccessWorld(world.getName(), requester)) {
                ctx.sendMessage(Message.raw(request.requesterName + " doesn't have access to this world!"));
                requester.sendMessage(Message.raw("You don't have access to the world '" + world.getName() + "' where " + playerRef.getUsername() + " is!"));
                plugin.removeRequest(playerRef.getUuid());
                return;
            }
            Ref<EntityStore> requesterRef = requester.getReference();
            if (requesterRef == null || !requesterRef.isValid()) {
                ctx.sendMessage(Message.raw(request.requesterName + " is no longer in a world!"));
                plugin.removeRequest(playerRef.getUuid());
                return;
            }
            // The destination is the caller's transform at the moment of accepting, not where they
            // stood when the request arrived.
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) {
                ctx.sendMessage(Message.raw("Could not determine your position!"));
                plugin.removeRequest(playerRef.getUuid());
                return;
            }
            Vector3d position = tc.getPosition();
            Rotation3f rotation = tc.getRotation();
            try {
                Store<EntityStore> targetStore = requesterRef.getStore();
                World targetWorld = targetStore.getExternalData().getWorld();
                // The requester's world is taken from the requester's own store. In the same world
                // the component is added directly. Otherwise the change is scheduled on the
                // requester's world through execute, with a Teleport that targets the caller's
                // world.
                if (targetWorld.getName().equals(world.getName())) {
                    Teleport teleport = Teleport.createForPlayer(position, rotation);
                    targetStore.addComponent(requesterRef, Teleport.getComponentType(), teleport);
                } else {
                    Teleport teleport = Teleport.createForPlayer(world, new Transform(position, rotation));
                    // The scheduled task runs later, so the success messages below go out before
                    // it runs. If it fails, the requester gets a separate failure message.
                    targetWorld.execute(() -> {
                        try {
                            requesterRef.getStore().addComponent(requesterRef, Teleport.getComponentType(), teleport);
                        } catch (Exception ex) {
                            requester.sendMessage(Message.raw("Teleport failed: " + ex.getMessage()));
                        }
                    });
                }
                ctx.sendMessage(Message.raw(request.requesterName + " was teleported to you!"));
                requester.sendMessage(Message.raw("You were teleported to " + playerRef.getUsername() + "!"));
            } catch (Exception e) {
                ctx.sendMessage(Message.raw("Teleport error: " + e.getMessage()));
            }
            // Removed after a success and after a caught error alike.
            plugin.removeRequest(playerRef.getUuid());
        }
    }
}
