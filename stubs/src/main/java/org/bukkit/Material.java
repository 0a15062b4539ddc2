// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package org.bukkit;

import java.util.Locale;

/** The materials the plug-in names, and a few tradeable items. */
public enum Material {
    AIR(0),
    STONE(64), DIAMOND(64), OAK_LOG(64), WHITE_WOOL(64), EMERALD(64), GOLD_INGOT(64), DIAMOND_SWORD(1), SHIELD(1),
    NETHER_STAR(64), BOOK(64), ARROW(64), NAME_TAG(64), MAP(64), ENDER_CHEST(64), CHEST(64),
    BARRIER(64), BLACK_STAINED_GLASS_PANE(64), GRAY_STAINED_GLASS_PANE(64), RED_DYE(64), CLOCK(64),
    LIME_CONCRETE(64), RED_CONCRETE(64), MINECART(1), SPYGLASS(1), HOPPER(64), COMPARATOR(64);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** Accepts "diamond", "DIAMOND" and "minecraft:diamond"; null when unknown. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
