/*
 * When a() is called, records the time elapsed since the start stored in the Ul, logs it, and
 * schedules the follow-up call on a handler.
 */
package com.google.android.gms.internal.ads;

import android.os.Handler;

import java.util.ArrayList;

public final class Il implements Nv {
    public final Ul a;

    public Il(Ul engineLoadState) {
        this.a = engineLoadState;
    }

    @Override
    public final void a() {
        // Latency is the current time minus Ul.c, appended to the shared list b.
        long now = P0.u_2.b().a();
        Ul engineLoadState = this.a;
        long startTime = engineLoadState.c;
        ArrayList list = engineLoadState.b;
        Long latency = Long.valueOf(now - startTime);
        list.add(latency);
        // This logs the list's first entry, which equals the value just added only if the list was
        // empty before.
        T0.w0_2.k("LoadNewJavascriptEngine(onEngLoaded) latency is " + list.get(0) + " ms.");
        Handler handler = T0.N0_2.l;
        lm engine = engineLoadState.a;
        km engineHolder = engineLoadState.d;
        Fl callback = engineLoadState.e;
        // The follow-up runs after a delay read from a flag.
        handler.postDelayed(() -> engine.i(engineHolder, callback, list, startTime), ((Integer) Q0.y_2.c().a(Lg.c)).intValue());
    }
}
