package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;

/** Stand-in for Firebase Performance's FirebasePerfOkHttpClient: no tracing, the call is simply enqueued. */
public final class FirebasePerfOkHttpClient {
    private FirebasePerfOkHttpClient() {
    }

    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }
}
