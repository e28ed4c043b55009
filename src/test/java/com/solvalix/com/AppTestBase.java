/*
 * launch() builds Audio540448 from the package's launcher intent, runs it through Robolectric's
 * setup, and then lets DeviceHost settle, so any work the start posted has run before a test looks
 * at the screen or the services.
 */
package com.solvalix.com;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import devicehost.DeviceHost;

/**
 * Makes the device for each test and starts the app as the launcher does. Static state of the app
 * outlives a test in Robolectric's sandbox, so it is cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    protected Application app;

    @Before
    public void installDevice() throws Exception
    {
        // The statics are reset before DeviceHost.install, so this test sees no playlist, service
        // instance or cache maps left by an earlier one.
        app = RuntimeEnvironment.getApplication();
        clearStatic(AudioService.class, "playlist");
        clearStatic(AudioService.class, "instance");
        clearStatic(AudioCacheService.class, "cacheMapsByKey");
        Audio540448_PlaylistManager.setCurrentPlaylist(null);
        DeviceHost.install(app);
    }

    protected Intent launchIntent()
    {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    protected ActivityController<Audio540448> launch()
    {
        return launch(launchIntent());
    }

    protected ActivityController<Audio540448> launch(Intent intent)
    {
        // setup() runs create, start, postCreate, resume and visible in that order; settle then
        // runs what those steps queued.
        ActivityController<Audio540448> controller = Robolectric.buildActivity(Audio540448.class, intent).setup();
        DeviceHost.settle();
        return controller;
    }

    private static void clearStatic(Class<?> cls, String name) throws Exception
    {
        // getDeclaredField also finds private fields; the instance argument is ignored for a
        // static field, and a missing or final field makes the test fail with an exception.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
