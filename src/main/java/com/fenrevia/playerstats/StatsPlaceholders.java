/*
 * Exposes the stored totals from AstroPlayerStats to PlaceholderAPI under the astrostats
 * identifier. Each request runs getStats for the player's UUID, then formats the one field named
 * by the placeholder's suffix.
 */
package com.fenrevia.playerstats;

import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

/**
 * PlaceholderAPI expansion for AstroPlayerStats.
 *
 * Placeholders:
 *   %astrostats_playtime%        → "4h 32m"
 *   %astrostats_playtime_hours%  → "4"
 *   %astrostats_playtime_raw%    → "16320" (seconds)
 *   %astrostats_blocks_broken%   → "1234"
 *   %astrostats_blocks_placed%   → "5678"
 *   %astrostats_mob_kills%       → "42"
 *   %astrostats_deaths%          → "7"
 */
public class StatsPlaceholders extends PlaceholderExpansion {

    private final AstroPlayerStats plugin;

    public StatsPlaceholders(AstroPlayerStats plugin) {
        this.plugin = plugin;
    }

    @Override
    @NotNull
    public String getIdentifier() {
        return "astrostats";
    }

    @Override
    @NotNull
    public String getAuthor() {
        return "Fenrevia";
    }

    @Override
    @NotNull
    public String getVersion() {
        // Reports the version declared in the plugin's own description.
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // A null player gives an empty string, while a player with no stored row gives "0".
        if (player == null) return "";

        Map<String, Object> data = plugin.getStats(player.getUniqueId());
        if (data == null) return "0";

        // The suffix is lowercased first, so matching is case-insensitive.
        switch (params.toLowerCase()) {
            case "playtime" -> {
                long seconds = (long) data.get("playtime_seconds");
                long hours = seconds / 3600;
                // For 16320 seconds, 16320 / 3600 is 4 and the 1920-second remainder / 60 is 32,
                // giving "4h 32m".
                long mins = (seconds % 3600) / 60;
                return hours + "h " + mins + "m";
            }
            case "playtime_hours" -> {
                // Integer division truncates, so 7199 seconds reports 1.
                return String.valueOf((long) data.get("playtime_seconds") / 3600);
            }
            case "playtime_raw" -> {
                return String.valueOf(data.get("playtime_seconds"));
            }
            case "blocks_broken" -> {
                return String.valueOf(data.get("blocks_broken"));
            }
            case "blocks_placed" -> {
                return String.valueOf(data.get("blocks_placed"));
            }
            case "mob_kills" -> {
                return String.valueOf(data.get("mob_kills"));
            }
            case "deaths" -> {
                return String.valueOf(data.get("deaths"));
            }
            // Returning null tells PlaceholderAPI the suffix is unknown, so the placeholder is
            // left unreplaced.
            default -> { return null; }
        }
    }
}
