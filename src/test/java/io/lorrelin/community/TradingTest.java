/*
 * Drives selling, browsing, searching, buying, cancelling and claiming on both database backends
 * by typing console lines, then checks the printed views and the stored rows. Views are read by
 * slot number: the browse, details and confirm screens place their controls at fixed slots, and
 * the shared helpers sell and buyFirst record that click path for the other test classes. A
 * purchase leaves a PENDING delivery and payout that reach players only through claims, which the
 * last tests cover both in the mailbox view and in chat.
 */
package io.lorrelin.community;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorrelin.community.TestServer.Backend;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Jobs 3 to 11: sell, browse, search, buy, cancel and claim, on SQLite and on MariaDB. */
class TradingTest {
    /**
     * Captures the listing UUID from the "(id …)" part of the sell confirmation.
     */
    private static final Pattern ID = Pattern.compile("\\(id ([0-9a-f-]{36})\\)");

    @TempDir
    Path dir;

    /** Lists what the player then holds; returns the listing id. */
    static String sell(TestServer server, String player, String stack, String price) {
        // hold places the stack in hand before selling it; a stack is a material, an amount and an
        // optional display name, such as "DIAMOND 5 Blue Gem".
        String out = server.run("hold " + player + " " + stack, "as " + player + " market sell " + price);
        Matcher id = ID.matcher(out);
        assertTrue(id.find(), out);
        return id.group(1);
    }

    /** Opens the first listing of the player's browse view and confirms its purchase. */
    static String buyFirst(TestServer server, String buyer) {
        // Slot 22 opens the details of the only or middle listing, 15 is the buy button, and 11
        // confirms; these are the same slots the buying test checks one by one.
        return server.run("as " + buyer + " market", "click " + buyer + " 22", "click " + buyer + " 15",
                "click " + buyer + " 11");
    }

    @ParameterizedTest
    @EnumSource(Backend.class)
    void sellPutsTheHeldItemInEscrow(Backend backend) throws Exception {
        try (TestServer server = TestServer.start(backend, dir)) {
            server.run("join alice");
            String out = server.run("hold alice DIAMOND 5 Blue Gem", "as alice market sell 12.50", "inv alice");
            Matcher id = ID.matcher(out);
            // A price typed as 12.50 is echoed back as 12.5.
            assertTrue(id.find() && out.contains("Your item is now listed for 12.5"), out);
            // Listing moves the whole stack into escrow, leaving AIR in the hand.
            assertTrue(out.contains("[alice] hand AIR x1"), out);
            assertEquals("ACTIVE", server.query("SELECT state FROM listings WHERE id=?", id.group(1)));
            assertEquals("Blue Gem", server.query("SELECT display_name FROM listings WHERE id=?", id.group(1)));
        }
    }

    @ParameterizedTest
    @EnumSource(Backend.class)
    void sellRefusalsKeepTheItemInHand(Backend backend) throws Exception {
        try (TestServer server = TestServer.start(backend, dir)) {
            server.run("join alice");
            assertTrue(server.run("as alice market sell 5").contains("Hold the item you want to sell"));
            server.run("hold alice DIAMOND 5");
            // Non-numeric text, zero and two words are each rejected as invalid prices, and 1.234
            // is rejected for having too many decimal places.
            for (String price : new String[] {"abc", "0", "1 2"}) {
                assertTrue(server.run("as alice market sell " + price).contains("Please give a valid price"), price);
            }
            assertTrue(server.run("as alice market sell 1.234").contains("more decimal places"));
            // Permission is revoked last, so the item is still held and every refusal above can be
            // checked to have kept it and written no listing row.
            server.run("perm alice market.sell false");
            assertTrue(server.run("as alice market sell 5").contains("You don't have permission"));
            assertTrue(server.run("inv alice").contains("hand DIAMOND x5"));
            assertEquals("0", server.query("SELECT COUNT(*) FROM listings"));
        }
    }

    @ParameterizedTest
    @EnumSource(Backend.class)
    void browseShowsListingsBalanceAndEmptyState(Backend backend) throws Exception {
        try (TestServer server = TestServer.start(backend, dir)) {
            server.run("join alice", "join bob", "money bob 42.5");
            // An empty market shows a chest placeholder at slot 22.
            String empty = server.run("as bob market", "view bob");
            assertTrue(empty.contains("22 CHEST x1 \"No listings found\""), empty);
            sell(server, "alice", "DIAMOND 5", "12.5");
            sell(server, "alice", "OAK_LOG 3", "2");
            String view = server.run("as bob market", "view bob");
            assertTrue(view.contains("view \"Marketplace\" (54 slots)"), view);
            assertTrue(view.contains("21 OAK_LOG x3 | Price: 2 | Quantity: 3 | Seller: alice | Time left: 2d 23h"), view);
            // Listings are centred in their row and the newest comes first: two listings sit at 21
            // and 23, so the later oak logs come before the diamonds.
            assertTrue(view.contains("23 DIAMOND x5 | Price: 12.5 | Quantity: 5 | Seller: alice"), view);
            assertTrue(view.contains("8 BOOK x1 \"Results\" | Listings on this page: 2 | Page: 1"), view);
            // The balance uses the economy's format, giving $42.50, while prices are shown as
            // plain numbers such as 12.5.
            assertTrue(view.contains("46 GOLD_INGOT x1 \"Balance: $42.50\""), view);
            assertFalse(view.contains("No listings found"), view);
        }
    }

    @ParameterizedTest
    @EnumSource(Backend.class)
    void browseControlsPageSortNavigateAndBlockItemMoves(Backend backend) throws Exception {
        // With a page size of 9, the tenth listing spills onto page 2.
        try (TestServer server = TestServer.start(backend, dir, "market.page-size", 9)) {
            server.run("join alice", "join bob");
            for (int price = 1; price <= 9; price++) {
                sell(server, "alice", "DIAMOND " + price, Integer.toString(price));
            }
            String full = server.run("as bob market", "view bob");
            // Exactly nine listings fit on one page, so neither navigation arrow is shown.
            assertFalse(full.contains("\"Next page »\"") || full.contains("\"« Previous page\""), full);
            sell(server, "alice", "DIAMOND 10", "10");
            String first = server.run("as bob market", "view bob");
            assertTrue(first.contains("53 ARROW x1 \"Next page »\"") && first.contains("18 DIAMOND x10"), first);
            // Slot 53 is next and slot 45 is previous; page 2 holds only the oldest listing,
            // DIAMOND x1, centred at slot 22.
            String second = server.run("click bob 53", "view bob");
            assertTrue(second.contains("Page: 2") && second.contains("22 DIAMOND x1 ")
                    && second.contains("45 ARROW x1 \"« Previous page\"") && !second.contains("Next page"), second);
            assertTrue(server.run("click bob 45", "view bob").contains("18 DIAMOND x10"));
            // Slot 4 cycles the sort order from newest first to oldest first to lowest price
            // first; oldest first brings DIAMOND x1 to slot 18.
            String oldest = server.run("click bob 4", "view bob");
            assertTrue(oldest.contains("Sort: oldest first") && oldest.contains("18 DIAMOND x1 "), oldest);
            assertTrue(server.run("click bob 4", "view bob").contains("Sort: lowest price first"));

            // With no search set, slot 1 closes the view and prints the command hint. Once the
            // "log" search matches nothing, slot 1 clears it, and all nine listings of page one
            // come back.
            String hint = server.run("click bob 1", "view bob");
            assertTrue(hint.contains("Type /market search [words]") && hint.contains("no open inventory"), hint);
            server.run("as bob market search log");
            String cleared = server.run("click bob 1", "view bob");
            assertTrue(cleared.contains("1 SPYGLASS x1 \"Search\"") && cleared.contains("Results\" | Listings on this page: 9"), cleared);
            // Slot 7 behaves the same way for the item filter, and once a filter is set it shows a
            // hopper.
            assertTrue(server.run("click bob 7").contains("Type /market filter [material]"));
            server.run("as bob market filter stone");
            assertTrue(server.run("click bob 7", "view bob").contains("7 HOPPER x1 \"Item filter\""));

            // Bottom-row slots 47, 50, 51 and 52 switch to my listings, the marketplace and the
            // claims mailbox, or close the view.
            assertTrue(server.run("click bob 47", "view bob").contains("view \"My listings - page 1\""));
            assertTrue(server.run("click bob 50", "view bob").contains("view \"Marketplace\""));
            assertTrue(server.run("click bob 51", "view bob").contains("view \"Claims mailbox\""));
            assertTrue(server.run("click bob 52", "view bob").contains("[bob] no open inventory"));

            // A slot past the 54-slot view, an inner slot, a drag and slot -999 must each be
            // reported as cancelled, four in all, with none allowed.
            String moves = server.run("as bob market", "click bob 60", "click bob 30", "drag bob", "click bob -999");
            assertFalse(moves.contains("allowed"), moves);
            assertEquals(4, moves.split("cancelled").length - 1, moves);
        }
    }

    @ParameterizedTest
    @EnumSource(Backend.class)
    void searchFilterAndSortCommandsApplyToTheView(Backend backend) throws Exception {
        try (TestServer server = TestServer.start(backend, dir)) {
            server.run("join alice", "join bob");
            // Names containing % and _ check that search matches them literally. "50%" must find
            // "50% Off" but not "500 Off", which a wildcard % would match. "0_" must find nothing,
            // although a wildcard _ would match "500 Off".
            sell(server, "alice", "DIAMOND 1 50% Off", "3");
            sell(server, "alice", "DIAMOND 1 500 Off", "1");
            sell(server, "alice", "STONE 1 under_score", "2");
            sell(server, "alice", "DIAMOND_SWORD 1 Épée", "0.5");
            // The lowercase "épée" still finds "Épée", so the search ignores case for accented
            // letters too.
            assertTrue(server.run("as bob market search épée", "view bob").contains("\"Épée\""));
            String search = server.run("as bob market search 50%", "view bob");
            assertTrue(search.contains("Search updated: 50%") && search.contains("\"50% Off\""), search);
            assertFalse(search.contains("\"500 Off\""), search);
            assertTrue(server.run("as bob market search 0_", "view bob").contains("Listings on this page: 0"));
            // An empty search clears the earlier one, and the STONE filter then leaves only the
            // under_score listing.
            String filter = server.run("as bob market search", "as bob market filter stone", "view bob");
            assertTrue(filter.contains("Item filter updated: STONE") && filter.contains("\"under_score\"")
                    && !filter.contains("Off\""), filter);
            String sort = server.run("as bob market filter clear", "as bob market order price_desc", "view bob");
            assertTrue(sort.contains("Sort order set to price_desc"), sort);
            // With the filter cleared and price_desc set, the listings at 3, 2 and 1 must appear
            // in that order in the output.
            assertTrue(sort.indexOf("\"50% Off\"") < sort.indexOf("\"under_score\"")
                    && sort.indexOf("\"under_score\"") < sort.indexOf("\"500 Off\""), sort);
            // Unknown materials, a namespaced id, a missing material, an unknown sort and a
            // missing sort are each refused.
            for (String bad : new String[] {"filter nosuchthing", "filter minecraft:stone", "filter", "sort cheap", "sort"}) {
                assertTrue(server.run("as bob market " + bad).matches("(?s).*(Unknown item type|Unknown sort order).*"), bad);
            }
        }
    }

    @ParameterizedTest
    @EnumSource(Backend.class)
    void buyingWithdrawsAndLeavesADeliveryAndAPayout(Backend backend) throws Exception {
        try (TestServer server = TestServer.start(backend, dir)) {
            server.run("join alice", "join bob", "money bob 20");
            String listing = sell(server, "alice", "DIAMOND 5", "12.5");
            // Slot 22 opens a 27-slot details view whose buy button at slot 15 shows the price.
            String details = server.run("as bob market", "click bob 22", "view bob");
            assertTrue(details.contains("view \"Listing details\" (27 slots)") && details.contains("\"Seller: alice\"")
                    && details.contains("15 EMERALD x1 \"Buy for 12.5\""), details);
            String confirm = server.run("click bob 15", "view bob");
            assertTrue(confirm.contains("view \"Confirm purchase\"") && confirm.contains("Pay 12.5 to alice"), confirm);
            // The buyer's balance goes from 20 to 20 - 12.5 = 7.50 once the purchase completes.
            String bought = server.run("click bob 11", "balance bob");
            assertTrue(bought.contains("Purchase complete!") && bought.contains("bob balance $7.50"), bought);
            assertEquals("SOLD", server.query("SELECT state FROM listings WHERE id=?", listing));
            // The item and the money are not handed out at purchase: the buyer gets a PENDING
            // delivery and the seller a PENDING payout of 12.5.
            assertEquals("PENDING", server.query("SELECT d.state FROM deliveries d JOIN market_transactions t"
                    + " ON d.transaction_id=t.id WHERE t.listing_id=? AND d.recipient_uuid=?", listing, TestServer.id("bob").toString()));
            assertEquals("12.5", server.query("SELECT amount FROM payouts WHERE recipient_uuid=? AND state='PENDING'",
                    TestServer.id("alice").toString()));
        }
    }

    @ParameterizedTest
    @EnumSource(Backend.class)
    void buyRefusalsMoveNoMoney(Backend backend) throws Exception {
        try (TestServer server = TestServer.start(backend, dir)) {
            server.run("join alice", "join bob", "join carol", "money bob 5", "money carol 50");
            String listing = sell(server, "alice", "DIAMOND 5", "12.5");
            // A buyer with 5 cannot pay 12.5, so the transaction is recorded as FAILED, the
            // listing returns to ACTIVE and the balance is unchanged.
            String poor = buyFirst(server, "bob");
            assertTrue(poor.contains("You don't have enough money"), poor);
            assertEquals("ACTIVE", server.query("SELECT state FROM listings WHERE id=?", listing));
            assertEquals("FAILED", server.query("SELECT state FROM market_transactions WHERE listing_id=?", listing));
            assertTrue(server.run("balance bob").contains("$5.00"));

            // A seller clicking her own listing is refused and stays on the marketplace view.
            String own = server.run("as alice market", "click alice 22", "view alice");
            assertTrue(own.contains("You cannot buy your own listing") && own.contains("view \"Marketplace\""), own);

            // The first buyer opens the confirm screen without confirming, and a second buyer
            // completes the purchase meanwhile. The first buyer's late confirmation must then find
            // the listing gone and take no money.
            server.run("money bob 50", "as bob market", "click bob 22", "click bob 15");
            assertTrue(buyFirst(server, "carol").contains("Purchase complete!"));
            String gone = server.run("click bob 11", "balance bob");
            assertTrue(gone.contains("This listing is no longer available") && gone.contains("$50.00"), gone);
        }
    }

    @ParameterizedTest
    @EnumSource(Backend.class)
    void myListingsCancelReturnsTheItemAsADelivery(Backend backend) throws Exception {
        try (TestServer server = TestServer.start(backend, dir)) {
            server.run("join alice");
            String listing = sell(server, "alice", "OAK_LOG 10", "7");
            // In my listings, slot 22 opens the management view, where slot 15 cancels and slot 11
            // confirms.
            String mine = server.run("as alice market mine", "view alice", "click alice 22", "view alice");
            assertTrue(mine.contains("view \"My listings - page 1\"") && mine.contains("Click to manage this listing")
                    && mine.contains("15 RED_DYE x1 \"Cancel listing\""), mine);
            String confirm = server.run("click alice 15", "view alice");
            assertTrue(confirm.contains("view \"Confirm cancellation\""), confirm);
            assertTrue(server.run("click alice 11").contains("Listing cancelled. Collect your item"));
            assertEquals("CANCELLED", server.query("SELECT state FROM listings WHERE id=?", listing));
            // Cancelling returns the item as a PENDING delivery with the reason CANCELLED_LISTING.
            assertEquals("CANCELLED_LISTING", server.query("SELECT reason FROM deliveries WHERE listing_id=? AND state='PENDING'", listing));
            assertTrue(server.run("as alice market mine", "view alice").contains("You have no active listings"));
        }
    }

    @ParameterizedTest
    @EnumSource(Backend.class)
    void cancelByIdAndItsRefusals(Backend backend) throws Exception {
        try (TestServer server = TestServer.start(backend, dir)) {
            server.run("join alice", "join bob");
            String listing = sell(server, "alice", "DIAMOND 2", "3");
            assertTrue(server.run("as bob market cancel " + listing).contains("That listing is not yours"));
            assertTrue(server.run("as alice market cancel nope").contains("That is not a valid id"));
            assertTrue(server.run("as alice market cancel").contains("That is not a valid id"));
            assertTrue(server.run("as alice market cancel " + listing).contains("Listing cancelled"));
            // The second cancel reports the listing as unavailable, and the delivery count staying
            // at 1 shows it created no second delivery.
            assertTrue(server.run("as alice market cancel " + listing).contains("no longer available"));
            assertEquals("1", server.query("SELECT COUNT(*) FROM deliveries WHERE listing_id=?", listing));
        }
    }

    @ParameterizedTest
    @EnumSource(Backend.class)
    void claimsViewHandsOutItemsAndMoneyAndKeepsWhatDoesNotFit(Backend backend) throws Exception {
        try (TestServer server = TestServer.start(backend, dir)) {
            server.run("join alice", "join bob", "money bob 50");
            sell(server, "alice", "DIAMOND 5", "12.5");
            buyFirst(server, "bob");
            // Slot 51 opens the claims mailbox, where the seller's payout appears at slot 22.
            String payout = server.run("as alice market", "click alice 51", "view alice");
            assertTrue(payout.contains("22 GOLD_INGOT x1 \"Sale earnings: 12.5\""), payout);
            String paid = server.run("click alice 22", "balance alice", "view alice");
            assertTrue(paid.contains("Earnings added to your balance") && paid.contains("alice balance $12.50")
                    && paid.contains("Nothing to claim"), paid);

            // Filling the buyer's inventory with stone leaves no room, so claiming the diamonds
            // fails and the delivery stays PENDING.
            server.run("fill bob STONE");
            String full = server.run("as bob market", "click bob 51", "view bob", "click bob 22");
            assertTrue(full.contains("22 DIAMOND x5 | Quantity: 5 | You bought this item"), full);
            assertTrue(full.contains("Your inventory is full"), full);
            assertEquals("PENDING", server.query("SELECT state FROM deliveries WHERE recipient_uuid=?", TestServer.id("bob").toString()));
            // Emptying the hand frees one slot, which is enough for the five diamonds to be
            // claimed.
            server.run("hold bob AIR 0");
            String claimed = server.run("as bob market", "click bob 51", "click bob 22", "inv bob");
            assertTrue(claimed.contains("Item claimed") && claimed.contains("hand DIAMOND x5"), claimed);
        }
    }

    @ParameterizedTest
    @EnumSource(Backend.class)
    void claimInChatTakesEverythingPending(Backend backend) throws Exception {
        try (TestServer server = TestServer.start(backend, dir)) {
            server.run("join alice", "join bob", "money bob 50");
            assertTrue(server.run("as alice market claim").contains("You have nothing to claim"));
            sell(server, "alice", "DIAMOND 5", "12.5");
            String cancelled = sell(server, "alice", "STONE 3", "1");
            server.run("as alice market cancel " + cancelled);
            buyFirst(server, "bob");
            // A single chat claim takes every pending delivery and payout, here the returned stone
            // and the 12.5 from the sale.
            String out = server.run("as alice market claim", "inv alice", "balance alice");
            assertTrue(out.contains("Item claimed") && out.contains("You received 12.5 from a sale")
                    && out.contains("hand STONE x3") && out.contains("$12.50"), out);
            assertTrue(server.run("as bob market claim", "inv bob").contains("hand DIAMOND x5"));
            // After everything is claimed, a second claim finds nothing.
            assertTrue(server.run("as alice market claim").contains("You have nothing to claim"));
        }
    }
}
