/*
 * Hands the system a new Authenticator's binder on each bind, so account requests reach the
 * authenticator below.
 */
package com.ixrevio.android.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticationService extends Service {

    /**
     * Returns the binder of the account authenticator.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Authenticator authenticator = new Authenticator(this);
        return authenticator.getIBinder();
    }
}
