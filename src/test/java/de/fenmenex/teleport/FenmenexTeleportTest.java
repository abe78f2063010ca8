/*
 * Drives the teleport plug-in end to end through a StandInServer: scripted player lines go in, and
 * the chat and action lines that come back are checked, along with the files the plug-in keeps
 * under plugins/FenmenexTeleport. Each test starts from an empty plug-in folder and a server with
 * the worlds default and arena. restart builds a new server over the same folder, so anything
 * written before is read back, and players must join again. A player who joins without moving
 * stands in default at 0, 64, 0, which many expected coordinates rest on.
 */
package de.fenmenex.teleport;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plug-in as the stand-in server loads and drives it; the working folder is target/test-server. */
class FenmenexTeleportTest {
    /**
     * A relative path, so it resolves against the working folder; cleanStart deletes everything
     * below it before each test.
     */
    private static final Path DIR = Path.of("plugins/FenmenexTeleport");
    /**
     * Holds one "[world]" section per world with blocked=, spawnProtection=, spawn= and allow=
     * lines, as the tests write and read them.
     */
    private static final Path WORLDS = DIR.resolve("worlds.txt");
    private StandInServer server;

    /**
     * Clearing the folder first keeps points, world data and config from one test out of the next.
     */
    @BeforeEach
    void cleanStart() throws Exception {
        if (Files.exists(DIR)) {
            try (Stream<Path> files = Files.walk(DIR)) {
                // Reverse order puts every path ahead of its parent, for example data/x.txt before
                // data, so each folder is empty by the time its own delete runs.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // Both worlds are needed because many tests move players between default and arena.
        restart("default", "arena");
    }

    /**
     * Used mid-test to show what the plug-in reads back from disk, or how it behaves when a world
     * is gone.
     */
    private void restart(String... worlds) throws Exception {
        server = new StandInServer(worlds);
        server.start();
    }

    /**
     * Lines run in the order given and their outputs are joined into one list; "Name <- text" is a
     * chat message to that player, and "Name break x y z: done" or ": cancelled" reports a block
     * action.
     */
    private List<String> play(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(server.play(line));
        return out;
    }

    /**
     * Checks only that each expected line occurs somewhere, so order and extra lines are not
     * checked; tests that need those use assertEquals.
     */
    private static void said(List<String> out, String... expected) {
        for (String line : expected) assertTrue(out.contains(line), () -> "no \"" + line + "\" in " + out);
    }

    /**
     * The file is named by the name-based UUID of the player's UTF-8 name, so a given player such
     * as Ann always maps to the same data/<uuid>.txt.
     */
    private static Path points(String player) {
        return DIR.resolve("data/" + UUID.nameUUIDFromBytes(player.getBytes(StandardCharsets.UTF_8)) + ".txt");
    }

    // --- One test a job ---

    @Test
    void loadWritesConfigRegistersCommandsAndSystemsAndStopDropsRequests() throws Exception {
        // The config is written when the plug-in loads, with the default radius of 50.
        assertTrue(Files.readString(DIR.resolve("config.json")).contains("spawnProtectionRadius=50"));
        // The spawn lands on Op's join position 0, 64, 0, so 1, 64, 1 is inside the zone; Op is an
        // operator, so his hit on Bob goes through at the default 5.0.
        List<String> out = play("Op join op", "Bob join", "Op /tpp world spawn", "Bob break 1 64 1",
                "Bob place 1 64 1", "Bob damage 1 64 1", "Bob use 1 64 1", "Op hit Bob", "Bob /tpp Op");
        said(out, "Bob break 1 64 1: cancelled", "Bob place 1 64 1: cancelled", "Bob damage 1 64 1: cancelled",
                "Bob use 1 64 1: cancelled", "Bob takes 5.0 damage", "Op <- Bob wants to teleport to you! Type /tpa to accept.");
        // After stop, the pending request from Bob is gone, so the /tpa that follows finds
        // nothing.
        server.stop();
        said(play("Op /tpa"), "Op <- No pending teleport request!");
    }

    @Test
    void helpListsTheSevenUsageLines() {
        // subList(1) skips the one line that joining produces.
        List<String> out = play("Ann join", "Ann /tpp");
        assertEquals(List.of("Ann <- === FenmenexTeleport ===", "Ann <- /tpp set <name> - Save teleport point",
                "Ann <- /tpp del <name> - Delete teleport point", "Ann <- /tpp show - Show all teleport points",
                "Ann <- /tpp <name> - Teleport to point, player, or world", "Ann <- /tpa - Accept teleport request",
                "Ann <- /tpp world - World management"), out.subList(1, out.size()));
    }

    @Test
    void setSavesPositionAndFacingAndRefusesReservedNames() throws IOException {
        // The reply cuts 10.5 to 10, while the file keeps the exact doubles and the facing 5, 90,
        // 0.
        said(play("Ann join", "Ann move arena 10.5 70 -5 5 90 0", "Ann /tpp set Home", "Ann /tpp set World"),
                "Ann <- TP point 'Home' saved! (arena: 10, 70, -5)", "Ann <- The name 'World' is reserved!");
        // Fields are name|world|x|y|z|pitch|yaw|roll; the reserved name added no line.
        assertEquals(List.of("Home|arena|10.5|70.0|-5.0|5.0|90.0|0.0"), Files.readAllLines(points("Ann")));
    }

    @Test
    void delDeletesOrSaysNotFound() throws IOException {
        // "del A" removes point 'a', so names match ignoring case, and the reply repeats the typed
        // spelling; the second del then finds nothing.
        said(play("Ann join", "Ann /tpp set a", "Ann /tpp set b", "Ann /tpp del A", "Ann /tpp del a"),
                "Ann <- TP point 'A' deleted!", "Ann <- TP point 'a' not found!");
        assertEquals(List.of("b|default|0.0|64.0|0.0|0.0|0.0|0.0"), Files.readAllLines(points("Ann")));
    }

    @Test
    void showListsOwnPointsInSaveOrder() {
        said(play("Ann join", "Ann /tpp show"), "Ann <- You have no teleport points saved.");
        // Bob's point must not show up in Ann's list.
        play("Ann /tpp set zed", "Ann move arena 3 65 -4", "Ann /tpp set alpha", "Bob join", "Bob /tpp set other");
        // Save order, not alphabetical: zed comes before alpha.
        assertEquals(List.of("Ann <- === Your Teleport Points ===", "Ann <-   zed - default (0, 64, 0)",
                "Ann <-   alpha - arena (3, 65, -4)"), play("Ann /tpp show"));
    }

    @Test
    void goToPointInSameOrOtherWorldUnlessBlockedOrMissing() throws Exception {
        // 'near' moves Ann within arena, and 'home' moves her to default with the stored facing 0,
        // 45, 0.
        List<String> out = play("Ann join", "Ann move default 5 64 6 0 45 0", "Ann /tpp set home",
                "Ann move arena 1 64 1", "Ann /tpp set near", "Ann move arena 9 64 9", "Ann /tpp near", "Ann /tpp home");
        said(out, "Ann is in arena at 1.0 64.0 1.0 facing 0.0 0.0 0.0", "Ann <- Teleported to 'home'!",
                "Ann is in default at 5.0 64.0 6.0 facing 0.0 45.0 0.0");
        // Op is still in default, so the block falls on default and stops Ann's jump to a point
        // there.
        said(play("Op join op", "Op /tpp world block", "Ann /tpp home"), "Ann <- You don't have access to world 'default'!");
        // arena is left out, so the saved point 'near' now names a world that does not exist.
        restart("default");
        said(play("Ann join", "Ann /tpp near"), "Ann <- World 'arena' not found!");
    }

    @Test
    void visitRequestIsAcceptedWithTpaInOtherAndSameWorld() {
        // "bob" in lowercase finds Bob; Ann moves only once Bob accepts, and she takes Bob's
        // position and facing.
        List<String> out = play("Ann join", "Bob join", "Ann move arena 0 64 0", "Bob move default 3 64 4 0 90 0",
                "Ann /tpp bob", "Bob /tpa");
        said(out, "Ann <- Teleport request sent to Bob! (60s valid)", "Bob <- Ann wants to teleport to you! Type /tpa to accept.",
                "Bob <- Ann was teleported to you!", "Ann <- You were teleported to Bob!",
                "Ann is in default at 3.0 64.0 4.0 facing 0.0 90.0 0.0");
        // A request within the same world works too.
        said(play("Bob move default 8 64 8", "Ann /tpp Bob", "Bob /tpa"), "Ann is in default at 8.0 64.0 8.0 facing 0.0 0.0 0.0");
        // Accepting used the request up, so a second /tpa has nothing left.
        said(play("Bob /tpa"), "Bob <- No pending teleport request!");
    }

    @Test
    void goToWorldUsesStoredSpawnElseDefaultSpawn() {
        // Going to the world Ann already stands in still sends her to the default spawn; "(default
        // spawn)" marks worlds with no stored spawn.
        List<String> out = play("Ann join", "Ann move default 5 64 5", "Ann /tpp default", "Ann /tpp arena");
        said(out, "Ann <- Teleported to world 'default' (default spawn)!", "Ann is in default at 0.0 64.0 0.0 facing 0.0 0.0 0.0",
                "Ann <- Teleported to world 'arena' (default spawn)!", "Ann is in arena at 0.0 64.0 0.0 facing 0.0 0.0 0.0");
        // A stored spawn keeps its facing, and the reply drops the "(default spawn)" suffix.
        said(play("Op join op", "Op move arena 7 65 8 0 30 0", "Op /tpp world spawn", "Ann move default 0 64 0", "Ann /tpp arena"),
                "Ann <- Teleported to world 'arena'!", "Ann is in arena at 7.0 65.0 8.0 facing 0.0 30.0 0.0");
        // Op is now in arena, so arena is blocked; 'moon' matches no point, player or world.
        said(play("Op /tpp world block", "Ann /tpp default", "Ann /tpp arena", "Ann /tpp moon"),
                "Ann <- You don't have access to world 'arena'!", "Ann <- No TP point, player, or world named 'moon' found!");
    }

    @Test
    void worldHelpListsTheManagementLines() {
        List<String> out = play("Ann join", "Ann /tpp world");
        // The join line, the header and seven more lines.
        assertEquals(9, out.size());
        said(out, "Ann <- === World Management ===", "Ann <- /tpp world spawn - Set world spawn (+ protection zone)");
    }

    @Test
    void blockAndUnblockAreSavedAndForOperatorsOnly() throws IOException {
        // Block acts on the world the operator stands in, here default.
        said(play("Op join op", "Bob join", "Bob /tpp world block", "Op /tpp world block"),
                "Bob <- Only operators can use this command!", "Op <- World 'default' added to blacklist.");
        assertTrue(Files.readString(WORLDS).contains("blocked=true"));
        said(play("Op /tpp world unblock", "Op /tpp world unblock"), "Op <- World 'default' removed from blacklist.",
                "Op <- World 'default' is not blacklisted!");
        assertTrue(Files.readString(WORLDS).contains("blocked=false"));
    }

    @Test
    void allowAndDenyChangeTheSavedAllowList() throws IOException {
        String bob = UUID.nameUUIDFromBytes("Bob".getBytes(StandardCharsets.UTF_8)).toString();
        // "bob" matches the online player, and the saved entry keeps the real name Bob; Eve never
        // joined, so she is refused.
        said(play("Op join op", "Bob join", "Op /tpp world allow bob", "Op /tpp world allow Bob", "Op /tpp world allow Eve"),
                "Op <- Bob is now allowed in 'default'.", "Op <- Bob is already allowed in 'default'!",
                "Op <- Player 'Eve' not found (must be online)!");
        // An entry is stored as uuid,name.
        assertTrue(Files.readString(WORLDS).contains("allow=" + bob + ",Bob"));
        // Deny also ignores case and repeats the typed "BOB" in its reply.
        said(play("Op /tpp world deny BOB", "Op /tpp world deny Bob"), "Op <- BOB removed from allow list for 'default'.",
                "Op <- Bob is not on the allow list for 'default'!");
        // Once the list is empty, the allow= line is left out completely.
        assertFalse(Files.readString(WORLDS).contains("allow="));
    }

    @Test
    void infoShowsStatusSpawnProtectionAndAllowedNames() {
        said(play("Op join op", "Op /tpp world info"), "Op <-   Status: Open (no restrictions)", "Op <-   Spawn: Not set");
        // The spawn shows as 2, 64, -3: -3.9 is cut toward zero, where flooring would give -4.
        List<String> out = play("Bob join", "Op move default 2.9 64 -3.9", "Op /tpp world spawn", "Op /tpp world block",
                "Op /tpp world allow Bob", "Op /tpp world info");
        assertEquals(List.of("Op <- === World: default ===", "Op <-   Status: BLACKLISTED", "Op <-   Spawn: 2, 64, -3",
                "Op <-   Spawn Protection: ON (radius 50)", "Op <-   Allowed players:", "Op <-     - Bob"),
                out.subList(out.size() - 6, out.size()));
    }

    @Test
    void spawnIsStoredWithFacingAndSwitchesProtectionOn() throws Exception {
        // Protection starts switched off, and the restart makes the plug-in read this file.
        Files.writeString(WORLDS, "[default]\nblocked=false\nspawnProtection=false\n");
        restart("default");
        said(play("Op join op", "Op move default 1.5 64 2.5 10 20 0", "Op /tpp world spawn", "Bob join", "Bob /tpp world spawn"),
                "Op <- World spawn for 'default' set at 1, 64, 2", "Op <- Spawn protection zone active (radius 50 blocks).",
                "Bob <- Only operators can use this command!");
        String saved = Files.readString(WORLDS);
        // Setting the spawn turns protection on and stores all six values, position and facing, in
        // that order.
        assertTrue(saved.contains("spawnProtection=true\nspawn=1.5,64.0,2.5,10.0,20.0,0.0"), saved);
    }

    @Test
    void blockActionsInTheZoneAreCancelledForNonOperators() {
        // With the spawn at 0, 0 and radius 50, the edge 50, -50 is inside and 51 is outside;
        // operators are exempt, and arena has no zone, so Bob's use there goes through.
        List<String> out = play("Op join op", "Bob join", "Op /tpp world spawn", "Bob break 50 64 -50", "Bob damage 0 64 0",
                "Bob place 51 64 0", "Op break 0 64 0", "Bob move arena 0 64 0", "Bob use 0 64 0");
        said(out, "Bob break 50 64 -50: cancelled", "Bob <- This is a protected spawn zone!", "Bob damage 0 64 0: cancelled",
                "Bob place 51 64 0: done", "Op break 0 64 0: done", "Bob use 0 64 0: done");
        // Both of Bob's actions in the zone are cancelled, yet only one chat line reaches him, so
        // the damage is cancelled without a message.
        assertEquals(1, out.stream().filter(line -> line.startsWith("Bob <-")).count());
    }

    @Test
    void entityDamageInTheZoneIsCancelled() {
        // Bob's hit on Op is cancelled with a warning, Op's hit on Bob with amount 3 goes through,
        // and Op's fall damage is cancelled without any line of its own.
        List<String> out = play("Op join op", "Bob join", "Op /tpp world spawn", "Bob hit Op", "Op hit Bob 3", "Op fall");
        said(out, "Op is not hurt: cancelled", "Bob <- You cannot harm entities in the spawn zone!", "Bob takes 3.0 damage");
        assertEquals("Op is not hurt: cancelled", out.get(out.size() - 1));
        // At x 60 both players are outside the radius 50 square, so the hit lands at the default
        // 5.0.
        said(play("Op move default 60 64 0", "Bob move default 60 64 1", "Bob hit Op"), "Op takes 5.0 damage");
    }

    // --- The rules the jobs rest on ---

    @Test
    void zoneIsASquareAroundTheSpawnCutTowardZeroWithTheRadiusFromConfig() throws Exception {
        // The config is rewritten before the restart, so the plug-in loads a radius of 5.
        Files.writeString(DIR.resolve("config.json"), "spawnProtectionRadius=5\n");
        restart("default");
        // The spawn -10.7, 3.2 cuts to -10, 3, which gives a square from x -15 to -5 and z -2 to
        // 8; flooring would instead give -11 and turn the results for -5 and -16 around.
        List<String> out = play("Op join op", "Bob join", "Op move default -10.7 64 3.2", "Op /tpp world spawn",
                "Bob break -5 64 8", "Bob break -15 64 -2", "Bob break -4 64 3", "Bob break -16 64 3", "Bob break -10 64 9");
        said(out, "Bob break -5 64 8: cancelled", "Bob break -15 64 -2: cancelled", "Bob break -4 64 3: done",
                "Bob break -16 64 3: done", "Bob break -10 64 9: done");
    }

    @Test
    void configValueThatIsNoNumberKeepsTheDefault() throws Exception {
        // "wide" is not a number, so the radius stays at 50.
        Files.writeString(DIR.resolve("config.json"), "spawnProtectionRadius=wide\n");
        restart("default");
        said(play("Op join op", "Op /tpp world spawn"), "Op <- Spawn protection zone active (radius 50 blocks).");
    }

    @Test
    void blockedWorldAdmitsOperatorsAndAllowedPlayersOnly() {
        // All three first leave for arena, so each then asks to enter the blocked default.
        play("Op join op", "Bob join", "Eve join", "Op /tpp world block", "Op /tpp world allow Bob",
                "Op move arena 0 64 0", "Bob move arena 0 64 0", "Eve move arena 0 64 0");
        said(play("Op /tpp default", "Bob /tpp default", "Eve /tpp default"), "Op <- Teleported to world 'default' (default spawn)!",
                "Bob <- Teleported to world 'default' (default spawn)!", "Eve <- You don't have access to world 'default'!");
    }

    @Test
    void visitRequestRefusals() {
        // Teleporting to oneself is refused, matched ignoring case; a request made before Ann
        // leaves fails when Bob accepts it.
        said(play("Ann join", "Bob join", "Ann /tpp ann", "Bob /tpa", "Ann /tpp Bob", "Ann leave", "Bob /tpa", "Bob /tpa"),
                "Ann <- You can't teleport to yourself!", "Bob <- No pending teleport request!", "Bob <- Ann is no longer online!");
        // Access is checked when a request is sent: Op stands in blocked arena.
        said(play("Ann join", "Op join op", "Op move arena 0 64 0", "Op /tpp world block", "Ann /tpp Op"),
                "Ann <- You don't have access to the world 'arena' where Op is!");
        // The request to Bob in default is sent, and access is checked again on accept, after Bob
        // has moved into blocked arena.
        said(play("Ann /tpp Bob", "Bob move arena 0 64 0", "Bob /tpa"), "Bob <- Ann doesn't have access to this world!",
                "Ann <- You don't have access to the world 'arena' where Bob is!");
    }

    @Test
    void pointLinesWithOtherThanEightFieldsOrBadNumbersAreSkipped() throws IOException {
        // cleanStart removed the data folder, so it must exist before the file is written.
        Files.createDirectories(points("Ann").getParent());
        // Of these, only the first line has exactly eight fields that all parse; the nine-field,
        // five-field, non-numeric and empty lines are all dropped.
        Files.writeString(points("Ann"), "good|default|1|2|3|0|0|0\nlong|default|1|2|3|0|0|0|0\nshort|default|1|2|3\n"
                + "bad|default|x|2|3|0|0|0\n\n");
        play("Ann join");
        assertEquals(List.of("Ann <- === Your Teleport Points ===", "Ann <-   good - default (1, 2, 3)"), play("Ann /tpp show"));
    }

    @Test
    void twentyPointLimitRefusesNewNamesButOverwritesExisting() throws IOException {
        play("Ann join");
        for (int i = 1; i <= 20; i++) play("Ann /tpp set p" + i);
        // p21 is refused at 20 points, while P7 matches p7 ignoring case and overwrites it under
        // the new spelling.
        said(play("Ann move default 9 64 9", "Ann /tpp set p21", "Ann /tpp set P7"),
                "Ann <- You have reached the maximum of 20 teleport points! Delete one first with /tpp del <name>",
                "Ann <- TP point 'P7' saved! (default: 9, 64, 9)");
        List<String> lines = Files.readAllLines(points("Ann"));
        assertEquals(20, lines.size());
        // The overwritten point keeps its place as the seventh line.
        assertEquals("P7|default|9.0|64.0|9.0|0.0|0.0|0.0", lines.get(6));
    }

    @Test
    void worldDataIsReadBackAfterRestart() throws Exception {
        // The last six lines of output are the world info, which is compared with the info shown
        // after the restart.
        List<String> before = play("Op join op", "Bob join", "Op move default 4.5 64 4 0 30 0", "Op /tpp world spawn",
                "Op /tpp world block", "Op /tpp world allow Bob", "Op /tpp world info");
        restart("default", "arena");
        List<String> after = play("Op join op", "Op /tpp world info");
        // after.subList(1) skips the join line.
        assertEquals(before.subList(before.size() - 6, before.size()), after.subList(1, after.size()));
        // Bob is still allowed after the restart and arrives at the stored spawn with its facing.
        said(play("Bob join", "Bob move arena 0 64 0", "Bob /tpp default"), "Bob is in default at 4.5 64.0 4.0 facing 0.0 30.0 0.0");
    }

    @Test
    void malformedUuidIsSkippedAndTheWorldDataLoadGoesOn() throws Exception {
        // The bad UUID sits in the middle section, so blocked=true for both arena before it and
        // other after it shows that loading went on past it.
        Files.writeString(WORLDS, "[arena]\nblocked=true\n\n[default]\nblocked=true\nallow=not-a-uuid,Bob\n\n[other]\nblocked=true\n");
        restart("default", "arena", "other");
        said(play("Ann join", "Ann /tpp arena", "Ann /tpp other"), "Ann <- You don't have access to world 'arena'!",
                "Ann <- You don't have access to world 'other'!");
    }
}
