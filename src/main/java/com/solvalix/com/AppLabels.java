package com.solvalix.com;

import android.content.Context;

final class AppLabels
{
    /**
     * The label that names the app to others, for example in shared text. Every activity of this
     * app shares the application's label, so the activity index does not change it.
     */
    static String getAppLabel(Context context, int activityIndex)
    {
        // loadLabel falls back to the package name when the app has no label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
