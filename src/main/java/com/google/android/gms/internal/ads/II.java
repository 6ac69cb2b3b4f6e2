/*
 * Casts each value given to a() to Fk and calls its P0 with the stored Aq.
 */
package com.google.android.gms.internal.ads;

public final class II implements pH {
    public final Aq a;

    public II(Aq target) {
        this.a = target;
    }

    @Override
    public final void a(Object obj) {
        Fk action = (Fk) obj;
        action.P0(a);
    }
}
