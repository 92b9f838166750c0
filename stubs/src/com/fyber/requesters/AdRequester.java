// Part of the stand-in for the Fyber SDK's requesters: there is no ad server, so a request ends
// as "no fill", or as an error before Fyber is started.
package com.fyber.requesters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;

abstract class AdRequester {

    private final RequestCallback callback;
    private final AdFormat adFormat;

    AdRequester(RequestCallback callback, AdFormat adFormat) {
        this.callback = callback;
        this.adFormat = adFormat;
    }

    /** The answer reaches the callback on the main thread. */
    public void request(Context context) {
        final boolean started = Fyber.isStarted();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (started) {
                    callback.onAdNotAvailable(adFormat);
                } else {
                    callback.onRequestError(new RequestError("Fyber has not been started"));
                }
            }
        });
    }
}
