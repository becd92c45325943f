package org.bukkit.entity;

/** Stand-in for Bukkit's LivingEntity: a mob or a player, with the player who killed it, if any. */
public class LivingEntity {

    private final Player killer;

    public LivingEntity(Player killer) {
        this.killer = killer;
    }

    public Player getKiller() {
        return killer;
    }
}
