package com.ixrevio.android.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Token codes against the RFC test vectors, read from otpauth URIs. The secret is the RFC's ASCII
 * "12345678901234567890" in base32.
 */
public class TokenTest {
    private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    /** RFC 4226 Appendix D; the counter goes on from what toString stored, as TokenPersistence keeps it. */
    @Test
    public void hotpCodesFollowTheCounterAcrossSaves() throws Exception {
        String[] expected = {"755224", "287082", "359152", "969429", "338314",
                "254676", "287922", "162583", "399871", "520489"};
        Token token = new Token("otpauth://hotp/Lab:jane%40example.org?secret=" + SECRET + "&counter=0");
        for (String code : expected) {
            assertEquals(code, token.generateCodes().getCurrentCode());
            token = new Token(token.toString());
        }
    }

    /** RFC 6238 Appendix B, SHA1, 8 digits, 30 s period; a code is gone once its period ends. */
    @Test
    public void totpCodesMatchRfc6238AndExpireWithTheirPeriod() throws Exception {
        long[] seconds = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
        String[] expected = {"94287082", "07081804", "14050471", "89005924", "69279037", "65353130"};
        Token token = new Token("otpauth://totp/Lab?secret=" + SECRET + "&digits=8&period=30");
        for (int i = 0; i < seconds.length; i++) {
            long now = seconds[i] * 1000;
            assertEquals(expected[i], token.generateCodes(now).getCode(now));
        }
        TokenCode code = token.generateCodes(59_000L);
        assertNull(code.getCode(60_000L));
    }

    @Test
    public void invalidUrisAreRejected() {
        String[] invalid = {
                "https://totp/Lab?secret=" + SECRET,          // not otpauth
                "otpauth://motp/Lab?secret=" + SECRET,        // unknown type
                "otpauth://totp/Lab",                         // no secret
                "otpauth://totp/Lab?secret=GEZDG1BV",         // 1 is not base32
                "otpauth://totp/Lab?secret=" + SECRET + "&digits=x"};
        for (String uri : invalid) {
            try {
                new Token(uri);
                fail("accepted " + uri);
            } catch (Token.TokenUriInvalidException expected) {
            }
        }
    }
}
