// Stand-in for the ad service's listener (not rebuilt here): a() closed, c() left app,
// d() loaded, e() opened, a(int) failed to load. It does no real service work.
package com.google.android.gms.ads;

public class AdListener {
    public void a() {
    }

    public void c() {
    }

    public void d() {
    }

    public void e() {
    }

    public void a(int errorCode) {
    }
}
