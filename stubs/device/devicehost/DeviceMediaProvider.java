// Stands in for the device's media provider (authority "media") for the audio files that the app
// writes to external storage: on a device such a file has a row whose _data is its path (the
// provider picks the file up, or the app inserts it with _data as before scoped storage), and
// getType of the row's URI answers its MIME type (a device's RingtoneManager asks it before it takes
// the URI; Robolectric's shadow of RingtoneManager does not). Robolectric's own FakeMediaProvider
// refuses _data. Rows are kept in memory; only insert, query (by row id or "column=?"), update and
// getType are served.
package devicehost;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DeviceMediaProvider extends ContentProvider
{
    private final Map<Long, ContentValues> rows = new TreeMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values)
    {
        long id = nextId++;
        ContentValues row = stored(values);
        row.put(MediaStore.MediaColumns._ID, id);
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        List<ContentValues> found = matching(uri, selection, selectionArgs);
        // A null projection gives only the columns of the first matching row, or _id alone when
        // none match. The device's provider gives every column of the table.
        if (projection == null)
            projection = found.isEmpty() ? new String[] { MediaStore.MediaColumns._ID } : found.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : found)
        {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        List<ContentValues> found = matching(uri, selection, selectionArgs);
        for (ContentValues row : found)
        {
            Long id = row.getAsLong(MediaStore.MediaColumns._ID);
            row.putAll(stored(values));
            row.put(MediaStore.MediaColumns._ID, id);
        }
        return found.size();
    }

    @Override
    public synchronized String getType(Uri uri)
    {
        List<ContentValues> found = hasId(uri) ? matching(uri, null, null) : List.of();
        return found.isEmpty() ? null : found.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("not served by the stand-in");
    }

    // Values as the provider's database keeps them: booleans as 1 or 0.
    private static ContentValues stored(ContentValues values)
    {
        ContentValues row = new ContentValues(values);
        for (String key : values.keySet())
        {
            if (values.get(key) instanceof Boolean b)
                row.put(key, b ? 1 : 0);
        }
        return row;
    }

    // The rows of the URI's id (when it ends in one) that meet a selection "column=?".
    private List<ContentValues> matching(Uri uri, String selection, String[] selectionArgs)
    {
        String column = null;
        if (selection != null)
        {
            if (!selection.replace(" ", "").endsWith("=?") || selectionArgs == null || selectionArgs.length != 1)
                throw new UnsupportedOperationException("not served by the stand-in: " + selection);
            column = selection.replace(" ", "").replace("=?", "");
        }
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : rows.values())
        {
            // Rows of every URI share one table here, whereas a device keeps each kind of media
            // apart.
            if (hasId(uri) && row.getAsLong(MediaStore.MediaColumns._ID) != ContentUris.parseId(uri))
                continue;
            if (column != null && !selectionArgs[0].equals(row.getAsString(column)))
                continue;
            found.add(row);
        }
        return found;
    }

    private static boolean hasId(Uri uri)
    {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }
}
