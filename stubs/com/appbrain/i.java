// Stand-in for the ad service, which is not served: it takes the calls that MainActivity2 makes
// and shows no ads.
package com.appbrain;

import android.app.Activity;
import android.content.Context;

public final class i {

    private static final i instance = new i();

    public static i b() {
        return instance;
    }

    public void a(b_2 option) {
    }

    public void a(Activity activity) {
    }

    public void a(Context context) {
    }

    /** No ad is shown, so the back key is never taken. */
    public boolean b(Activity activity) {
        return false;
    }
}
