package io.lorrelin.community.application;

/** Counts of interrupted operations handled by a recovery pass. */
public record RecoveryReport(
        int releasedReservations,
        int finalizedTransactions,
        int ambiguousTransactions,
        int ambiguousDeliveries,
        int ambiguousPayouts,
        int ambiguousCreatingListings) {}
