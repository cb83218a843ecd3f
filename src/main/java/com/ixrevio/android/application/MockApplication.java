/*
 * Minimal application class that initialises the contract, content provider and account layer in
 * the same order as the main application, and points the network client at a local port.
 */
package com.ixrevio.android.application;

import android.app.Application;

import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.content.ELabContentProvider;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.net.NetworkClient;

public class MockApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Init contract
        ELabContract.init(this);
        ELabContentProvider.init(this);

        // Init Accounts
        ELabAccount.init(this);

        // Init Network Client
        NetworkClient.init("http://localhost:8462");
    }
}
