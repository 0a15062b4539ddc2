/*
 * Keeps marketplace listings, purchase transactions, item deliveries, seller payouts and an audit
 * trail in SQL tables over JDBC. Each state change runs inside database.inTransaction as an UPDATE
 * whose WHERE clause names the row's expected current state, so an affected-row count of 1 means
 * this caller won that transition. An audit row is written in the same callback only when that
 * happens. A purchase reserves an ACTIVE listing and creates a RESERVED transaction.
 * transitionTransaction and the reconcile methods move it along, and finalizePurchase then marks
 * the listing SOLD, creates the buyer's delivery and the seller's payout, and sets FINALIZED.
 * Recipients claim deliveries and payouts PENDING to IN_PROGRESS, then complete or release them;
 * AMBIGUOUS rows wait for the admin reconcile methods.
 */
package io.lorrelin.community.persistence;

import io.lorrelin.community.application.ListingActionStatus;
import io.lorrelin.community.application.MarketStore;
import io.lorrelin.community.application.ReservationAttempt;
import io.lorrelin.community.domain.AuditEvent;
import io.lorrelin.community.domain.Delivery;
import io.lorrelin.community.domain.DeliveryReason;
import io.lorrelin.community.domain.DeliveryState;
import io.lorrelin.community.domain.Listing;
import io.lorrelin.community.domain.ListingState;
import io.lorrelin.community.domain.MarketQuery;
import io.lorrelin.community.domain.MarketSort;
import io.lorrelin.community.domain.MarketTransaction;
import io.lorrelin.community.domain.MoneyAmount;
import io.lorrelin.community.domain.Payout;
import io.lorrelin.community.domain.PayoutState;
import io.lorrelin.community.domain.TransactionState;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

/** JDBC-backed market store; every state change is a conditional update inside a transaction. */
public final class JdbcMarketStore implements MarketStore {
    /**
     * Writes go through inTransaction and reads through withConnection; both hand a Connection to
     * a callback that may throw SQLException.
     */
    private final DatabaseManager database;
    /**
     * Consulted only by queryListings, to decide whether a SQLite LOWER function must be
     * registered before a text search.
     */
    private final DatabaseDialect dialect;

    /**
     * Both collaborators are required; a null argument fails here with a NullPointerException
     * naming it.
     */
    public JdbcMarketStore(DatabaseManager database, DatabaseDialect dialect) {
        this.database = Objects.requireNonNull(database, "database");
        this.dialect = Objects.requireNonNull(dialect, "dialect");
    }

    @Override
    public boolean insertCreatingListing(Listing listing) {
        Objects.requireNonNull(listing, "listing");
        if (listing.state() != ListingState.CREATING) throw new IllegalArgumentException("listing must be CREATING");
        return database.inTransaction(c -> {
            String sql = "INSERT INTO listings(id,seller_uuid,item_blob,material,display_name,price,"
                    + "price_sort,created_at,expires_at,state,reserved_by,version) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bindListing(ps, listing);
                // Returning here skips the audit, so a LISTING_CREATING event exists only for a
                // row that was actually inserted.
                if (ps.executeUpdate() != 1) return false;
            }
            audit(c, listing.id(), null, listing.sellerId(), "LISTING_CREATING",
                    "escrow intent persisted", listing.createdAt());
            return true;
        });
    }

    @Override
    public boolean activateCreatingListing(UUID id, UUID seller, Instant now) {
        return database.inTransaction(c -> {
            int updated = update(c, "UPDATE listings SET state='ACTIVE', version=version+1 "
                            + "WHERE id=? AND seller_uuid=? AND state='CREATING'",
                    id.toString(), seller.toString());
            if (updated == 1) audit(c, id, null, seller, "LISTING_ACTIVATED",
                    "item escrow confirmed", now);
            return updated == 1;
        });
    }

    @Override
    public boolean cancelCreatingListing(UUID id, UUID seller, String reason, Instant now) {
        return database.inTransaction(c -> {
            int updated = update(c, "UPDATE listings SET state='CANCELLED', version=version+1 "
                            + "WHERE id=? AND seller_uuid=? AND state='CREATING'",
                    id.toString(), seller.toString());
            if (updated == 1) audit(c, id, null, seller, "LISTING_CREATION_ABORTED", safe(reason), now);
            return updated == 1;
        });
    }

    @Override
    public boolean markListingAmbiguous(UUID id, String reason, Instant now) {
        return database.inTransaction(c -> {
            int updated = update(c, "UPDATE listings SET state='AMBIGUOUS', version=version+1 "
                    + "WHERE id=? AND state='CREATING'", id.toString());
            if (updated == 1) audit(c, id, null, null, "LISTING_AMBIGUOUS", safe(reason), now);
            // A zero count alone cannot tell an earlier success from a listing in another state,
            // so the row is re-read to decide.
            if (updated == 0) {
                Optional<Listing> listing = findListing(c, id);
                return listing.isPresent() && listing.get().state() == ListingState.AMBIGUOUS;
            }
            return true;
        });
    }

    @Override
    public ListingActionStatus cancelActiveListing(
            UUID listingId,
            UUID sellerId,
            UUID deliveryId,
            Instant now
    ) {
        return database.inTransaction(c -> {
            int updated = update(c, "UPDATE listings SET state='CANCELLED', reserved_by=NULL,"
                            + " version=version+1 WHERE id=? AND seller_uuid=? AND state='ACTIVE'",
                    listingId.toString(), sellerId.toString());
            if (updated == 0) {
                Optional<Listing> listing = findListing(c, listingId);
                return listing.isPresent() && !listing.get().sellerId().equals(sellerId)
                        ? ListingActionStatus.NOT_OWNER : ListingActionStatus.NOT_AVAILABLE;
            }
            // The listing is re-read after the update to get its item bytes for the return
            // delivery. If the row is missing, the SQLException ends the callback instead of
            // creating a delivery without an item.
            Listing listing = findListing(c, listingId).orElseThrow(
                    () -> new SQLException("cancelled listing disappeared"));
            // The source key "cancel:<listingId>" allows one cancellation delivery per listing. If
            // one already exists, the given deliveryId is not used.
            insertDeliveryIfMissing(c, "cancel:" + listingId, deliveryId, null, listingId,
                    sellerId, listing.itemBytes(), DeliveryReason.CANCELLED_LISTING, now);
            audit(c, listingId, null, sellerId, "LISTING_CANCELLED",
                    "seller cancellation; return delivery created", now);
            return ListingActionStatus.SUCCESS;
        });
    }

    @Override
    public int expireActiveListings(Instant now, int limit, Supplier<UUID> deliveryIds) {
        validateLimit(limit, 1000);
        Objects.requireNonNull(deliveryIds, "deliveryIds");
        return database.inTransaction(c -> {
            List<Listing> candidates = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT * FROM listings WHERE state='ACTIVE' AND expires_at<=? "
                            + "ORDER BY expires_at ASC LIMIT ?")) {
                ps.setLong(1, now.toEpochMilli());
                ps.setInt(2, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) candidates.add(mapListing(rs));
                }
            }
            int expired = 0;
            for (Listing listing : candidates) {
                // Each candidate is re-checked with the same state and time conditions. A listing
                // reserved or cancelled after the SELECT then matches no row and is skipped.
                int updated = update(c, "UPDATE listings SET state='EXPIRED', reserved_by=NULL,"
                                + " version=version+1 WHERE id=? AND state='ACTIVE'"
                                + " AND expires_at<=?",
                        listing.id().toString(), now.toEpochMilli());
                if (updated != 1) continue;
                // deliveryIds is drawn once per listing that was expired here. If an "expire:"
                // delivery for the listing already exists, the drawn id is left unused.
                insertDeliveryIfMissing(c, "expire:" + listing.id(), deliveryIds.get(), null,
                        listing.id(), listing.sellerId(), listing.itemBytes(),
                        DeliveryReason.EXPIRED_LISTING, now);
                audit(c, listing.id(), null, null, "LISTING_EXPIRED",
                        "expiration return delivery created", now);
                expired++;
            }
            return expired;
        });
    }

    @Override
    public List<Listing> queryListings(MarketQuery query, Instant now) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(now, "now");
        return database.withConnection(c -> {
            StringBuilder sql = new StringBuilder("SELECT * FROM listings "
                    + "WHERE state='ACTIVE' AND expires_at>?");
            List<Object> values = new ArrayList<>();
            values.add(now.toEpochMilli());
            if (query.sellerId() != null) {
                sql.append(" AND seller_uuid=?");
                values.add(query.sellerId().toString());
            }
            if (query.material() != null) {
                sql.append(" AND material=?");
                values.add(query.material());
            }
            if (query.search() != null) {
                // The match is a case-insensitive substring: the term is lowercased with
                // Locale.ROOT and compared to LOWER(display_name). The ESCAPE character here must
                // be the one SqlLike.escape uses. SQLite's own LOWER changes only A-Z, so there it
                // is replaced for this connection by one that lowercases like the term.
                if (dialect == DatabaseDialect.SQLITE) {
                    // The function is registered on each search call, before the statement is
                    // prepared, so it is in place for this statement's LOWER call.
                    org.sqlite.Function.create(c.unwrap(org.sqlite.SQLiteConnection.class), "LOWER",
                            new org.sqlite.Function() {
                                @Override
                                protected void xFunc() throws SQLException {
                                    result(value_text(0).toLowerCase(Locale.ROOT));
                                }
                            }, 1, org.sqlite.Function.FLAG_DETERMINISTIC);
                }
                sql.append(" AND LOWER(display_name) LIKE ? ESCAPE '!'");
                // The lowercased, escaped term is wrapped in % on both sides, so it may match
                // anywhere in the name. A search for "Sword" without special characters becomes
                // the pattern "%sword%".
                values.add("%" + SqlLike.escape(query.search().toLowerCase(Locale.ROOT)) + "%");
            }
            // The ORDER BY text comes only from the fixed strings in orderBy, while limit and
            // offset are bound as parameters after all filter values.
            sql.append(" ORDER BY ").append(orderBy(query.sort())).append(" LIMIT ? OFFSET ?");
            values.add(query.limit());
            values.add(query.offset());
            try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
                bindObjects(ps, values);
                try (ResultSet rs = ps.executeQuery()) {
                    List<Listing> result = new ArrayList<>();
                    while (rs.next()) result.add(mapListing(rs));
                    // Results are returned as an unmodifiable copy, in the database's order.
                    return List.copyOf(result);
                }
            }
        });
    }

    @Override
    public ReservationAttempt reserveListing(
            UUID listingId,
            UUID buyerId,
            UUID transactionId,
            Instant now
    ) {
        return database.inTransaction(c -> {
            int updated = update(c, "UPDATE listings SET state='RESERVED', reserved_by=?,"
                            + " version=version+1 WHERE id=? AND state='ACTIVE' AND expires_at>?"
                            + " AND seller_uuid<>?",
                    buyerId.toString(), listingId.toString(), now.toEpochMilli(), buyerId.toString());
            if (updated == 0) {
                Optional<Listing> listing = findListing(c, listingId);
                // ownListing is returned only when the listing would otherwise have been
                // reservable, meaning ACTIVE and unexpired and owned by the buyer. An expired or
                // already reserved listing of the buyer's own gives notAvailable.
                return listing.isPresent() && listing.get().state() == ListingState.ACTIVE
                        && listing.get().expiresAt().isAfter(now)
                        && listing.get().sellerId().equals(buyerId)
                        ? ReservationAttempt.ownListing() : ReservationAttempt.notAvailable();
            }
            Listing listing = findListing(c, listingId).orElseThrow(
                    () -> new SQLException("reserved listing disappeared"));
            // The amount is taken from the stored listing price at reservation time, not from
            // anything the caller passes.
            MarketTransaction transaction = MarketTransaction.reserved(transactionId, listingId,
                    buyerId, listing.sellerId(), listing.price(), now);
            insertTransaction(c, transaction);
            audit(c, listingId, transactionId, buyerId, "LISTING_RESERVED",
                    "atomic purchase reservation", now);
            return ReservationAttempt.reserved(transaction);
        });
    }

    @Override
    public boolean transitionTransaction(
            UUID transactionId,
            TransactionState expected,
            TransactionState next,
            String detail,
            Instant now
    ) {
        return database.inTransaction(c -> {
            int updated = update(c, "UPDATE market_transactions SET state=?, updated_at=?"
                            + " WHERE id=? AND state=?", next.name(), now.toEpochMilli(),
                    transactionId.toString(), expected.name());
            if (updated == 1) {
                UUID listingId = transactionListingId(c, transactionId);
                audit(c, listingId, transactionId, null, "TX_" + next.name(), safe(detail), now);
            }
            return updated == 1;
        });
    }

    @Override
    public boolean failAndRelease(UUID transactionId, String failureCode, Instant now) {
        return database.inTransaction(c -> {
            Optional<MarketTransaction> found = findTransaction(c, transactionId);
            if (found.isEmpty()) return false;
            MarketTransaction transaction = found.get();
            if (transaction.state() == TransactionState.FAILED) return true;
            if (transaction.state() != TransactionState.RESERVED
                    && transaction.state() != TransactionState.WITHDRAW_IN_PROGRESS) return false;
            // The UPDATE repeats the state just read. If another caller moved the transaction in
            // between, nothing changes and the method returns false before touching the listing.
            int marked = update(c, "UPDATE market_transactions SET state='FAILED',"
                            + " failure_code=?, updated_at=? WHERE id=? AND state=?",
                    safe(failureCode), now.toEpochMilli(), transactionId.toString(),
                    transaction.state().name());
            if (marked != 1) return false;
            // The listing is put back to ACTIVE only if it is still RESERVED by this buyer. Its
            // row count is not checked, so the transaction is marked FAILED even when the listing
            // had already moved on.
            update(c, "UPDATE listings SET state='ACTIVE', reserved_by=NULL,"
                            + " version=version+1 WHERE id=? AND state='RESERVED'"
                            + " AND reserved_by=?", transaction.listingId().toString(),
                    transaction.buyerId().toString());
            audit(c, transaction.listingId(), transactionId, transaction.buyerId(),
                    "TX_FAILED_RELEASED", safe(failureCode), now);
            return true;
        });
    }

    @Override
    public boolean markTransactionAmbiguous(UUID transactionId, String reason, Instant now) {
        return database.inTransaction(c -> {
            int updated = update(c, "UPDATE market_transactions SET state='AMBIGUOUS',"
                            + " failure_code=?, updated_at=? WHERE id=?"
                            + " AND state='WITHDRAW_IN_PROGRESS'", safe(reason),
                    now.toEpochMilli(), transactionId.toString());
            if (updated == 1) {
                UUID listingId = transactionListingId(c, transactionId);
                audit(c, listingId, transactionId, null, "TX_AMBIGUOUS", safe(reason), now);
                return true;
            }
            Optional<MarketTransaction> transaction = findTransaction(c, transactionId);
            return transaction.isPresent()
                    && transaction.get().state() == TransactionState.AMBIGUOUS;
        });
    }

    @Override
    public boolean finalizePurchase(
            UUID transactionId,
            UUID deliveryId,
            UUID payoutId,
            Instant now
    ) {
        return database.inTransaction(c -> {
            Optional<MarketTransaction> found = findTransaction(c, transactionId);
            if (found.isEmpty()) return false;
            MarketTransaction transaction = found.get();
            if (transaction.state() == TransactionState.FINALIZED) return true;
            if (transaction.state() != TransactionState.WITHDRAWN) return false;
            Optional<Listing> listingOptional = findListing(c, transaction.listingId());
            if (listingOptional.isEmpty()) return false;
            Listing listing = listingOptional.get();
            int sold = update(c, "UPDATE listings SET state='SOLD', reserved_by=NULL,"
                            + " version=version+1 WHERE id=? AND state='RESERVED'"
                            + " AND reserved_by=?", listing.id().toString(),
                    transaction.buyerId().toString());
            // The listing must still be RESERVED by this transaction's buyer. Otherwise no
            // delivery or payout is created and false is returned.
            if (sold != 1) return false;
            // The source key "purchase:<transactionId>" allows one purchase delivery per
            // transaction. It goes to the buyer and carries the listing's stored item bytes.
            insertDeliveryIfMissing(c, "purchase:" + transactionId, deliveryId, transactionId,
                    listing.id(), transaction.buyerId(), listing.itemBytes(),
                    DeliveryReason.PURCHASE, now);
            // The payout goes to the seller for the amount stored on the transaction, not the
            // listing's current price.
            insertPayoutIfMissing(c, payoutId, transaction, now);
            int finalized = update(c, "UPDATE market_transactions SET state='FINALIZED',"
                            + " updated_at=? WHERE id=? AND state='WITHDRAWN'",
                    now.toEpochMilli(), transactionId.toString());
            // By this point the listing, delivery and payout writes have been issued. Throwing
            // makes the failure leave the callback as an exception, not as a false result that
            // looks like an ordinary refusal.
            if (finalized != 1)
                throw new SQLException("transaction finalization lost its expected state");
            audit(c, listing.id(), transactionId, transaction.buyerId(), "PURCHASE_FINALIZED",
                    "delivery and payout persisted", now);
            return true;
        });
    }

    @Override
    public Optional<Delivery> acquireDelivery(UUID deliveryId, UUID recipientId, Instant now) {
        return database.inTransaction(c -> {
            int updated = update(c, "UPDATE deliveries SET state='IN_PROGRESS', updated_at=?"
                            + " WHERE id=? AND recipient_uuid=? AND state='PENDING'",
                    now.toEpochMilli(), deliveryId.toString(), recipientId.toString());
            if (updated != 1) return Optional.empty();
            // Delivery audit rows carry no listing id. The transaction id is null for cancellation
            // and expiration deliveries, which are inserted without one.
            audit(c, null, deliveryTransactionId(c, deliveryId), recipientId,
                    "DELIVERY_IN_PROGRESS", deliveryId.toString(), now);
            return findDelivery(c, deliveryId);
        });
    }

    @Override
    public boolean releaseDelivery(UUID deliveryId, UUID recipientId, Instant now) {
        return transitionDelivery(deliveryId, recipientId, DeliveryState.IN_PROGRESS,
                DeliveryState.PENDING, "DELIVERY_RELEASED", now);
    }

    @Override
    public boolean completeDelivery(UUID deliveryId, UUID recipientId, Instant now) {
        return transitionDelivery(deliveryId, recipientId, DeliveryState.IN_PROGRESS,
                DeliveryState.DELIVERED, "DELIVERY_COMPLETED", now);
    }

    @Override
    public boolean markDeliveryAmbiguous(UUID deliveryId, String reason, Instant now) {
        return database.inTransaction(c -> {
            int updated = update(c, "UPDATE deliveries SET state='AMBIGUOUS', updated_at=?"
                    + " WHERE id=? AND state='IN_PROGRESS'", now.toEpochMilli(), deliveryId.toString());
            if (updated == 1) {
                audit(c, null, deliveryTransactionId(c, deliveryId), null, "DELIVERY_AMBIGUOUS",
                        safe(reason), now);
                return true;
            }
            Optional<Delivery> delivery = findDelivery(c, deliveryId);
            return delivery.isPresent() && delivery.get().state() == DeliveryState.AMBIGUOUS;
        });
    }

    @Override
    public Optional<Payout> acquirePayout(UUID payoutId, UUID recipientId, Instant now) {
        return database.inTransaction(c -> {
            int updated = update(c, "UPDATE payouts SET state='IN_PROGRESS', updated_at=?"
                            + " WHERE id=? AND recipient_uuid=? AND state='PENDING'",
                    now.toEpochMilli(), payoutId.toString(), recipientId.toString());
            if (updated != 1) return Optional.empty();
            // The UPDATE just matched this row on the same connection, so the read is expected to
            // find it. If it does not, orElseThrow raises NoSuchElementException.
            Payout payout = findPayout(c, payoutId).orElseThrow();
            audit(c, null, payout.transactionId(), recipientId, "PAYOUT_IN_PROGRESS",
                    payoutId.toString(), now);
            return Optional.of(payout);
        });
    }

    @Override
    public boolean releasePayout(UUID payoutId, UUID recipientId, Instant now) {
        return transitionPayout(payoutId, recipientId, PayoutState.IN_PROGRESS,
                PayoutState.PENDING, "PAYOUT_RELEASED", now);
    }

    @Override
    public boolean completePayout(UUID payoutId, UUID recipientId, Instant now) {
        return transitionPayout(payoutId, recipientId, PayoutState.IN_PROGRESS,
                PayoutState.PAID, "PAYOUT_COMPLETED", now);
    }

    @Override
    public boolean markPayoutAmbiguous(UUID payoutId, String reason, Instant now) {
        return database.inTransaction(c -> {
            int updated = update(c, "UPDATE payouts SET state='AMBIGUOUS', updated_at=?"
                    + " WHERE id=? AND state='IN_PROGRESS'", now.toEpochMilli(), payoutId.toString());
            if (updated == 1) {
                Optional<Payout> payout = findPayout(c, payoutId);
                audit(c, null, payout.map(Payout::transactionId).orElse(null), null,
                        "PAYOUT_AMBIGUOUS", safe(reason), now);
                return true;
            }
            Optional<Payout> payout = findPayout(c, payoutId);
            return payout.isPresent() && payout.get().state() == PayoutState.AMBIGUOUS;
        });
    }

    @Override
    public boolean reconcileAmbiguousTransactionAsFailed(
            UUID transactionId,
            UUID actorId,
            Instant now
    ) {
        return database.inTransaction(c -> {
            Optional<MarketTransaction> found = findTransaction(c, transactionId);
            if (found.isEmpty() || found.get().state() != TransactionState.AMBIGUOUS) return false;
            MarketTransaction tx = found.get();
            int changed = update(c, "UPDATE market_transactions SET state='FAILED',"
                    + " failure_code='ADMIN_NOT_WITHDRAWN', updated_at=?"
                    + " WHERE id=? AND state='AMBIGUOUS'", now.toEpochMilli(), transactionId.toString());
            if (changed != 1) return false;
            update(c, "UPDATE listings SET state='ACTIVE', reserved_by=NULL,"
                            + " version=version+1 WHERE id=? AND state='RESERVED'"
                            + " AND reserved_by=?", tx.listingId().toString(), tx.buyerId().toString());
            audit(c, tx.listingId(), tx.id(), actorId, "ADMIN_TX_NOT_WITHDRAWN",
                    "admin confirmed withdrawal did not occur", now);
            return true;
        });
    }

    @Override
    public boolean reconcileAmbiguousTransactionAsWithdrawn(
            UUID transactionId,
            UUID actorId,
            Instant now
    ) {
        return database.inTransaction(c -> {
            int changed = update(c, "UPDATE market_transactions SET state='WITHDRAWN',"
                    + " failure_code=NULL, updated_at=? WHERE id=? AND state='AMBIGUOUS'",
                    now.toEpochMilli(), transactionId.toString());
            if (changed != 1) return false;
            audit(c, transactionListingId(c, transactionId), transactionId, actorId,
                    "ADMIN_TX_WITHDRAWN", "admin confirmed withdrawal occurred", now);
            return true;
        });
    }

    @Override
    public boolean reconcileAmbiguousDelivery(
            UUID deliveryId,
            boolean delivered,
            UUID actorId,
            Instant now
    ) {
        return database.inTransaction(c -> {
            String state = delivered ? "DELIVERED" : "PENDING";
            int changed = update(c, "UPDATE deliveries SET state=?, updated_at=?"
                    + " WHERE id=? AND state='AMBIGUOUS'", state, now.toEpochMilli(), deliveryId.toString());
            if (changed != 1) return false;
            audit(c, null, deliveryTransactionId(c, deliveryId), actorId,
                    delivered ? "ADMIN_DELIVERY_DELIVERED" : "ADMIN_DELIVERY_RETRY",
                    deliveryId.toString(), now);
            return true;
        });
    }

    @Override
    public boolean reconcileAmbiguousPayout(
            UUID payoutId,
            boolean paid,
            UUID actorId,
            Instant now
    ) {
        return database.inTransaction(c -> {
            String state = paid ? "PAID" : "PENDING";
            int changed = update(c, "UPDATE payouts SET state=?, updated_at=?"
                    + " WHERE id=? AND state='AMBIGUOUS'", state, now.toEpochMilli(), payoutId.toString());
            if (changed != 1) return false;
            Optional<Payout> payout = findPayout(c, payoutId);
            audit(c, null, payout.map(Payout::transactionId).orElse(null), actorId,
                    paid ? "ADMIN_PAYOUT_PAID" : "ADMIN_PAYOUT_RETRY", payoutId.toString(), now);
            return true;
        });
    }

    @Override
    public boolean reconcileAmbiguousListing(
            UUID listingId,
            boolean escrowed,
            UUID actorId,
            Instant now
    ) {
        return database.inTransaction(c -> {
            String state = escrowed ? "ACTIVE" : "CANCELLED";
            int changed = update(c, "UPDATE listings SET state=?, reserved_by=NULL,"
                            + " version=version+1 WHERE id=? AND state='AMBIGUOUS'",
                    state, listingId.toString());
            if (changed != 1) return false;
            audit(c, listingId, null, actorId,
                    escrowed ? "ADMIN_LISTING_ESCROWED" : "ADMIN_LISTING_NOT_ESCROWED",
                    "explicit escrow reconciliation", now);
            return true;
        });
    }

    @Override
    public Optional<Listing> findListing(UUID id) {
        return database.withConnection(c -> findListing(c, id));
    }

    @Override
    public Optional<MarketTransaction> findTransaction(UUID id) {
        return database.withConnection(c -> findTransaction(c, id));
    }

    @Override
    public Optional<Delivery> findDelivery(UUID id) {
        return database.withConnection(c -> findDelivery(c, id));
    }

    @Override
    public Optional<Payout> findPayout(UUID id) {
        return database.withConnection(c -> findPayout(c, id));
    }

    @Override
    public Optional<Delivery> findDeliveryForTransaction(UUID transactionId) {
        return database.withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT * FROM deliveries WHERE transaction_id=? ORDER BY created_at ASC LIMIT 1")) {
                ps.setString(1, transactionId.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.of(mapDelivery(rs)) : Optional.empty();
                }
            }
        });
    }

    @Override
    public Optional<Payout> findPayoutForTransaction(UUID transactionId) {
        return database.withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT * FROM payouts WHERE transaction_id=? LIMIT 1")) {
                ps.setString(1, transactionId.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.of(mapPayout(rs)) : Optional.empty();
                }
            }
        });
    }

    @Override
    public List<Delivery> findPendingDeliveries(UUID recipientId, int limit) {
        validateLimit(limit, 1000);
        return database.withConnection(
                c -> queryDeliveries(c, "recipient_uuid=? AND state='PENDING'", limit, recipientId.toString()));
    }

    @Override
    public List<Payout> findPendingPayouts(UUID recipientId, int limit) {
        validateLimit(limit, 1000);
        return database.withConnection(
                c -> queryPayouts(c, "recipient_uuid=? AND state='PENDING'", limit, recipientId.toString()));
    }

    @Override
    public List<Listing> findListingsByState(ListingState state, int limit) {
        validateLimit(limit, 1000);
        return database.withConnection(c -> queryListingsByState(c, state, limit));
    }

    @Override
    public List<MarketTransaction> findTransactionsByState(TransactionState state, int limit) {
        validateLimit(limit, 1000);
        return database.withConnection(c -> queryTransactionsByState(c, state, limit));
    }

    @Override
    public List<Delivery> findDeliveriesByState(DeliveryState state, int limit) {
        validateLimit(limit, 1000);
        return database.withConnection(c -> queryDeliveries(c, "state=?", limit, state.name()));
    }

    @Override
    public List<Payout> findPayoutsByState(PayoutState state, int limit) {
        validateLimit(limit, 1000);
        return database.withConnection(c -> queryPayouts(c, "state=?", limit, state.name()));
    }

    @Override
    public List<AuditEvent> findAuditForListing(UUID listingId, int limit) {
        validateLimit(limit, 1000);
        return database.withConnection(c -> queryAudit(c, "listing_id=?", listingId.toString(), limit));
    }

    @Override
    public List<AuditEvent> findAuditForTransaction(UUID transactionId, int limit) {
        validateLimit(limit, 1000);
        return database.withConnection(
                c -> queryAudit(c, "transaction_id=?", transactionId.toString(), limit));
    }

    /**
     * Shared by releaseDelivery and completeDelivery. The UPDATE requires the recipient and the
     * expected state, and the audit row is written only when one row changed.
     */
    private boolean transitionDelivery(
            UUID id,
            UUID recipient,
            DeliveryState expected,
            DeliveryState next,
            String event,
            Instant now
    ) {
        return database.inTransaction(c -> {
            int updated = update(c, "UPDATE deliveries SET state=?, updated_at=?"
                            + " WHERE id=? AND recipient_uuid=? AND state=?", next.name(), now.toEpochMilli(),
                    id.toString(), recipient.toString(), expected.name());
            if (updated == 1) audit(c, null, deliveryTransactionId(c, id), recipient, event, id.toString(), now);
            return updated == 1;
        });
    }

    /**
     * Same guarded transition as transitionDelivery, but the audit's transaction id is read from
     * the payout row.
     */
    private boolean transitionPayout(
            UUID id,
            UUID recipient,
            PayoutState expected,
            PayoutState next,
            String event,
            Instant now
    ) {
        return database.inTransaction(c -> {
            int updated = update(c, "UPDATE payouts SET state=?, updated_at=?"
                            + " WHERE id=? AND recipient_uuid=? AND state=?", next.name(), now.toEpochMilli(),
                    id.toString(), recipient.toString(), expected.name());
            if (updated == 1) {
                Optional<Payout> payout = findPayout(c, id);
                audit(c, null, payout.map(Payout::transactionId).orElse(null), recipient, event, id.toString(), now);
            }
            return updated == 1;
        });
    }

    /**
     * Returns empty when no row has this id. Each private finder reads on the caller's connection.
     */
    private static Optional<Listing> findListing(Connection c, UUID id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM listings WHERE id=?")) {
            ps.setString(1, id.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(mapListing(rs)) : Optional.empty();
            }
        }
    }

    private static Optional<MarketTransaction> findTransaction(Connection c, UUID id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM market_transactions WHERE id=?")) {
            ps.setString(1, id.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(mapTransaction(rs)) : Optional.empty();
            }
        }
    }

    private static Optional<Delivery> findDelivery(Connection c, UUID id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM deliveries WHERE id=?")) {
            ps.setString(1, id.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(mapDelivery(rs)) : Optional.empty();
            }
        }
    }

    private static Optional<Payout> findPayout(Connection c, UUID id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM payouts WHERE id=?")) {
            ps.setString(1, id.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(mapPayout(rs)) : Optional.empty();
            }
        }
    }

    /**
     * Binds the state name as text, matching how the state columns are written elsewhere in this
     * class.
     */
    private static List<Listing> queryListingsByState(
            Connection c,
            ListingState s,
            int limit
    ) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT * FROM listings WHERE state=? ORDER BY created_at ASC LIMIT ?")) {
            ps.setString(1, s.name());
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                List<Listing> result = new ArrayList<>();
                while (rs.next()) result.add(mapListing(rs));
                return List.copyOf(result);
            }
        }
    }

    /**
     * Orders by updated_at so the transactions that have gone longest without a change come first.
     */
    private static List<MarketTransaction> queryTransactionsByState(
            Connection c,
            TransactionState s,
            int limit
    ) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT * FROM market_transactions WHERE state=? ORDER BY updated_at ASC LIMIT ?")) {
            ps.setString(1, s.name());
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                List<MarketTransaction> result = new ArrayList<>();
                while (rs.next()) result.add(mapTransaction(rs));
                return List.copyOf(result);
            }
        }
    }

    /**
     * The condition text comes from fixed strings in this class, with params bound in order and
     * limit bound last. For findPendingDeliveries, the recipient id is bound at index 1 and the
     * limit at index 2.
     */
    private static List<Delivery> queryDeliveries(
            Connection c,
            String condition,
            int limit,
            Object... params
    ) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM deliveries WHERE " + condition
                + " ORDER BY created_at ASC LIMIT ?")) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ps.setInt(params.length + 1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                List<Delivery> result = new ArrayList<>();
                while (rs.next()) result.add(mapDelivery(rs));
                return List.copyOf(result);
            }
        }
    }

    /**
     * Same placeholder layout as queryDeliveries: condition params first, then limit.
     */
    private static List<Payout> queryPayouts(
            Connection c,
            String condition,
            int limit,
            Object... params
    ) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM payouts WHERE " + condition
                + " ORDER BY created_at ASC LIMIT ?")) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ps.setInt(params.length + 1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                List<Payout> result = new ArrayList<>();
                while (rs.next()) result.add(mapPayout(rs));
                return List.copyOf(result);
            }
        }
    }

    /**
     * Expects a condition with exactly one placeholder, which is bound to value; limit goes to
     * placeholder 2.
     */
    private static List<AuditEvent> queryAudit(
            Connection c,
            String condition,
            String value,
            int limit
    ) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM audit_events WHERE " + condition
                + " ORDER BY occurred_at DESC, id DESC LIMIT ?")) {
            ps.setString(1, value);
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                List<AuditEvent> result = new ArrayList<>();
                while (rs.next()) result.add(mapAudit(rs));
                return List.copyOf(result);
            }
        }
    }

    /**
     * failure_code always starts NULL. The amount is stored as MoneyAmount's text form, which
     * mapTransaction reads back with MoneyAmount.parse.
     */
    private static void insertTransaction(Connection c, MarketTransaction t) throws SQLException {
        String sql = "INSERT INTO market_transactions(id,listing_id,buyer_uuid,seller_uuid,amount,"
                + "state,failure_code,created_at,updated_at) VALUES(?,?,?,?,?,?,NULL,?,?)";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, t.id().toString());
            ps.setString(2, t.listingId().toString());
            ps.setString(3, t.buyerId().toString());
            ps.setString(4, t.sellerId().toString());
            ps.setString(5, t.amount().toString());
            ps.setString(6, t.state().name());
            ps.setLong(7, t.createdAt().toEpochMilli());
            ps.setLong(8, t.updatedAt().toEpochMilli());
            ps.executeUpdate();
        }
    }

    // Inserts nothing when a delivery with the same source key already exists.
    private static void insertDeliveryIfMissing(
            Connection c,
            String sourceKey,
            UUID id,
            UUID txId,
            UUID listingId,
            UUID recipientId,
            byte[] item,
            DeliveryReason reason,
            Instant now
    ) throws SQLException {
        // INSERT ... SELECT ... WHERE NOT EXISTS inserts zero rows when the key is taken. A second
        // "expire:<id>" call therefore keeps the first delivery and its id.
        String sql = "INSERT INTO deliveries(id,transaction_id,listing_id,source_key,recipient_uuid,"
                + "item_blob,reason,state,created_at,updated_at) SELECT ?,?,?,?,?,?,?, 'PENDING',?,? "
                + "WHERE NOT EXISTS (SELECT 1 FROM deliveries WHERE source_key=?)";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, id.toString());
            // The transaction id column is SQL NULL for deliveries that come from a cancelled or
            // expired listing.
            setNullableUuid(ps, 2, txId);
            ps.setString(3, listingId.toString());
            ps.setString(4, sourceKey);
            ps.setString(5, recipientId.toString());
            ps.setBytes(6, item);
            ps.setString(7, reason.name());
            ps.setLong(8, now.toEpochMilli());
            ps.setLong(9, now.toEpochMilli());
            ps.setString(10, sourceKey);
            ps.executeUpdate();
        }
    }

    /**
     * Creates at most one payout per transaction id, so a repeated finalize attempt does not add a
     * second payout.
     */
    private static void insertPayoutIfMissing(
            Connection c,
            UUID payoutId,
            MarketTransaction transaction,
            Instant now
    ) throws SQLException {
        String sql = "INSERT INTO payouts(id,transaction_id,recipient_uuid,amount,state,created_at,"
                + "updated_at) SELECT ?,?,?,?,'PENDING',?,? WHERE NOT EXISTS "
                + "(SELECT 1 FROM payouts WHERE transaction_id=?)";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, payoutId.toString());
            ps.setString(2, transaction.id().toString());
            ps.setString(3, transaction.sellerId().toString());
            ps.setString(4, transaction.amount().toString());
            ps.setLong(5, now.toEpochMilli());
            ps.setLong(6, now.toEpochMilli());
            ps.setString(7, transaction.id().toString());
            ps.executeUpdate();
        }
    }

    /**
     * Missing listing, transaction or actor ids are stored as SQL NULL, and a null detail as an
     * empty string. The row id is not bound here; mapAudit reads it back from the id column.
     */
    private static void audit(
            Connection c,
            UUID listingId,
            UUID txId,
            UUID actorId,
            String event,
            String detail,
            Instant now
    ) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO audit_events(listing_id,"
                + "transaction_id,actor_uuid,event_type,detail,occurred_at) VALUES(?,?,?,?,?,?)")) {
            setNullableUuid(ps, 1, listingId);
            setNullableUuid(ps, 2, txId);
            setNullableUuid(ps, 3, actorId);
            ps.setString(4, event);
            ps.setString(5, safe(detail));
            ps.setLong(6, now.toEpochMilli());
            ps.executeUpdate();
        }
    }

    /**
     * Text columns become enums through valueOf, so a stored state name with no matching constant
     * raises IllegalArgumentException. The price is parsed back from its stored text, not from
     * price_sort.
     */
    private static Listing mapListing(ResultSet rs) throws SQLException {
        return new Listing(uuid(rs.getString("id")), uuid(rs.getString("seller_uuid")),
                rs.getBytes("item_blob"), rs.getString("material"), rs.getString("display_name"),
                MoneyAmount.parse(rs.getString("price")), Instant.ofEpochMilli(rs.getLong("created_at")),
                Instant.ofEpochMilli(rs.getLong("expires_at")),
                ListingState.valueOf(rs.getString("state")),
                nullableUuid(rs.getString("reserved_by")), rs.getLong("version"));
    }

    private static MarketTransaction mapTransaction(ResultSet rs) throws SQLException {
        return new MarketTransaction(uuid(rs.getString("id")), uuid(rs.getString("listing_id")),
                uuid(rs.getString("buyer_uuid")), uuid(rs.getString("seller_uuid")),
                MoneyAmount.parse(rs.getString("amount")),
                TransactionState.valueOf(rs.getString("state")),
                Instant.ofEpochMilli(rs.getLong("created_at")),
                Instant.ofEpochMilli(rs.getLong("updated_at")));
    }

    private static Delivery mapDelivery(ResultSet rs) throws SQLException {
        // transaction_id is read as nullable because cancellation and expiration deliveries are
        // stored without one.
        return new Delivery(uuid(rs.getString("id")), nullableUuid(rs.getString("transaction_id")),
                uuid(rs.getString("recipient_uuid")), rs.getBytes("item_blob"),
                DeliveryReason.valueOf(rs.getString("reason")),
                DeliveryState.valueOf(rs.getString("state")),
                Instant.ofEpochMilli(rs.getLong("created_at")),
                Instant.ofEpochMilli(rs.getLong("updated_at")));
    }

    private static Payout mapPayout(ResultSet rs) throws SQLException {
        return new Payout(uuid(rs.getString("id")), uuid(rs.getString("transaction_id")),
                uuid(rs.getString("recipient_uuid")), MoneyAmount.parse(rs.getString("amount")),
                PayoutState.valueOf(rs.getString("state")),
                Instant.ofEpochMilli(rs.getLong("created_at")),
                Instant.ofEpochMilli(rs.getLong("updated_at")));
    }

    private static AuditEvent mapAudit(ResultSet rs) throws SQLException {
        return new AuditEvent(rs.getLong("id"), nullableUuid(rs.getString("listing_id")),
                nullableUuid(rs.getString("transaction_id")), nullableUuid(rs.getString("actor_uuid")),
                rs.getString("event_type"), rs.getString("detail"),
                Instant.ofEpochMilli(rs.getLong("occurred_at")));
    }

    /**
     * Throws SQLException when no row exists. Callers reach it only after an UPDATE on the same
     * row succeeded.
     */
    private static UUID transactionListingId(Connection c, UUID id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT listing_id FROM market_transactions WHERE id=?")) {
            ps.setString(1, id.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new SQLException("transaction disappeared");
                return uuid(rs.getString(1));
            }
        }
    }

    /**
     * Returns null both when the delivery is missing and when it has no transaction, and audit
     * stores either case as NULL.
     */
    private static UUID deliveryTransactionId(Connection c, UUID id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT transaction_id FROM deliveries WHERE id=?")) {
            ps.setString(1, id.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? nullableUuid(rs.getString(1)) : null;
            }
        }
    }

    /**
     * The placeholder order must match the column list in insertCreatingListing. The price is
     * written twice: as display text and as price_sort from sortKey, which orderBy uses for the
     * price sorts.
     */
    private static void bindListing(PreparedStatement ps, Listing listing) throws SQLException {
        ps.setString(1, listing.id().toString());
        ps.setString(2, listing.sellerId().toString());
        ps.setBytes(3, listing.itemBytes());
        ps.setString(4, listing.material());
        ps.setString(5, listing.displayName());
        ps.setString(6, listing.price().toString());
        ps.setString(7, listing.price().sortKey());
        ps.setLong(8, listing.createdAt().toEpochMilli());
        ps.setLong(9, listing.expiresAt().toEpochMilli());
        ps.setString(10, listing.state().name());
        setNullableUuid(ps, 11, listing.reservedBy());
        ps.setLong(12, listing.version());
    }

    /**
     * Binds args in order to placeholders 1..n and returns the affected-row count that every
     * guarded transition checks.
     */
    private static int update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bindObjects(ps, Arrays.asList(args));
            return ps.executeUpdate();
        }
    }

    private static void bindObjects(
            PreparedStatement ps,
            List<?> values
    ) throws SQLException {
        for (int i = 0; i < values.size(); i++) ps.setObject(i + 1, values.get(i));
    }

    private static void setNullableUuid(
            PreparedStatement ps,
            int index,
            UUID value
    ) throws SQLException {
        // Binds a typed VARCHAR null, not a null string.
        if (value == null) ps.setNull(index, Types.VARCHAR);
        else ps.setString(index, value.toString());
    }

    /**
     * id ASC is the last tie-breaker in every sort, so listings with equal timestamps and prices
     * keep a fixed order across LIMIT/OFFSET pages.
     */
    private static String orderBy(MarketSort sort) {
        return switch (sort) {
            case NEWEST -> "created_at DESC, id ASC";
            case OLDEST -> "created_at ASC, id ASC";
            case PRICE_ASC -> "price_sort ASC, created_at DESC, id ASC";
            case PRICE_DESC -> "price_sort DESC, created_at DESC, id ASC";
        };
    }

    /**
     * Turns null into an empty string before reasons and details are written to the audit table.
     */
    private static String safe(String value) { return value == null ? "" : value; }
    private static UUID uuid(String value) { return UUID.fromString(value); }
    /**
     * Null stays null, but any non-null text must be a valid UUID, or UUID.fromString throws.
     */
    private static UUID nullableUuid(String value) { return value == null ? null : UUID.fromString(value); }

    /**
     * Both bounds are inclusive. With a maximum of 1000, a limit of 1 or 1000 passes, while 0 or
     * 1001 throws IllegalArgumentException.
     */
    private static void validateLimit(int limit, int maximum) {
        if (limit < 1 || limit > maximum)
            throw new IllegalArgumentException("limit must be between 1 and " + maximum);
    }
}
