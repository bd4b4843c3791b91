/*
 * Stand-in for the ad network's ad states. With no ad network no ad ever becomes READY.
 */
package com.jaldarel.ceramah.tentang.kematian;

public final class AdState {

    public static final int LOADING = 0;
    public static final int READY = 1;
    public static final int SHOWN = 2;
    public static final int DISMISSED = 3;

    private AdState() {
    }
}
