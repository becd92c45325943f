package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Bukkit server, and the console that starts it. It loads the plug-in that
 * plugin.yml names, after a stand-in plugin named PlaceholderAPI, into plugins/NAME under its
 * folder, and runs console lines (see README.md) as players' and the console's actions. The
 * thread that calls line() is the main thread; each line's tasks, and those that timers queued,
 * finish before line() returns.
 */
public class Server {

    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> online = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final JavaPlugin plugin;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(File folder, PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        Bukkit.setServer(this);
        JavaPlugin placeholderApi = new JavaPlugin();
        placeholderApi.init(this, new PluginDescriptionFile(Map.of("name", "PlaceholderAPI")), null);
        pluginManager.addPlugin(placeholderApi);

        PluginDescriptionFile description =
            new PluginDescriptionFile(new Yaml().load(Server.class.getResourceAsStream("/plugin.yml")));
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
        pluginManager.addPlugin(plugin);
        plugin.setEnabled(true);
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Server server = new Server(new File("."), out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (server.plugin.isEnabled()) {
            // While no line waits, an empty one runs the tasks that timers queued.
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            try {
                server.line(line == null ? "" : line);
            } catch (RuntimeException e) {
                out.println("Error: " + e);
            }
        }
    }

    /** Runs one console line on the calling thread, then the tasks that it queued. */
    public void line(String text) throws InterruptedException {
        String[] words = text.trim().split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "join" -> {
                online.put(words[1], new Player(words[1]));
                pluginManager.callEvent(new PlayerJoinEvent(online.get(words[1])));
            }
            case "quit" -> pluginManager.callEvent(new PlayerQuitEvent(online.remove(words[1])));
            case "break" -> pluginManager.callEvent(new BlockBreakEvent(online.get(words[1])));
            case "place" -> pluginManager.callEvent(new BlockPlaceEvent(online.get(words[1])));
            case "mobkill" -> pluginManager.callEvent(new EntityDeathEvent(new LivingEntity(online.get(words[1]))));
            case "die" -> pluginManager.callEvent(new PlayerDeathEvent(online.get(words[1])));
            case "op" -> ops.add(words[1]);
            case "papi" -> print(PlaceholderAPI.setPlaceholders(
                online.getOrDefault(words[1], new Player(words[1])), text.trim().split("\\s+", 3)[2]));
            case "stop" -> {
                if (plugin.isEnabled()) plugin.setEnabled(false);
                scheduler.shutdown();
                return;
            }
            default -> {
                if (words.length > 1 && words[1].startsWith("/")) {
                    dispatch(online.get(words[0]), Arrays.copyOfRange(words, 1, words.length));
                } else {
                    dispatch(console, words);
                }
            }
        }
        // Main-thread tasks run only when a console line is handled, so in tests a timer's task
        // waits for the next run(); Bukkit runs them on every tick by itself.
        scheduler.runPending();
    }

    private void dispatch(CommandSender sender, String[] words) {
        String label = words[0].replaceFirst("^/", "");
        if (plugin.getDescription().getCommands().containsKey(label)) {
            plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length));
        } else {
            print("Unknown command: " + label);
        }
    }

    public void print(String message) {
        out.println(message);
    }

    public boolean isOp(String name) {
        return ops.contains(name);
    }

    public Collection<Player> getOnlinePlayers() {
        // This stub returns a snapshot taken now, where Bukkit returns an unmodifiable live view
        // of the online players.
        return List.copyOf(online.values());
    }

    public Player getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }
}
