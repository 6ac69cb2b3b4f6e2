/*
 * Holds three values, stored once by the constructor in private final fields.
 */
package com.google.android.gms.internal.ads;

public final class ll {
    private final O0.a_2 a;
    private final String b;
    private final int c;

    public ll(O0.a_2 format, String tag, int count) {
        this.a = format;
        this.b = tag;
        this.c = count;
    }
}
