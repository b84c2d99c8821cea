// Stand-in for Google Mobile Ads' AdSize, which no registry here serves: the banner's height in dp.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * The real BANNER is 320 by 50 dp; this stub keeps no width.
     */
    public static final AdSize BANNER = new AdSize(50);

    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
