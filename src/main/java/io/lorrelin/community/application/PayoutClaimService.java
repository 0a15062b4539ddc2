/*
 * Pays a pending sale payout to its recipient: acquire it in the store, deposit its amount through
 * the economy port, then complete it, release it, or mark it ambiguous. A deposit that throws, or
 * one that succeeds but cannot be completed durably, leaves the payout ambiguous rather than
 * released, because money may already have moved.
 */
package io.lorrelin.community.application;

import io.lorrelin.community.domain.Payout;
import io.lorrelin.community.economy.EconomyPort;
import io.lorrelin.community.economy.EconomyResult;

import java.time.Clock;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class PayoutClaimService {

    private final MarketStore store;
    private final EconomyPort economy;
    private final Clock clock;

    public PayoutClaimService(MarketStore store, EconomyPort economy, Clock clock) {
        this.store = Objects.requireNonNull(store, "store");
        this.economy = Objects.requireNonNull(economy, "economy");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public ClaimResult claim(UUID recipientId, UUID payoutId) {
        // Empty means the payout is not pending for this recipient, and nothing is deposited.
        Optional<Payout> acquired = this.store.acquirePayout(payoutId, recipientId, this.clock.instant());
        if (acquired.isEmpty()) {
            return ClaimResult.of(ClaimStatus.NOT_AVAILABLE, payoutId, "payout is not pending");
        }

        EconomyResult result;
        try {
            result = this.economy.deposit(recipientId, acquired.get().amount());
        } catch (RuntimeException exception) {
            this.store.markPayoutAmbiguous(
                payoutId, "economy exception: " + safeMessage(exception), this.clock.instant()
            );
            return ClaimResult.of(ClaimStatus.AMBIGUOUS, payoutId, "economy result is uncertain");
        }

        // Only a successful deposit attempts completion; a completion that returns false becomes
        // AMBIGUOUS.
        if (result.successful()) {
            if (this.store.completePayout(payoutId, recipientId, this.clock.instant())) {
                return ClaimResult.of(ClaimStatus.SUCCESS, payoutId, "");
            }
            this.store.markPayoutAmbiguous(
                payoutId, "deposit succeeded but durable completion failed", this.clock.instant()
            );
            return ClaimResult.of(
                ClaimStatus.AMBIGUOUS,
                payoutId,
                "deposit succeeded but completion is uncertain"
            );
        }

        // A declined deposit moved no money, so the payout is released and the provider's message
        // becomes the detail; ClaimResult.of turns a null message into empty text.
        this.store.releasePayout(payoutId, recipientId, this.clock.instant());
        return ClaimResult.of(ClaimStatus.EXTERNAL_FAILURE, payoutId, result.message());
    }

    private static String safeMessage(Throwable throwable) {
        return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }
}
