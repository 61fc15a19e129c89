// Stand-in for the ad service's state (not rebuilt here): as an unpaid install it answers that
// ads are on. It does no real service work.
package common.lib.core.util;

import android.content.Context;

public class AdManager {
    private static final AdManager instance = new AdManager();

    public static AdManager getInstance() {
        return instance;
    }

    /**
     * 0 or -1 would hide the ad area; 1 means ads are on (unpaid).
     */
    public int getAdState(Context context) {
        return 1;
    }
}
