/*
 * Holds an ordered list of AudioItems with a current index, where -1 means none, and moves through
 * it with previous and advance. Both walk either the plain index order or a shuffled permutation,
 * which is rebuilt whenever its length no longer matches the items. PlaylistBuilder turns parallel
 * arrays of files, titles, descriptions and types into a Playlist. PlaylistExpander first fetches
 * any .m3u or .pls entries over HTTP and puts their tracks into a builder in place of each entry.
 * PlaylistFile saves a playlist as JSON and reads it back into fields that the
 * Playlist(PlaylistFile, ...) constructor copies.
 */
package com.solvalix.com;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * The list of tracks the activity shows and the audio service plays, with its current track,
 * shuffle order and repeat mode.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Shared by all playlists and created lazily by ensureInitialized, which is why shuffle calls
     * that first: Collections.shuffle cannot work with a null generator.
     */
    private static Random random;

    public String id;
    public String name;
    public String genre;
    public String category;
    public String language;
    public String folder;
    public PlaylistSource source;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..size-1 used in SHUFFLE mode. playOrder rebuilds it when its length
     * differs from items, but a same-length order left over after the items change is reused as it
     * is.
     */
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * -1 means no current track. setCurrentIndex keeps the value in range, while previous and
     * advance only store values taken from the play order.
     */
    private int currentIndex = -1;

    // Used by the builder.
    Playlist()
    {
    }

    // Builds the playlist read by a PlaylistFile (repeat and shuffle modes stay at their defaults).
    public Playlist(PlaylistFile file, Context c, byte flags)
    {
        if (file != null)
        {
            id = file.id;
            name = file.name;
            source = file.source;
            genre = file.genre;
            category = file.category;
            language = file.language;
            folder = file.folder;
            items.addAll(file.items);
            // Set after the items are copied so the saved index is checked against them; for
            // example, a saved index of 5 over 3 items becomes -1.
            setCurrentIndex(file.currentIndex);
        }
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem itemAt(int i)
    {
        // Gives null for any out-of-range index, so callers get null rather than an exception,
        // even when items shrank after the index was set.
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String urlAt(int i)
    {
        AudioItem item = itemAt(i);
        return item != null ? item.url : null;
    }

    public AudioItem currentItem()
    {
        return itemAt(currentIndex);
    }

    public int currentIndex()
    {
        return currentIndex;
    }

    // An invalid index clears the current track (-1).
    public void setCurrentIndex(int i)
    {
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isValidIndex(int i)
    {
        return i >= 0 && i < items.size();
    }

    public boolean canPlayAt(int i)
    {
        String url = urlAt(i);
        // A track is playable only with a non-empty URL; an out-of-range index gives a null URL
        // and so returns false.
        return url != null && url.length() > 0;
    }

    // Same playlist id; false for null.
    public boolean matches(Playlist other)
    {
        // Compares ids only, so two playlists with null ids match, and differing names or tracks
        // make no difference.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    // Makes a new random play order.
    public void shuffle()
    {
        ensureInitialized();

        // Permuting the identity order 0..size-1 puts every track in the order exactly once; an
        // empty playlist gets an empty order.
        List<Integer> order = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    // Moves to the previous track of the play order. ALL_TRACKS wraps to the end; otherwise
    // false at the start with the index unchanged. No current track selects the first.
    public boolean previous()
    {
        int count = items.size();
        if (count == 0)
            return false;

        List<Integer> order = playOrder();
        // Finds where the current track sits in the play order; -1 when there is no current track
        // or the order does not contain it.
        int pos = currentIndex == -1 ? -1 : order.indexOf(currentIndex);
        if (pos == -1)
        {
            // Starting from no track jumps to the first entry of the order, which in SHUFFLE mode
            // is a random track rather than index 0.
            currentIndex = order.get(0);
            return true;
        }

        // Example: with order [2,0,1] and current track 0 at position 1, previous selects 2; from
        // 2 at position 0 it wraps to 1 under ALL_TRACKS and otherwise returns false.
        pos--;
        if (pos < 0)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            pos = count - 1;
        }
        currentIndex = order.get(pos);
        return true;
    }

    // Moves to the next track of the play order. ONE_TRACK keeps the track when it completed;
    // ALL_TRACKS wraps; otherwise false at the end with the index unchanged. No current track
    // selects the first.
    public boolean advance(AdvanceReason reason)
    {
        int count = items.size();
        if (count == 0)
            return false;

        // Only a completed track repeats under ONE_TRACK. A MANUAL advance still moves on, and
        // with no current track the code falls through to pick the first.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex))
            return true;

        List<Integer> order = playOrder();
        int pos = currentIndex == -1 ? -1 : order.indexOf(currentIndex);

        // From -1 the increment lands on position 0, which is how a missing current track selects
        // the first. Example: with 3 tracks at position 2, pos becomes 3, so ALL_TRACKS wraps to 0
        // while OFF and ONE_TRACK return false.
        pos++;
        if (pos >= count)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            pos = 0;
        }
        currentIndex = order.get(pos);
        return true;
    }

    // The shuffle order when shuffling (made if missing or stale), else 0..size-1.
    private List<Integer> playOrder()
    {
        int count = items.size();
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            // previous and advance can therefore reshuffle after tracks are added or removed,
            // which changes which track comes next.
            if (shuffleOrder == null || shuffleOrder.size() != count)
                shuffle();
            return shuffleOrder;
        }

        // In SEQUENTIAL mode a fresh identity list is built on each call, so a position always
        // equals its index.
        List<Integer> order = new ArrayList<>(count);
        for (int i = 0; i < count; i++)
            order.add(i);
        return order;
    }

    // Prepares the shared random generator used for shuffling.
    public static synchronized void ensureInitialized()
    {
        // Synchronized so that two threads calling it at once create only one generator.
        if (random == null)
            random = new Random();
    }

    // True while the device is online: then the playlist manager loads or expands the playlist.
    public static boolean shouldExpand(Context c)
    {
        if (c == null)
            return false;

        // Returns false when there is no context, no connectivity service or no active network.
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;

        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Builds a playlist from the track arrays (files, titles, descriptions, types).
     */
    public static class PlaylistBuilder
    {
        public enum BuilderMode { RESOURCES }

        public String id;
        public String name;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;
        public BuilderMode mode = BuilderMode.RESOURCES;

        // Set by the expander.
        String genre;
        String category;
        String language;

        /**
         * build copies these references into a new list, so later setTracks calls leave built
         * playlists unchanged, though the AudioItem objects themselves are shared.
         */
        final List<AudioItem> items = new ArrayList<>();

        // The context may be null (the expander builds without one).
        public PlaylistBuilder(Context context)
        {
        }

        // Replaces the tracks; missing titles and descriptions become "", missing types remote.
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Clearing comes first, so a null files array leaves the builder with no tracks.
            items.clear();
            if (files == null)
                return;

            // files sets the count: extra titles, descriptions or types are ignored, and shorter
            // arrays fall back per entry. For example, 3 files with 1 title give that title and
            // then "" twice.
            for (int i = 0; i < files.length; i++)
            {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Source.fromType(types != null && i < types.length ? types[i] : null)));
            }
        }

        // The tracks in order, no current track; shuffled when the mode is SHUFFLE.
        public Playlist build()
        {
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.source = source;
            p.genre = genre;
            p.category = category;
            p.language = language;
            // Null modes on the builder fall back to OFF and SEQUENTIAL, so the playlist never
            // lacks a mode.
            p.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            p.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            p.items.addAll(items);
            // Shuffling here gives an order whose length matches the items, so playOrder will not
            // replace it straight away.
            if (p.shuffleMode == ShuffleMode.SHUFFLE)
                p.shuffle();
            return p;
        }

        static String entry(String[] values, int i)
        {
            // Returns "" for a null array, an index past its end or a null element.
            return values != null && i < values.length && values[i] != null ? values[i] : "";
        }
    }

    /**
     * Replaces each playlist entry (.m3u or .pls, fetched over HTTP) of the track arrays by its
     * tracks. Entries that cannot be fetched or parsed are kept as they are.
     */
    public static class PlaylistExpander
    {
        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        private static final int TIMEOUT_MS = 5000;
        private static final int MAX_CHARS = 256 * 1024;   // stops reading a stream that never ends

        /**
         * Volatile so that a cancel from another thread is seen by the loop running expand.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public PlaylistSource source;
        public String genre;
        public String category;
        public String language;

        private final String id;
        private final String name;

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // The builder starts with the expander's metadata and no tracks; tracks are appended
            // in entry order.
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.id = id;
            builder.name = name;
            builder.source = source;
            builder.genre = genre;
            builder.category = category;
            builder.language = language;

            // A cancel before starting returns the empty builder and leaves the state CANCELLED.
            if (isCancelled())
                return builder;
            if (files == null)
            {
                state = ExpandState.FAILED;
                return builder;
            }
            state = ExpandState.RUNNING;

            // Cancel is checked before each entry, so a cancelled expand returns only the entries
            // handled so far; a fetch already under way runs to its end.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                String url = files[i];
                String title = PlaylistBuilder.entry(titles, i);
                String description = PlaylistBuilder.entry(descriptions, i);
                String type = types != null && i < types.length ? types[i] : null;

                List<AudioItem> tracks = null;
                if (isPlaylistEntry(url, type))
                    tracks = fetch(url, title, description);

                // A failed or empty fetch keeps the entry as one track. A successful fetch
                // replaces the entry with all parsed tracks, each carrying the entry's
                // description.
                if (tracks != null && !tracks.isEmpty())
                    builder.items.addAll(tracks);
                else
                    builder.items.add(new AudioItem(url, title, description, AudioItem.Source.fromType(type)));
            }

            // Keeps a CANCELLED set during the last entry, so the caller still sees the cancel.
            if (!isCancelled())
                state = ExpandState.DONE;
            return builder;
        }

        public void cancel()
        {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpandState.CANCELLED;
        }

        static boolean isPlaylistEntry(String url, String type)
        {
            // The type is matched case-insensitively; otherwise the lowercased name from
            // AudioItem.fileName decides.
            if ("playlist".equalsIgnoreCase(type))
                return true;
            String file = AudioItem.fileName(url).toLowerCase(Locale.ROOT);
            return file.endsWith(".m3u") || file.endsWith(".pls");
        }

        // Fetches and parses one playlist; null when the fetch or parse fails.
        private static List<AudioItem> fetch(String url, String title, String description)
        {
            HttpURLConnection conn = null;
            try
            {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                // Any code other than 200, including 204 or 206, gives null, so the entry stays as
                // it is.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;

                String text = readText(conn.getInputStream());
                return parse(url, text, title, description);
            }
            catch (IOException | RuntimeException e)
            {
                // RuntimeException is caught as well, for example the ClassCastException when the
                // URL is not HTTP or HTTPS, so any failure just keeps the entry.
                return null;
            }
            finally
            {
                if (conn != null)
                    conn.disconnect();
            }
        }

        private static String readText(InputStream in) throws IOException
        {
            StringBuilder sb = new StringBuilder();
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
            {
                char[] buf = new char[4096];
                int n;
                // The cap is checked before each read, so the text can exceed MAX_CHARS by up to
                // one buffer: at 262143 chars, one more read of up to 4096 still happens.
                while (sb.length() < MAX_CHARS && (n = reader.read(buf)) != -1)
                    sb.append(buf, 0, n);
            }
            return sb.toString();
        }

        // A .pls (by name or its "[playlist]" header) or else an .m3u.
        static List<AudioItem> parse(String url, String text, String title, String description)
        {
            // The header check trims and lowercases the text, so leading blank lines or
            // "[Playlist]" still count as PLS.
            if (AudioItem.fileName(url).toLowerCase(Locale.ROOT).endsWith(".pls")
                    || text.trim().toLowerCase(Locale.ROOT).startsWith("[playlist]"))
                return parsePls(url, text, title, description);
            return parseM3u(url, text, title, description);
        }

        // #EXTM3U, "#EXTINF:length,Title" before a URL line; other comments are skipped.
        static List<AudioItem> parseM3u(String base, String text, String title, String description)
        {
            List<AudioItem> tracks = new ArrayList<>();
            String pendingTitle = null;

            // Splitting on CRLF first keeps Windows line ends from adding empty lines; blank lines
            // are skipped in any case.
            for (String raw : text.split("\r\n|\r|\n"))
            {
                String line = raw.trim();
                if (line.isEmpty())
                    continue;

                if (line.startsWith("#"))
                {
                    if (line.toUpperCase(Locale.ROOT).startsWith("#EXTINF:"))
                    {
                        int comma = line.indexOf(',');
                        // The title is the text after the first comma, so "#EXTINF:215,Song A"
                        // gives "Song A"; with no comma it is null and the entry's title is used.
                        pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    }
                    continue;
                }

                // Every other non-blank line is taken as a track URL, resolved against the
                // playlist URL. It consumes the pending title, so a title applies to one track
                // only.
                tracks.add(track(resolve(base, line), pendingTitle, title, description));
                pendingTitle = null;
            }
            return tracks;
        }

        // FileN= and TitleN= lines, in N order.
        static List<AudioItem> parsePls(String base, String text, String title, String description)
        {
            // TreeMap orders by number, so File10 comes after File2; when a number repeats, the
            // last value wins.
            Map<Integer, String> files = new TreeMap<>();
            Map<Integer, String> titles = new TreeMap<>();

            for (String raw : text.split("\r\n|\r|\n"))
            {
                String line = raw.trim();
                int eq = line.indexOf('=');
                // Skips lines without '=' or starting with it, such as the [playlist] header.
                if (eq <= 0)
                    continue;

                // Keys are lowercased, so File1 and file1 are the same key.
                String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(eq + 1).trim();
                // isNumber keeps keys such as "filename" away from parseInt. A number too large
                // for int still makes parseInt throw, and fetch turns that into null.
                if (key.startsWith("file") && isNumber(key.substring(4)))
                    files.put(Integer.parseInt(key.substring(4)), value);
                else if (key.startsWith("title") && isNumber(key.substring(5)))
                    titles.put(Integer.parseInt(key.substring(5)), value);
            }

            List<AudioItem> tracks = new ArrayList<>();
            for (Map.Entry<Integer, String> e : files.entrySet())
            {
                // Empty FileN= values are dropped, and a TitleN with no matching FileN is never
                // used.
                if (!e.getValue().isEmpty())
                    tracks.add(track(resolve(base, e.getValue()), titles.get(e.getKey()), title, description));
            }
            return tracks;
        }

        private static boolean isNumber(String s)
        {
            if (s.isEmpty())
                return false;
            for (int i = 0; i < s.length(); i++)
            {
                if (!Character.isDigit(s.charAt(i)))
                    return false;
            }
            return true;
        }

        private static AudioItem track(String url, String trackTitle, String entryTitle, String description)
        {
            // An empty or missing track title falls back to the entry's title.
            String t = trackTitle != null && !trackTitle.isEmpty() ? trackTitle : entryTitle;
            return new AudioItem(url, t, description, sourceOf(url));
        }

        // A URL whose last path segment has an extension is a file, otherwise a live stream.
        static AudioItem.Source sourceOf(String url)
        {
            String file = AudioItem.fileName(url);
            int dot = file.lastIndexOf('.');
            // dot > 0 rules out names such as ".hidden", and dot < length-1 rules out a trailing
            // dot: "song.mp3" is REMOTE, while "live" and "a." are LIVE.
            return dot > 0 && dot < file.length() - 1 ? AudioItem.Source.REMOTE : AudioItem.Source.LIVE;
        }

        // Resolves a relative URL against the playlist's URL.
        private static String resolve(String base, String url)
        {
            try
            {
                return new URL(new URL(base), url).toString();
            }
            catch (IOException e)
            {
                // MalformedURLException is an IOException, so an unparseable base or line is
                // returned unchanged.
                return url;
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON in an app-private file, with its save time.
     */
    public static class PlaylistFile
    {
        public enum SaveState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile so that CANCELLED, set from another thread, stops read between chunks.
         */
        public volatile SaveState state = SaveState.PENDING;
        /**
         * Save time in milliseconds: set by write before serializing, and by read from the file (0
         * when absent).
         */
        public long timestamp;

        // What was read (for the Playlist constructor).
        String id;
        String name;
        PlaylistSource source;
        String genre;
        String category;
        String language;
        String folder;
        int currentIndex = -1;
        final List<AudioItem> items = new ArrayList<>();

        /**
         * Null for a reading instance, which makes write throw.
         */
        private final Playlist playlist;

        // For reading.
        public PlaylistFile()
        {
            playlist = null;
        }

        // For writing the given playlist.
        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == SaveState.CANCELLED;
        }

        // Reads the app's private file; FileNotFoundException when it is absent.
        public void read(Context context, String fileName) throws IOException
        {
            // A cancel before starting reads nothing and leaves the state CANCELLED.
            if (isCancelled())
                return;
            state = SaveState.RUNNING;

            byte[] data;
            try (InputStream in = context.openFileInput(fileName))
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // Cancel is checked after each chunk, so a cancelled read stops with partial data,
                // which the check below then discards.
                while ((n = in.read(buf)) != -1 && !isCancelled())
                    out.write(buf, 0, n);
                data = out.toByteArray();
            }
            catch (IOException e)
            {
                // FileNotFoundException is an IOException, so it also sets FAILED and is rethrown
                // for the caller to tell apart.
                if (!isCancelled())
                    state = SaveState.FAILED;
                throw e;
            }

            if (isCancelled())
                return;

            try
            {
                // The whole file is decoded as UTF-8, matching what write produces.
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                id = string(json, "id");
                name = string(json, "name");
                source = playlistSource(string(json, "source"));
                genre = string(json, "genre");
                category = string(json, "category");
                language = string(json, "language");
                folder = string(json, "folder");
                // Defaults are 0 and -1; the index is not range-checked here, because the Playlist
                // constructor does that.
                timestamp = json.optLong("timestamp", 0L);
                currentIndex = json.optInt("currentIndex", -1);

                // Cleared so that a second read replaces the items. On a JSON failure, fields
                // already assigned keep their new values.
                items.clear();
                JSONArray array = json.optJSONArray("items");
                if (array != null)
                {
                    for (int i = 0; i < array.length(); i++)
                    {
                        // getJSONObject throws for an element that is not an object, which fails
                        // the whole read.
                        JSONObject o = array.getJSONObject(i);
                        AudioItem item = new AudioItem(string(o, "url"), string(o, "title"),
                                string(o, "description"), AudioItem.Source.fromType(string(o, "source")));
                        item.album = string(o, "album");
                        item.artist = string(o, "artist");
                        item.year = string(o, "year");
                        items.add(item);
                    }
                }
            }
            catch (JSONException e)
            {
                state = SaveState.FAILED;
                // Wrapped so callers handle a single exception type, with the JSON error kept as
                // the cause.
                throw new IOException("Bad playlist file " + fileName, e);
            }

            // Leaves a CANCELLED state in place.
            if (!isCancelled())
                state = SaveState.DONE;
        }

        // Writes the playlist as UTF-8 JSON, stamped with the current time.
        public void write(DataOutputStream dos) throws IOException
        {
            // Only an instance built with a playlist can write.
            if (playlist == null)
                throw new IOException("No playlist to write");

            // Stamped before the JSON is built, so the field and the file hold the same time.
            timestamp = System.currentTimeMillis();
            try
            {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                // Stored by name(); playlistSource matches that name exactly, so renaming a
                // constant makes older files read back null.
                json.put("source", playlist.source != null ? playlist.source.name() : null);
                json.put("genre", playlist.genre);
                json.put("category", playlist.category);
                json.put("language", playlist.language);
                json.put("folder", playlist.folder);
                json.put("timestamp", timestamp);
                // Repeat mode, shuffle mode and player state are not written.
                json.put("currentIndex", playlist.currentIndex());

                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    JSONObject o = new JSONObject();
                    o.put("url", item.url);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    o.put("source", item.source != null ? item.source.name() : null);
                    array.put(o);
                }
                json.put("items", array);

                // Only writes the bytes; flushing and closing the stream are left to the caller.
                dos.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e)
            {
                throw new IOException("Cannot write playlist", e);
            }
        }

        // A string value, or null when absent (null values are not written).
        private static String string(JSONObject o, String key)
        {
            // isNull is true for both a missing key and JSON null; otherwise optString turns other
            // values into text, so a year of 1999 gives "1999".
            return o.isNull(key) ? null : o.optString(key);
        }

        private static PlaylistSource playlistSource(String value)
        {
            if (value != null)
            {
                for (PlaylistSource s : PlaylistSource.values())
                {
                    // The comparison is case-sensitive; an unknown or null value gives null.
                    if (s.name().equals(value))
                        return s;
                }
            }
            return null;
        }
    }
}
