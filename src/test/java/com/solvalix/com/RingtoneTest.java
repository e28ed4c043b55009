/*
 * Tests for turning a track into the ringtone, notification sound or alarm through the row's
 * context menu and SetRingtoneService. The @Before method launches the activity and records every
 * set or error broadcast. select() chooses a menu group and row, and answer() replies to the
 * storage permission request. assertSet checks the system default URI, the copied file's bytes,
 * the media row and the last broadcast. Other tests cover live streams, missing storage, no
 * telephony, refused permission, the write-settings screen and a failed copy.
 */
package com.solvalix.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import devicehost.DeviceHost;

public class RingtoneTest extends AppTestBase
{
    /**
     * These three arrays are indexed by job, where job is the menu group minus one: 0 ringtone, 1
     * notification, 2 alarm.
     */
    private static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
    private static final String[] FOLDERS = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
    private static final String[] FLAGS = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };

    /**
     * Every set and error broadcast, in arrival order; tests check both the count and the last
     * entry.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audio540448 activity;

    @Before
    public void start()
    {
        activity = launch().get();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // The category lets broadcasts sent with CATEGORY_DEFAULT match; a filter lacking an
        // intent's category rejects that intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    // The item menu's group (1 ringtone, 2 notification, 3 alarm) for the track at position.
    private void select(int group, int position)
    {
        // The item id carries the row position and the group carries the sound type.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        DeviceHost.settle();
    }

    private void answer(boolean allow)
    {
        DeviceHost.answerPermissionRequest(activity, allow);
        DeviceHost.settle();
    }

    private AudioItem track(int position)
    {
        return ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist.itemAt(position);
    }

    private void assertSet(int job, String fileName, AudioItem track, byte[] content) throws IOException
    {
        // A set is complete only when the default URI exists and the copy holds the track's exact
        // bytes. The media row must also point at that file and carry the track title, have the
        // job's flag at 1 and IS_MUSIC at 0, and the newest broadcast must be a success.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[job]);
        assertNotNull(uri);
        File file = new File(Environment.getExternalStoragePublicDirectory(FOLDERS[job]), fileName);
        assertArrayEquals(content, readAll(new FileInputStream(file)));
        try (Cursor row = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, FLAGS[job], MediaStore.Audio.AudioColumns.IS_MUSIC }, null, null, null))
        {
            assertTrue(row.moveToFirst());
            assertEquals(file.getAbsolutePath(), row.getString(0));
            assertEquals(track.title, row.getString(1));
            assertEquals(1, row.getInt(2));
            assertEquals(0, row.getInt(3));
        }
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    private void assertNothingSet()
    {
        for (int job = 0; job < 3; job++)
        {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[job]));
            // File.list returns null when the folder does not exist, which also counts as nothing
            // set.
            String[] files = Environment.getExternalStoragePublicDirectory(FOLDERS[job]).list();
            assertTrue(files == null || files.length == 0);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        // The stream given in is closed on return.
        try (in)
        {
            return in.readAllBytes();
        }
    }

    @Test
    public void assetTrackBecomesRingtoneNotificationSoundAndAlarm() throws Exception
    {
        byte[] asset = readAll(app.getAssets().open("track1.mp3"));
        select(1, 0);
        // Permission is asked only once; the later notification and alarm selections go through
        // without another answer, giving three success broadcasts.
        answer(true);
        assertSet(0, "track1.mp3", track(0), asset);
        select(2, 0);
        assertSet(1, "track1.mp3", track(0), asset);
        select(3, 0);
        assertSet(2, "track1.mp3", track(0), asset);
        assertEquals(3, broadcasts.size());
    }

    @Test
    public void remoteTrackIsFetchedThenSet() throws Exception
    {
        select(2, 1);
        answer(true);
        // The expected bytes are fetched straight from the track's URL, so the copy must match
        // what the server sends.
        assertSet(1, "track2.mp3", track(1), readAll(new URL(track(1).url).openStream()));
    }

    @Test
    public void liveStreamAndMissingStorageAreRefused()
    {
        // Row 2 is a live stream and is refused with a toast; after storage is marked removed, the
        // alarm is refused as well, and neither attempt writes or broadcasts anything.
        select(1, 2);
        answer(true);
        assertEquals("A live stream cannot be used as the ringtone.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(3, 0);
        assertEquals("Cannot set the alarm sound: external storage is not available.", ShadowToast.getTextOfLatestToast());
        assertNothingSet();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void withoutTelephonyThereIsNoRingtone()
    {
        // A device with no phone type offers no ringtone group in the context menu, only the
        // notification and alarm groups, under the track title.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.recyclerView.getChildAt(0).createContextMenu(menu);
        assertEquals("Morning Tune", menu.getHeaderTitle());
        assertFalse(hasGroup(menu, 1));
        assertTrue(hasGroup(menu, 2) && hasGroup(menu, 3));

        // Choosing the ringtone group anyway shows the on-wifi toast and sets nothing.
        select(1, 0);
        answer(true);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNothingSet();
    }

    private static boolean hasGroup(Menu menu, int group)
    {
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
                return true;
        }
        return false;
    }

    @Test
    public void refusedPermissionSetsNothingAndForgetsTheRequest()
    {
        select(1, 0);
        // After a refusal, a grant delivered later with request code 1 finds no pending request
        // and sets nothing.
        answer(false);
        grantLater(1);

        // When a rationale is due, a dialog is shown first; cancelling it issues no new permission
        // request, so the last request stays the same.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        select(2, 0);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request), shadowOf(rationale).getMessage());
        rationale.cancel();
        DeviceHost.settle();
        assertEquals(before, shadowOf(activity).getLastRequestedPermission());
        grantLater(2);
        assertNothingSet();
        assertTrue(broadcasts.isEmpty());
    }

    // A grant arriving with no pending request sets nothing.
    private void grantLater(int requestCode)
    {
        // The permission is granted only while the result is delivered and is revoked afterwards,
        // so later steps still see it missing.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(requestCode, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        DeviceHost.settle();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void writeSettingsScreenResumesTheRequest() throws Exception
    {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS refused, the alarm selection first shows a dialog whose positive
        // button opens the app's write-settings screen with request code 50.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        for (boolean granted : new boolean[] { false, true })
        {
            select(3, 0);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            DeviceHost.settle();
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
            assertEquals(Uri.parse("package:com.solvalix.com"), screen.intent.getData());
            assertEquals(50, screen.requestCode);
            if (granted)
                shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
            DeviceHost.settle();
            // On the first pass the setting stays refused, so no storage request follows the
            // return; on the second pass it is allowed, so a request is made.
            assertEquals(granted, shadowOf(activity).getLastRequestedPermission() != null);
        }
        // Granting the pending request finishes the alarm set from the asset track.
        answer(true);
        assertSet(2, "track1.mp3", track(0), readAll(app.getAssets().open("track1.mp3")));
    }

    @Test
    public void failedCopyBroadcastsErrorAndSetsNothing()
    {
        // The track now points at a file the server lacks, so the copy fails and the only
        // broadcast is an error.
        track(1).url = "http://localhost:8931/media/missing.mp3";
        select(2, 1);
        answer(true);
        assertNothingSet();
        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0).getAction());
    }
}
