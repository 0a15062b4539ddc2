// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface ItemMeta {
    /** The custom name, or null. */
    Component displayName();

    void displayName(Component name);

    /** The lore lines, or null when the item has none. */
    List<Component> lore();

    void lore(List<Component> lines);

    void setEnchantmentGlintOverride(Boolean glint);
}
