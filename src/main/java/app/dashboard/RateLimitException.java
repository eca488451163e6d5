package app.dashboard;

/**
 * Thrown when GitHub's anonymous rate limit has been spent. Carries the time at which the
 * limit is available again.
 */
public final class RateLimitException extends RuntimeException {

    /**
     * Raw value, also printed unformatted in the message.
     */
    private final long resetAt;

    /**
     * Unchecked, so methods that throw it need not declare it.
     */
    public RateLimitException(long resetAt) {
        super("GitHub's anonymous rate limit is spent until " + resetAt + ".");
        this.resetAt = resetAt;
    }

    /** Time until which the rate limit is spent. */
    public final long getResetAt() {
        return resetAt;
    }
}
