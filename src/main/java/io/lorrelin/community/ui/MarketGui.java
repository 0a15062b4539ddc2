/*
 * Builds and opens the marketplace chest screens for a player: paged listings (all sellers, or
 * only the player's own), a single-listing details view, a buy or cancel confirmation, and a
 * claims mailbox. Each public open method first loads data from the store through scheduler.async.
 * Any failure goes to report, which logs it and sends "errors.internal". On success, rendering is
 * handed to scheduler.entity for the player's id. Every render wraps a MarketViewSession in a
 * MarketInventoryHolder, attaches the new inventory to it, paints fillers and controls, then opens
 * it. The session records which slot holds which listing or claim.
 */
package io.lorrelin.community.ui;

import static io.lorrelin.community.ui.MarketUiLayout.BALANCE_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.BRAND_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.CLAIMS_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.CLOSE_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.CONFIRM_ACTION_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.CONFIRM_BACK_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.CONFIRM_PREVIEW_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.CONFIRM_TRUST_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.DETAILS_ACTION_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.DETAILS_BACK_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.DETAILS_EXPIRY_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.DETAILS_PREVIEW_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.DETAILS_PRICE_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.DETAILS_SELLER_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.DETAILS_TRUST_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.FILTER_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.HOME_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.INVENTORY_SIZE;
import static io.lorrelin.community.ui.MarketUiLayout.MY_LISTINGS_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.NEXT_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.PAGE_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.PREVIOUS_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.RESULTS_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.SEARCH_SLOT;
import static io.lorrelin.community.ui.MarketUiLayout.SORT_SLOT;

import io.lorrelin.community.application.MarketStore;
import io.lorrelin.community.domain.Delivery;
import io.lorrelin.community.domain.DeliveryReason;
import io.lorrelin.community.domain.Listing;
import io.lorrelin.community.domain.ListingState;
import io.lorrelin.community.domain.MarketQuery;
import io.lorrelin.community.domain.MarketSort;
import io.lorrelin.community.domain.Payout;
import io.lorrelin.community.i18n.LocaleService;
import io.lorrelin.community.platform.PaperSchedulerBridge;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Every field is final and injected, so the instance keeps no per-player state. All state for one
 * open screen lives in the MarketViewSession held by that screen's inventory holder.
 */
public final class MarketGui {

    /**
     * One more than the 36 claims the mailbox shows, so loadClaims can tell there is more to
     * claim. The limit applies to deliveries and payouts separately.
     */
    private static final int CLAIM_FETCH_LIMIT = 37;

    private final JavaPlugin plugin;
    private final PaperSchedulerBridge scheduler;
    private final MarketStore store;
    private final LocaleService locales;
    private final MarketBalanceView balances;
    private final MarketSoundFeedback sounds;
    private final Clock clock;
    /**
     * The configured size after MarketUiLayout.pageSize. It is the limit stored in every listing
     * session, and it is the cut-off that decides whether a next page exists.
     */
    private final int pageSize;

    public MarketGui(
            JavaPlugin plugin,
            PaperSchedulerBridge scheduler,
            MarketStore store,
            LocaleService locales,
            MarketBalanceView balances,
            MarketSoundFeedback sounds,
            Clock clock,
            int pageSize
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.store = Objects.requireNonNull(store, "store");
        this.locales = Objects.requireNonNull(locales, "locales");
        this.balances = Objects.requireNonNull(balances, "balances");
        this.sounds = Objects.requireNonNull(sounds, "sounds");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.pageSize = MarketUiLayout.pageSize(pageSize);
    }

    public void openBrowse(Player player, MarketQuery query) {
        openListings(player, query, false);
    }

    public void openMine(Player player, MarketQuery query) {
        openListings(player, query, true);
    }

    /**
     * Ignores the caller's limit and seller. The page size always comes from this class. The
     * seller is forced to the viewer in "mine" mode and cleared otherwise, so a browse query can
     * never be narrowed to one seller from outside.
     */
    private void openListings(Player player, MarketQuery query, boolean mine) {
        UUID playerId = player.getUniqueId();
        MarketQuery effective = new MarketQuery(
                query.search(),
                mine ? playerId : null,
                query.material(),
                query.sort(),
                pageSize,
                query.offset()
        );
        // Fetches one row more than a page holds. The extra row only tells whether a next page
        // exists, so no separate count query is needed. With a page size of 36, up to 37 rows come
        // back.
        MarketQuery fetch = new MarketQuery(
                effective.search(),
                effective.sellerId(),
                effective.material(),
                effective.sort(),
                pageSize + 1,
                effective.offset()
        );
        // The listing query and the balance lookup run at the same time. The balance falls back to
        // a dash on failure, so a broken balance source never stops the page from opening.
        CompletableFuture<List<Listing>> listingsFuture = scheduler.async(
                () -> store.queryListings(fetch, clock.instant())
        );
        CompletableFuture<String> balanceFuture = balances.formattedBalance(playerId)
                .exceptionally(error -> "—");
        // thenCombine waits for both futures. Since the balance future is already recovered, a
        // failure that reaches report comes from the listing query.
        listingsFuture.thenCombine(balanceFuture, ListingPage::new).whenComplete((result, error) -> {
            if (error != null) {
                report(playerId, error);
                return;
            }
            // With a page size of 36, 37 rows give hasNext true and a page of the first 36. 20
            // rows give hasNext false and all 20 are shown.
            boolean hasNext = result.rows().size() > pageSize;
            List<Listing> page = hasNext ? result.rows().subList(0, pageSize) : result.rows();
            // Maps each presentation slot to the listing shown there, in insertion order, so the
            // session can resolve a clicked slot back to a listing id. renderListings asks
            // MarketUiLayout for slots with the same count, so icons land exactly on these keys.
            Map<Integer, UUID> slots = new LinkedHashMap<>();
            List<Integer> presentationSlots = MarketUiLayout.presentationSlots(page.size());
            for (int index = 0; index < page.size(); index++) {
                slots.put(presentationSlots.get(index), page.get(index).id());
            }
            MarketViewSession session = mine
                    ? MarketViewSession.mine(effective, slots, hasNext)
                    : MarketViewSession.browse(effective, slots, hasNext);
            // The callback must return a value, so null is returned after rendering.
            scheduler.entity(playerId, online -> {
                renderListings(online, session, page, result.balance());
                return null;
            });
        });
    }

    /**
     * Reloads the listing instead of trusting the clicked icon, because it may have been sold,
     * cancelled or expired since the page was drawn. The own flag must agree with ownership: the
     * owner view needs the viewer to be the seller, and the buyer view refuses the seller.
     */
    public void openDetails(Player player, UUID listingId, boolean own, MarketQuery returnQuery) {
        UUID playerId = player.getUniqueId();
        scheduler.async(() -> store.findListing(listingId)).whenComplete((found, error) -> {
            if (error != null) {
                report(playerId, error);
                return;
            }
            // Missing, inactive and expired listings all get the same "unavailable" message.
            if (found.isEmpty() || !isAvailable(found.get())) {
                send(playerId, "errors.unavailable", Map.of());
                return;
            }
            Listing listing = found.get();
            if (own && !listing.sellerId().equals(playerId)) {
                send(playerId, "listing.not-owner", Map.of());
                return;
            }
            if (!own && listing.sellerId().equals(playerId)) {
                send(playerId, "purchase.own", Map.of());
                return;
            }
            MarketViewSession session = MarketViewSession.details(listingId, own, returnQuery);
            scheduler.entity(playerId, online -> {
                renderDetails(online, session, listing, own);
                return null;
            });
        });
    }

    /**
     * Repeats the availability check from openDetails, because time passes between the details
     * screen and the confirmation. BUY is refused for the seller, and CANCEL_LISTING is refused
     * for anyone but the seller.
     */
    public void openConfirmation(
            Player player,
            UUID listingId,
            ConfirmationAction action,
            MarketViewMode returnMode,
            MarketQuery returnQuery
    ) {
        UUID playerId = player.getUniqueId();
        scheduler.async(() -> store.findListing(listingId)).whenComplete((found, error) -> {
            if (error != null) {
                report(playerId, error);
                return;
            }
            if (found.isEmpty() || !isAvailable(found.get())) {
                send(playerId, "errors.unavailable", Map.of());
                return;
            }
            Listing listing = found.get();
            if (action == ConfirmationAction.BUY && listing.sellerId().equals(playerId)) {
                send(playerId, "purchase.own", Map.of());
                return;
            }
            if (action == ConfirmationAction.CANCEL_LISTING && !listing.sellerId().equals(playerId)) {
                send(playerId, "listing.not-owner", Map.of());
                return;
            }
            // The session keeps the mode and query to return to, so backing out can reopen the
            // screen the player came from.
            MarketViewSession session = MarketViewSession.confirm(
                    listingId,
                    action,
                    returnMode,
                    returnQuery
            );
            scheduler.entity(playerId, online -> {
                renderConfirmation(online, session, listing, action);
                return null;
            });
        });
    }

    /**
     * The claims load runs entirely inside scheduler.async. Only the finished page is passed to
     * the render step.
     */
    public void openClaims(Player player) {
        UUID playerId = player.getUniqueId();
        scheduler.async(() -> loadClaims(playerId)).whenComplete((page, error) -> {
            if (error != null) {
                report(playerId, error);
                return;
            }
            scheduler.entity(playerId, online -> {
                renderClaims(online, page);
                return null;
            });
        });
    }

    /**
     * Merges pending deliveries and payouts into one list sorted oldest first by createdAt, then
     * keeps at most 36. For example, 30 deliveries and 10 payouts give 40 entries, so overflow is
     * true and the 36 oldest remain. The result is an immutable copy.
     */
    private ClaimPage loadClaims(UUID playerId) {
        List<ClaimEntry> entries = new ArrayList<>();
        for (Delivery delivery : store.findPendingDeliveries(playerId, CLAIM_FETCH_LIMIT)) {
            entries.add(ClaimEntry.delivery(delivery));
        }
        for (Payout payout : store.findPendingPayouts(playerId, CLAIM_FETCH_LIMIT)) {
            entries.add(ClaimEntry.payout(payout));
        }
        entries.sort(Comparator.comparing(ClaimEntry::createdAt));
        boolean overflow = entries.size() > 36;
        if (overflow) {
            entries = new ArrayList<>(entries.subList(0, 36));
        }
        return new ClaimPage(List.copyOf(entries), overflow);
    }

    /**
     * Layers matter. The frame and gray backdrop go down first, then controls and listing icons
     * overwrite those filler slots. The empty state, if any, covers the middle of the backdrop.
     */
    private void renderListings(
            Player player,
            MarketViewSession session,
            List<Listing> listings,
            String balance
    ) {
        String titleKey = session.mode() == MarketViewMode.MINE ? "market.mine-title" : "market.title";
        // One-based page number from the stored query. For example, offset 72 with limit 36 gives
        // page 3.
        int page = session.query().offset() / session.query().limit() + 1;
        MarketInventoryHolder holder = new MarketInventoryHolder(session);
        Inventory inventory = plugin.getServer().createInventory(holder, INVENTORY_SIZE, locales.render(player, titleKey, Map.of(
                "page", Integer.toString(page)
        )));
        // The holder has to exist before createInventory can reference it, so the inventory is
        // handed back to it afterwards.
        holder.attach(inventory);
        frame(inventory, player);
        contentBackdrop(inventory, player);

        inventory.setItem(BRAND_SLOT, button(player, Material.NETHER_STAR, "market.brand", "market.brand-lore", Map.of(), true));
        inventory.setItem(SEARCH_SLOT, searchControl(player, session.query()));
        inventory.setItem(SORT_SLOT, sortControl(player, session.query().sort()));
        inventory.setItem(FILTER_SLOT, filterControl(player, session.query()));
        inventory.setItem(RESULTS_SLOT, button(player, Material.BOOK, "market.results", "market.results-lore", Map.of(
                "count", Integer.toString(listings.size()),
                "page", Integer.toString(page)
        ), false));

        // Uses the same listings.size() as openListings did, so each icon sits on the slot the
        // session maps to that listing.
        List<Integer> presentationSlots = MarketUiLayout.presentationSlots(listings.size());
        for (int index = 0; index < listings.size(); index++) {
            inventory.setItem(
                    presentationSlots.get(index),
                    listingIcon(
                            player,
                            listings.get(index),
                            session.mode() == MarketViewMode.MINE
                    )
            );
        }
        if (listings.isEmpty()) {
            renderEmptyState(inventory, player, session.mode());
        }

        // Previous only appears past the first page, and next only when the extra row showed more
        // results. Missing buttons leave the frame filler in those slots.
        if (session.query().offset() > 0) {
            inventory.setItem(PREVIOUS_SLOT, button(player, Material.ARROW, "market.previous", "market.previous-lore", Map.of(), false));
        }
        inventory.setItem(BALANCE_SLOT, button(player, Material.GOLD_INGOT, "market.balance", "market.balance-lore", Map.of(
                "balance", balance
        ), false));
        // My Listings glows in MINE mode and Home glows in BROWSE mode, which marks the active
        // tab.
        inventory.setItem(MY_LISTINGS_SLOT, button(player, Material.NAME_TAG, "market.my-listings", "market.my-listings-lore", Map.of(),
                session.mode() == MarketViewMode.MINE));
        inventory.setItem(PAGE_SLOT, button(player, Material.MAP, "market.page", "market.page-lore", Map.of(
                "page", Integer.toString(page)
        ), false));
        inventory.setItem(HOME_SLOT, button(player, Material.ENDER_CHEST, "market.home", "market.home-lore", Map.of(),
                session.mode() == MarketViewMode.BROWSE));
        inventory.setItem(CLAIMS_SLOT, button(player, Material.CHEST, "market.claims", "market.claims-lore", Map.of(), false));
        inventory.setItem(CLOSE_SLOT, button(player, Material.BARRIER, "market.close", "market.close-lore", Map.of(), false));
        if (session.hasNextPage()) {
            inventory.setItem(NEXT_SLOT, button(player, Material.ARROW, "market.next", "market.next-lore", Map.of(), false));
        }
        player.openInventory(inventory);
        sounds.open(player);
    }

    /**
     * A 27-slot screen filled entirely with black panes before the buttons are placed. The
     * quantity placeholder comes from the deserialized item's amount, because the listing itself
     * is only read for price, seller, expiry and item bytes.
     */
    private void renderDetails(
            Player player,
            MarketViewSession session,
            Listing listing,
            boolean own
    ) {
        MarketInventoryHolder holder = new MarketInventoryHolder(session);
        Inventory inventory = plugin.getServer().createInventory(
                holder,
                27,
                locales.render(player, own ? "listing.details-own-title" : "purchase.details-title")
        );
        holder.attach(inventory);
        fill(inventory, player, Material.BLACK_STAINED_GLASS_PANE);

        ItemStack preview = detailedListingIcon(player, listing, own);
        inventory.setItem(DETAILS_PREVIEW_SLOT, preview);
        inventory.setItem(DETAILS_PRICE_SLOT, button(player, Material.GOLD_INGOT, "listing.details-price", "listing.details-price-lore", Map.of(
                "price", listing.price().toString(),
                "quantity", Integer.toString(preview.getAmount())
        ), false));
        inventory.setItem(DETAILS_SELLER_SLOT, button(player, Material.NAME_TAG, "listing.details-seller", "listing.details-seller-lore", Map.of(
                "seller", sellerLabel(listing.sellerId())
        ), false));
        inventory.setItem(DETAILS_EXPIRY_SLOT, expiryButton(player, listing.expiresAt()));
        // The owner gets a red cancel button and anyone else an emerald buy button. Both carry the
        // price.
        inventory.setItem(DETAILS_ACTION_SLOT, button(
                player,
                own ? Material.RED_DYE : Material.EMERALD,
                own ? "listing.details-cancel" : "purchase.details-buy",
                own ? "listing.details-cancel-lore" : "purchase.details-buy-lore",
                Map.of("price", listing.price().toString()),
                true
        ));
        inventory.setItem(DETAILS_BACK_SLOT, button(player, Material.ARROW, "market.back", "market.back-lore", Map.of(), false));
        inventory.setItem(DETAILS_TRUST_SLOT, button(player, Material.SHIELD, "market.security", "market.security-lore", Map.of(), true));
        player.openInventory(inventory);
        sounds.select(player);
    }

    /**
     * The preview always shows the seller line, even on a cancel confirmation. One placeholder map
     * feeds the action button's name and lore.
     */
    private void renderConfirmation(
            Player player,
            MarketViewSession session,
            Listing listing,
            ConfirmationAction action
    ) {
        MarketInventoryHolder holder = new MarketInventoryHolder(session);
        Inventory inventory = plugin.getServer().createInventory(
                holder,
                27,
                locales.render(player, action == ConfirmationAction.BUY
                        ? "purchase.confirm-title"
                        : "listing.confirm-title")
        );
        holder.attach(inventory);
        fill(inventory, player, Material.BLACK_STAINED_GLASS_PANE);

        ItemStack preview = listingSummaryIcon(player, listing, true);
        inventory.setItem(CONFIRM_PREVIEW_SLOT, preview);
        Map<String, String> placeholders = Map.of(
                "price", listing.price().toString(),
                "seller", sellerLabel(listing.sellerId()),
                "quantity", Integer.toString(preview.getAmount())
        );
        inventory.setItem(CONFIRM_ACTION_SLOT, button(
                player,
                action == ConfirmationAction.BUY ? Material.LIME_CONCRETE : Material.RED_CONCRETE,
                action == ConfirmationAction.BUY ? "purchase.confirm" : "listing.confirm-cancel",
                action == ConfirmationAction.BUY ? "purchase.confirm-lore" : "listing.confirm-cancel-lore",
                placeholders,
                true
        ));
        inventory.setItem(CONFIRM_BACK_SLOT, button(player, Material.ARROW, "market.back", "market.back-lore", Map.of(), false));
        inventory.setItem(CONFIRM_TRUST_SLOT, button(player, Material.SHIELD, "market.security", "market.security-lore", Map.of(), true));
        player.openInventory(inventory);
        sounds.select(player);
    }

    /**
     * The target map is built with the same slot list as the icons below, so slot lookups in the
     * session match what is drawn.
     */
    private void renderClaims(Player player, ClaimPage page) {
        Map<Integer, ClaimTarget> targets = new LinkedHashMap<>();
        List<Integer> presentationSlots = MarketUiLayout.presentationSlots(page.entries().size());
        for (int index = 0; index < page.entries().size(); index++) {
            targets.put(presentationSlots.get(index), page.entries().get(index).target());
        }
        MarketViewSession session = MarketViewSession.claims(targets, page.overflow());
        MarketInventoryHolder holder = new MarketInventoryHolder(session);
        Inventory inventory = plugin.getServer().createInventory(holder, INVENTORY_SIZE, locales.render(player, "claim.title"));
        holder.attach(inventory);
        frame(inventory, player);
        contentBackdrop(inventory, player);
        inventory.setItem(BRAND_SLOT, button(player, Material.NETHER_STAR, "market.brand", "market.brand-lore", Map.of(), true));
        // Slot 4 holds the mailbox summary. It glows only when there is something to claim, and it
        // switches to the overflow lore when loadClaims cut the list at 36.
        inventory.setItem(4, button(
                player,
                page.entries().isEmpty() ? Material.CHEST : Material.ENDER_CHEST,
                "claim.mailbox",
                page.overflow() ? "claim.mailbox-overflow-lore" : "claim.mailbox-lore",
                Map.of("count", Integer.toString(page.entries().size())),
                !page.entries().isEmpty()
        ));
        for (int index = 0; index < page.entries().size(); index++) {
            inventory.setItem(presentationSlots.get(index), claimIcon(player, page.entries().get(index)));
        }
        // Slot 22 shows an empty-mailbox marker over the backdrop when nothing is pending.
        if (page.entries().isEmpty()) {
            inventory.setItem(22, button(player, Material.MINECART, "claim.empty", "claim.empty-lore", Map.of(), false));
        }
        inventory.setItem(HOME_SLOT, button(player, Material.ENDER_CHEST, "market.home", "market.home-lore", Map.of(), false));
        inventory.setItem(CLOSE_SLOT, button(player, Material.BARRIER, "market.close", "market.close-lore", Map.of(), false));
        player.openInventory(inventory);
        sounds.open(player);
    }

    /**
     * Delivery entries show the real delivered item with market lore in front. A payout has no
     * item, so it gets a gold ingot button showing the amount. Entries are built with exactly one
     * of the two set, which is why checking delivery alone is enough.
     */
    private ItemStack claimIcon(Player player, ClaimEntry entry) {
        if (entry.delivery() != null) {
            ItemStack item = ItemStack.deserializeBytes(entry.delivery().itemBytes()).clone();
            ItemMeta meta = item.getItemMeta();
            List<Component> originalLore = copyLore(meta);
            List<Component> marketLore = new ArrayList<>();
            marketLore.add(locales.render(player, "claim.delivery-quantity", Map.of(
                    "quantity", Integer.toString(item.getAmount())
            )));
            marketLore.addAll(locales.renderLines(player, deliveryLoreKey(entry.delivery().reason()), Map.of()));
            marketLore.add(locales.render(player, "claim.delivery-secure"));
            meta.lore(MarketLoreLayout.compose(
                    marketLore,
                    locales.render(player, "market.item-details"),
                    originalLore
            ));
            meta.setEnchantmentGlintOverride(true);
            item.setItemMeta(meta);
            return item;
        }
        return button(player, Material.GOLD_INGOT, "claim.payout-name", "claim.payout-lore", Map.of(
                "amount", entry.payout().amount().toString()
        ), true);
    }

    /**
     * On the player's own listings the seller line is hidden, since the seller is the viewer, and
     * a different click hint is shown.
     */
    private ItemStack listingIcon(Player player, Listing listing, boolean own) {
        return listingSummaryIcon(
                player,
                listing,
                !own,
                own ? "market.own-listing-click" : "market.listing-click"
        );
    }

    /**
     * Same icon as in the list, but without any click hint.
     */
    private ItemStack detailedListingIcon(Player player, Listing listing, boolean own) {
        return listingSummaryIcon(player, listing, !own, null);
    }

    private ItemStack listingSummaryIcon(Player player, Listing listing, boolean showSeller) {
        return listingSummaryIcon(player, listing, showSeller, null);
    }

    /**
     * Builds market lore in a fixed order: price, quantity, optional seller, time left, the secure
     * line, then a blank line and the action hint when actionKey is set. The item's own lore is
     * copied before meta.lore replaces it. It is then passed to MarketLoreLayout.compose together
     * with the market lines and a heading.
     */
    private ItemStack listingSummaryIcon(
            Player player,
            Listing listing,
            boolean showSeller,
            String actionKey
    ) {
        ItemStack item = ItemStack.deserializeBytes(listing.itemBytes()).clone();
        ItemMeta meta = item.getItemMeta();
        List<Component> originalLore = copyLore(meta);
        List<Component> marketLore = new ArrayList<>();
        marketLore.add(locales.render(player, "market.listing-price", Map.of(
                "price", listing.price().toString()
        )));
        marketLore.add(locales.render(player, "market.listing-quantity", Map.of(
                "quantity", Integer.toString(item.getAmount())
        )));
        if (showSeller) {
            marketLore.add(locales.render(player, "market.listing-seller", Map.of(
                    "seller", sellerLabel(listing.sellerId())
            )));
        }
        marketLore.add(locales.render(player, "market.expires-label")
                .append(expiryText(player, listing.expiresAt())));
        marketLore.add(locales.render(player, "market.listing-secure"));
        if (actionKey != null) {
            marketLore.add(Component.empty());
            marketLore.add(locales.render(player, actionKey));
        }
        meta.lore(MarketLoreLayout.compose(
                marketLore,
                locales.render(player, "market.item-details"),
                originalLore
        ));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The button is built without a lore key, so its lore is set afterwards to a single line with
     * the time left.
     */
    private ItemStack expiryButton(Player player, Instant expiresAt) {
        ItemStack item = button(player, Material.CLOCK, "listing.details-expiry", null, Map.of(), false);
        ItemMeta meta = item.getItemMeta();
        meta.lore(List.of(expiryText(player, expiresAt)));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Measured against the injected clock, so expiry matches isAvailable. Zero or negative time
     * left reads as expired. Anything under a minute is rounded up to 1 minute. 1645 minutes gives
     * 1 day and 3 hours, with the minutes dropped. 90 minutes gives 1 hour and 30 minutes.
     */
    private Component expiryText(Player player, Instant expiresAt) {
        Duration remaining = Duration.between(clock.instant(), expiresAt);
        if (remaining.isNegative() || remaining.isZero()) {
            return locales.render(player, "market.time.expired");
        }
        long minutes = Math.max(1, remaining.toMinutes());
        long days = minutes / 1440;
        long hours = (minutes % 1440) / 60;
        long mins = minutes % 60;
        if (days > 0) {
            return locales.render(player, "market.time.days-hours", Map.of(
                    "days", Long.toString(days),
                    "hours", Long.toString(hours)
            ));
        }
        if (hours > 0) {
            return locales.render(player, "market.time.hours-minutes", Map.of(
                    "hours", Long.toString(hours),
                    "minutes", Long.toString(mins)
            ));
        }
        return locales.render(player, "market.time.minutes", Map.of("minutes", Long.toString(mins)));
    }

    /**
     * A null search means no search is active. Any other value shows the active, glowing variant
     * with the query text.
     */
    private ItemStack searchControl(Player player, MarketQuery query) {
        if (query.search() == null) {
            return button(player, Material.SPYGLASS, "market.search", "market.search-lore", Map.of(), false);
        }
        return button(player, Material.SPYGLASS, "market.search-active", "market.search-active-lore", Map.of(
                "query", query.search()
        ), true);
    }

    /**
     * Same pattern as the search control: a null material shows the plain hopper, otherwise the
     * active glowing variant names the material filter.
     */
    private ItemStack filterControl(Player player, MarketQuery query) {
        if (query.material() == null) {
            return button(player, Material.HOPPER, "market.filter", "market.filter-lore", Map.of(), false);
        }
        return button(player, Material.HOPPER, "market.filter-active", "market.filter-active-lore", Map.of(
                "material", query.material()
        ), true);
    }

    private ItemStack sortControl(Player player, MarketSort sort) {
        // The switch expression has no default, so adding a MarketSort constant without a case
        // here fails to compile.
        String suffix = switch (sort) {
            case NEWEST -> "newest";
            case OLDEST -> "oldest";
            case PRICE_ASC -> "price-asc";
            case PRICE_DESC -> "price-desc";
        };
        return button(player, Material.COMPARATOR, "market.sort." + suffix, "market.sort.lore", Map.of(), true);
    }

    /**
     * Fills slots 21 to 23 with side panes around a mode-specific message, replacing part of the
     * gray backdrop.
     */
    private void renderEmptyState(Inventory inventory, Player player, MarketViewMode mode) {
        inventory.setItem(21, button(player, Material.GRAY_STAINED_GLASS_PANE, "market.empty-side", null, Map.of(), false));
        inventory.setItem(22, button(
                player,
                mode == MarketViewMode.MINE ? Material.NAME_TAG : Material.CHEST,
                mode == MarketViewMode.MINE ? "market.empty-mine" : "market.empty",
                mode == MarketViewMode.MINE ? "market.empty-mine-lore" : "market.empty-lore",
                Map.of(),
                false
        ));
        inventory.setItem(23, button(player, Material.GRAY_STAINED_GLASS_PANE, "market.empty-side", null, Map.of(), false));
    }

    /**
     * Covers slots 0 to 8 and 45 to 53, the first and last rows of a nine-wide grid, where the
     * controls are placed afterwards.
     */
    private void frame(Inventory inventory, Player player) {
        ItemStack filler = button(
                player,
                Material.BLACK_STAINED_GLASS_PANE,
                "market.frame",
                null,
                Map.of(),
                false
        );
        for (int slot = 0; slot < 9; slot++) {
            inventory.setItem(slot, filler);
        }
        for (int slot = 45; slot < 54; slot++) {
            inventory.setItem(slot, filler);
        }
    }

    /**
     * Gray filler on every listing slot, so unused positions on a short page still look filled.
     */
    private void contentBackdrop(Inventory inventory, Player player) {
        ItemStack filler = button(
                player,
                Material.GRAY_STAINED_GLASS_PANE,
                "market.frame",
                null,
                Map.of(),
                false
        );
        for (int slot : MarketUiLayout.LISTING_SLOTS) {
            inventory.setItem(slot, filler);
        }
    }

    /**
     * Overwrites every slot of the inventory, whatever its size.
     */
    private void fill(Inventory inventory, Player player, Material material) {
        ItemStack filler = button(player, material, "market.frame", null, Map.of(), false);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, filler);
        }
    }

    /**
     * The name and the lore use the same placeholder map. A null loreKey leaves the item without
     * lore. glow only forces the enchantment shimmer and adds no enchantment.
     */
    private ItemStack button(
            Player player,
            Material material,
            String nameKey,
            String loreKey,
            Map<String, String> placeholders,
            boolean glow
    ) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(locales.render(player, nameKey, placeholders));
        if (loreKey != null) {
            meta.lore(locales.renderLines(player, loreKey, placeholders));
        }
        if (glow) {
            meta.setEnchantmentGlintOverride(true);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Returns a mutable list in both cases. A null lore becomes an empty list, so callers can
     * always hand it to the lore composer.
     */
    private static List<Component> copyLore(ItemMeta meta) {
        List<Component> existing = meta.lore();
        return existing == null ? new ArrayList<>() : new ArrayList<>(existing);
    }

    /**
     * Uses isAfter, so a listing that expires exactly now is already unavailable.
     */
    private boolean isAvailable(Listing listing) {
        return listing.state() == ListingState.ACTIVE
                && listing.expiresAt().isAfter(clock.instant());
    }

    /**
     * The message is sent through scheduler.entity for the player, the same route rendering takes.
     */
    private void send(UUID playerId, String key, Map<String, String> placeholders) {
        scheduler.entity(playerId, player -> {
            locales.send(player, key, placeholders);
            return null;
        });
    }

    /**
     * Futures wrap failures in CompletionException, so the wrapped cause is unwrapped for the log.
     * Only the cause's string is logged, and the player sees a generic error.
     */
    private void report(UUID playerId, Throwable error) {
        Throwable cause = error instanceof CompletionException
                && error.getCause() != null
                ? error.getCause()
                : error;
        plugin.getLogger().severe("Marketplace GUI operation failed: " + cause);
        send(playerId, "errors.internal", Map.of());
    }

    /**
     * Exhaustive over DeliveryReason with no default. A new reason must get its own lore key
     * before this compiles.
     */
    private static String deliveryLoreKey(DeliveryReason reason) {
        return switch (reason) {
            case PURCHASE -> "claim.delivery-purchase-lore";
            case CANCELLED_LISTING -> "claim.delivery-cancelled-lore";
            case EXPIRED_LISTING -> "claim.delivery-expired-lore";
            case ADMIN_RECONCILIATION -> "claim.delivery-admin-lore";
        };
    }

    /**
     * Uses the server's known name for the seller. A null or blank name falls back to the first 8
     * characters of the UUID, so 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567.
     */
    private String sellerLabel(UUID id) {
        String name = plugin.getServer().getOfflinePlayer(id).getName();
        return name == null || name.isBlank() ? shortId(id) : name;
    }

    private static String shortId(UUID id) {
        return id.toString().substring(0, 8);
    }

    /**
     * Pairs the fetched rows, including the possible extra row, with the formatted balance.
     */
    private record ListingPage(List<Listing> rows, String balance) {}

    /**
     * overflow records that entries were cut to 36.
     */
    private record ClaimPage(List<ClaimEntry> entries, boolean overflow) {}

    /**
     * A single mailbox row for either a delivery or a payout. The factories set exactly one of the
     * two and copy its createdAt, so sorting can treat both kinds the same way.
     */
    private record ClaimEntry(
            ClaimTarget target,
            Delivery delivery,
            Payout payout,
            Instant createdAt
    ) {
        /**
         * Target type DELIVERY with the delivery's id. The payout field stays null.
         */
        private static ClaimEntry delivery(Delivery delivery) {
            return new ClaimEntry(
                    new ClaimTarget(ClaimTargetType.DELIVERY, delivery.id()),
                    delivery,
                    null,
                    delivery.createdAt()
            );
        }

        /**
         * Target type PAYOUT with the payout's id. The delivery field stays null, which sends
         * claimIcon to the gold-ingot branch.
         */
        private static ClaimEntry payout(Payout payout) {
            return new ClaimEntry(
                    new ClaimTarget(ClaimTargetType.PAYOUT, payout.id()),
                    null,
                    payout,
                    payout.createdAt()
            );
        }
    }
}
