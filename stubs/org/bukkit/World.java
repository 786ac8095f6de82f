// Bukkit API stand-in written for this project.
package org.bukkit;

public interface World {
    String getName();
    Location getSpawnLocation();
}
