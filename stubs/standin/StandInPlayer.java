// Stand-in for a Bukkit server's player, written for this project.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.plugin.Plugin;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final boolean op;
    private final UUID id;
    Location location;
    boolean online = true;
    private GameMode gameMode = GameMode.SURVIVAL;
    private Entity spectatorTarget;
    private final Set<Player> hidden = new LinkedHashSet<>();
    /** Every message this player was sent, in order. */
    public final List<String> messages = new ArrayList<>();

    StandInPlayer(StandInServer server, String name, boolean op, Location location) {
        this.server = server;
        this.name = name;
        this.op = op;
        // As on a server in offline mode, the id follows from the name, so it stays the same across joins.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public Entity getSpectatorTarget() { return spectatorTarget; }
    public boolean isOnline() { return online; }
    public void hidePlayer(Plugin plugin, Player player) { hidden.add(player); }
    public void showPlayer(Plugin plugin, Player player) { hidden.remove(player); }
    public boolean canSee(Player player) { return !hidden.contains(player); }

    public void setSpectatorTarget(Entity entity) {
        // A camera target can only be set in spectator mode.
        if (entity != null && gameMode != GameMode.SPECTATOR) throw new IllegalStateException(name + " is not in spectator mode");
        spectatorTarget = entity;
    }

    public boolean teleport(Location to) {
        World from = getWorld();
        location = to.clone();
        if (from != to.getWorld()) server.callEvent(new PlayerChangedWorldEvent(this));
        return true;
    }

    /** Whether the node is granted: by the default that plugin.yml gives it, else to operators only. */
    public boolean hasPermission(String node) {
        return switch (server.permissionDefaults.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message);
    }

    String info() {
        return String.format("%s %s %s %s %s %s target=%s cannot-see=%s", name, getWorld().getName(), location.getX(), location.getY(), location.getZ(),
                gameMode, spectatorTarget instanceof Player p ? p.getName() : "none", hidden.stream().map(Player::getName).toList());
    }
}
