package io.lorrelin.community.application;

/**
 * Two-way answer about an external step: finished, or to try again.
 */
public enum ExternalResolution {
    COMPLETED,
    RETRY
}
