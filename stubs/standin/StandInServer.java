// Stand-in for a Bukkit server, written for this project: it loads the plug-in from plugin.yml, ticks
// 20 times a second and lets the console act as players and the world (see README.md for the lines).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements PluginManager, BukkitScheduler {
    record StandInWorld(String name) implements World {
        public String getName() { return name; }
        public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }
    }

    private record Handler(Listener listener, Method method) {}
    private record Task(Runnable runnable, long dueTick) {}

    private final List<World> worlds = List.of(new StandInWorld("world"), new StandInWorld("world_nether"), new StandInWorld("world_the_end"));
    private final List<StandInPlayer> online = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final JavaPlugin plugin;
    private long currentTick;

    /** Every message the console was sent, in order. */
    public final List<String> consoleMessages = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            consoleMessages.add(message);
            System.out.println("[console] " + message);
        }

        public boolean hasPermission(String name) { return true; }
        public String getName() { return "CONSOLE"; }
    };

    /** Loads the plug-in that plugin.yml on the classpath names, with its data folder under folder/plugins. */
    public StandInServer(File folder) throws Exception {
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        ((Map<String, ?>) description.getOrDefault("commands", Map.of())).keySet().forEach(name -> commands.put(name, new PluginCommand(name)));
        ((Map<String, Map<String, ?>>) description.getOrDefault("permissions", Map.of()))
                .forEach((node, permission) -> permissionDefaults.put(node, String.valueOf(permission.get("default"))));
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name), commands);
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("target/server"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // The reader ends by itself at "stop" or at the end of the input, so the start returns.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null && !line.trim().equals("stop")) lines.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            try {
                if (line != null && !server.run(line)) return;
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
            server.tick(1);
        }
    }

    /** Runs one console line; returns false at "stop", after disabling the plug-in. */
    public boolean run(String line) {
        String[] words = line.trim().split(" +");
        String rest = line.substring(line.indexOf(' ') + 1);
        switch (words[0]) {
            case "" -> {}
            case "stop" -> {
                plugin.onDisable();
                return false;
            }
            // Joining fires no event here, where Bukkit fires a PlayerJoinEvent for each joining
            // player.
            case "join" -> online.add(new StandInPlayer(this, words[1], words.length > 2 && words[2].equals("op"), worlds.get(0).getSpawnLocation()));
            case "tab" -> System.out.println(complete(player(words[1]), rest.substring(rest.indexOf('/') + 1)));
            case "move" -> {
                StandInPlayer player = player(words[1]);
                // The location changes before the event is fired, and the event has no from or to;
                // Bukkit fires the move event first, with both, and lets a handler cancel it.
                player.location = new Location(player.getWorld(), Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                callEvent(new PlayerMoveEvent(player));
            }
            case "world" -> player(words[1]).teleport(worlds.stream().filter(w -> w.getName().equals(words[2])).findFirst().orElseThrow().getSpawnLocation());
            case "gamemode" -> player(words[1]).setGameMode(GameMode.valueOf(words[2].toUpperCase(Locale.ROOT)));
            // Only the event is fired: the player is not killed or respawned and keeps place and
            // game mode, unlike a death on Bukkit.
            case "die" -> callEvent(new PlayerDeathEvent(player(words[1])));
            case "quit" -> {
                StandInPlayer player = player(words[1]);
                callEvent(new PlayerQuitEvent(player));
                online.remove(player);
                player.online = false;
            }
            case "info" -> System.out.println(player(words[1]).info());
            default -> {
                if (words[0].startsWith("/")) {
                    dispatch(console, line.trim().substring(1));
                    return true;
                }
                StandInPlayer player = player(words[0]);
                if (rest.startsWith("/")) {
                    dispatch(player, rest.substring(1));
                } else {
                    // The chat event runs on the calling thread, and when it is not cancelled the
                    // line goes to every online player; Bukkit usually fires it off the main
                    // thread and sends the line to the event's recipients in its format.
                    AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player);
                    callEvent(event);
                    if (!event.isCancelled()) online.forEach(p -> p.sendMessage("<" + player.getName() + "> " + rest));
                }
            }
        }
        return true;
    }

    private void dispatch(CommandSender sender, String text) {
        String[] parts = text.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
        } else {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
    }

    /** The completions for a command line typed so far, without its slash. */
    public List<String> complete(CommandSender sender, String text) {
        String[] parts = text.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** The online player of that name, ignoring case, else null. */
    public StandInPlayer player(String name) {
        return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public List<StandInPlayer> getOnlinePlayers() { return List.copyOf(online); }
    public List<World> getWorlds() { return worlds; }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public annotated one-argument methods count, where Bukkit also takes non-public
        // ones declared in the class and requires the argument to be an Event.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    /** Hands the event to every registered handler that takes its type. */
    public void callEvent(Event event) {
        // Handlers run in registration order, without Bukkit's priorities or ignoreCancelled
        // handling.
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delayTicks) {
        Task task = new Task(runnable, currentTick + delayTicks);
        tasks.add(task);
        return () -> tasks.remove(task);
    }

    /** Advances the server by that many ticks, running each task once its tick has come. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            for (Task task : List.copyOf(tasks)) {
                // A task cancelled by one run earlier in this tick is no longer in the list.
                if (task.dueTick <= currentTick && tasks.remove(task)) task.runnable.run();
            }
        }
    }
}
