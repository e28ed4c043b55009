// Stands in for launching the app on a device: starts the stand-in stream server, makes the device
// (DeviceHost), launches the manifest's MAIN/LAUNCHER activity under Robolectric, lets start-up
// finish, prints what the screen shows and writes a screenshot to target/start.png.
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package devicehost;

import static org.junit.Assert.assertNotNull;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        StreamServer.startShared();
        Application app = RuntimeEnvironment.getApplication();
        DeviceHost.install(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        DeviceHost.settle();

        ActionBar actionBar = activity.getActionBar();
        System.out.println("Activity: " + cls.getName());
        System.out.println("Action bar title: " + (actionBar != null ? actionBar.getTitle() : activity.getTitle()));
        print(activity.getWindow().getDecorView(), 0);

        File png = new File("target/start.png");
        screenshot(activity.getWindow().getDecorView(), png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    // Visible texts, and every control with its visibility, indented by depth.
    private static void print(View view, int depth)
    {
        String indent = "  ".repeat(depth);
        if (view instanceof ImageButton || view instanceof ProgressBar)
            System.out.println(indent + view.getClass().getSimpleName() + " " + idName(view) + " " + visibility(view)
                    + (view instanceof ProgressBar bar && view.isShown() ? " " + bar.getProgress() + "/" + bar.getMax() : ""));
        else if (view instanceof TextView text && view.isShown() && text.getText().length() > 0)
            System.out.println(indent + "TextView " + idName(view) + ": " + text.getText());
        if (view instanceof ViewGroup group)
        {
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i), depth + 1);
        }
    }

    private static String idName(View view)
    {
        if (view.getId() == View.NO_ID)
            return "(no id)";
        try
        {
            return view.getResources().getResourceEntryName(view.getId());
        }
        catch (Resources.NotFoundException e)
        {
            return "#" + Integer.toHexString(view.getId());   // an id made at run time
        }
    }

    private static String visibility(View view)
    {
        if (view.isShown())
            return "shown";
        return view.getVisibility() == View.GONE ? "gone" : view.getVisibility() == View.INVISIBLE ? "invisible" : "hidden by parent";
    }

    private static void screenshot(View decor, File file) throws Exception
    {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
