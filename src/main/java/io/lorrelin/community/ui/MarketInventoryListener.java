/*
 * Intercepts clicks and drags on inventories held by a MarketInventoryHolder and cancels them so
 * no items move. It turns clicks in the top grid into navigation or market actions, chosen by the
 * session's view mode. Navigation reopens views through MarketGui on the spot. Purchases,
 * cancellations and claims run through scheduler.async and report back through the notify methods.
 * Those callbacks carry only the player's UUID and reach the player through scheduler.entity, so
 * they never reuse the Player from the click. Sort, search and material choices are stored in
 * MarketViewPreferences and read back whenever a fresh query is built.
 */
package io.lorrelin.community.ui;

import static io.lorrelin.community.ui.MarketUiLayout.CLAIMS_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.CLOSE_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.CONFIRM_ACTION_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.CONFIRM_BACK_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.DETAILS_ACTION_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.DETAILS_BACK_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.FILTER_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.HOME_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.MY_LISTINGS_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.NEXT_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.PREVIOUS_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.SEARCH_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.SORT_SLOT;

import io.lorrelin.community.application.ClaimResult;
import io.lorrelin.community.application.ClaimStatus;
import io.lorrelin.community.application.DeliveryClaimService;
import io.lorrelin.community.application.ListingActionStatus;
import io.lorrelin.community.application.ListingResult;
import io.lorrelin.community.application.ListingService;
import io.lorrelin.community.application.PayoutClaimService;
import io.lorrelin.community.application.PurchaseResult;
import io.lorrelin.community.application.PurchaseService;
import io.lorrelin.community.application.PurchaseStatus;
import io.lorrelin.community.domain.MarketQuery;
import io.lorrelin.community.i18n.LocaleService;
import io.lorrelin.community.platform.PaperSchedulerBridge;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;

public final class MarketInventoryListener implements Listener {
    private final JavaPlugin plugin;
    private final PaperSchedulerBridge scheduler;
    private final MarketGui gui;
    private final PurchaseService purchaseService;
    private final ListingService listingService;
    private final DeliveryClaimService deliveryClaimService;
    private final PayoutClaimService payoutClaimService;
    private final MarketViewPreferences preferences;
    private final LocaleService locales;
    private final MarketSoundFeedback sounds;
    /**
     * Already validated and capped by MarketUiLayout.pageSize, so it is at most 36 and used as the
     * limit of every query rebuilt from preferences.
     */
    private final int pageSize;

    public MarketInventoryListener(JavaPlugin plugin, PaperSchedulerBridge scheduler, MarketGui gui,
            PurchaseService purchaseService, ListingService listingService,
            DeliveryClaimService deliveryClaimService, PayoutClaimService payoutClaimService,
            MarketViewPreferences preferences, LocaleService locales, MarketSoundFeedback sounds, int pageSize) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.gui = Objects.requireNonNull(gui, "gui");
        this.purchaseService = Objects.requireNonNull(purchaseService, "purchaseService");
        this.listingService = Objects.requireNonNull(listingService, "listingService");
        this.deliveryClaimService = Objects.requireNonNull(deliveryClaimService, "deliveryClaimService");
        this.payoutClaimService = Objects.requireNonNull(payoutClaimService, "payoutClaimService");
        this.preferences = Objects.requireNonNull(preferences, "preferences");
        this.locales = Objects.requireNonNull(locales, "locales");
        this.sounds = Objects.requireNonNull(sounds, "sounds");
        // Throws for values outside 9..45 or not divisible by 9 and caps the rest at 36, so 45
        // becomes 36, 27 stays 27 and 10 fails construction.
        this.pageSize = MarketUiLayout.pageSize(pageSize);
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        // The holder type marks a market view, and any other inventory is left untouched.
        if (!(top.getHolder(false) instanceof MarketInventoryHolder holder)) return;
        // Cancelling comes before the player check, so even a click by a non-player entity cannot
        // move items in a market view.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        int slot = event.getRawSlot();
        // A negative raw slot (a click outside the window) or one at or above the top size (the
        // player's own inventory) is ignored, though the click stays cancelled.
        if (slot < 0 || slot >= top.getSize()) {
            return;
        }
        MarketViewSession session = holder.session();
        // The arms cover every MarketViewMode constant, so each session mode reaches exactly one
        // handler.
        switch (session.mode()) {
            case BROWSE, MINE -> handleListingView(player, session, slot);
            case DETAILS -> handleDetails(player, session, slot);
            case CONFIRM -> handleConfirmation(player, session, slot);
            case CLAIMS -> handleClaims(player, session, slot);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder(false) instanceof MarketInventoryHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * Fixed control slots are checked before listing slots. A previous click on the first page, or
     * a next click with no further page, falls through to listingAt instead of paging.
     */
    private void handleListingView(Player player, MarketViewSession session, int slot) {
        boolean mine = session.mode() == MarketViewMode.MINE;
        MarketQuery query = session.query();
        UUID playerId = player.getUniqueId();
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
        } else if (slot == PREVIOUS_SLOT && query.offset() > 0) {
            reopen(player, session.mode(), query.previousPage());
        } else if (slot == NEXT_SLOT && session.hasNextPage()) {
            reopen(player, session.mode(), query.nextPage());
        } else if (slot == MY_LISTINGS_SLOT) {
            // My-listings and home start from the stored preferences rather than the current
            // query, so any paging done in this view is not carried over.
            gui.openMine(player, preferences.query(playerId, pageSize));
        } else if (slot == HOME_SLOT) {
            gui.openBrowse(player, preferences.query(playerId, pageSize));
        } else if (slot == CLAIMS_SLOT) {
            gui.openClaims(player);
        } else if (slot == SORT_SLOT) {
            preferences.cycleSort(playerId);
            sounds.select(player);
            // The query is rebuilt after cycling, so the new sort is applied from the stored
            // preferences and not from the old page's query.
            reopen(player, session.mode(), preferences.query(playerId, pageSize));
        } else if (slot == SEARCH_SLOT) {
            // The search slot toggles. With no active search it closes the view and sends a hint;
            // with one it clears the search and reopens.
            if (query.search() == null) {
                player.closeInventory();
                locales.send(player, "market.search-hint");
            } else {
                preferences.clearSearch(playerId);
                sounds.select(player);
                reopen(player, session.mode(), preferences.query(playerId, pageSize));
            }
        } else if (slot == FILTER_SLOT) {
            if (query.material() == null) {
                player.closeInventory();
                locales.send(player, "market.filter-hint");
            } else {
                preferences.clearMaterial(playerId);
                sounds.select(player);
                reopen(player, session.mode(), preferences.query(playerId, pageSize));
            }
        } else {
            // The current mode and query are passed along so the details view can return to this
            // exact page.
            session.listingAt(slot).ifPresent(id -> gui.openDetails(player, id, mine, query));
        }
    }

    private void handleDetails(Player player, MarketViewSession session, int slot) {
        // A details session must carry a focused listing, a return mode and a return query; if any
        // is missing, orElseThrow raises NoSuchElementException.
        UUID listingId = session.focusedListingId().orElseThrow();
        MarketViewMode returnMode = session.returnMode().orElseThrow();
        MarketQuery returnQuery = session.returnQuery().orElseThrow();
        // Whether the viewer owns the listing is inferred from coming back to MINE, which turns
        // the action button into a cancel instead of a buy.
        boolean own = returnMode == MarketViewMode.MINE;
        if (slot == DETAILS_BACK_SLOT) {
            reopen(player, returnMode, returnQuery);
        } else if (slot == DETAILS_ACTION_SLOT) {
            ConfirmationAction action = own ? ConfirmationAction.CANCEL_LISTING : ConfirmationAction.BUY;
            // Records DETAILS as the return mode so the confirmation's back button rebuilds this
            // details view rather than the list.
            gui.openConfirmation(player, listingId, action, MarketViewMode.DETAILS, returnQuery);
        }
    }

    private void handleConfirmation(Player player, MarketViewSession session, int slot) {
        UUID listingId = session.confirmationListingId().orElseThrow();
        ConfirmationAction action = session.confirmationAction().orElseThrow();
        MarketQuery returnQuery = session.returnQuery().orElseThrow();
        if (slot == CONFIRM_BACK_SLOT) {
            MarketViewMode returnMode = session.returnMode().orElseThrow();
            if (returnMode == MarketViewMode.DETAILS) {
                // The own-listing flag is recovered from the action: a cancel confirmation only
                // arises from a MINE details view.
                gui.openDetails(player, listingId, action == ConfirmationAction.CANCEL_LISTING, returnQuery);
            } else {
                reopen(player, returnMode, returnQuery);
            }
        } else if (slot == CONFIRM_ACTION_SLOT && session.claimConfirmation()) {
            UUID playerId = player.getUniqueId();
            // The view is closed before the async call starts, and only the UUID is captured for
            // the callbacks.
            player.closeInventory();
            if (action == ConfirmationAction.BUY) {
                scheduler.async(() -> purchaseService.purchase(playerId, listingId))
                        .whenComplete((result, error) -> notifyPurchase(playerId, result, error));
            } else {
                scheduler.async(() -> listingService.cancelListing(playerId, listingId))
                        .whenComplete((result, error) -> notifyCancellation(playerId, result, error));
            }
        }
    }

    private void handleClaims(Player player, MarketViewSession session, int slot) {
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        if (slot == HOME_SLOT) {
            gui.openBrowse(player, preferences.query(player.getUniqueId(), pageSize));
            return;
        }
        // Unknown slots and a target refused by claimClaim both end here without a sound or a
        // service call.
        ClaimTarget target = session.claimAt(slot).orElse(null);
        if (target == null || !session.claimClaim(target)) {
            return;
        }
        // The click sound plays at once, before the async claim; its outcome sound comes later
        // through notifyClaim.
        sounds.select(player);
        UUID playerId = player.getUniqueId();
        if (target.type() == ClaimTargetType.DELIVERY) {
            scheduler.async(() -> deliveryClaimService.claim(playerId, target.id()))
                    .whenComplete((result, error) -> notifyClaim(playerId, target, result, error));
        } else {
            scheduler.async(() -> payoutClaimService.claim(playerId, target.id()))
                    .whenComplete((result, error) -> notifyClaim(playerId, target, result, error));
        }
    }

    /**
     * Every mode other than MINE opens the browse view. Callers pass a BROWSE or MINE mode, or the
     * return mode stored in the session.
     */
    private void reopen(Player player, MarketViewMode mode, MarketQuery query) {
        if (mode == MarketViewMode.MINE) {
            gui.openMine(player, query);
        } else {
            gui.openBrowse(player, query);
        }
    }

    /**
     * An async error goes to the internal-error path, and result is not read. Otherwise each
     * purchase status gets its own message key, and only SUCCESS plays the purchase sound.
     */
    private void notifyPurchase(UUID playerId, PurchaseResult result, Throwable error) {
        if (error != null) {
            notifyInternal(playerId, error);
            return;
        }
        String key = switch (result.status()) {
            case SUCCESS -> "purchase.success";
            case NOT_AVAILABLE -> "errors.unavailable";
            case OWN_LISTING -> "purchase.own";
            case INSUFFICIENT_FUNDS -> "purchase.insufficient";
            case ECONOMY_FAILURE -> "purchase.economy-failure";
            case FAILED_SAFE -> "purchase.failed-safe";
            case AMBIGUOUS -> "purchase.ambiguous";
        };
        boolean success = result.status() == PurchaseStatus.SUCCESS;
        // A null transaction id is shown as "-" so the message always has its id placeholder
        // filled.
        feedback(playerId, key,
                Map.of("id", result.transactionId() == null ? "-" : result.transactionId().toString()),
                success ? FeedbackSound.PURCHASE : FeedbackSound.FAILURE);
    }

    private void notifyCancellation(UUID playerId, ListingResult result, Throwable error) {
        if (error != null) {
            notifyInternal(playerId, error);
            return;
        }
        String key = switch (result.status()) {
            case SUCCESS -> "listing.cancelled";
            case NOT_OWNER -> "listing.not-owner";
            case NOT_AVAILABLE -> "errors.unavailable";
            case AMBIGUOUS -> "listing.ambiguous";
            // Any other listing status falls back to the generic internal-error message.
            default -> "errors.internal";
        };
        feedback(playerId, key,
                Map.of("id", result.listingId() == null ? "-" : result.listingId().toString()),
                result.status() == ListingActionStatus.SUCCESS ? FeedbackSound.CANCEL : FeedbackSound.FAILURE);
    }

    /**
     * On success, or when the claim is no longer available, the claims view is reopened through
     * scheduler.entity so the list shown matches the stored state. Other failures leave the
     * player's current screen as it is.
     */
    private void notifyClaim(UUID playerId, ClaimTarget target, ClaimResult result, Throwable error) {
        if (error != null) {
            notifyInternal(playerId, error);
            return;
        }
        ClaimStatus status = result.status();
        Map<String, String> placeholders = Map.of("id", target.id().toString());
        if (status == ClaimStatus.SUCCESS) {
            String key = target.type() == ClaimTargetType.DELIVERY
                    ? "claim.item-success" : "claim.payout-success-short";
            feedback(playerId, key, placeholders, FeedbackSound.CLAIM);
            scheduler.entity(playerId, online -> {
                gui.openClaims(online);
                return null;
            });
            return;
        }
        String key = switch (status) {
            case INVENTORY_FULL -> "claim.inventory-full";
            case EXTERNAL_FAILURE -> "claim.external-failure";
            case AMBIGUOUS -> "claim.ambiguous";
            case NOT_AVAILABLE -> "claim.not-available";
            // SUCCESS returns earlier, but this arm keeps the switch expression exhaustive over
            // ClaimStatus.
            case SUCCESS -> throw new IllegalStateException("handled above");
        };
        feedback(playerId, key, placeholders, FeedbackSound.FAILURE);
        if (status == ClaimStatus.NOT_AVAILABLE) {
            scheduler.entity(playerId, online -> {
                gui.openClaims(online);
                return null;
            });
        }
    }

    private void notifyInternal(UUID playerId, Throwable error) {
        // Work from scheduler.async can fail with a CompletionException wrapper. Unwrapping it
        // logs the real exception, and the error itself is logged if there is no cause.
        Throwable cause = error instanceof CompletionException && error.getCause() != null
                ? error.getCause() : error;
        plugin.getLogger().severe("Marketplace GUI operation failed: " + cause);
        // The player gets only a generic message with no placeholders; the detail goes to the
        // server log.
        feedback(playerId, "errors.internal", Map.of(), FeedbackSound.FAILURE);
    }

    private void feedback(UUID playerId, String key, Map<String, String> placeholders, FeedbackSound sound) {
        // The message and sound are sent together inside one scheduler.entity callback for the
        // player's UUID. The callback returns null because the scheduler expects a value back.
        scheduler.entity(playerId, player -> {
            locales.send(player, key, placeholders);
            switch (sound) {
                case PURCHASE -> sounds.purchase(player);
                case CLAIM -> sounds.claim(player);
                case CANCEL -> sounds.cancel(player);
                case FAILURE -> sounds.failure(player);
            }
            return null;
        });
    }

    /**
     * Limits notifications to four of the MarketSoundFeedback cues; open, select and success are
     * not reached through feedback.
     */
    private enum FeedbackSound { PURCHASE, CLAIM, CANCEL, FAILURE }
}
