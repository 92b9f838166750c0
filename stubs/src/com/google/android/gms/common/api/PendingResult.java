// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * A call's result. The stand-ins compute it when the call is made; the callback gets it
 * later on the main thread, as Play services delivers results.
 */
public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
