// Part of the stand-in server program in stubs/: not the real Paper server.
package io.lorrelin.standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server program: loads one plug-in by its plugin.yml, runs it on a main thread with
 * Paper-like schedulers, registers an in-memory Vault economy, and reads console actions one a
 * line. Everything players and the console receive, and the plug-in's log, is printed as text.
 *
 * <pre>java -jar server-standin-server.jar PLUGIN.jar SERVER_FOLDER [--no-economy]</pre>
 */
public final class StandInServer implements Server, PluginManager, ServicesManager {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final Path folder;
    private final PrintStream out;
    private final Schedulers schedulers = new Schedulers(this::taskFailed);
    private final StandInEconomy economy;
    private final Map<String, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Map<UUID, StandInPlayer> known = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<EventMethod> handlers = new CopyOnWriteArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("[console] " + plain(message));
        }
    };
    private JavaPlugin plugin;
    private String pluginName;
    private volatile boolean enabled;

    public StandInServer(Path folder, boolean withEconomy, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.economy = withEconomy ? new StandInEconomy() : null;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java -jar server-standin-server.jar PLUGIN.jar SERVER_FOLDER [--no-economy]");
            System.exit(2);
        }
        URL jar = Path.of(args[0]).toAbsolutePath().toUri().toURL();
        boolean withEconomy = !Arrays.asList(args).contains("--no-economy");
        StandInServer server = new StandInServer(Path.of(args[1]), withEconomy, System.out);
        server.load(new URLClassLoader(new URL[] {jar}, StandInServer.class.getClassLoader()));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        boolean running = true;
        while (running && (line = input.readLine()) != null) {
            running = server.run(line);
        }
        if (running) {
            server.run("stop");
        }
        System.exit(0);
    }

    /** Starts a server in this process with the plug-in that the loader holds, as tests do. */
    public static StandInServer start(Path folder, ClassLoader loader, boolean withEconomy, PrintStream out) {
        StandInServer server = new StandInServer(folder, withEconomy, out);
        server.load(loader);
        return server;
    }

    /** The id a player of that name gets. */
    public static UUID playerId(String name) {
        return StandInPlayer.offlineId(name);
    }

    /** Reads plugin.yml from the loader, loads the main class and enables the plug-in. */
    public void load(ClassLoader loader) {
        Map<String, Object> description;
        try (InputStream input = loader.getResourceAsStream("plugin.yml")) {
            if (input == null) {
                throw new IllegalStateException("plugin.yml not found");
            }
            description = new Yaml().load(new InputStreamReader(input, StandardCharsets.UTF_8));
            pluginName = String.valueOf(description.get("name"));
            plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                    .getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException("cannot load plug-in", exception);
        }
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(name -> commands.put(String.valueOf(name),
                    new PluginCommand(String.valueOf(name))));
        }
        if (description.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((name, value) -> permissionDefaults.put(String.valueOf(name),
                    value instanceof Map<?, ?> node && node.get("default") != null
                            ? String.valueOf(node.get("default")).toLowerCase(Locale.ROOT) : "op"));
        }
        if (economy != null) {
            print("[server] Vault economy registered: in-memory, 2 decimal places");
        }
        plugin.init(this, folder.resolve("plugins").resolve(pluginName).toFile(), loader, pluginLogger(), commands);
        schedulers.callOnMain(() -> {
            print("[server] Enabling " + pluginName + " " + description.get("version"));
            enabled = true;
            try {
                plugin.onEnable();
            } catch (Throwable throwable) {
                print("[server] Error while enabling " + pluginName + ": " + throwable);
                disablePlugin(plugin);
            }
        });
    }

    /** Runs one console action; false once the server has stopped. */
    public boolean run(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return true;
        }
        String[] words = trimmed.split("\\s+");
        String action = words[0].toLowerCase(Locale.ROOT);
        try {
            switch (action) {
                case "wait" -> {
                    if (!schedulers.awaitIdle(60_000)) {
                        print("[server] wait: tasks still running after 60 s");
                    }
                }
                case "sleep" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                case "stop" -> {
                    stop();
                    return false;
                }
                default -> schedulers.callOnMain(() -> act(action, words, line.stripLeading()));
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException exception) {
            print("[server] bad action '" + trimmed + "': " + exception);
        }
        return true;
    }

    private void act(String action, String[] words, String line) {
        switch (action) {
            case "join" -> {
                Locale locale = words.length > 2 ? Locale.forLanguageTag(words[2].replace('_', '-')) : Locale.US;
                StandInPlayer player = new StandInPlayer(this, words[1], locale);
                online.put(words[1], player);
                known.put(player.getUniqueId(), player);
                print("[server] " + words[1] + " joined (" + player.getUniqueId() + ")");
            }
            case "quit" -> {
                player(words[1]).quit();
                online.remove(words[1]);
                print("[server] " + words[1] + " left");
            }
            case "op" -> player(words[1]).setOp(true);
            case "perm" -> player(words[1]).setPermission(words[2], Boolean.parseBoolean(words[3]));
            case "hold" -> {
                ItemStack stack = new ItemStack(material(words[2]), Integer.parseInt(words[3]));
                if (words.length > 4) {
                    ItemMeta meta = stack.getItemMeta();
                    meta.displayName(Component.text(String.join(" ", Arrays.copyOfRange(words, 4, words.length))));
                    stack.setItemMeta(meta);
                }
                player(words[1]).getInventory().setItemInMainHand(stack);
            }
            case "fill" -> player(words[1]).getInventory().fill(material(words[2]));
            case "inv" -> printInventory(player(words[1]));
            case "money" -> economy().setBalance(playerId(words[1]), new BigDecimal(words[2]));
            case "balance" -> print("[server] " + words[1] + " balance "
                    + economy().format(economy().balance(playerId(words[1])).doubleValue()));
            case "as" -> dispatch(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
            case "console" -> dispatch(console, Arrays.copyOfRange(words, 1, words.length));
            case "tab" -> tab(words[1], line);
            case "click" -> inventoryEvent(player(words[1]), "click " + words[2],
                    view -> new InventoryClickEvent(view, player(words[1]), Integer.parseInt(words[2])));
            case "drag" -> inventoryEvent(player(words[1]), "drag", InventoryDragEvent::new);
            case "view" -> printView(player(words[1]));
            default -> print("[server] unknown action: " + action);
        }
    }

    private void dispatch(CommandSender sender, String[] typed) {
        PluginCommand command = commands.get(typed[0].toLowerCase(Locale.ROOT));
        String who = sender instanceof Player player ? player.getName() : "console";
        if (command == null || !enabled) {
            print("[" + who + "] Unknown command. Type \"/help\" for help.");
            return;
        }
        if (!command.execute(sender, typed[0], Arrays.copyOfRange(typed, 1, typed.length))) {
            // The usage text in plugin.yml is not read. A false result always prints /name, where
            // Bukkit sends the usage declared for the command.
            print("[" + who + "] Usage: /" + command.getName());
        }
    }

    /** Completes "/market ARGS", keeping a trailing empty argument when the line ends in a space. */
    private void tab(String who, String line) {
        String rest = line.substring(line.indexOf(who) + who.length());
        rest = rest.startsWith(" ") ? rest.substring(1) : rest;
        String[] args = rest.split(" ", -1);
        CommandSender sender = who.equals("console") ? console : player(who);
        PluginCommand command = commands.get("market");
        List<String> options = command == null ? List.of() : command.tabComplete(sender, "market", args);
        print("[" + who + "] tab: " + String.join(", ", options));
    }

    private void inventoryEvent(StandInPlayer player, String what,
            java.util.function.Function<InventoryView, InventoryEvent> event) {
        InventoryView view = player.view();
        if (view == null) {
            print("[" + player.getName() + "] " + what + ": no open inventory");
            return;
        }
        InventoryEvent fired = event.apply(view);
        callEvent(fired);
        print("[" + player.getName() + "] " + what + ": " + (fired.isCancelled() ? "cancelled" : "allowed"));
    }

    private void callEvent(InventoryEvent event) {
        for (EventMethod handler : handlers) {
            Method method = handler.method();
            boolean ignoreCancelled = method.getAnnotation(EventHandler.class).ignoreCancelled();
            if (method.getParameterTypes()[0].isInstance(event) && !(ignoreCancelled && event.isCancelled())) {
                try {
                    method.invoke(handler.listener(), event);
                } catch (InvocationTargetException exception) {
                    taskFailed(exception.getCause());
                } catch (IllegalAccessException exception) {
                    taskFailed(exception);
                }
            }
        }
    }

    private void printView(StandInPlayer player) {
        InventoryView view = player.view();
        String who = "[" + player.getName() + "] ";
        if (view == null) {
            print(who + "no open inventory");
            return;
        }
        StandInInventory inventory = (StandInInventory) view.getTopInventory();
        print(who + "view \"" + plain(inventory.title()) + "\" (" + inventory.getSize() + " slots)");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                print(who + "  " + slot + " " + describe(inventory.getItem(slot)));
            }
        }
    }

    private void printInventory(StandInPlayer player) {
        String who = "[" + player.getName() + "] ";
        print(who + "hand " + describe(player.getInventory().getItemInMainHand()));
        ItemStack[] storage = player.getInventory().getStorageContents();
        for (int slot = 0; slot < storage.length; slot++) {
            if (storage[slot] != null) {
                print(who + "  " + slot + " " + describe(storage[slot]));
            }
        }
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (meta != null && meta.displayName() != null) {
            text.append(" \"").append(plain(meta.displayName())).append('"');
        }
        if (meta != null && meta.lore() != null) {
            meta.lore().forEach(line -> text.append(" | ").append(plain(line)));
        }
        return text.toString();
    }

    private void stop() throws InterruptedException {
        schedulers.awaitIdle(10_000);
        schedulers.callOnMain(() -> {
            if (enabled) {
                disablePlugin(plugin);
            }
        });
        schedulers.shutdown();
        print("[server] stopped");
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = online.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private StandInEconomy economy() {
        if (economy == null) {
            throw new IllegalStateException("no economy is registered");
        }
        return economy;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("unknown material " + name);
        }
        return material;
    }

    boolean permissionDefault(String permission, boolean op) {
        // Only true, false and not op are matched here, so Bukkit's other spellings such as notop
        // fall to op, as does any permission that plugin.yml does not list.
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    Schedulers schedulers() {
        return schedulers;
    }

    synchronized void print(String line) {
        out.println(line);
        out.flush();
    }

    static String plain(Component component) {
        return PLAIN.serialize(component);
    }

    private void taskFailed(Throwable throwable) {
        print("[server] task failed: " + throwable);
        throwable.printStackTrace();
    }

    private Logger pluginLogger() {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + pluginName + "/" + record.getLevel() + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return schedulers;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return schedulers;
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer player = known.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = known.get(id);
        if (player != null) {
            return player;
        }
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getName() {
                return null;
            }
        };
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new StandInInventory(holder, size, title);
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are found here, through getMethods, while Bukkit also scans the
        // listener's declared non-public methods. The EventPriority of each handler is not kept,
        // so callEvent runs the handlers in the order they were registered.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new EventMethod(listener, method));
            }
        }
    }

    @Override
    public void disablePlugin(Plugin owner) {
        // The owner argument is used only to cancel tasks. The one loaded plug-in is always the
        // one disabled, and every registered handler is cleared, not just that owner's.
        if (!enabled) {
            return;
        }
        print("[server] Disabling " + pluginName);
        enabled = false;
        try {
            plugin.onDisable();
        } catch (Throwable throwable) {
            print("[server] Error while disabling " + pluginName + ": " + throwable);
        }
        schedulers.cancelTasks(owner);
        handlers.clear();
        print("[server] " + pluginName + " is disabled");
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        // Only Vault's Economy is served, and only when the server was made with an economy. Any
        // other service gives null.
        return service == Economy.class && economy != null
                ? new RegisteredServiceProvider<>((T) economy) : null;
    }

    /** A listener's @EventHandler method. */
    private record EventMethod(Listener listener, Method method) {
    }
}
