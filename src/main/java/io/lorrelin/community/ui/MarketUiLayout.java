/*
 * Fixes the slot numbers of the six-row, 54-slot market screens. It also validates the configured
 * page size and arranges partial pages so their items sit centred in the four middle rows.
 */
package io.lorrelin.community.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

public final class MarketUiLayout {
    public static final int INVENTORY_SIZE = 54;
    public static final int LISTINGS_PER_PAGE = 36;
    /**
     * Rows 1 to 4 of the chest, slots 9 to 44: the top row holds the header controls and the
     * bottom row holds navigation.
     */
    public static final List<Integer> LISTING_SLOTS = IntStream.rangeClosed(9, 44).boxed().toList();

    public static final int BRAND_SLOT = 0;
    public static final int SEARCH_SLOT = 1;
    public static final int SORT_SLOT = 4;
    public static final int FILTER_SLOT = 7;
    public static final int RESULTS_SLOT = 8;

    public static final int PREVIOUS_SLOT = 45;
    public static final int BALANCE_SLOT = 46;
    public static final int MY_LISTINGS_SLOT = 47;
    public static final int PAGE_SLOT = 49;
    public static final int HOME_SLOT = 50;
    public static final int CLAIMS_SLOT = 51;
    public static final int CLOSE_SLOT = 52;
    public static final int NEXT_SLOT = 53;

    /**
     * The details and confirmation numbers overlap the listing range; they belong to different
     * screens and the listener picks the screen by session mode.
     */
    public static final int DETAILS_PRICE_SLOT = 11;
    public static final int DETAILS_SELLER_SLOT = 12;
    public static final int DETAILS_PREVIEW_SLOT = 13;
    public static final int DETAILS_EXPIRY_SLOT = 14;
    public static final int DETAILS_ACTION_SLOT = 15;
    public static final int DETAILS_BACK_SLOT = 18;
    public static final int DETAILS_TRUST_SLOT = 22;

    public static final int CONFIRM_ACTION_SLOT = 11;
    public static final int CONFIRM_PREVIEW_SLOT = 13;
    public static final int CONFIRM_BACK_SLOT = 15;
    public static final int CONFIRM_TRUST_SLOT = 22;

    private MarketUiLayout() { }

    public static boolean isContentSlot(int slot) {
        return slot >= 9 && slot <= 44;
    }

    public static int pageSize(int configuredPageSize) {
        if (configuredPageSize < 9 || configuredPageSize > 45 || configuredPageSize % 9 != 0) {
            throw new IllegalArgumentException("configuredPageSize must be 9..45 and divisible by 9");
        }
        // Any multiple of 9 up to 45 is accepted, but only 36 listing slots exist, so 45 is cut
        // down to 36.
        return Math.min(configuredPageSize, LISTINGS_PER_PAGE);
    }

    /** Centres a partial page within the 36 listing slots, keeping the items in order. */
    public static List<Integer> presentationSlots(int itemCount) {
        if (itemCount < 0 || itemCount > LISTINGS_PER_PAGE) {
            throw new IllegalArgumentException("itemCount must be between 0 and " + LISTINGS_PER_PAGE);
        }
        if (itemCount == 0) return List.of();
        if (itemCount == 1) return List.of(22);
        if (itemCount == 2) return List.of(21, 23);
        if (itemCount == 3) return List.of(20, 22, 24);
        if (itemCount == 4) return List.of(19, 21, 23, 25);
        // A full page uses every listing slot directly; counts from 5 to 35 fall through to the
        // row layout below.
        if (itemCount == LISTINGS_PER_PAGE) return LISTING_SLOTS;

        // Counts are split into rows of up to nine, which are centred within the four rows and
        // then within each row. For 11 items: rows = 2, firstRow = 1, base = 5 with remainder 1,
        // so row 0 holds 6 items at slots 19 to 24 and row 1 holds 5 at slots 29 to 33.
        int rows = (itemCount + 8) / 9;
        int firstRow = (4 - rows) / 2;
        int basePerRow = itemCount / rows;
        int remainder = itemCount % rows;
        ArrayList<Integer> slots = new ArrayList<>(itemCount);
        for (int row = 0; row < rows; row++) {
            int inRow = basePerRow + (row < remainder ? 1 : 0);
            // An even count sits one column left of centre, since (9 - 6) / 2 = 1 leaves two empty
            // columns on the right.
            int firstColumn = (9 - inRow) / 2;
            int rowStart = 9 + (firstRow + row) * 9;
            for (int column = 0; column < inRow; column++) {
                slots.add(rowStart + firstColumn + column);
            }
        }
        return List.copyOf(slots);
    }
}
