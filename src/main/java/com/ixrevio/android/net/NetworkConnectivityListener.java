package com.ixrevio.android.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Listens for connectivity broadcasts between startListening and stopListening and, on each one,
 * sends every registered handler the message code it was registered with. The message carries
 * nothing else: handlers look the network state up themselves (NetUtils).
 */
public class NetworkConnectivityListener {

    private final Map<Handler, Integer> handlers = new HashMap<>();
    private boolean listening = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }
            for (Map.Entry<Handler, Integer> entry : handlers.entrySet()) {
                Handler handler = entry.getKey();
                handler.sendMessage(Message.obtain(handler, entry.getValue()));
            }
        }
    };

    public void registerHandler(Handler target, int what) {
        handlers.put(target, what);
    }

    public void unregisterHandler(Handler target) {
        handlers.remove(target);
    }

    /**
     * The connectivity broadcast is sticky, so the handlers also get one message right away with
     * the current state. A second call while listening does nothing.
     */
    public void startListening(Context context) {
        if (!listening) {
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            listening = true;
        }
    }

    /**
     * Pass the same context that startListening was given.
     */
    public void stopListening(Context context) {
        if (listening) {
            context.unregisterReceiver(receiver);
            listening = false;
        }
    }
}
