package ixretix.vanillaspectate;

import java.util.UUID;

import org.bukkit.scheduler.BukkitTask;

/**
 * A pending request from a spectator to watch a target, with the task that expires it.
 */
public class SpectateRequest {
    private final UUID requesterId;
    private final UUID targetId;
    private BukkitTask expiryTask;

    public SpectateRequest(UUID requesterId, UUID targetId) {
        this.requesterId = requesterId;
        this.targetId = targetId;
    }

    public UUID getRequesterId() { return requesterId; }
    public UUID getTargetId() { return targetId; }
    public void setExpiryTask(BukkitTask expiryTask) { this.expiryTask = expiryTask; }

    public void cancelExpiryTask() {
        if (expiryTask != null) {
            expiryTask.cancel();
        }
    }
}
