package io.lorrelin.community.application;

/**
 * Two-way answer on whether a listing's item ended up escrowed.
 */
public enum ListingResolution {
    ESCROWED,
    NOT_ESCROWED
}
