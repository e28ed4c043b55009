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
    private final static String BASE = "com.solvalix.com.SetRingtoneService.";

    public final static String EXTRA_AUDIO_ITEM = BASE+"AUDIO_ITEM";
    public final static String EXTRA_AUDIO_FOLDER = BASE+"AUDIO_FOLDER";
    public final static String EXTRA_RINGTONE_TYPE = BASE+"RINGTONE_TYPE";
    public final static String EXTRA_RINGTONE_URI = BASE+"RINGTONE_URI";
    public final static String EXTRA_ERROR_MESSAGE = BASE+"ERROR_MESSAGE";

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
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        String directory = directoryFor(type);
        if (directory == null)
        {
            sendError(type, "Invalid ringtone type: " + type);
            return;
        }

        if (item == null || item.url == null || AudioItem.fileName(item.url).length() == 0)
        {
            sendError(type, "No track");
            return;
        }

        // Only bundled assets and remote files can be copied; live streams and playlists cannot.
        if (!item.force3() && !item.isDownloadable())
        {
            sendError(type, "Cannot set a live stream or a playlist: " + item.url);
            return;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            sendError(type, "Cannot create " + dir);
            return;
        }

        File file = new File(dir, AudioItem.fileName(item.url));
        try
        {
            copyTrack(item, folder, file);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            file.delete();
            sendError(type, "Could not copy " + item.url + ": " + ex.getMessage());
            return;
        }

        Uri uri;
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
            sendError(type, "Could not add " + file + " to the media store");
            return;
        }

        // RingtoneManager silently ignores a uri whose MIME type the resolver does not report as
        // audio, so the setting is read back.
        boolean set;
        try
        {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            set = uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
        }
        catch (RuntimeException ex)
        {
            ex.printStackTrace();
            set = false;
        }

        if (!set)
        {
            sendError(type, "Could not set " + uri);
            return;
        }

        Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_RINGTONE_URI, uri.toString());
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // The public storage folder for a RingtoneManager type, null for any other value.
    private static String directoryFor(int type)
    {
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;

        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;

        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;

        default:
            return null;
        }
    }

    // Copies an asset (under folder when one is set) or a remote file into file.
    private void copyTrack(AudioItem item, String folder, File file) throws IOException
    {
        if (item.force3())
        {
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
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code);

            try (InputStream in = connection.getInputStream())
            {
                copy(in, file);
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, File file) throws IOException
    {
        try (OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            int n;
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
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        long id = -1;
        try (Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.MediaColumns._ID },
                MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null))
        {
            if (cursor != null && cursor.moveToFirst())
                id = cursor.getLong(0);
        }

        if (id != -1)
        {
            Uri uri = ContentUris.withAppendedId(contentUri, id);
            resolver.update(uri, values, null, null);
            return uri;
        }

        return resolver.insert(contentUri, values);
    }

    private void sendError(int type, String message)
    {
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
