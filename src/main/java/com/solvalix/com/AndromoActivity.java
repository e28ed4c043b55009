package com.solvalix.com;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's activities: it lays out the subclass's content and names it in the
 * action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    public static class ThemeHelper
    {
        /**
         * Whether the device can show the named theme; the material theme needs Android 5.0.
         */
        public boolean isSupported(Context context, String themeName)
        {
            // Any other name, including null, returns false; the context is not used.
            return "material".equals(themeName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate runs first, so the subclass's layout is set after the base activity's
        // setup.
        super.onCreate(savedInstanceState);
        setContentView();
    }

    /**
     * Sets the subclass's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
        // The activity title is always set; the action bar's title only when the toolbar is
        // enabled and an action bar exists.
        if (isToolbarEnabled() && getActionBar() != null)
            getActionBar().setTitle(titleResId);
    }

    /**
     * inflater and hasSearch are ignored; the result is the base activity's answer for menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Does nothing here; subclasses override it.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Does nothing here; subclasses override it.
     */
    protected void onToolbarSwatchReady(int defaultColor, int darkVibrantColor)
    {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
