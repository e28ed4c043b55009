// Stand-in for the ad service (not part of this build): shows no ad.
package com.solvalix.com;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper
{
    private AdHelper()
    {
    }

    // The ad space stays empty and hidden.
    static void loadInto(Activity activity, LinearLayout adLayout)
    {
        if (adLayout != null)
        {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    static void resume()
    {
    }
}
