/*
 * Plays fixed vanilla sound keys for marketplace UI events, each method pairing one namespaced key
 * with its own volume and pitch. All of them go through play, which sounds at the player's current
 * location.
 */
package io.lorrelin.community.ui;

import org.bukkit.entity.Player;

public final class MarketSoundFeedback {
    public void open(Player player) { play(player, "minecraft:block.chest.open", 0.45F, 1.15F); }
    public void select(Player player) { play(player, "minecraft:ui.button.click", 0.35F, 1.35F); }
    public void success(Player player) { play(player, "minecraft:entity.experience_orb.pickup", 0.55F, 1.45F); }
    public void purchase(Player player) { play(player, "minecraft:entity.player.levelup", 0.55F, 1.25F); }
    public void claim(Player player) { play(player, "minecraft:entity.item.pickup", 0.55F, 1.2F); }
    public void cancel(Player player) { play(player, "minecraft:block.note_block.bass", 0.45F, 0.9F); }
    public void failure(Player player) { play(player, "minecraft:entity.villager.no", 0.5F, 1.0F); }

    private static void play(Player player, String sound, float volume, float pitch) {
        // Player.playSound plays only for this player, so other players nearby do not hear market
        // feedback.
        player.playSound(player.getLocation(), sound, volume, pitch);
    }
}
