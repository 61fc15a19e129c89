// Stand-in for the ad service's banner size (not rebuilt here); it does no real service work.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
