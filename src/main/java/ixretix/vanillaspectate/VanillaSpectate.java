/*
 * Runs a request-and-accept spectate command: one player asks to watch another, and the target
 * accepts or denies before a timeout. On acceptance the requester is switched to spectator mode,
 * attached to the target, until the session is stopped. Five concurrent maps hold the shared
 * state: sessions by spectator, the spectators of each target, pending requests indexed by both
 * requester and target, and per-requester cooldown deadlines. Every session end goes through
 * stopSpectating, which the quit, death, world-change and move listeners call for each affected
 * watcher. Messages come from the config under "messages.", behind a shared prefix and with '&'
 * colour codes.
 */
package ixretix.vanillaspectate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class VanillaSpectate extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    /**
     * A key here means the player is currently spectating, which sendRequest and onChat check.
     */
    private final Map<UUID, SpectateSession> sessionsBySpectator = new ConcurrentHashMap<>();
    /**
     * Reverse index of sessionsBySpectator, kept in step with it by startSpectating and
     * stopSpectating; an entry is dropped once its set is empty.
     */
    private final Map<UUID, Set<UUID>> spectatorsByTarget = new ConcurrentHashMap<>();
    /**
     * Each pending request is stored under its target here and under its requester in the next
     * map, so either player can find it; the removal paths take it out of both.
     */
    private final Map<UUID, SpectateRequest> pendingByTarget = new ConcurrentHashMap<>();
    private final Map<UUID, SpectateRequest> pendingByRequester = new ConcurrentHashMap<>();
    /**
     * Maps a requester to the epoch-millisecond time before which they may not send another
     * request.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Copies the bundled config into the data folder only when none exists yet.
        saveDefaultConfig();
        // requireNonNull makes enabling fail with an error if the spectate command is not
        // declared.
        Objects.requireNonNull(getCommand("spectate")).setExecutor(this);
        Objects.requireNonNull(getCommand("spectate")).setTabCompleter(this);
        Bukkit.getPluginManager().registerEvents(this, this);
        getLogger().info("VanillaSpectate enabled.");
    }

    @Override
    public void onDisable() {
        // Iterates over a copy because stopSpectating removes entries from the live map; false
        // suppresses the chat message during shutdown.
        for (UUID spectatorId : new HashSet<>(sessionsBySpectator.keySet())) {
            stopSpectating(spectatorId, "stopped-spectator", false);
        }
        // Cancels the scheduled expiry tasks so none of them run after the plugin is disabled.
        pendingByRequester.values().forEach(SpectateRequest::cancelExpiryTask);
        pendingByRequester.clear();
        pendingByTarget.clear();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(color(msg("player-only")));
            return true;
        }

        if (args.length == 0) {
            player.sendMessage(prefixed("usage"));
            return true;
        }

        // Subcommands match case-insensitively, and any other first argument is taken as a player
        // name, e.g. "/spectate Steve" sends a request to Steve.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "accept" -> acceptRequest(player);
            case "deny" -> denyRequest(player);
            case "stop" -> {
                if (!player.hasPermission("vanillaspectate.use")) {
                    player.sendMessage(prefixed("no-permission"));
                    return true;
                }
                stopSpectating(player.getUniqueId(), "stopped-spectator", true);
            }
            // endSpectators does its own permission check.
            case "end" -> endSpectators(player);
            case "reload" -> {
                if (!player.hasPermission("vanillaspectate.admin")) {
                    player.sendMessage(prefixed("no-permission"));
                    return true;
                }
                reloadConfig();
                player.sendMessage(prefixed("reloaded"));
            }
            // Only the first argument is used; any further arguments are ignored.
            default -> sendRequest(player, args[0]);
        }
        return true;
    }

    private void sendRequest(Player requester, String targetName) {
        if (!requester.hasPermission("vanillaspectate.use")) {
            requester.sendMessage(prefixed("no-permission"));
            return;
        }
        if (sessionsBySpectator.containsKey(requester.getUniqueId())) {
            requester.sendMessage(prefixed("already-spectating"));
            return;
        }

        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) {
            requester.sendMessage(prefixed("target-not-found"));
            return;
        }
        if (requester.getUniqueId().equals(target.getUniqueId())) {
            requester.sendMessage(prefixed("self"));
            return;
        }
        // A target without the accept permission gets the same reply as an unknown name.
        if (!target.hasPermission("vanillaspectate.accept")) {
            requester.sendMessage(prefixed("target-not-found"));
            return;
        }
        if (!isWorldAllowed(requester.getWorld()) || !isWorldAllowed(target.getWorld())) {
            requester.sendMessage(prefixed("world-not-allowed"));
            return;
        }
        // Unless allow-cross-world is true, the two players must be in the same world, compared by
        // reference.
        if (!getConfig().getBoolean("allow-cross-world", false) && requester.getWorld() != target.getWorld()) {
            requester.sendMessage(prefixed("world-not-allowed"));
            return;
        }

        // Players with bypass skip this check, but a cooldown is still recorded for them below.
        if (!requester.hasPermission("vanillaspectate.bypass")) {
            long now = System.currentTimeMillis();
            long next = cooldowns.getOrDefault(requester.getUniqueId(), 0L);
            if (next > now) {
                // Rounds the remaining time up to whole seconds, e.g. 1500 ms left gives (1500 +
                // 999) / 1000 = 2.
                long seconds = Math.max(1, (next - now + 999) / 1000);
                requester.sendMessage(prefixed("cooldown").replace("%seconds%", String.valueOf(seconds)));
                return;
            }
        }

        // Only one outgoing request per requester, and one incoming per target, is allowed until it
        // is accepted, denied, expires or either player quits.
        if (pendingByRequester.containsKey(requester.getUniqueId()) || pendingByTarget.containsKey(target.getUniqueId())) {
            requester.sendMessage(prefixed("target-already-requested"));
            return;
        }

        // The request is put into both indexes before its expiry task is scheduled, so
        // expireRequest can find it.
        SpectateRequest request = new SpectateRequest(requester.getUniqueId(), target.getUniqueId());
        pendingByRequester.put(requester.getUniqueId(), request);
        pendingByTarget.put(target.getUniqueId(), request);

        // Values below 1 are raised to 1 second; the delay is given in ticks at 20 per second, so
        // the default 30 becomes 600 ticks.
        int expireSeconds = Math.max(1, getConfig().getInt("request-expire-seconds", 30));
        request.setExpiryTask(Bukkit.getScheduler().runTaskLater(this, () -> expireRequest(request), expireSeconds * 20L));
        // The cooldown starts when the request is sent, whatever its outcome; a negative setting
        // counts as 0, and the default 10 gives now + 10000 ms.
        cooldowns.put(requester.getUniqueId(), System.currentTimeMillis() + (Math.max(0, getConfig().getInt("cooldown-seconds", 10)) * 1000L));

        requester.sendMessage(prefixed("request-sent")
                .replace("%target%", target.getName())
                .replace("%seconds%", String.valueOf(expireSeconds)));
        target.sendMessage(prefixed("request-received")
                .replace("%player%", requester.getName())
                .replace("%seconds%", String.valueOf(expireSeconds)));
    }

    private void acceptRequest(Player target) {
        if (!target.hasPermission("vanillaspectate.accept")) {
            target.sendMessage(prefixed("no-permission"));
            return;
        }

        // Removing the request from pendingByTarget claims it, so a second accept or deny finds
        // nothing.
        SpectateRequest request = pendingByTarget.remove(target.getUniqueId());
        if (request == null) {
            target.sendMessage(prefixed("no-pending"));
            return;
        }
        pendingByRequester.remove(request.getRequesterId());
        // Cancelled so the requester does not also get an expiry message later.
        request.cancelExpiryTask();

        // If the requester has gone offline, the request is still used up and no session starts.
        Player spectator = Bukkit.getPlayer(request.getRequesterId());
        if (spectator == null || !spectator.isOnline()) {
            target.sendMessage(prefixed("target-left"));
            return;
        }
        // Either player may have changed world since the request was sent.
        if (!isWorldAllowed(spectator.getWorld()) || !isWorldAllowed(target.getWorld())
                || (!getConfig().getBoolean("allow-cross-world", false) && spectator.getWorld() != target.getWorld())) {
            target.sendMessage(prefixed("world-not-allowed"));
            return;
        }

        startSpectating(spectator, target);
    }

    private void denyRequest(Player target) {
        // Needs no permission, since it only acts on a request addressed to this player.
        SpectateRequest request = pendingByTarget.remove(target.getUniqueId());
        if (request == null) {
            target.sendMessage(prefixed("no-pending"));
            return;
        }
        pendingByRequester.remove(request.getRequesterId());
        request.cancelExpiryTask();
        Player requester = Bukkit.getPlayer(request.getRequesterId());
        if (requester != null) {
            requester.sendMessage(prefixed("denied-sender").replace("%target%", target.getName()));
        }
        // Uses the literal "Player" when the requester is offline.
        target.sendMessage(prefixed("denied-target").replace("%player%", requester == null ? "Player" : requester.getName()));
    }

    private void startSpectating(Player spectator, Player target) {
        // Built before the teleport and game-mode change below, so it holds the spectator's state
        // from before spectating.
        SpectateSession session = new SpectateSession(spectator, target);
        sessionsBySpectator.put(spectator.getUniqueId(), session);
        // computeIfAbsent creates a concurrent set the first time a target gets a spectator.
        spectatorsByTarget.computeIfAbsent(target.getUniqueId(), ignored -> ConcurrentHashMap.newKeySet()).add(spectator.getUniqueId());

        spectator.teleport(target.getLocation());
        // The game mode is set before setSpectatorTarget because a camera target applies only in
        // spectator mode.
        spectator.setGameMode(GameMode.SPECTATOR);
        spectator.setSpectatorTarget(target);

        if (getConfig().getBoolean("hide-spectator-from-target", true)) {
            // Hidden under this plugin, which stopSpectating reverses with showPlayer.
            target.hidePlayer(this, spectator);
        }

        spectator.sendMessage(prefixed("accepted-sender").replace("%target%", target.getName()));
        target.sendMessage(prefixed("accepted-target").replace("%player%", spectator.getName()));
    }

    private void endSpectators(Player target) {
        if (!target.hasPermission("vanillaspectate.accept")) {
            target.sendMessage(prefixed("no-permission"));
            return;
        }
        // A target with no entry falls back to the empty set and gets the ended-none reply.
        Set<UUID> spectators = spectatorsByTarget.getOrDefault(target.getUniqueId(), Collections.emptySet());
        if (spectators.isEmpty()) {
            target.sendMessage(prefixed("ended-none"));
            return;
        }
        // Copies the set because each stopSpectating call removes from it.
        for (UUID spectatorId : new HashSet<>(spectators)) {
            stopSpectating(spectatorId, "stopped-spectator", true);
        }
        target.sendMessage(prefixed("ended-target"));
    }

    private void stopSpectating(UUID spectatorId, String messageKey, boolean sendMessage) {
        // Removing the session first makes repeat calls return here, so overlapping triggers such
        // as death and then quit stop the session only once.
        SpectateSession session = sessionsBySpectator.remove(spectatorId);
        if (session == null) return;

        Set<UUID> watchers = spectatorsByTarget.get(session.getTargetId());
        if (watchers != null) {
            watchers.remove(spectatorId);
            // Drops the empty set so the listeners' null checks skip targets no one watches.
            if (watchers.isEmpty()) {
                spectatorsByTarget.remove(session.getTargetId());
            }
        }

        Player spectator = Bukkit.getPlayer(spectatorId);
        Player target = Bukkit.getPlayer(session.getTargetId());

        // showPlayer is called whether or not hide-spectator-from-target was on.
        if (target != null && spectator != null) {
            target.showPlayer(this, spectator);
        }

        if (spectator != null && spectator.isOnline()) {
            // The camera is detached before the spectator leaves spectator mode.
            if (spectator.getSpectatorTarget() != null) {
                spectator.setSpectatorTarget(null);
            }
            // Restores the game mode recorded at session start, then moves the player to the place
            // chosen by return-mode.
            spectator.setGameMode(session.getOriginalGameMode());
            spectator.teleport(getReturnLocation(session));
            if (sendMessage) {
                spectator.sendMessage(prefixed(messageKey));
            }
        }

        if (target != null && target.isOnline() && spectator != null) {
            target.sendMessage(prefixed("stopped-target").replace("%player%", spectator.getName()));
        }
    }

    private Location getReturnLocation(SpectateSession session) {
        // Compared case-insensitively; any value other than SPAWN, including unknown ones, returns
        // the player to the saved original location.
        String mode = getConfig().getString("return-mode", "ORIGINAL").toUpperCase(Locale.ROOT);
        if (mode.equals("SPAWN")) {
            World world = session.getOriginalLocation().getWorld();
            if (world != null) {
                return world.getSpawnLocation();
            }
            // Falls back to the spawn of the first world in Bukkit's list when the saved location
            // has no world.
            return Bukkit.getWorlds().get(0).getSpawnLocation();
        }
        return session.getOriginalLocation();
    }

    private void expireRequest(SpectateRequest request) {
        // Runs from the scheduler once the expiry delay has passed.
        SpectateRequest byRequester = pendingByRequester.remove(request.getRequesterId());
        // The two-argument remove deletes the target's entry only while it still maps to this
        // request, so a newer request to that target is left alone.
        pendingByTarget.remove(request.getTargetId(), request);
        // No entry means the request was already accepted, denied or cleared by a quit, so no
        // expiry messages are sent.
        if (byRequester == null) return;

        Player requester = Bukkit.getPlayer(request.getRequesterId());
        Player target = Bukkit.getPlayer(request.getTargetId());
        if (requester != null) {
            requester.sendMessage(prefixed("request-expired-sender")
                    .replace("%target%", target == null ? "Player" : target.getName()));
        }
        if (target != null) {
            target.sendMessage(prefixed("request-expired-target")
                    .replace("%player%", requester == null ? "Player" : requester.getName()));
        }
    }

    private boolean isWorldAllowed(World world) {
        // An empty or missing allowed-worlds list permits every world; otherwise world names match
        // ignoring case.
        List<String> worlds = getConfig().getStringList("allowed-worlds");
        return worlds.isEmpty() || worlds.stream().anyMatch(name -> name.equalsIgnoreCase(world.getName()));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // First ends the quitting player's own session, with no message because they are leaving.
        stopSpectating(player.getUniqueId(), "stopped-spectator", false);

        // Then ends every session that watches the quitting player, telling each spectator the
        // target left.
        Set<UUID> watchers = spectatorsByTarget.get(player.getUniqueId());
        if (watchers != null) {
            for (UUID watcher : new HashSet<>(watchers)) {
                stopSpectating(watcher, "target-left", true);
            }
        }

        // Clears the player's outgoing request and then their incoming one, removing each from the
        // other index and cancelling its expiry.
        SpectateRequest request = pendingByRequester.remove(player.getUniqueId());
        if (request != null) {
            pendingByTarget.remove(request.getTargetId(), request);
            request.cancelExpiryTask();
        }
        request = pendingByTarget.remove(player.getUniqueId());
        if (request != null) {
            pendingByRequester.remove(request.getRequesterId());
            request.cancelExpiryTask();
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player target = event.getEntity();
        // When a watched player dies, every session on them ends with the target-died message.
        Set<UUID> watchers = spectatorsByTarget.get(target.getUniqueId());
        if (watchers == null) return;
        for (UUID watcher : new HashSet<>(watchers)) {
            stopSpectating(watcher, "target-died", true);
        }
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player target = event.getPlayer();
        // The event belongs to the player who changed world, so only sessions watching that player
        // end.
        Set<UUID> watchers = spectatorsByTarget.get(target.getUniqueId());
        if (watchers == null) return;
        for (UUID watcher : new HashSet<>(watchers)) {
            stopSpectating(watcher, "target-changed-world", true);
        }
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player target = event.getPlayer();
        Set<UUID> watchers = spectatorsByTarget.get(target.getUniqueId());
        // Move events fire very often, so players without spectators return here first.
        if (watchers == null || watchers.isEmpty()) return;

        int maxDistance = getConfig().getInt("max-distance-from-start", 100);
        // Zero or a negative value turns off the range limit.
        if (maxDistance <= 0) return;

        for (UUID watcher : new HashSet<>(watchers)) {
            SpectateSession session = sessionsBySpectator.get(watcher);
            if (session == null) continue;
            Location start = session.getTargetStartLocation();
            Location now = target.getLocation();
            // Worlds compared by reference; a target outside its starting world ends the session.
            if (start.getWorld() != now.getWorld()) {
                stopSpectating(watcher, "target-changed-world", true);
                continue;
            }
            // Compares squared distances, so the default 100 ends a session once the target is
            // more than 10000 squared blocks from where it stood at the start.
            if (start.distanceSquared(now) > (maxDistance * maxDistance)) {
                stopSpectating(watcher, "target-left-area", true);
            }
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        // Acts only when prevent-spectator-chat is true; it only reads sessionsBySpectator, which
        // is a ConcurrentHashMap.
        if (!getConfig().getBoolean("prevent-spectator-chat", false)) {
            return;
        }
        if (sessionsBySpectator.containsKey(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(prefixed("no-permission"));
        }
    }

    private String msg(String key) {
        // A missing message key falls back to the key itself, so the chat shows the key's name
        // rather than nothing.
        return getConfig().getString("messages." + key, key);
    }

    private String prefixed(String key) {
        return color(msg("prefix") + msg(key));
    }

    private String color(String input) {
        // Turns '&' colour codes into Minecraft colour codes; a null input becomes an empty
        // string.
        return ChatColor.translateAlternateColorCodes('&', input == null ? "" : input);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completes only the first argument: the subcommands plus online player names, filtered by
        // case-insensitive prefix and sorted. For example, "st" matches "stop" and a player named
        // Steve.
        if (args.length == 1) {
            // Copied into an ArrayList because List.of is immutable and options are added below.
            List<String> options = new ArrayList<>(List.of("accept", "deny", "stop", "end"));
            if (sender.hasPermission("vanillaspectate.admin")) {
                options.add("reload");
            }
            options.addAll(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
            return options.stream()
                    .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
