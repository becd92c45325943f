/*
 * Counts each player's blocks broken, blocks placed, mob kills and deaths in memory during a
 * session, then adds them and the elapsed playtime into a SQLite table keyed by UUID. Joining
 * starts a session with a timestamp and a zeroed four-slot counter array, and inserts a row if
 * none exists. Quitting, the repeating auto-save and plugin disable each write the session's
 * totals and restart the session, so nothing is added twice. The /stats command and the
 * placeholder expansion read the totals back through getStats, and event handlers count only
 * players whose session entry already exists.
 */
package com.fenrevia.playerstats;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * AstroPlayerStats — SQLite-backed player statistics tracker.
 *
 * Tracks: blocks broken, blocks placed, mob kills, deaths, playtime,
 *         first join, last seen.
 *
 * Stats are checkpointed to SQLite periodically and on player quit/server stop.
 */
public class AstroPlayerStats extends JavaPlugin implements Listener {

    /**
     * Single JDBC connection opened in initDatabase, used both on the main thread and inside async
     * tasks; it stays null if opening fails.
     */
    private Connection database;

    // Session tracking (in-memory, checkpointed to SQL)
    private final Map<UUID, Long> joinTimes = new HashMap<>(); // epoch millis
    /**
     * Slot indexes are fixed: 0 blocks broken, 1 blocks placed, 2 mob kills, 3 deaths; the
     * handlers and savePlayerStats rely on this order.
     */
    private final Map<UUID, int[]> sessionStats = new HashMap<>(); // [broken, placed, kills, deaths]

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Opened before the loop below, because ensurePlayerRow writes through this connection.
        initDatabase();
        getServer().getPluginManager().registerEvents(this, this);

        // Track players already online
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Players already online when the plugin enables get a session starting now, so their
            // playtime counts from enable rather than from their actual join.
            joinTimes.put(p.getUniqueId(), System.currentTimeMillis());
            sessionStats.put(p.getUniqueId(), new int[4]);
            ensurePlayerRow(p);
        }

        // Auto-save task
        long interval = getConfig().getLong("auto-save-interval", 6000L);
        // Interval is in server ticks, and the first save waits one full interval; the default
        // 6000 ticks is five minutes at 20 ticks per second. It runs on the main thread, as the
        // session maps are only touched there; savePlayerStats writes to the database async.
        Bukkit.getScheduler().runTaskTimer(this, this::saveAllStats, interval, interval);

        // Register PlaceholderAPI expansion (optional)
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // Constructed only when PlaceholderAPI is installed, since the expansion extends one
            // of its classes.
            new StatsPlaceholders(this).register();
            getLogger().info("PlaceholderAPI expansion registered.");
        }

        getLogger().info("AstroPlayerStats enabled. Tracking player statistics.");
    }

    @Override
    public void onDisable() {
        // Must run before closeDatabase, because every write goes through the shared connection.
        saveAllStats();
        closeDatabase();
        getLogger().info("AstroPlayerStats disabled. Stats saved.");
    }

    // ── Database ─────────────────────────────────────────────────

    private void initDatabase() {
        try {
            File dbFile = new File(getDataFolder(), "stats.db");
            getDataFolder().mkdirs();
            // The folder is created first because the SQLite driver creates the database file but
            // not its parent directory.
            database = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());

            try (Statement stmt = database.createStatement()) {
                // IF NOT EXISTS lets this run on every start, and the counter defaults of 0 let
                // the accumulating UPDATE in savePlayerStats add to a freshly inserted row.
                stmt.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS player_stats (" +
                    "  uuid TEXT PRIMARY KEY," +
                    "  name TEXT NOT NULL," +
                    "  playtime_seconds INTEGER DEFAULT 0," +
                    "  blocks_broken INTEGER DEFAULT 0," +
                    "  blocks_placed INTEGER DEFAULT 0," +
                    "  mob_kills INTEGER DEFAULT 0," +
                    "  deaths INTEGER DEFAULT 0," +
                    "  first_join TEXT," +
                    "  last_seen TEXT" +
                    ")"
                );
            }
        } catch (SQLException e) {
            // The failure is only logged and startup continues, leaving database null.
            getLogger().log(Level.SEVERE, "Failed to initialize SQLite database", e);
        }
    }

    private void closeDatabase() {
        try {
            if (database != null && !database.isClosed()) {
                database.close();
            }
        } catch (SQLException e) {
            getLogger().log(Level.WARNING, "Error closing database", e);
        }
    }

    // ── Events ───────────────────────────────────────────────────

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Replaces any leftover entry for this UUID, so a rejoin starts from a new timestamp and
        // zeroed counters.
        joinTimes.put(uuid, System.currentTimeMillis());
        sessionStats.put(uuid, new int[4]);

        // Ensure player row exists
        ensurePlayerRow(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Saving has to come before the removals, since savePlayerStats returns early when no
        // session entry exists.
        savePlayerStats(event.getPlayer());
        joinTimes.remove(uuid);
        sessionStats.remove(uuid);
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        // The config is read on every event, so a /stats reload switches tracking on or off at
        // once.
        if (!getConfig().getBoolean("track.blocks-broken", true)) return;
        int[] stats = sessionStats.get(event.getPlayer().getUniqueId());
        // A null array means the player has no session entry, and the event is not counted.
        if (stats != null) stats[0]++;
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!getConfig().getBoolean("track.blocks-placed", true)) return;
        int[] stats = sessionStats.get(event.getPlayer().getUniqueId());
        if (stats != null) stats[1]++;
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        if (!getConfig().getBoolean("track.mob-kills", true)) return;
        // getKiller is the player credited with the kill, and null when no player is credited,
        // which skips counting.
        Player killer = event.getEntity().getKiller();
        // Player deaths reach this handler too; only mobs count as mob kills.
        if (killer != null && !(event.getEntity() instanceof Player)) {
            int[] stats = sessionStats.get(killer.getUniqueId());
            if (stats != null) stats[2]++;
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (!getConfig().getBoolean("track.deaths", true)) return;
        // The dying player is the event's entity, so their own counter is the one incremented.
        int[] stats = sessionStats.get(event.getEntity().getUniqueId());
        if (stats != null) stats[3]++;
    }

    // ── Stats Management ─────────────────────────────────────────

    private void ensurePlayerRow(Player player) {
        // INSERT OR IGNORE leaves an existing row untouched, so first_join is set only on a
        // player's first join, while the name is kept current by savePlayerStats.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try (PreparedStatement ps = database.prepareStatement(
                    "INSERT OR IGNORE INTO player_stats (uuid, name, first_join, last_seen) " +
                    "VALUES (?, ?, datetime('now'), datetime('now'))")) {
                ps.setString(1, player.getUniqueId().toString());
                ps.setString(2, player.getName());
                ps.executeUpdate();
            } catch (SQLException e) {
                getLogger().log(Level.WARNING, "Error ensuring player row for " + player.getName(), e);
            }
        });
    }

    private void savePlayerStats(Player player) {
        UUID uuid = player.getUniqueId();
        Long joinTime = joinTimes.get(uuid);
        int[] stats = sessionStats.get(uuid);

        if (joinTime == null || stats == null) return;

        // Integer division drops the sub-second remainder, so a 125,900 ms session adds 125
        // seconds; the leftover 900 ms is lost because the timestamp is reset below.
        long sessionSeconds = (System.currentTimeMillis() - joinTime) / 1000;
        int broken = stats[0];
        int placed = stats[1];
        int kills = stats[2];
        int deaths = stats[3];

        // Reset session counters (accumulate in DB)
        joinTimes.put(uuid, System.currentTimeMillis());
        // After this reset the locals above hold the only copy of the session's deltas, and events
        // arriving during the write count into the new array.
        sessionStats.put(uuid, new int[4]);

        // The lambda captures the locals, so the write uses this snapshot regardless of later
        // counter changes.
        Runnable update = () -> {
            // Each column adds the session's delta to its stored total; if no row has this uuid,
            // the UPDATE changes nothing.
            try (PreparedStatement ps = database.prepareStatement(
                    "UPDATE player_stats SET " +
                    "name = ?, " +
                    "playtime_seconds = playtime_seconds + ?, " +
                    "blocks_broken = blocks_broken + ?, " +
                    "blocks_placed = blocks_placed + ?, " +
                    "mob_kills = mob_kills + ?, " +
                    "deaths = deaths + ?, " +
                    "last_seen = datetime('now') " +
                    "WHERE uuid = ?")) {
                ps.setString(1, player.getName());
                ps.setLong(2, sessionSeconds);
                ps.setInt(3, broken);
                ps.setInt(4, placed);
                ps.setInt(5, kills);
                ps.setInt(6, deaths);
                ps.setString(7, uuid.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                getLogger().log(Level.WARNING, "Error saving stats for " + player.getName(), e);
            }
        };

        // A disabling plugin can no longer schedule tasks, so save directly then
        if (isEnabled()) {
            Bukkit.getScheduler().runTaskAsynchronously(this, update);
        } else {
            update.run();
        }
    }

    private void saveAllStats() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Players without a session entry are skipped inside savePlayerStats.
            savePlayerStats(p);
        }
    }

    /** Get stats for a player (used by placeholder API and commands). */
    public Map<String, Object> getStats(UUID uuid) {
        // Runs on the caller's thread and returns null when no row matches or the query throws;
        // playtime is boxed as a Long, which callers cast back with (long).
        try (PreparedStatement ps = database.prepareStatement(
                "SELECT * FROM player_stats WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                Map<String, Object> data = new HashMap<>();
                data.put("name", rs.getString("name"));
                data.put("playtime_seconds", rs.getLong("playtime_seconds"));
                data.put("blocks_broken", rs.getInt("blocks_broken"));
                data.put("blocks_placed", rs.getInt("blocks_placed"));
                data.put("mob_kills", rs.getInt("mob_kills"));
                data.put("deaths", rs.getInt("deaths"));
                data.put("first_join", rs.getString("first_join"));
                data.put("last_seen", rs.getString("last_seen"));
                return data;
            }
        } catch (SQLException e) {
            getLogger().log(Level.WARNING, "Error querying stats", e);
        }
        return null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("stats")) return false;

        // /stats reload
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("astrostats.reload")) {
                sender.sendMessage("§cYou don't have permission to reload stats.");
                return true;
            }
            reloadConfig();
            sender.sendMessage("§aAstroPlayerStats config reloaded.");
            return true;
        }

        // /stats <player>
        Player target;
        if (args.length > 0) {
            // Only an online player is found here; otherwise the name is matched against stored
            // rows below.
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                // Try offline lookup by name in SQL
                UUID offlineUuid = null;
                try (PreparedStatement ps = database.prepareStatement(
                        "SELECT uuid FROM player_stats WHERE LOWER(name) = LOWER(?)")) {
                    ps.setString(1, args[0]);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) offlineUuid = UUID.fromString(rs.getString("uuid"));
                } catch (SQLException e) {
                    getLogger().log(Level.WARNING, "Error looking up player " + args[0], e);
                }

                if (offlineUuid != null) {
                    // For offline players the stored row is read on the current thread, and the
                    // name shown is the one saved in that row.
                    Map<String, Object> data = getStats(offlineUuid);
                    if (data != null) {
                        sendStatsMessage(sender, (String) data.get("name"), data);
                        return true;
                    }
                }
                sender.sendMessage("§cPlayer not found: " + args[0]);
                return true;
            }
        } else {
            if (!(sender instanceof Player)) {
                sender.sendMessage("§cUsage: /stats <player>");
                return true;
            }
            target = (Player) sender;
        }

        // Save current session first
        savePlayerStats(target);

        // Fetch and display
        UUID uuid = target.getUniqueId();
        // Reads the stored totals off the main thread, then hands the message back to the main
        // thread with runTask.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            Map<String, Object> data = getStats(uuid);
            if (data == null) {
                sender.sendMessage("§cNo stats found for " + target.getName());
                return;
            }
            Bukkit.getScheduler().runTask(this, () -> sendStatsMessage(sender, target.getName(), data));
        });

        return true;
    }

    private void sendStatsMessage(CommandSender sender, String name, Map<String, Object> data) {
        // Hours and minutes come from integer division, so 16320 seconds shows as 4h 32m and
        // leftover seconds are dropped.
        long seconds = (long) data.get("playtime_seconds");
        long hours = seconds / 3600;
        long mins = (seconds % 3600) / 60;

        // The header prefix comes from the config, falling back to the built-in default when the
        // key is absent.
        String prefix = getConfig().getString("messages.prefix", "§6§lStats");
        sender.sendMessage("");
        sender.sendMessage(prefix + " §f" + name);
        sender.sendMessage("§7Playtime: §f" + hours + "h " + mins + "m");
        sender.sendMessage("§7Blocks Broken: §f" + data.get("blocks_broken"));
        sender.sendMessage("§7Blocks Placed: §f" + data.get("blocks_placed"));
        sender.sendMessage("§7Mob Kills: §f" + data.get("mob_kills"));
        sender.sendMessage("§7Deaths: §f" + data.get("deaths"));
        sender.sendMessage("");
    }
}
