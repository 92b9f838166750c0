// Stand-in for the Facebook SDK's com.facebook.GraphRequestBatch.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GraphRequestBatch {

    public interface Callback {
        void onBatchCompleted(GraphRequestBatch batch);
    }

    private final List<GraphRequest> requests;
    private final List<Callback> callbacks = new ArrayList<Callback>();

    public GraphRequestBatch(GraphRequest... requests) {
        this.requests = new ArrayList<GraphRequest>(Arrays.asList(requests));
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    /** Each request's callback, then the batch's, run later on the main thread. */
    public void executeAsync() {
        Handler main = new Handler(Looper.getMainLooper());
        for (GraphRequest request : requests) {
            // The request is answered here on the calling thread and only its callback is posted,
            // whereas the SDK runs the whole batch in the background.
            main.post(request.execute());
        }
        final List<Callback> batchCallbacks = new ArrayList<Callback>(callbacks);
        main.post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : batchCallbacks) {
                    callback.onBatchCompleted(GraphRequestBatch.this);
                }
            }
        });
    }
}
