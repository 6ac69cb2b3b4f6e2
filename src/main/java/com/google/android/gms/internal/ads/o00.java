/*
 * Factory that builds a new n00 each time c() is called, reading one value from each of its nine
 * providers.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class o00 implements mC0 {
    private final DC0 a;
    private final DC0 b;
    private final DC0 c;
    private final DC0 d;
    private final DC0 e;
    private final DC0 f;
    private final DC0 g;
    private final DC0 h;
    private final DC0 i;

    public o00(DC0 contextProvider, DC0 settingsProvider, DC0 stringProvider, DC0 statsProvider, DC0 configProvider, DC0 timingProvider, DC0 sourceProvider, DC0 messageProvider, DC0 signalProvider) {
        this.a = contextProvider;
        this.b = settingsProvider;
        this.c = stringProvider;
        this.d = statsProvider;
        this.e = configProvider;
        this.f = timingProvider;
        this.g = sourceProvider;
        this.h = messageProvider;
        this.i = signalProvider;
    }

    @Override
    public final Object c() {
        // Providers are read in field order a through i, each once per call, and each result is
        // cast to the type n00 expects; a mismatched value throws ClassCastException.
        Object contextObj = a.c();
        Context ctx = (Context) contextObj;
        Object settingsObj = b.c();
        Q0.S1_2 cfg = (Q0.S1_2) settingsObj;
        Object locationObj = c.c();
        String loc = (String) locationObj;
        Object statsObj = d.c();
        w80 stats = (w80) statsObj;
        Object configObj = e.c();
        f00 config = (f00) configObj;
        Object timingObj = f.c();
        X80 timing = (X80) timingObj;
        // Provider g is the exception: it is cast to pw itself and read through a() rather than
        // c(), so g must be a pw or the cast fails.
        U0.a_2 src = ((pw) g).a();
        Object msgObj = h.c();
        eb msg = (eb) msgObj;
        Object sigObj = i.c();
        IP sig = (IP) sigObj;
        // No instance is cached, so every call yields a separate n00.
        n00 factory = new n00(ctx, cfg, loc, stats, config, timing, src, msg, sig);
        return factory;
    }
}
