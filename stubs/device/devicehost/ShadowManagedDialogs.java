// Stands in for the managed dialogs of a device's Activity. Robolectric 4.18.1's ShadowActivity
// keeps its own dialog map: showDialog calls onPrepareDialog only when it creates the dialog,
// removeDialog leaves the dialog on screen, and the dialogs are not saved and restored across a
// configuration change. This shadow hands showDialog and removeDialog to the framework's own
// Activity code.
package devicehost;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity
{
    @RealObject
    private Activity activity;

    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args)
    {
        return reflector(ActivityDialogs.class, activity).showDialog(id, args);
    }

    @Override
    @Implementation
    protected void removeDialog(int id)
    {
        reflector(ActivityDialogs.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ActivityDialogs
    {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
