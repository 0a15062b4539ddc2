/*
 * Unchecked failure PaperSchedulerBridge raises when a player is offline or their entity is
 * retired.
 */
package io.lorrelin.community.platform;

public final class PlayerUnavailableException extends RuntimeException {
    public PlayerUnavailableException(String message) {
        super(message);
    }
}
