package com.galnevex.btsfakelovemv;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. It loads no ads: the ad layout stays empty and hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void init(Context context) {
    }

    /** No ad is served, so the layout that would hold it is hidden. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(android.view.View.GONE);
        }
    }

    public static void refresh() {
    }
}
