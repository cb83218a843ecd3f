package com.ixrevio.android.host;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.PeriodicSync;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The system's part of ContentResolver.getPeriodicSyncs: as on a device, the caller gets its own copy of the
 * account's periodic syncs (Robolectric hands out its live list), so it may remove them while going through it.
 */
@Implements(ContentResolver.class)
public class PeriodicSyncHost extends ShadowContentResolver {

    @Implementation
    protected static List<PeriodicSync> getPeriodicSyncs(Account account, String authority) {
        return new ArrayList<>(ShadowContentResolver.getPeriodicSyncs(account, authority));
    }
}
