// Bukkit API stand-in written for this project.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * This declares far fewer members than Bukkit's Player, which also has canSee.
 */
public interface Player extends Entity, CommandSender {
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    Entity getSpectatorTarget();
    void setSpectatorTarget(Entity entity);
    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Plugin plugin, Player player);
    boolean isOnline();
}
