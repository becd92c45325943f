package com.fenrevia.playerstats;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the stand-in server with console lines, as the console does. */
class AstroPlayerStatsTest {

    /**
     * JUnit gives each test a fresh empty folder, so no test sees another's config or database.
     */
    @TempDir
    File folder;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Server server;

    /** Runs console lines, starting the server first if needed, and returns what they printed. */
    private String run(String... lines) throws Exception {
        if (server == null) server = new Server(folder, new PrintStream(printed, true, UTF_8));
        printed.reset();
        for (String line : lines) server.line(line);
        return printed.toString(UTF_8);
    }

    private Path config() {
        return folder.toPath().resolve("plugins/AstroPlayerStats/config.yml");
    }

    /** Edits config.yml; before the first start, the default one that the jar holds. */
    private void edit(String from, String to) throws Exception {
        // Before the first start no config.yml exists yet, so the jar's default is copied in
        // first, giving the replacement text to work on and the plug-in a file to find at enable.
        if (!Files.exists(config())) {
            Files.createDirectories(config().getParent());
            Files.copy(getClass().getResourceAsStream("/config.yml"), config());
        }
        // A from string that is not in the file leaves it unchanged, so a mistyped key makes the
        // test quietly check the defaults.
        Files.writeString(config(), Files.readString(config()).replace(from, to));
    }

    /** Runs SQL with the player name as its one parameter: a query's first value, else the rows changed. */
    private long sql(String statement, String name) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + folder + "/plugins/AstroPlayerStats/stats.db");
             PreparedStatement ps = db.prepareStatement(statement)) {
            ps.setString(1, name);
            // execute() is false for an UPDATE, which yields its changed-row count; a query that
            // finds no row yields -1, which tests use to show that no row exists.
            if (!ps.execute()) return ps.getUpdateCount();
            ResultSet rs = ps.getResultSet();
            return rs.next() ? rs.getLong(1) : -1;
        }
    }

    private long stat(String name, String column) throws Exception {
        // column is pasted into the SQL, so callers may pass an expression; a true SQLite
        // condition reads back as 1.
        return sql("SELECT " + column + " FROM player_stats WHERE name = ?", name);
    }

    @AfterEach
    void stop() throws Exception {
        // This also runs after a test that already sent stop; the second stop skips onDisable
        // because the plug-in is already disabled, and it only shuts the scheduler down again.
        if (server != null) server.line("stop");
    }

    @Test
    void enableWritesConfigMakesTableAndRegistersExpansion() throws Exception {
        // The first run starts the server; a name with no row reads as 0 through the placeholder,
        // while the table holds no row for it (-1 below).
        assertEquals("0", run("papi Nobody %astrostats_deaths%").strip());
        assertTrue(Files.readString(config()).contains("auto-save-interval: 6000"));
        assertEquals(-1, stat("Nobody", "deaths"));
    }

    @Test
    void joinMakesRowAndQuitAddsTheSession() throws Exception {
        run("join Alex", "break Alex", "break Alex", "place Alex", "mobkill Alex", "die Alex");
        assertEquals(1, stat("Alex", "first_join IS NOT NULL AND last_seen IS NOT NULL"));
        // Counts stay unsaved until the quit adds the session, so two breaks still read 0 here.
        assertEquals(0, stat("Alex", "blocks_broken"));
        run("quit Alex");
        assertEquals(2, stat("Alex", "blocks_broken"));
        assertEquals(1, stat("Alex", "blocks_placed"));
        assertEquals(1, stat("Alex", "mob_kills"));
        assertEquals(1, stat("Alex", "deaths"));
    }

    @Test
    void trackSettingFalseStopsThatCount() throws Exception {
        edit("blocks-broken: true", "blocks-broken: false");
        run("join Alex", "break Alex", "place Alex", "quit Alex");
        assertEquals(0, stat("Alex", "blocks_broken"));
        assertEquals(1, stat("Alex", "blocks_placed"));
    }

    @Test
    void autoSaveAddsSessionWithoutQuitAndLosesNoCount() throws Exception {
        edit("auto-save-interval: 6000", "auto-save-interval: 1");
        run("join Alex", "place Alex");
        // This waits up to 50 × 100 ms = 5 s; each empty line runs the save tasks the timer queued
        // in the meantime.
        for (int i = 0; i < 50 && stat("Alex", "blocks_placed") == 0; i++) {
            Thread.sleep(100);
            run("");
        }
        assertEquals(1, stat("Alex", "blocks_placed"));
        // The breaks arrive while auto-saves keep firing, so the exact total after the quit shows
        // that no count was lost or added twice across saves.
        for (int i = 0; i < 200000; i++) server.line("break Alex");
        run("quit Alex");
        assertEquals(200000, stat("Alex", "blocks_broken"));
    }

    @Test
    void stopSavesOnlinePlayers() throws Exception {
        // There is no quit here, so the count must be saved when stop disables the plug-in.
        run("join Bea", "break Bea", "stop");
        assertEquals(1, stat("Bea", "blocks_broken"));
    }

    @Test
    void statsShowsOwnOnlineAndOfflinePlayers() throws Exception {
        String own = run("join Alex", "break Alex", "Alex /stats");
        assertTrue(own.contains("[Alex] §6§lStats §fAlex") && own.contains("[Alex] §7Blocks Broken: §f1"), own);
        assertTrue(run("join Bea", "place Bea", "Alex /stats Bea").contains("[Alex] §7Blocks Placed: §f1"));
        // A console lookup of an offline player ignores case and shows the stored name Bea;
        // console output has no [NAME] prefix, so no [ may appear.
        String offline = run("quit Bea", "stats bEA");
        assertTrue(offline.contains("§6§lStats §fBea\n") && !offline.contains("["), offline);
        assertEquals("§cPlayer not found: Nobody", run("stats Nobody").strip());
        assertEquals("§cUsage: /stats <player>", run("stats").strip());
    }

    @Test
    void reloadNeedsPermissionAndAppliesConfig() throws Exception {
        run("join Alex");
        // The server is already running, so nothing changes until the reload below succeeds.
        edit("§6§lStats", "MyStats");
        edit("blocks-placed: true", "blocks-placed: false");
        assertTrue(run("Alex /stats reload").contains("[Alex] §cYou don't have permission"));
        assertTrue(run("op Alex", "Alex /stats reload").contains("[Alex] §aAstroPlayerStats config reloaded."));
        String out = run("place Alex", "Alex /stats");
        // The new heading shows, and the place is not counted because blocks-placed is now false.
        assertTrue(out.contains("[Alex] MyStats §fAlex") && out.contains("Blocks Placed: §f0"), out);
    }

    @Test
    void placeholdersFillFromTheRow() throws Exception {
        run("join Alex", "quit Alex");
        // The values go straight into the row after the quit, so the placeholders must read them
        // from the database.
        sql("UPDATE player_stats SET playtime_seconds = 16320, blocks_broken = 3, blocks_placed = 1, deaths = 1"
            + " WHERE name = ?", "Alex");
        // 16320 s is 4 h (14400 s) plus 1920 s, which is 32 min, giving 4h 32m and 4 hours;
        // mob_kills stays 0, and the unknown nope is left as typed.
        assertEquals("4h 32m 4 16320 3 1 0 1 %astrostats_nope%", run("papi Alex %astrostats_playtime%"
            + " %astrostats_playtime_hours% %astrostats_playtime_raw% %astrostats_blocks_broken%"
            + " %astrostats_blocks_placed% %astrostats_mob_kills% %astrostats_deaths% %astrostats_nope%").strip());
    }
}
