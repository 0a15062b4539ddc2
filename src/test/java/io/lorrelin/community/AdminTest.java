/*
 * Drives the admin jobs end to end on each database backend: the expiry sweep, recovery at startup
 * and on command, transaction inspection, and manual resolution of ambiguous records. The helpers
 * create listings through TradingTest's sell and buy through its buyFirst, then edit rows directly
 * over SQL so that a purchase, listing, delivery or payout looks as if it stopped partway. Each
 * test starts a fresh TestServer in its own temporary folder inside try-with-resources, and
 * closing it stops the server and, on MariaDB, drops the database.
 */
package io.lorrelin.community;

import static io.lorrelin.community.TradingTest.buyFirst;
import static io.lorrelin.community.TradingTest.sell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorrelin.community.TestServer.Backend;

import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Jobs 12 to 15: expiry, recovery, inspection and reconciliation, on SQLite and on MariaDB. */
class AdminTest {
    /**
     * Captures the 36-character transaction UUID from the "(transaction …)" part of the purchase
     * message; the character class accepts only lowercase hex digits and hyphens.
     */
    private static final Pattern TX = Pattern.compile("\\(transaction ([0-9a-f-]{36})\\)");

    @TempDir
    Path dir;

    /** A listing of alice's reserved by bob, as a purchase leaves it up to the given state. */
    static String interruptedPurchase(TestServer server, String listing, String state) throws Exception {
        // Takes a fresh random id so that each call inserts its own transaction row.
        String tx = UUID.randomUUID().toString();
        String bob = TestServer.id("bob").toString();
        // The listing is set to RESERVED for the buyer first, because a reserved transaction row
        // needs a matching reserved listing. The INSERT … SELECT then copies the seller and price
        // from that same listing and reuses its created_at for both timestamps.
        server.sql("UPDATE listings SET state='RESERVED', reserved_by=? WHERE id=?", bob, listing);
        server.sql("INSERT INTO market_transactions(id,listing_id,buyer_uuid,seller_uuid,amount,state,created_at,"
                + "updated_at) SELECT ?,id,?,seller_uuid,price,?,created_at,created_at FROM listings WHERE id=?",
                tx, bob, state, listing);
        return tx;
    }

    static String purchase(TestServer server) {
        // buyFirst performs the browse, details and confirm clicks; if find() fails here, the
        // purchase printed no transaction id and the test stops at this point.
        Matcher tx = TX.matcher(buyFirst(server, "bob"));
        assertTrue(tx.find());
        return tx.group(1);
    }

    /**
     * The table name is concatenated into the SQL, so callers pass only fixed table names; the id
     * is bound as a parameter.
     */
    static String state(TestServer server, String table, String id) throws Exception {
        return server.query("SELECT state FROM " + table + " WHERE id=?", id);
    }

    @ParameterizedTest
    @EnumSource(Backend.class)
    void expirySweepReturnsOverdueListingsToTheSeller(Backend backend) throws Exception {
        // Runs the expiry sweep every 5 seconds, so the later 6-second sleep covers at least one
        // sweep.
        try (TestServer server = TestServer.start(backend, dir, "market.expiration-interval-seconds", 5)) {
            server.run("join alice");
            String overdue = sell(server, "alice", "DIAMOND 5", "5");
            String current = sell(server, "alice", "STONE 5", "5");
            // Only the first listing gets an expiry just after its creation time, so it is overdue
            // while the second keeps its normal expiry and the sweep must expire exactly one.
            server.sql("UPDATE listings SET expires_at=created_at+1 WHERE id=?", overdue);
            server.run("sleep 6");
            assertTrue(server.log().contains("Expired 1 marketplace listings."), server.log());
            assertEquals("EXPIRED", state(server, "listings", overdue));
            assertEquals("ACTIVE", state(server, "listings", current));
            // The expired item is returned as a claimable delivery, so claiming puts the five
            // diamonds back in the seller's hand.
            assertTrue(server.run("as alice market claim", "inv alice").contains("hand DIAMOND x5"));
        }
    }

    @ParameterizedTest
    @EnumSource(Backend.class)
    void recoverySettlesEachInterruptedStateAtStartAndOnCommand(Backend backend) throws Exception {
        // A batch above the store's 1000-record query limit still recovers.
        try (TestServer server = TestServer.start(backend, dir, "market.recovery-batch-size", 2000)) {
            // The buyer is funded with 100, which covers the later purchase of the oak logs at 6.
            server.run("join alice", "join bob", "money bob 100");
            // These three transactions are left RESERVED, WITHDRAW_IN_PROGRESS and WITHDRAWN, one
            // for each interrupted purchase state that recovery handles differently.
            String reserved = interruptedPurchase(server, sell(server, "alice", "DIAMOND 1", "1"), "RESERVED");
            String withdrawing = interruptedPurchase(server, sell(server, "alice", "DIAMOND 2", "2"), "WITHDRAW_IN_PROGRESS");
            String withdrawn = interruptedPurchase(server, sell(server, "alice", "DIAMOND 3", "3"), "WITHDRAWN");
            // A listing forced back to CREATING, a cancellation whose delivery is marked
            // IN_PROGRESS, and a payout marked IN_PROGRESS cover the non-transaction records that
            // recovery can only mark ambiguous.
            String creating = sell(server, "alice", "STONE 4", "4");
            server.sql("UPDATE listings SET state='CREATING' WHERE id=?", creating);
            String cancelled = sell(server, "alice", "STONE 5", "5");
            server.run("as alice market cancel " + cancelled);
            server.sql("UPDATE deliveries SET state='IN_PROGRESS' WHERE listing_id=?", cancelled);
            // At this point the oak logs are the only ACTIVE listing, because the others are
            // RESERVED, CREATING or CANCELLED, so purchase buys exactly this listing.
            sell(server, "alice", "OAK_LOG 6", "6");
            String paid = purchase(server);
            server.sql("UPDATE payouts SET state='IN_PROGRESS' WHERE transaction_id=?", paid);

            // The restart is what triggers recovery at startup.
            server.restart();
            // Expected counts worked through: released=1 is the RESERVED transaction, finalized=1
            // is the WITHDRAWN one, and ambiguous=4 covers WITHDRAW_IN_PROGRESS, the CREATING
            // listing, the in-progress delivery and the in-progress payout.
            assertTrue(server.log().contains("Recovery completed: released=1, finalized=1, ambiguous=4"), server.log());
            assertEquals("FAILED", state(server, "market_transactions", reserved));
            assertEquals("AMBIGUOUS", state(server, "market_transactions", withdrawing));
            assertEquals("FINALIZED", state(server, "market_transactions", withdrawn));
            assertEquals("AMBIGUOUS", state(server, "listings", creating));
            assertEquals("AMBIGUOUS", server.query("SELECT state FROM deliveries WHERE listing_id=?", cancelled));
            assertEquals("AMBIGUOUS", server.query("SELECT state FROM payouts WHERE transaction_id=?", paid));
            // Finalizing the withdrawn transaction also writes a PENDING delivery for the buyer
            // and marks its listing SOLD, while releasing the reserved transaction puts its
            // listing back to ACTIVE.
            assertEquals("PENDING", server.query("SELECT state FROM deliveries WHERE transaction_id=?", withdrawn));
            assertEquals("SOLD", server.query("SELECT l.state FROM listings l JOIN market_transactions t"
                    + " ON t.listing_id=l.id WHERE t.id=?", withdrawn));
            assertEquals("ACTIVE", server.query("SELECT l.state FROM listings l JOIN market_transactions t"
                    + " ON t.listing_id=l.id WHERE t.id=?", reserved));

            // The seller rejoins after the restart. Because the earlier records are already
            // settled, the console recover command should count only the one new reservation.
            server.run("join alice");
            interruptedPurchase(server, sell(server, "alice", "DIAMOND 7", "7"), "RESERVED");
            String report = server.run("console market admin recover");
            assertTrue(report.contains("[console] [Market] Recovery finished: 1 reservations released,"
                    + " 0 transactions finalized, 0 ambiguous."), report);
        }
    }

    @ParameterizedTest
    @EnumSource(Backend.class)
    void inspectShowsTheTransactionItsDeliveryPayoutAndAuditTrail(Backend backend) throws Exception {
        try (TestServer server = TestServer.start(backend, dir)) {
            // The buyer's 20 covers the 12.5 price.
            server.run("join alice", "join bob", "money bob 20");
            String listing = sell(server, "alice", "DIAMOND 5", "12.5");
            String tx = purchase(server);
            // The console inspection prints the transaction, then its delivery, its payout and its
            // audit trail.
            String out = server.run("console market admin tx " + tx);
            assertTrue(out.contains("[console] [Market] Transaction " + tx), out);
            assertTrue(out.contains("State FINALIZED, listing " + listing + ", buyer " + TestServer.id("bob")
                    + ", seller " + TestServer.id("alice") + ", amount 12.5"), out);
            // Both the delivery and the payout are PENDING; they are told apart because the
            // delivery names the buyer with no amount, while the payout names the seller with
            // 12.5.
            assertTrue(out.contains("state PENDING, recipient " + TestServer.id("bob")), out);
            assertTrue(out.contains("state PENDING, recipient " + TestServer.id("alice") + ", amount 12.5"), out);
            // Audit lines show the actor's id, and the withdrawal event has no actor, so it prints
            // "-".
            assertTrue(out.contains("PURCHASE_FINALIZED by " + TestServer.id("bob") + ": delivery and payout persisted")
                    && out.contains("TX_WITHDRAWN by -: withdrawal confirmed"), out);
            // An id that is well formed but has no row and an id that is malformed produce
            // different messages.
            assertTrue(server.run("console market admin tx " + UUID.randomUUID())
                    .contains("No transaction found with that id."));
            assertTrue(server.run("console market admin tx 12345").contains("That is not a valid id."));
        }
    }

    @ParameterizedTest
    @EnumSource(Backend.class)
    void reconcileSettlesOnlyAmbiguousRecords(Backend backend) throws Exception {
        // Only the seller is made an operator, so she can run admin resolve while the other player
        // is refused at the end.
        try (TestServer server = TestServer.start(backend, dir)) {
            server.run("join alice", "join bob", "op alice", "money bob 100");
            // Purchases go first, so each buys the only active listing.
            String[][] cases = {
                {"delivery", "completed", "DELIVERED"}, {"delivery", "retry", "PENDING"},
                {"payout", "completed", "PAID"}, {"payout", "retry", "PENDING"},
                {"transaction", "withdrawn", "FINALIZED"}, {"tx", "not_withdrawn", "FAILED"},
                {"listing", "escrowed", "ACTIVE"}, {"listing", "not_escrowed", "CANCELLED"},
            };
            // Each case is a record kind, a resolution word, and the state the row must end in.
            for (String[] c : cases) {
                String listing = sell(server, "alice", "DIAMOND 1", "1");
                String id;
                String table;
                // Both "transaction" and "tx" start with "t", so both spellings take the
                // transaction path, and the command must accept each of them.
                if (c[0].startsWith("t")) {
                    id = interruptedPurchase(server, listing, "AMBIGUOUS");
                    table = "market_transactions";
                } else if (c[0].equals("listing")) {
                    server.sql("UPDATE listings SET state='AMBIGUOUS' WHERE id=?", listing);
                    id = listing;
                    table = "listings";
                } else {
                    // For delivery and payout cases a real purchase is made, and the row it
                    // created is found by transaction id.
                    String tx = purchase(server);
                    table = c[0].equals("delivery") ? "deliveries" : "payouts";
                    id = server.query("SELECT id FROM " + table + " WHERE transaction_id=?", tx);
                }
                // AMBIGUOUS is the only state that resolve accepts; for listings this repeats the
                // update made above.
                server.sql("UPDATE " + table + " SET state='AMBIGUOUS' WHERE id=?", id);
                String out = server.run("as alice market admin resolve " + c[0] + " " + id + " " + c[1]);
                assertTrue(out.contains("Record resolved."), c[0] + " " + c[1] + ": " + out);
                assertEquals(c[2], state(server, table, id), c[0] + " " + c[1]);
                // Resolving the same record again, this time from the console, must be refused
                // because the record is no longer ambiguous.
                assertTrue(server.run("console market admin resolve " + c[0] + " " + id + " " + c[1])
                        .contains("Only ambiguous records can be resolved."), c[0]);
            }
            String id = UUID.randomUUID().toString();
            // A missing resolution, an unknown record kind, an unknown resolution word and an
            // unknown subcommand each fall back to the admin usage text.
            for (String bad : new String[] {"resolve listing " + id, "resolve shop " + id + " escrowed",
                    "resolve listing " + id + " maybe", "unknown"}) {
                assertTrue(server.run("console market admin " + bad).contains("Market admin"), bad);
            }
            // A malformed id produces the invalid-id message rather than the usage text.
            assertTrue(server.run("console market admin resolve listing nope escrowed").contains("not a valid id"));
            // A player without admin permission is refused before the id is looked up.
            assertTrue(server.run("as bob market admin resolve listing " + id + " escrowed")
                    .contains("You don't have permission"));
        }
    }
}
