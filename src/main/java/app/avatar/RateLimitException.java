package app.avatar;

/** GitHub's anonymous quota is spent. */
public final class RateLimitException extends RuntimeException {
  private final long resetTime;

  public RateLimitException(long resetTime) {
    // The reset time is shown as given, without formatting or unit conversion.
    super("GitHub's anonymous rate limit is spent until " + resetTime + '.');
    this.resetTime = resetTime;
  }

  /** When the rate limit is lifted again. */
  public long getResetTime() {
    return resetTime;
  }
}
