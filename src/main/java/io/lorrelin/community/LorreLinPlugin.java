/*
 * Bootstraps the marketplace when the server enables the plugin: reads settings, requires a Vault
 * economy provider, opens the connection pool and runs schema migrations, then builds the store,
 * services, GUI, inventory listener and market command on top of them. Once wiring succeeds it
 * schedules one asynchronous recovery pass and a repeating asynchronous expiration task. The
 * database manager is the only state kept in a field, because both the startup failure path and
 * onDisable must be able to close it. Any throwable during startup closes whatever was opened and
 * disables the plugin.
 */
package io.lorrelin.community;

import com.zaxxer.hikari.HikariDataSource;

import io.lorrelin.community.application.DeliveryClaimService;
import io.lorrelin.community.application.ExpirationService;
import io.lorrelin.community.application.ListingService;
import io.lorrelin.community.application.MarketStore;
import io.lorrelin.community.application.PayoutClaimService;
import io.lorrelin.community.application.PurchaseService;
import io.lorrelin.community.application.ReconciliationService;
import io.lorrelin.community.application.RecoveryReport;
import io.lorrelin.community.application.RecoveryService;
import io.lorrelin.community.command.MarketCommand;
import io.lorrelin.community.economy.EconomyPort;
import io.lorrelin.community.i18n.LocaleService;
import io.lorrelin.community.persistence.DatabaseManager;
import io.lorrelin.community.persistence.HikariDataSourceFactory;
import io.lorrelin.community.persistence.JdbcMarketStore;
import io.lorrelin.community.persistence.MigrationRunner;
import io.lorrelin.community.platform.BukkitConfigLoader;
import io.lorrelin.community.platform.MarketSettings;
import io.lorrelin.community.platform.PaperSchedulerBridge;
import io.lorrelin.community.platform.ScheduledEscrowPort;
import io.lorrelin.community.platform.ScheduledInventoryPort;
import io.lorrelin.community.platform.VaultBalanceView;
import io.lorrelin.community.platform.VaultEconomyPort;
import io.lorrelin.community.platform.VaultPricePolicy;
import io.lorrelin.community.ui.MarketBalanceView;
import io.lorrelin.community.ui.MarketGui;
import io.lorrelin.community.ui.MarketInventoryListener;
import io.lorrelin.community.ui.MarketSoundFeedback;
import io.lorrelin.community.ui.MarketUiLayout;
import io.lorrelin.community.ui.MarketViewPreferences;

import java.time.Clock;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class LorreLinPlugin extends JavaPlugin {

    /**
     * Null until the pool is opened and again after it is closed; both close paths check it.
     */
    private DatabaseManager database;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so the loader below always has a
        // file to read.
        saveDefaultConfig();
        try {
            MarketSettings settings = BukkitConfigLoader.load(this);
            LocaleService locales = new LocaleService(this, settings);
            Economy vault = resolveEconomy();
            // Without a provider there is nothing to pay with, so startup stops here, before any
            // database connection exists, and there is nothing to close.
            if (vault == null) {
                getLogger().severe("Vault is present but no Economy provider is registered. LorreLin cannot start.");
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
            HikariDataSource dataSource = HikariDataSourceFactory.create(settings.database());
            database = new DatabaseManager(dataSource);
            // Migrations must finish before the store is built and before any service or scheduled
            // task can query the tables.
            new MigrationRunner(database, settings.database().dialect()).migrate();
            MarketStore store = new JdbcMarketStore(database, settings.database().dialect());
            // One UTC clock is shared by every service, so all stored instants come from the same
            // source.
            Clock clock = Clock.systemUTC();
            PaperSchedulerBridge scheduler = new PaperSchedulerBridge(this);
            EconomyPort economy = new VaultEconomyPort(vault, getServer(), scheduler);
            ScheduledEscrowPort escrow = new ScheduledEscrowPort(scheduler);
            ScheduledInventoryPort inventory = new ScheduledInventoryPort(scheduler);
            ListingService listingService = new ListingService(
                store, escrow, new VaultPricePolicy(vault), clock, UUID::randomUUID
            );
            // Services that create records draw fresh random UUIDs from the supplier passed here.
            PurchaseService purchaseService = new PurchaseService(store, economy, clock, UUID::randomUUID);
            DeliveryClaimService deliveryClaims = new DeliveryClaimService(store, inventory, clock);
            PayoutClaimService payoutClaims = new PayoutClaimService(store, economy, clock);
            // The store answers at most 1,000 records a query, so the batch is capped there.
            RecoveryService recoveryService = new RecoveryService(
                store, clock, UUID::randomUUID, Math.min(settings.recoveryBatchSize(), 1_000));
            ReconciliationService reconciliationService =
                new ReconciliationService(store, clock, UUID::randomUUID);
            ExpirationService expirationService =
                new ExpirationService(store, clock, UUID::randomUUID);
            MarketViewPreferences preferences = new MarketViewPreferences();
            MarketSoundFeedback sounds = new MarketSoundFeedback();
            MarketBalanceView balanceView = new VaultBalanceView(vault, getServer(), scheduler);
            // The configured page size goes through MarketUiLayout once, and the same result goes
            // to both the GUI and the listener, so drawing and click handling agree on page
            // boundaries.
            int uiPageSize = MarketUiLayout.pageSize(settings.pageSize());
            MarketGui gui = new MarketGui(
                this, scheduler, store, locales, balanceView, sounds, clock, uiPageSize
            );

            MarketInventoryListener inventoryListener = new MarketInventoryListener(
                this, scheduler, gui, purchaseService, listingService, deliveryClaims,
                payoutClaims, preferences, locales, sounds, uiPageSize
            );
            getServer().getPluginManager().registerEvents(inventoryListener, this);

            MarketCommand marketCommand = new MarketCommand(
                this, scheduler, settings, store, listingService, deliveryClaims,
                payoutClaims, recoveryService, reconciliationService, locales, gui,
                preferences, clock
            );
            // Fails startup with a clear message if plugin.yml does not declare the command; the
            // catch below then disables the plugin.
            PluginCommand command =
                Objects.requireNonNull(getCommand("market"), "market command missing from plugin.yml");
            command.setExecutor(marketCommand);
            command.setTabCompleter(marketCommand);

            // Recovery of interrupted operations runs once, off the server thread, as soon as
            // wiring is done.
            getServer().getAsyncScheduler().runNow(
                this, task -> runRecovery(recoveryService)
            );
            long interval = settings.expirationIntervalSeconds();
            // The first run waits a full interval and later runs repeat every interval seconds;
            // with 60, runs happen 60, 120 and 180 seconds after enable.
            getServer().getAsyncScheduler().runAtFixedRate(
                this, task -> runExpiration(expirationService, 200),
                interval, interval, TimeUnit.SECONDS
            );
            getLogger().info("LorreLin enabled with " + settings.database().dialect()
                + ". Folia compatibility is not advertised until tested.");
        } catch (Throwable throwable) {
            // Catching Throwable covers errors as well as exceptions. The pool is closed before
            // disablePlugin, and closeDatabaseQuietly nulls the field, so the onDisable that
            // disabling triggers finds nothing left to close.
            getLogger().severe("LorreLin failed to start: " + throwable);
            closeDatabaseQuietly();
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Each cancel is guarded separately, so a failure in one scheduler still lets the other
        // cancel and the database close run.
        try {
            getServer().getAsyncScheduler().cancelTasks(this);
        } catch (Throwable ignored) {
        }
        try {
            getServer().getGlobalRegionScheduler().cancelTasks(this);
        } catch (Throwable ignored) {
        }
        if (database != null) {
            database.close();
        }
        database = null;
    }

    /**
     * Returns null when no plugin has registered an Economy service; onEnable treats that as
     * fatal.
     */
    private Economy resolveEconomy() {
        RegisteredServiceProvider<Economy> registration =
            getServer().getServicesManager().getRegistration(Economy.class);
        return registration == null ? null : registration.getProvider();
    }

    private void runRecovery(RecoveryService recoveryService) {
        try {
            RecoveryReport report = recoveryService.recoverInterruptedOperations();
            // Sums the four ambiguous counters into one log figure; 1 transaction, 0 deliveries, 2
            // payouts and 0 creating listings log as ambiguous=3.
            int ambiguous = report.ambiguousTransactions() + report.ambiguousDeliveries()
                + report.ambiguousPayouts() + report.ambiguousCreatingListings();
            getLogger().info("Recovery completed: released=" + report.releasedReservations()
                + ", finalized=" + report.finalizedTransactions()
                + ", ambiguous=" + ambiguous);
        } catch (Throwable throwable) {
            // The failure is logged and swallowed, so a failed recovery leaves the plugin running.
            getLogger().severe("Startup recovery failed: " + throwable);
        }
    }

    private void runExpiration(ExpirationService expirationService, int batchSize) {
        try {
            // The scheduler passes 200, which is below the 1,000 cap, so each run asks for at most
            // 200 listings; the return value is the number expired.
            int expired = expirationService.expireBatch(Math.min(batchSize, 1_000));
            // Only runs that expired something are logged, which keeps quiet intervals out of the
            // log.
            if (expired > 0) {
                getLogger().info("Expired " + expired + " marketplace listings.");
            }
        } catch (Throwable throwable) {
            getLogger().severe("Listing expiration failed: " + throwable);
        }
    }

    /**
     * Called only on the startup failure path, where a close error must not hide the startup
     * failure that is being reported.
     */
    private void closeDatabaseQuietly() {
        if (database == null) {
            return;
        }
        try {
            database.close();
        } catch (Throwable ignored) {
        }
        database = null;
    }
}
