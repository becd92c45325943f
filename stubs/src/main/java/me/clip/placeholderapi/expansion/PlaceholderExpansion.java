/*
 * register() stores the expansion under its lower-cased identifier, replacing any earlier one, and
 * always returns true, whereas PlaceholderAPI's can return false.
 */
package me.clip.placeholderapi.expansion;

import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/** Stand-in for PlaceholderAPI's PlaceholderExpansion: register() hands it to PlaceholderAPI. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public abstract String onRequest(OfflinePlayer player, String params);

    public boolean register() {
        PlaceholderAPI.registerExpansion(this);
        Logger.getLogger("PlaceholderAPI").info(
            "Registered expansion " + getIdentifier() + " " + getVersion() + " by " + getAuthor());
        return true;
    }
}
