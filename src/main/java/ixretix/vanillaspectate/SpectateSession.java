/*
 * Records one spectating session: the spectator and target IDs, the spectator's location and game
 * mode, and the target's location. All of it is captured once when the session is built, so the
 * spectator can be restored later and the target's movement can be measured.
 */
package ixretix.vanillaspectate;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class SpectateSession {
    private final UUID spectatorId;
    private final UUID targetId;
    private final Location originalLocation;
    private final GameMode originalGameMode;
    private final Location targetStartLocation;

    public SpectateSession(Player spectator, Player target) {
        this.spectatorId = spectator.getUniqueId();
        this.targetId = target.getUniqueId();
        this.originalLocation = spectator.getLocation().clone();
        this.originalGameMode = spectator.getGameMode();
        // Cloned because onMove measures the target's distance from this fixed point.
        this.targetStartLocation = target.getLocation().clone();
    }

    public UUID getSpectatorId() { return spectatorId; }
    public UUID getTargetId() { return targetId; }
    public Location getOriginalLocation() { return originalLocation; }
    public GameMode getOriginalGameMode() { return originalGameMode; }
    public Location getTargetStartLocation() { return targetStartLocation; }
}
