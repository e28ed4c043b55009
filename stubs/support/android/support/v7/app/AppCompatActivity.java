// Stand-in for the Android support library's AppCompatActivity (not served by the reachable
// registries): the framework's Activity, with the custom non-configuration instance hook.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity
{
    @Override
    public final Object onRetainNonConfigurationInstance()
    {
        // The support library wraps this value with its fragment state; here the framework gets it
        // as it is.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        return null;
    }
}
