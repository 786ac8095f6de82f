// Bukkit API stand-in written for this project.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerEvent {
    private boolean cancelled;

    /**
     * Carries no message, format or recipients, unlike Bukkit's event.
     */
    public AsyncPlayerChatEvent(Player player) { super(player); }

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
