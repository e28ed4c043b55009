/*
 * Handles one ringtone request per intent on the IntentService worker thread. It checks the track,
 * picks the public folder for the requested sound type, copies the track there, adds or refreshes
 * it in MediaStore, then sets it as the default sound. Each step returns early with an error
 * broadcast when it fails, so a later step runs only after the earlier ones succeed. A failed copy
 * also deletes the partial file. Results are reported only through local broadcasts that carry no
 * extras.
 */
package com.solvalix.com;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to the external storage folder of a RingtoneManager type, adds it to the
 * MediaStore and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR
 * when anything fails (then nothing is set).
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Prefix for every extra and action name, so they stay unique to this service.
     */
    private final static String BASE = "com.solvalix.com.SetRingtoneService.";

    public final static String EXTRA_AUDIO_ITEM = BASE+"AUDIO_ITEM";
    public final static String EXTRA_AUDIO_FOLDER = BASE+"AUDIO_FOLDER";
    public final static String EXTRA_RINGTONE_TYPE = BASE+"RINGTONE_TYPE";

    public final static String BROADCAST_RINGTONE_SET = BASE+"RINGTONE_SET";
    public final static String BROADCAST_ERROR = BASE+"ERROR";

    private final static int TIMEOUT_MS = 15000;

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type gives -1. directoryFor sends that to the alarms folder, and it matches
        // none of the MediaStore flags below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        // The file name is also the name of the copy, so a URL whose name part is empty cannot be
        // saved.
        if (item == null || item.url == null || AudioItem.fileName(item.url).length() == 0)
        {
            send(BROADCAST_ERROR);
            return;
        }

        // Only bundled assets and remote files can be copied; live streams and playlists cannot.
        if (!item.isAsset() && !item.isDownloadable())
        {
            send(BROADCAST_ERROR);
            return;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        // Fails only when the folder does not exist and cannot be created. An existing folder
        // passes without mkdirs.
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            send(BROADCAST_ERROR);
            return;
        }

        // Same name as the source, so saving the same track twice writes over the earlier copy,
        // and addToMediaStore then finds the row it already has.
        File file = new File(dir, AudioItem.fileName(item.url));
        try
        {
            copyTrack(item, folder, file);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            // Removes a partly written file so no broken sound is left in the public folder.
            file.delete();
            send(BROADCAST_ERROR);
            return;
        }

        Uri uri;
        // A runtime exception from the MediaStore calls is handled like a null insert result: both
        // end in an error broadcast.
        try
        {
            uri = addToMediaStore(item, file, type);
        }
        catch (RuntimeException ex)
        {
            ex.printStackTrace();
            uri = null;
        }

        if (uri == null)
        {
            send(BROADCAST_ERROR);
            return;
        }

        try
        {
            // Can throw a SecurityException, a RuntimeException, when the app may not write system
            // settings. That also ends in an error broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (RuntimeException ex)
        {
            ex.printStackTrace();
            send(BROADCAST_ERROR);
            return;
        }

        send(BROADCAST_RINGTONE_SET);
    }

    // The public storage folder for a RingtoneManager type.
    private static String directoryFor(int type)
    {
        // Example: TYPE_NOTIFICATION maps to the Notifications folder. TYPE_ALARM and any other
        // value, including -1, map to Alarms.
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;

        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;

        default:
            return Environment.DIRECTORY_ALARMS;
        }
    }

    // Copies an asset (under folder when one is set) or a remote file into file.
    private void copyTrack(AudioItem item, String folder, File file) throws IOException
    {
        if (item.isAsset())
        {
            // Example: folder "sounds" and url "bell.mp3" open the asset sounds/bell.mp3. A null
            // or empty folder opens bell.mp3 at the asset root.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            try (InputStream in = getAssets().open(path))
            {
                copy(in, file);
            }
            return;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        try
        {
            // Each timeout limits the connect or a single read, not the whole download.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);

            int code = connection.getResponseCode();
            // Thrown so the caller treats a non-200 answer like any other copy failure and deletes
            // the file.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code);

            try (InputStream in = connection.getInputStream())
            {
                copy(in, file);
            }
        }
        finally
        {
            // Runs on success and on every exception.
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, File file) throws IOException
    {
        // FileOutputStream truncates an existing file, so a leftover copy is replaced, not
        // appended to.
        try (OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            int n;
            // read may fill less than the buffer, so only n bytes are written each time. -1 marks
            // the end of the stream.
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        }
    }

    // Inserts the file as a sound of the given type, or updates its row when it has one already.
    private Uri addToMediaStore(AudioItem item, File file, int type)
    {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // At most one of the three flags is true. For a type outside the three constants, all
        // three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        long id = -1;
        // Looks up an existing row by file path, so a repeated save updates that row instead of
        // adding a duplicate.
        try (Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.MediaColumns._ID },
                MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null))
        {
            if (cursor != null && cursor.moveToFirst())
                id = cursor.getLong(0);
        }

        // -1 means no row was found or the query returned no cursor.
        if (id != -1)
        {
            Uri uri = ContentUris.withAppendedId(contentUri, id);
            resolver.update(uri, values, null, null);
            return uri;
        }

        // insert may return null, and onHandleIntent turns that into an error broadcast.
        return resolver.insert(contentUri, values);
    }

    private void send(String action)
    {
        Intent broadcast = new Intent(action);
        // Because a category is added, a receiver's IntentFilter must list CATEGORY_DEFAULT as
        // well as the action to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
