// Stands in for the parts of an Android device that Robolectric 4.18.1 leaves out, shared by the
// start (StartApp) and the tests: the system running the app's services (started intents reach the
// real service, binds answer with its real binder), mounted external storage, a connected network,
// the user answering a permission request, the media provider (DeviceMediaProvider), and the media
// framework reading the real MP3 data (durations for MediaPlayer, tags for MediaMetadataRetriever).
package devicehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;
import com.solvalix.com.AudioCacheService;
import com.solvalix.com.AudioService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import streamserver.StreamServer;

public final class DeviceHost
{
    // A live stream has no length; the player is given this long a duration.
    public static final int LIVE_DURATION_MS = 60 * 60 * 1000;
    private static final long QUIET_MS = 200;

    // What an MP3 says of itself.
    private record Media(int durationMs, String title, String artist, String album, String year)
    {
    }

    private static Application app;
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static final Map<Class<?>, Integer> startIds = new HashMap<>();
    private static final List<Intent> bindIntents = new ArrayList<>();
    private static final Map<String, Media> media = new ConcurrentHashMap<>();
    private static final AtomicInteger fdCount = new AtomicInteger();

    private DeviceHost()
    {
    }

    // Makes the device: storage mounted, network connected (the stand-in stream server runs), media
    // read from the real data, the media provider (DeviceMediaProvider), and the app's two bound
    // services created and answering their binds. Call before the app starts.
    public static void install(Application application)
    {
        app = application;
        services.clear();
        startIds.clear();
        bindIntents.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A touch screen: windows are in touch mode, as views are before they are attached.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        setOnline(true);
        Robolectric.setupContentProvider(DeviceMediaProvider.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(DeviceHost::mediaInfo);
        DataSource.setFileDescriptorTransform(DeviceHost::fdSource);
        try
        {
            // Only the server's media URLs get retriever tags up front. Other URLs get them
            // through registerTags or not at all, unlike a device's retriever, which reads any URL
            // it is given.
            StreamServer.startShared().mediaUrls().forEach(DeviceHost::registerTags);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        // The binds of Audio540448.onStart.
        bindable(AudioService.class, "com.solvalix.com.audio.action.START");
        bindable(AudioCacheService.class, "com.solvalix.com.AudioCache.action.START");
    }

    // Connects (an active Wi-Fi network) or disconnects the device.
    @SuppressWarnings("deprecation")
    public static void setOnline(boolean online)
    {
        NetworkInfo info = online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    // The user answers the activity's last permission request: allow (granted from then on) or deny.
    public static void answerPermissionRequest(Activity activity, boolean allow)
    {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (allow)
            shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    // Registers the tags (title, artist, album, year) of the MP3 at url for MediaMetadataRetriever,
    // as a device reads them when a retriever is given that URL.
    public static void registerTags(String url)
    {
        Media m = media(url);
        if (m != null)
            addTags(url, m);
    }

    public static void settle()
    {
        settle(10_000);
    }

    // Runs the app until nothing happens for a while: hands started intents to the services, runs
    // the main looper's due tasks, and waits for IntentService threads and AsyncTasks.
    public static void settle(long timeoutMs)
    {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + timeoutMs;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end)
        {
            boolean busy = deliverStartedServices();
            if (!main.isIdle())
            {
                main.idle();
                busy = true;
            }
            busy |= backgroundBusy();
            long now = System.currentTimeMillis();
            if (busy)
                quietSince = now;
            else if (now - quietSince >= QUIET_MS)
                return;
            sleep(10);
        }
    }

    // Lets time pass on the main looper (playback position, completion), then settles.
    public static void idleFor(Duration duration)
    {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    // The real service of cls, created on first use (null: not created yet).
    public static <T extends Service> T service(Class<T> cls)
    {
        return cls.cast(services.get(cls));
    }

    // bindService with this intent answers with the service's own binder.
    private static void bindable(Class<? extends Service> cls, String action)
    {
        Intent intent = new Intent(action, null, app, cls);
        bindIntents.add(intent);
        // The service is created here, before the app binds, and onBind runs once for this intent.
        // On a device, a bound service is created when its first bind arrives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), serviceFor(cls).onBind(intent));
    }

    private static Service serviceFor(Class<? extends Service> cls)
    {
        Service s = services.get(cls);
        if (s == null)
        {
            s = Robolectric.buildService(cls).create().get();
            services.put(cls, s);
        }
        return s;
    }

    // Robolectric records startService (and PendingIntent.send, and bindService too); each started
    // intent goes to onStartCommand of its service. Returns whether any was delivered.
    @SuppressWarnings("unchecked")
    private static boolean deliverStartedServices()
    {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            Intent started = intent;
            if (started.getComponent() == null || bindIntents.stream().anyMatch(b -> b.filterEquals(started)))
                continue;
            Class<? extends Service> cls;
            try
            {
                cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException("no service " + started.getComponent(), e);
            }
            int startId = startIds.merge(cls, 1, Integer::sum);
            serviceFor(cls).onStartCommand(started, 0, startId);
            delivered = true;
        }
        return delivered;
    }

    // True while a background looper (IntentService) has work or an AsyncTask runs.
    @SuppressWarnings("deprecation")
    private static boolean backgroundBusy()
    {
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle())
                return true;
        }
        return AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor pool
                && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
    }

    private static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    // MediaPlayer: the duration of the data source's real data (null: the player rejects it).
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource dataSource)
    {
        Media m = media(sourceOf(dataSource));
        return m == null ? null : new ShadowMediaPlayer.MediaInfo(m.durationMs(), 0);
    }

    // A file descriptor data source (an asset of the APK: offset into it) is read when it is set,
    // for the player and the retriever alike; Robolectric passes no length, so the MP3 is read
    // from the offset on and ends at the first bytes that are no MP3 frame.
    private static String fdSource(FileDescriptor fd, long offset)
    {
        String source = "fd" + fdCount.incrementAndGet() + "@" + offset;
        try
        {
            FileChannel channel = new FileInputStream(fd).getChannel();   // not closed: the fd is the app's
            ByteBuffer bytes = ByteBuffer.allocate((int) (channel.size() - offset));
            while (bytes.hasRemaining() && channel.read(bytes, offset + bytes.position()) > 0)
            {
            }
            Media m = parse(bytes.array());
            media.put(source, m);
            addTags(source, m);
        }
        catch (Exception e)
        {
            // not readable as MP3: the player rejects it, the retriever has no tags
        }
        return source;
    }

    // The data behind a URL or file path: an http URL is fetched (no length: a live stream).
    private static Media media(String source)
    {
        Media known = media.get(source);
        if (known != null)
            return known;
        try
        {
            Media m;
            if (source.startsWith("http://") || source.startsWith("https://"))
                m = fetch(source);
            else
                m = parse(Files.readAllBytes(new File(source.replaceFirst("^file://", "")).toPath()));
            media.put(source, m);
            return m;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static Media fetch(String url) throws Exception
    {
        HttpURLConnection head = (HttpURLConnection) new URL(url).openConnection();
        head.setRequestMethod("HEAD");
        if (head.getResponseCode() >= 400)
            throw new IOException(url + ": HTTP " + head.getResponseCode());
        long length = head.getContentLengthLong();
        head.disconnect();
        // A response without a length is taken as a live stream and given LIVE_DURATION_MS without
        // any data being read. A device reads the stream itself.
        if (length < 0)
            return new Media(LIVE_DURATION_MS, null, null, null, null);
        try (InputStream in = new URL(url).openStream())
        {
            return parse(in.readAllBytes());
        }
    }

    // Duration and tags of MP3 data, with mp3agic.
    private static Media parse(byte[] data) throws Exception
    {
        Path file = Files.createTempFile("devicehost", ".mp3");
        try
        {
            Files.write(file, data);
            Mp3File mp3 = new Mp3File(file);
            ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
            return tag == null ? new Media((int) mp3.getLengthInMilliseconds(), null, null, null, null)
                    : new Media((int) mp3.getLengthInMilliseconds(), tag.getTitle(), tag.getArtist(), tag.getAlbum(), tag.getYear());
        }
        finally
        {
            Files.delete(file);
        }
    }

    private static void addTags(String source, Media m)
    {
        // Only these five keys are registered. Other keys, which a device's retriever answers from
        // the file, stay unanswered here.
        addTag(source, MediaMetadataRetriever.METADATA_KEY_TITLE, m.title());
        addTag(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, m.artist());
        addTag(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, m.album());
        addTag(source, MediaMetadataRetriever.METADATA_KEY_YEAR, m.year());
        addTag(source, MediaMetadataRetriever.METADATA_KEY_DURATION, Integer.toString(m.durationMs()));
    }

    private static void addTag(String source, int key, String value)
    {
        if (value != null)
            ShadowMediaMetadataRetriever.addMetadata(source, key, value);
    }

    // Robolectric's DataSource keeps its string private.
    private static String sourceOf(DataSource dataSource)
    {
        try
        {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(dataSource);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
