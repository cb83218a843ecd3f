package com.ixrevio.android.authenticator;

import android.net.Uri;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A one-time password token read from an otpauth URI, for example
 * otpauth://totp/Lab:jane@example.org?secret=JBSWY3DPEHPK3PXP&digits=6&period=30.
 * The type is totp (RFC 6238, codes change every period seconds) or hotp (RFC 4226, each code
 * uses the counter, which then goes up by one). The secret is base32; algorithm (SHA1, the
 * default, SHA256 or SHA512), digits (6 to 8, default 6), period (seconds, default 30) and
 * counter (default 0) are optional. toString gives the URI back with the current counter, which is
 * what TokenPersistence stores.
 */
public class Token {

    public static class TokenUriInvalidException extends Exception {
        TokenUriInvalidException(String message) {
            super(message);
        }
    }

    private enum TokenType {
        HOTP, TOTP
    }

    private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private final TokenType type;
    private final String label;
    private final String issuer;
    private final String secret;
    private final byte[] key;
    private final String algorithm;
    private final int digits;
    private final int period;
    private long counter;

    public Token(String uri) throws TokenUriInvalidException {
        Uri u = Uri.parse(uri);
        if (!"otpauth".equalsIgnoreCase(u.getScheme())) {
            throw new TokenUriInvalidException("Not an otpauth URI");
        }
        String authority = u.getAuthority();
        if ("totp".equalsIgnoreCase(authority)) {
            type = TokenType.TOTP;
        } else if ("hotp".equalsIgnoreCase(authority)) {
            type = TokenType.HOTP;
        } else {
            throw new TokenUriInvalidException("Unknown token type: " + authority);
        }

        String path = u.getPath();
        label = path == null ? "" : path.replaceFirst("^/", "");
        issuer = u.getQueryParameter("issuer");

        secret = u.getQueryParameter("secret");
        key = decodeBase32(secret);

        String algorithmParam = u.getQueryParameter("algorithm");
        algorithm = algorithmParam == null ? "SHA1" : algorithmParam.toUpperCase(Locale.US);
        if (!algorithm.equals("SHA1") && !algorithm.equals("SHA256") && !algorithm.equals("SHA512")) {
            throw new TokenUriInvalidException("Unknown algorithm: " + algorithmParam);
        }

        try {
            digits = Integer.parseInt(queryParameter(u, "digits", "6"));
            period = Integer.parseInt(queryParameter(u, "period", "30"));
            counter = Long.parseLong(queryParameter(u, "counter", "0"));
        } catch (NumberFormatException e) {
            throw new TokenUriInvalidException("Invalid number in token URI");
        }
        if (digits < 6 || digits > 8) {
            throw new TokenUriInvalidException("Digits must be 6 to 8: " + digits);
        }
        if (period < 1) {
            throw new TokenUriInvalidException("Period must be positive: " + period);
        }
    }

    private static String queryParameter(Uri uri, String name, String defaultValue) {
        String value = uri.getQueryParameter(name);
        return value == null ? defaultValue : value;
    }

    /**
     * Upper or lower case, with or without "=" padding. Anything else outside the base32 alphabet,
     * or no secret at all, makes the URI invalid.
     */
    private static byte[] decodeBase32(String text) throws TokenUriInvalidException {
        if (text == null) {
            throw new TokenUriInvalidException("Missing secret");
        }
        String chars = text.toUpperCase(Locale.US).replaceFirst("=+$", "");
        if (chars.isEmpty()) {
            throw new TokenUriInvalidException("Empty secret");
        }
        ByteBuffer bytes = ByteBuffer.allocate(chars.length() * 5 / 8);
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < chars.length(); i++) {
            int value = BASE32_ALPHABET.indexOf(chars.charAt(i));
            if (value < 0) {
                throw new TokenUriInvalidException("Secret is not base32");
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                bytes.put((byte) (buffer >> bits));
            }
        }
        return bytes.array();
    }

    /**
     * The code for now: a TOTP code valid until its period ends, or the HOTP code for the current
     * counter, which then moves on (save the token afterwards to keep the counter).
     */
    public TokenCode generateCodes() {
        return generateCodes(System.currentTimeMillis());
    }

    TokenCode generateCodes(long nowMillis) {
        if (type == TokenType.HOTP) {
            return new TokenCode(code(counter++), nowMillis, Long.MAX_VALUE);
        }
        long periodMillis = period * 1000L;
        long step = nowMillis / periodMillis;
        return new TokenCode(code(step), step * periodMillis, (step + 1) * periodMillis);
    }

    /**
     * RFC 4226: HMAC of the 8-byte big-endian moving factor, dynamic truncation, the last digits
     * decimal digits with leading zeros.
     */
    private String code(long movingFactor) {
        byte[] hash;
        try {
            Mac mac = Mac.getInstance("Hmac" + algorithm);
            mac.init(new SecretKeySpec(key, "Hmac" + algorithm));
            hash = mac.doFinal(ByteBuffer.allocate(8).putLong(movingFactor).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Hmac" + algorithm + " unavailable", e);
        }
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24)
                | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);
        int modulo = 1;
        for (int i = 0; i < digits; i++) {
            modulo *= 10;
        }
        return String.format(Locale.US, "%0" + digits + "d", binary % modulo);
    }

    /**
     * The otpauth URI of this token, with the counter as it is now; new Token(toString()) gives
     * the same token back.
     */
    @Override
    public String toString() {
        Uri.Builder builder = new Uri.Builder()
                .scheme("otpauth")
                .authority(type.name().toLowerCase(Locale.US))
                .path(label)
                .appendQueryParameter("secret", secret)
                .appendQueryParameter("algorithm", algorithm)
                .appendQueryParameter("digits", String.valueOf(digits));
        if (type == TokenType.HOTP) {
            builder.appendQueryParameter("counter", String.valueOf(counter));
        } else {
            builder.appendQueryParameter("period", String.valueOf(period));
        }
        if (issuer != null) {
            builder.appendQueryParameter("issuer", issuer);
        }
        return builder.build().toString();
    }
}
