/*
 * Tests the spectate plug-in end to end through a StandInServer. Each test gets a fresh server in
 * a temporary folder, with alice, bob and the operator admin joined. It then feeds the server
 * console lines and checks the messages, game modes, locations and visibility the players end up
 * with. A line names a player first to act as that player; after the name, a leading slash sends a
 * command and plain text is chat. The config helper rewrites the copied config.yml and reloads it
 * through admin, so it relies on enable having written that file. Time passes only through
 * server.tick, at twenty ticks a second, so expiry and cancelled tasks are checked by counting
 * ticks.
 */
package ixretix.vanillaspectate;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

class VanillaSpectateTest {
    /**
     * JUnit gives each test a new empty folder, so the plug-in writes a fresh default config.yml
     * every time and no edit leaks into another test.
     */
    @TempDir
    Path dir;
    StandInServer server;
    StandInPlayer alice, bob, admin;

    @BeforeEach
    void start() throws Exception {
        // The constructor enables the plug-in, and as the first test checks, config.yml is already
        // written when it returns.
        server = new StandInServer(dir.toFile());
        // Only admin joins with the op flag, so only admin passes checks that plugin.yml leaves to
        // operators, such as reload.
        run("join alice", "join bob", "join admin op");
        alice = server.player("alice");
        bob = server.player("bob");
        admin = server.player("admin");
    }

    void run(String... lines) {
        for (String line : lines) server.run(line);
    }

    /** Edits a top-level key of the data folder's config.yml, then reloads it as an operator. */
    void config(String key, String value) throws Exception {
        Path file = dir.resolve("plugins/VanillaSpectate/config.yml");
        // The (?m) flag lets ^ and $ match at each line, so only an unindented key is replaced,
        // together with its whole value; a nested key of the same name is left alone, and a key
        // missing from the file is not added.
        Files.writeString(file, Files.readString(file).replaceAll("(?m)^" + key + ":.*$", key + ": " + value));
        run("admin /spectate reload");
    }

    static void saw(StandInPlayer player, String text) {
        // Only the newest message is checked, so a later message to the same player hides an
        // earlier match; with no messages at all, get(-1) throws; the message itself is the
        // failure text.
        String last = player.messages.get(player.messages.size() - 1);
        assertTrue(last.contains(text), last);
    }

    void watch() {
        // Leaves alice spectating bob, with both sides told, as acceptPutsRequesterOnTargetCamera
        // checks.
        run("alice /spectate bob", "bob /spectate accept");
    }

    @Test
    void enableWritesDefaultConfigAndRegistersCommand() {
        assertTrue(Files.exists(dir.resolve("plugins/VanillaSpectate/config.yml")));
        run("alice /spectate");
        saw(alice, "Usage: /spectate");
    }

    @Test
    void requestTellsBothSides() {
        run("alice /spectate bob");
        // The & codes have become section signs, so the exact coloured text is compared; 30s comes
        // from the unedited default config.
        assertEquals(List.of("§7[§bSpectate§7] §aRequest sent to bob. It expires in 30s."), alice.messages);
        saw(bob, "alice wants to spectate you. Type /spectate accept or /spectate deny within 30s.");
    }

    @Test
    void requestIsRefused() throws Exception {
        // A line that starts with a slash and no player name is run by the console, which is
        // refused because it is not a player.
        run("/spectate bob");
        assertEquals(List.of("§cOnly players can use this command."), server.consoleMessages);
        run("alice /spectate nobody");
        saw(alice, "not online");
        run("alice /spectate alice");
        saw(alice, "can't spectate yourself");
        // An operator skips the cooldown and reaches the one-request limit.
        run("admin /spectate bob", "admin /spectate alice");
        saw(admin, "already have a pending request");
        // Right after admin denies, alice's second request hits her 10s cooldown, which admin
        // skipped above as an operator.
        run("alice /spectate admin", "admin /spectate deny", "alice /spectate admin");
        saw(alice, "Wait 10s");

        // bob now stands in world_nether while alice is still in world, so the default config
        // refuses the cross-world request.
        run("world bob world_nether", "bob /spectate alice");
        saw(bob, "not allowed in that world");
        config("allow-cross-world", "true");
        // [WORLD] leaves out the nether bob stands in, so he is still refused; the next list is
        // accepted although it spells World_Nether with capitals, so world names are matched
        // without regard to case.
        config("allowed-worlds", "[WORLD]");
        run("bob /spectate alice");
        saw(bob, "not allowed in that world");
        config("allowed-worlds", "[world, World_Nether]");
        run("bob /spectate alice");
        saw(bob, "Request sent to alice");
    }

    @Test
    void acceptPutsRequesterOnTargetCamera() {
        // The y of 70 differs from the spawn's 64, so the later check on y shows that alice was
        // moved to bob.
        run("move bob 5 70 5");
        watch();
        assertEquals(GameMode.SPECTATOR, alice.getGameMode());
        assertEquals(70, alice.getLocation().getY());
        assertSame(bob, alice.getSpectatorTarget());
        // Hiding the spectator is on by default; reloadNeedsOperator shows the opposite once it is
        // set to false.
        assertFalse(bob.canSee(alice));
        saw(alice, "You are now spectating bob");
        saw(bob, "alice is now spectating you");
        // The accept already used up the request, so a second accept finds none.
        run("bob /spectate accept");
        saw(bob, "no pending request");
    }

    @Test
    void denyTellsBothAndClearsRequest() {
        run("alice /spectate bob", "bob /spectate deny");
        saw(alice, "bob denied your request");
        saw(bob, "You denied alice's request");
        run("bob /spectate accept");
        saw(bob, "no pending request");
    }

    @Test
    void requestExpires() throws Exception {
        config("request-expire-seconds", "2");
        // bob has one pending request at a time, so alice's is not replaced by admin's.
        run("alice /spectate bob", "admin /spectate bob");
        saw(admin, "that player already have a pending request");
        // Two seconds at twenty ticks each is 40 ticks: after 39 ticks alice still has only her
        // "Request sent" line, and the 40th tick runs the expiry.
        server.tick(39);
        assertEquals(1, alice.messages.size());
        server.tick(1);
        saw(alice, "Your request to bob expired");
        saw(bob, "The request from alice expired");
        run("bob /spectate accept");
        saw(bob, "no pending request");
    }

    @Test
    void stopRestoresSpectator() throws Exception {
        // Without a zero cooldown, the second watch below would be refused.
        config("cooldown-seconds", "0");
        // alice starts in creative at x 3 and bob 50 blocks away, so stop must restore her own
        // mode and place, not bob's.
        run("gamemode alice creative", "move alice 3 64 3", "move bob 50 64 0");
        watch();
        run("alice /spectate stop");
        assertEquals(GameMode.CREATIVE, alice.getGameMode());
        assertEquals(3, alice.getLocation().getX());
        assertNull(alice.getSpectatorTarget());
        assertTrue(bob.canSee(alice));
        saw(bob, "alice stopped spectating you");

        // With SPAWN, stop sends alice to the world spawn at x 0 rather than back to x 3.
        config("return-mode", "SPAWN");
        watch();
        run("alice /spectate stop");
        assertEquals(0, alice.getLocation().getX());
    }

    @Test
    void endStopsEveryWatcher() {
        run("bob /spectate end");
        saw(bob, "Nobody is spectating you");
        watch();
        // As an operator, admin skips the cooldown and watches bob alongside alice; end returns
        // both of them to survival.
        run("admin /spectate bob", "bob /spectate accept", "bob /spectate end");
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        assertEquals(GameMode.SURVIVAL, admin.getGameMode());
        saw(bob, "All your spectators have been stopped");
    }

    @Test
    void reloadNeedsOperator() throws Exception {
        run("alice /spectate reload");
        saw(alice, "don't have permission");
        // The config helper reloads as admin, so admin's last message is the reload confirmation.
        config("hide-spectator-from-target", "false");
        saw(admin, "Config reloaded");
        watch();
        assertTrue(bob.canSee(alice));
    }

    @Test
    void sessionEndsWhenTargetDiesChangesWorldGoesTooFarOrQuits() throws Exception {
        config("cooldown-seconds", "0");
        watch();
        run("die bob");
        saw(alice, "were watching died");
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        watch();
        // The first teleport already changes bob's world; going back to world only returns him for
        // the next step.
        run("world bob world_nether", "world bob world");
        saw(alice, "were watching changed world");
        watch();
        // alice was placed at bob's spawn point, so bob is 100 blocks away here and 101 next; the
        // first keeps the session and the second ends it.
        run("move bob 100 64 0");
        assertEquals(GameMode.SPECTATOR, alice.getGameMode());
        run("move bob 101 64 0");
        saw(alice, "were watching went too far");
        watch();
        run("quit bob");
        saw(alice, "other player has left");
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
    }

    @Test
    void spectatorQuitEndsSessionAndRequest() {
        watch();
        run("quit alice");
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        assertTrue(bob.canSee(alice));
        saw(bob, "alice stopped spectating you");
        // admin's pending request goes when admin quits, so bob has nothing left to accept.
        run("admin /spectate bob", "quit admin", "bob /spectate accept");
        saw(bob, "no pending request");
    }

    @Test
    void spectatorChatIsBlocked() throws Exception {
        config("prevent-spectator-chat", "true");
        watch();
        // With chat blocking on, alice's line is cancelled and she is told why, while bob's chat
        // still reaches her.
        run("alice hello");
        saw(alice, "don't have permission");
        assertFalse(bob.messages.contains("<alice> hello"));
        run("bob hi");
        saw(alice, "<bob> hi");
    }

    @Test
    void tabCompletesSubcommandsAndNames() {
        // "A" matches, regardless of case, the subcommand accept and the online names admin and
        // alice.
        assertEquals(List.of("accept", "admin", "alice"), server.complete(alice, "spectate A"));
        // reload is offered only to a sender who is allowed to use it.
        assertEquals(List.of(), server.complete(alice, "spectate re"));
        assertEquals(List.of("reload"), server.complete(admin, "spectate re"));
    }

    @Test
    void disableRestoresSpectatorsAndCancelsRequests() {
        run("gamemode alice creative");
        watch();
        run("admin /spectate bob");
        // stop disables the plug-in, and run returns false for it.
        assertFalse(server.run("stop"));
        assertEquals(GameMode.CREATIVE, alice.getGameMode());
        // After 600 ticks, admin's last message is still the request confirmation, so disable
        // cancelled the expiry task rather than leaving it to fire.
        server.tick(600);
        saw(admin, "Request sent to bob");
    }
}
