// Part of the stand-in server program in stubs/: not the real Paper server.
package io.lorrelin.standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;

/** A connected player: prints what it receives, keeps an inventory and an open window. */
final class StandInPlayer implements Player, EntityScheduler {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final Locale locale;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile boolean online = true;
    private volatile boolean op;
    private volatile InventoryView view;

    StandInPlayer(StandInServer server, String name, Locale locale) {
        this.server = server;
        this.name = name;
        this.id = offlineId(name);
        this.locale = locale;
    }

    /** The id an offline-mode server gives the name. */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void quit() {
        online = false;
        view = null;
    }

    void setOp(boolean op) {
        this.op = op;
    }

    void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : server.permissionDefault(permission, op);
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + name + "] " + StandInServer.plain(message));
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        server.print("[" + name + "] sound " + sound);
    }

    /**
     * Each call returns a new default Location, where Bukkit gives the player's actual position.
     */
    @Override
    public Location getLocation() {
        return new Location();
    }

    @Override
    public Locale locale() {
        return locale;
    }

    @Override
    public StandInPlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void openInventory(Inventory top) {
        view = new InventoryView(top);
    }

    @Override
    public void closeInventory() {
        view = null;
    }

    InventoryView view() {
        return view;
    }

    @Override
    public EntityScheduler getScheduler() {
        return this;
    }

    /**
     * Once the player has quit, retired runs at once and null is returned, while Paper returns
     * null without calling retired; the plugin argument is ignored.
     */
    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        if (!online) {
            retired.run();
            return null;
        }
        server.schedulers().onMain(() -> {
            if (online) {
                task.accept(Schedulers.TASK);
            } else {
                retired.run();
            }
        });
        return Schedulers.TASK;
    }
}
