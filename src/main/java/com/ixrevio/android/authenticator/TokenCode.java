package com.ixrevio.android.authenticator;

/**
 * One generated code and the time it is valid for: from start until just before until (epoch
 * milliseconds). An HOTP code has no end.
 */
public class TokenCode {

    private final String code;
    private final long start;
    private final long until;

    TokenCode(String code, long start, long until) {
        this.code = code;
        this.start = start;
        this.until = until;
    }

    /**
     * Null once the code has expired (or before it is valid, if the clock went back): then new
     * codes are due.
     */
    public String getCurrentCode() {
        return getCode(System.currentTimeMillis());
    }

    String getCode(long nowMillis) {
        return nowMillis >= start && nowMillis < until ? code : null;
    }

    /**
     * How much of the code's validity has passed, 0 to 100; always 0 for an HOTP code.
     */
    public int getCurrentProgress() {
        long now = System.currentTimeMillis();
        if (until == Long.MAX_VALUE || now < start) {
            return 0;
        }
        if (now >= until) {
            return 100;
        }
        return (int) ((now - start) * 100 / (until - start));
    }
}
