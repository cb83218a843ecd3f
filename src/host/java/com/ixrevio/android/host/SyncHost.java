package com.ixrevio.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.ixrevio.android.R;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.content.sync.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The system's part of a sync, which Robolectric only records: the last requested sync of the app's account
 * is run as the SyncManager runs it, through the app's sync service and its adapter's binder, with the
 * request's extras; this returns once the adapter reports it finished.
 */
public final class SyncHost {

    private SyncHost() {
    }

    /** Runs the sync last requested for the app's account, if one is pending; true if one ran. */
    public static boolean runRequestedSync(Context context) throws Exception {
        Account[] accounts = AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type));
        ShadowContentResolver.Status status = accounts.length == 0 ? null
                : ShadowContentResolver.getStatus(accounts[0], ELabContract.AUTHORITY);
        if (status == null || status.syncRequests == 0) {
            return false;
        }
        status.syncRequests = 0;
        CountDownLatch finished = new CountDownLatch(1);
        // each test's app is a fresh process: the service's adapter of an earlier one (a static) goes with it
        ReflectionHelpers.setStaticField(SyncService.class, "sSyncAdapter", null);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.setupService(SyncService.class)
                .onBind(new Intent("android.content.SyncAdapter")));
        // the adapter takes requests from the system's uid only, the SyncManager's
        int callingUid = Binder.getCallingUid();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, ELabContract.AUTHORITY, accounts[0], status.syncExtras == null ? new Bundle() : status.syncExtras);
        ShadowBinder.setCallingUid(callingUid);
        long end = System.currentTimeMillis() + 60_000;
        while (!finished.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return finished.getCount() == 0;
    }
}
