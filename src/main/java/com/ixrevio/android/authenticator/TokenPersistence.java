/*
 * Stores a single Token in app-private shared preferences under one key: save writes its string
 * form, replacing any earlier one, get rebuilds it through the Token constructor, and delete
 * removes the entry.
 */
package com.ixrevio.android.authenticator;

import android.content.Context;
import android.content.SharedPreferences;

public class TokenPersistence {

    private static final String PREFS_TOKENS = "tokens";
    private static final String KEY_OTP = "otpKey";

    private final SharedPreferences prefs;

    public TokenPersistence(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_TOKENS, Context.MODE_PRIVATE);
    }

    public Token get() {
        String token = prefs.getString(KEY_OTP, null);
        if (token == null) {
            return null;
        }
        try {
            // A stored string that Token rejects also yields null, so callers cannot tell a
            // corrupt entry from no saved token.
            return new Token(token);
        } catch (Token.TokenUriInvalidException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void delete() {
        prefs.edit().remove(KEY_OTP).apply();
    }

    public void save(Token token) {
        prefs.edit().putString(KEY_OTP, token.toString()).apply();
    }
}
