// Stand-in for the game server that loads the plug-in (the host's part only): it makes the worlds, creates
// the class that manifest.json names as Main and sets it up, plays each line of input as a player's action,
// carries out the teleports the plug-in asks for, prints what happens, and shuts the plug-in down at the end.
package standin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.event.events.ecs.BlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.EntityStoreRegistry;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;
import org.joml.Vector3i;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Input lines, one action each:
 * <pre>
 * Alice join [op]                         joins the first world at its default spawn, as an operator with "op"
 * Alice leave
 * Alice /tpp set home                     a command the player types
 * Alice move arena 10 64 5 [pitch yaw roll]
 * Alice break|place|damage|use 3 64 3 [block type]
 * Alice hit Bob [amount]                  Alice hurts Bob
 * Alice fall [amount]                     Alice is hurt by no player
 * </pre>
 */
public class StandInServer {
    private final Universe universe = new Universe();
    private final PermissionsModule permissions = new PermissionsModule();
    private final CommandRegistry commands = new CommandRegistry();
    private final EntityStoreRegistry systems = new EntityStoreRegistry();
    private final List<String> output = new ArrayList<>();
    private JavaPlugin plugin;

    /** Makes the named worlds, "default" and "arena" when none are named, each with its default spawn at 0 64 0. */
    public StandInServer(String... worldNames) {
        for (String name : worldNames.length > 0 ? worldNames : new String[] {"default", "arena"}) {
            universe.addWorld(new World(name, new Transform(new Vector3d(0, 64, 0), new Rotation3f(0, 0, 0))));
        }
    }

    public void start() throws Exception {
        String manifest;
        try (InputStream in = StandInServer.class.getResourceAsStream("/manifest.json")) {
            manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher main = Pattern.compile("\"Main\"\\s*:\\s*\"([^\"]+)\"").matcher(manifest);
        if (!main.find()) throw new IllegalStateException("manifest.json names no Main class");
        plugin = (JavaPlugin) Class.forName(main.group(1)).getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(commands, systems));
        plugin.start();
    }

    public void stop() { plugin.stop(); }

    /** Plays one input line and returns the lines it printed. */
    public List<String> play(String line) {
        output.clear();
        String[] w = line.trim().split("\\s+");
        try {
            PlayerRef player = universe.getPlayerByUsername(w[0], NameMatching.EXACT_IGNORE_CASE);
            if (w[1].equals("join")) join(w[0], player, w.length > 2 && w[2].equals("op"));
            else if (player == null) output.add(w[0] + " is not online.");
            else if (w[1].startsWith("/")) commands.dispatch(player, line.trim().substring(w[0].length()));
            else act(player, w);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            output.add("Not understood: " + line + " (" + e.getMessage() + ")");
        }
        carryOutTeleports();
        return new ArrayList<>(output);
    }

    private void join(String name, PlayerRef online, boolean op) {
        if (online != null) { output.add(name + " is online already."); return; }
        PlayerRef player = new PlayerRef(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name,
                message -> output.add(name + " <- " + message.text()));
        if (op) permissions.addPermission(player.getUuid(), "*");
        universe.addPlayer(player);
        World world = universe.getWorlds().values().iterator().next();
        Ref<EntityStore> ref = world.getEntityStore().getStore().addEntity();
        ref.getStore().addComponent(ref, PlayerRef.getComponentType(), player);
        player.setReference(ref);
        put(ref, world, world.getSpawnPoint());
    }

    private void act(PlayerRef player, String[] w) {
        Ref<EntityStore> ref = player.getReference();
        switch (w[1]) {
            case "leave" -> {
                ref.getStore().removeEntity(ref);
                universe.removePlayer(player.getUuid());
                output.add(player.getUsername() + " left.");
            }
            case "move" -> {
                World world = universe.getWorld(w[2]);
                if (world == null) throw new IllegalArgumentException("no world " + w[2]);
                Rotation3f facing = w.length > 8 ? new Rotation3f(Float.parseFloat(w[6]), Float.parseFloat(w[7]),
                        Float.parseFloat(w[8])) : new Rotation3f(0, 0, 0);
                put(ref, world, new Transform(new Vector3d(Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                        Double.parseDouble(w[5])), facing));
            }
            case "break", "place", "damage", "use" -> {
                Vector3i pos = new Vector3i(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                String type = w.length > 5 ? w[5] : "stone";
                BlockEvent event = switch (w[1]) {
                    case "break" -> new BreakBlockEvent(pos, type);
                    case "place" -> new PlaceBlockEvent(pos, type);
                    case "damage" -> new DamageBlockEvent(pos, type);
                    default -> new UseBlockEvent.Pre(pos, type);
                };
                systems.dispatch(event, ref);
                output.add(player.getUsername() + " " + w[1] + " " + pos.x + " " + pos.y + " " + pos.z + ": "
                        + (event.isCancelled() ? "cancelled" : "done"));
            }
            case "hit" -> {
                PlayerRef victim = universe.getPlayerByUsername(w[2], NameMatching.EXACT_IGNORE_CASE);
                if (victim == null || victim.getReference().getStore() != ref.getStore()) {
                    throw new IllegalArgumentException(w[2] + " is not in " + player.getUsername() + "'s world");
                }
                hurt(victim, new Damage.EntitySource(ref), w.length > 3 ? Float.parseFloat(w[3]) : 5);
            }
            case "fall" -> hurt(player, new Damage.Source(), w.length > 2 ? Float.parseFloat(w[2]) : 5);
            default -> throw new IllegalArgumentException("no action " + w[1]);
        }
    }

    private void hurt(PlayerRef victim, Damage.Source source, float amount) {
        Damage damage = new Damage(source, amount);
        systems.dispatch(damage, victim.getReference());
        output.add(victim.getUsername() + (damage.isCancelled() ? " is not hurt: cancelled"
                : " takes " + damage.getAmount() + " damage"));
    }

    /** Moves the player's entity into the world, at the position and facing given. */
    private void put(Ref<EntityStore> ref, World world, Transform to) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        PlayerRef player = ref.getStore().getComponent(ref, PlayerRef.getComponentType());
        if (ref.getStore() != store) {
            ref.getStore().removeEntity(ref);
            ref = store.addEntity();
            store.addComponent(ref, PlayerRef.getComponentType(), player);
            player.setReference(ref);
        }
        Vector3d p = to.getPosition();
        Rotation3f r = to.getRotation();
        store.addComponent(ref, TransformComponent.getComponentType(), new TransformComponent(new Vector3d(p), r));
        output.add(player.getUsername() + " is in " + world.getName() + " at " + p.x + " " + p.y + " " + p.z
                + " facing " + r.pitch() + " " + r.yaw() + " " + r.roll());
    }

    /** Carries out each Teleport component a plug-in added, as the server does on its next tick. */
    private void carryOutTeleports() {
        for (World world : universe.getWorlds().values()) {
            Store<EntityStore> store = world.getEntityStore().getStore();
            for (Ref<EntityStore> ref : store.getEntitiesWith(Teleport.getComponentType())) {
                Teleport teleport = store.removeComponent(ref, Teleport.getComponentType());
                put(ref, teleport.getWorld() != null ? teleport.getWorld() : world, teleport.getTransform());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args);
        server.start();
        System.out.println("Stand-in server with worlds " + server.universe.getWorlds().keySet()
                + "; plug-in loaded. One action a line, e.g. \"Alice join op\", \"Alice /tpp\".");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            server.play(line).forEach(System.out::println);
        }
        server.stop();
        System.out.println("Plug-in shut down; server stopped.");
    }
}
