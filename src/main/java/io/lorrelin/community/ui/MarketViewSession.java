/*
 * Holds one market screen as a snapshot: its mode, the query behind it, which content slot holds
 * which listing or claim, and where to go back to. Static factories build each mode, check every
 * slot with MarketUiLayout.isContentSlot, and pass the result to the private constructor. Browse
 * and mine carry a query and listing slots. Details and confirm carry a focused listing id plus a
 * return mode and query, and claims carries claim slots. Two concurrent guards let click handlers
 * act once per session object.
 */
package io.lorrelin.community.ui;

import io.lorrelin.community.domain.MarketQuery;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MarketViewSession {
    private final MarketViewMode mode;
    private final MarketQuery query;
    /**
     * Keys are slot numbers inside the content area. The map is empty in modes that show no
     * listings, so listingAt then finds nothing.
     */
    private final Map<Integer, UUID> listingSlots;
    private final Map<Integer, ClaimTarget> claimSlots;
    private final boolean hasNextPage;
    private final boolean hasOverflow;
    /**
     * Details and confirm both use this field, and focusedListingId and confirmationListingId both
     * read it.
     */
    private final UUID focusedListingId;
    private final ConfirmationAction confirmationAction;
    private final MarketViewMode returnMode;
    private final MarketQuery returnQuery;
    /**
     * These guards belong to this instance, so a fresh session from any factory starts with
     * nothing claimed.
     */
    private final AtomicBoolean confirmationClaimed = new AtomicBoolean();
    private final Set<ClaimTarget> claimedTargets = ConcurrentHashMap.newKeySet();

    private MarketViewSession(MarketViewMode mode,
                              MarketQuery query,
                              Map<Integer, UUID> listingSlots,
                              Map<Integer, ClaimTarget> claimSlots,
                              boolean hasNextPage,
                              boolean hasOverflow,
                              UUID focusedListingId,
                              ConfirmationAction confirmationAction,
                              MarketViewMode returnMode,
                              MarketQuery returnQuery) {
        // Only mode is checked here. The factories leave fields they don't use as null and
        // validate the rest themselves.
        this.mode = Objects.requireNonNull(mode, "mode");
        this.query = query;
        // Map.copyOf detaches the session from the caller's map, so later changes there don't show
        // up here.
        this.listingSlots = Map.copyOf(listingSlots);
        this.claimSlots = Map.copyOf(claimSlots);
        this.hasNextPage = hasNextPage;
        this.hasOverflow = hasOverflow;
        this.focusedListingId = focusedListingId;
        this.confirmationAction = confirmationAction;
        this.returnMode = returnMode;
        this.returnQuery = returnQuery;
    }

    public static MarketViewSession browse(MarketQuery query, Map<Integer, UUID> listingSlots, boolean hasNextPage) {
        return listing(MarketViewMode.BROWSE, query, listingSlots, hasNextPage);
    }

    public static MarketViewSession mine(MarketQuery query, Map<Integer, UUID> listingSlots, boolean hasNextPage) {
        return listing(MarketViewMode.MINE, query, listingSlots, hasNextPage);
    }

    private static MarketViewSession listing(MarketViewMode mode,
                                             MarketQuery query,
                                             Map<Integer, UUID> listingSlots,
                                             boolean hasNextPage) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(listingSlots, "listingSlots");
        Map<Integer, UUID> checked = new LinkedHashMap<>();
        // Every entry is checked before the session exists, so one bad slot or null id rejects the
        // whole map. For example, a slot outside the content area throws with that slot number.
        for (Map.Entry<Integer, UUID> entry : listingSlots.entrySet()) {
            int slot = entry.getKey();
            if (!MarketUiLayout.isContentSlot(slot)) {
                throw new IllegalArgumentException("listing slot outside content area: " + slot);
            }
            checked.put(slot, Objects.requireNonNull(entry.getValue(), "listing id"));
        }
        // List screens are top-level, so they get no focus, confirmation or return target, and
        // overflow stays false.
        return new MarketViewSession(mode, query, checked, Map.of(), hasNextPage, false, null, null, null, null);
    }

    /**
     * The return mode comes from own: true gives MINE and false gives BROWSE. Closing details then
     * reopens the list it came from, using returnQuery.
     */
    public static MarketViewSession details(UUID listingId, boolean own, MarketQuery returnQuery) {
        Objects.requireNonNull(returnQuery, "returnQuery");
        return new MarketViewSession(MarketViewMode.DETAILS,
                null,
                Map.of(),
                Map.of(),
                false,
                false,
                Objects.requireNonNull(listingId, "listingId"),
                null,
                own ? MarketViewMode.MINE : MarketViewMode.BROWSE,
                returnQuery);
    }

    public static MarketViewSession confirm(UUID listingId,
                                            ConfirmationAction action,
                                            MarketViewMode returnMode,
                                            MarketQuery returnQuery) {
        // A null returnMode also fails these checks, so it raises IllegalArgumentException rather
        // than a null-pointer error. CLAIMS and CONFIRM are rejected as well.
        if (returnMode != MarketViewMode.BROWSE
                && returnMode != MarketViewMode.MINE
                && returnMode != MarketViewMode.DETAILS) {
            throw new IllegalArgumentException("confirmation return mode must be browse, mine, or details");
        }
        return new MarketViewSession(MarketViewMode.CONFIRM,
                null,
                Map.of(),
                Map.of(),
                false,
                false,
                Objects.requireNonNull(listingId, "listingId"),
                Objects.requireNonNull(action, "action"),
                returnMode,
                Objects.requireNonNull(returnQuery, "returnQuery"));
    }

    public static MarketViewSession claims(Map<Integer, ClaimTarget> claimSlots, boolean hasOverflow) {
        Objects.requireNonNull(claimSlots, "claimSlots");
        Map<Integer, ClaimTarget> checked = new LinkedHashMap<>();
        for (Map.Entry<Integer, ClaimTarget> entry : claimSlots.entrySet()) {
            int slot = entry.getKey();
            if (!MarketUiLayout.isContentSlot(slot)) {
                throw new IllegalArgumentException("claim slot outside content area: " + slot);
            }
            checked.put(slot, Objects.requireNonNull(entry.getValue(), "claim target"));
        }
        // Claims has no query, and it returns to BROWSE with a null return query. The caller must
        // supply its own query to rebuild that browse screen.
        return new MarketViewSession(MarketViewMode.CLAIMS,
                null,
                Map.of(),
                checked,
                false,
                hasOverflow,
                null,
                null,
                MarketViewMode.BROWSE,
                null);
    }

    public MarketViewMode mode() {
        return mode;
    }

    public MarketQuery query() {
        return query;
    }

    public boolean hasNextPage() {
        return hasNextPage;
    }

    public boolean hasOverflow() {
        return hasOverflow;
    }

    /**
     * An empty result covers any slot not mapped, such as navigation buttons, empty cells, or
     * every slot in a mode without listings.
     */
    public Optional<UUID> listingAt(int slot) {
        return Optional.ofNullable(listingSlots.get(slot));
    }

    public Optional<ClaimTarget> claimAt(int slot) {
        return Optional.ofNullable(claimSlots.get(slot));
    }

    public Optional<UUID> focusedListingId() {
        return Optional.ofNullable(focusedListingId);
    }

    /**
     * This reads the same field as focusedListingId, so in details mode it returns the listing
     * even though confirmationAction is empty.
     */
    public Optional<UUID> confirmationListingId() {
        return Optional.ofNullable(focusedListingId);
    }

    public Optional<ConfirmationAction> confirmationAction() {
        return Optional.ofNullable(confirmationAction);
    }

    public Optional<MarketViewMode> returnMode() {
        return Optional.ofNullable(returnMode);
    }

    public Optional<MarketQuery> returnQuery() {
        return Optional.ofNullable(returnQuery);
    }

    // True only for the first caller, so a confirmation is handled once.
    public boolean claimConfirmation() {
        // compareAndSet is atomic, so if two clicks race, exactly one of them sees true.
        return confirmationClaimed.compareAndSet(false, true);
    }

    // True only the first time a given target is claimed in this session.
    public boolean claimClaim(ClaimTarget target) {
        // Set.add returns false for a target equal to one already added. A null target is rejected
        // before the set is touched.
        return claimedTargets.add(Objects.requireNonNull(target, "target"));
    }
}
