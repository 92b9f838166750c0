// Stand-in for Google Play services' com.google.android.gms.gcm.GcmListenerService: a Service
// that hands each start intent's extras to onMessageReceived off the main thread.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A push is delivered by starting the service with the message's keys as string extras; the
 * extra "from" names the sender and is taken out of the data (an absent sender is "").
 * Messages are handled one at a time on a background thread, then the start is stopped.
 */
public abstract class GcmListenerService extends Service {

    private ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        final Bundle data = extras == null ? new Bundle() : new Bundle(extras);
        String sender = data.getString("from");
        data.remove("from");
        final String from = sender == null ? "" : sender;
        synchronized (this) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        onMessageReceived(from, data);
                    } finally {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopSelf(startId);
                            }
                        });
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
        }
        super.onDestroy();
    }
}
