package com.garrotro.bonjovi;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service: it puts a plain placeholder banner in a screen's ad layout and
 * shows no ads.
 */
public final class AdHelper {

    private static TextView banner;

    /** Puts the placeholder banner in the layout. */
    public static void loadAd(Activity activity, LinearLayout layout) {
        if (layout == null)
            return;
        banner = new TextView(activity);
        banner.setText(R.string.ad_placeholder);
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.DKGRAY);
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
        banner.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                banner = (TextView) v;
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (banner == v)
                    banner = null;
            }
        });
        layout.removeAllViews();
        layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** Shows the banner again, as a new ad would be. */
    public static void refresh() {
        if (banner != null)
            banner.setText(R.string.ad_placeholder);
    }
}
