/*
 * Broadcast receiver base that re-declares onReceive abstract, so each concrete subclass must
 * implement it.
 */
package com.ixrevio.android.content.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class SyncCompleteListener extends BroadcastReceiver {
    @Override
    public abstract void onReceive(Context context, Intent intent);
}
