// Stand-in for the remote stream server that the shipped tracks point at (http://localhost:8931):
// a small in-process HTTP server with the files of its media folder (MP3s under /media/, the two
// playlists at the top), an endless live MP3 stream and that stream's Shoutcast-style status page
// /7.html, computed from the server's own state.
package streamserver;

import com.mpatric.mp3agic.Mp3File;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StreamServer
{
    public static final int DEFAULT_PORT = 8931;
    public static final int MAX_LISTENERS = 32;
    public static final String STATION_NAME = "Live Radio";

    // What the live loop and /7.html need of a media file.
    private static final class Track
    {
        final File file;
        final byte[] bytes;
        final String title;
        final int kbps;

        Track(File file) throws Exception
        {
            this.file = file;
            bytes = Files.readAllBytes(file.toPath());
            Mp3File mp3 = new Mp3File(file);
            String tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag().getTitle()
                    : mp3.hasId3v1Tag() ? mp3.getId3v1Tag().getTitle() : null;
            title = tag != null && !tag.isEmpty() ? tag : file.getName();
            kbps = mp3.getBitrate();
        }
    }

    private static StreamServer shared;

    private final int port;
    private final HttpServer server;   // null when another copy serves the port
    private final File mediaDir;
    private final Map<String, Track> tracks = new ConcurrentHashMap<>();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private int listeners;
    private int peakListeners;
    private volatile Track current;    // the file the live loop is sending

    // The shared server of this JVM, started on first use (port: system property streamserver.port).
    public static synchronized StreamServer startShared() throws IOException
    {
        if (shared == null)
            shared = new StreamServer(Integer.getInteger("streamserver.port", DEFAULT_PORT), defaultMediaDir());
        return shared;
    }

    // The media folder: system property streamserver.media, else stubs/streamserver/media under the
    // working directory.
    public static File defaultMediaDir()
    {
        return new File(System.getProperty("streamserver.media", "stubs/streamserver/media"));
    }

    public StreamServer(int port, File mediaDir) throws IOException
    {
        this.port = port;
        this.mediaDir = mediaDir;
        current = liveTracks().get(0);
        server = bind(port);
        if (server == null)
            return;
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r ->
        {
            Thread t = new Thread(r, "streamserver");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes the daemon flag of the thread that starts it.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try
        {
            starter.join();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    // Each Robolectric sandbox loads its own copy of this class: when the port is served already
    // (by the copy of another sandbox of this JVM) this copy only hands out the URLs.
    private static HttpServer bind(int port) throws IOException
    {
        try
        {
            return HttpServer.create(new InetSocketAddress("localhost", port), 0);
        }
        catch (BindException e)
        {
            return null;
        }
    }

    public int port()
    {
        return port;
    }

    public String url(String path)
    {
        return "http://localhost:" + port() + path;
    }

    // The URLs of the media files, e.g. http://localhost:8931/media/track2.mp3.
    public List<String> mediaUrls() throws IOException
    {
        return liveTracks().stream().map(t -> url("/media/" + t.file.getName())).toList();
    }

    // The MP3 files of the media folder in name order: the live loop plays them in turn.
    private List<Track> liveTracks() throws IOException
    {
        File[] files = mediaDir.listFiles((dir, name) -> name.endsWith(".mp3"));
        if (files == null || files.length == 0)
            throw new IOException("no MP3 files in " + mediaDir.getAbsolutePath());
        Arrays.sort(files);
        return Arrays.stream(files).map(this::track).toList();
    }

    private Track track(File file)
    {
        return tracks.computeIfAbsent(file.getName(), name ->
        {
            try
            {
                return new Track(file);
            }
            catch (Exception e)
            {
                throw new IllegalStateException("cannot read " + file, e);
            }
        });
    }

    private void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        try
        {
            if (path.equals("/7.html"))
                send(ex, 200, "text/html", status());
            else if (path.equals("/live"))
                live(ex);
            else
                sendFile(ex, new File(mediaDir, path.substring(path.startsWith("/media/") ? "/media/".length() : 1)));
        }
        finally
        {
            ex.close();
        }
    }

    // current listeners, stream status, peak, max, unique listeners, bitrate, song title
    private synchronized String status()
    {
        Track t = current;
        // The stream status field is fixed at 1 here, while a Shoutcast server reports 0 there
        // whenever no source is connected.
        return "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + t.kbps + "," + t.title + "</body></html>";
    }

    private void sendFile(HttpExchange ex, File file) throws IOException
    {
        if (!file.isFile() || !file.getParentFile().equals(mediaDir))
        {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "text/plain");
        sendBody(ex, 200, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        sendBody(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    // HEAD gets the headers (with Content-Length) and no body.
    private static void sendBody(HttpExchange ex, int code, byte[] body) throws IOException
    {
        if (ex.getRequestMethod().equals("HEAD"))
        {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    // The endless live stream: the media files in turn, paced at their bitrate, no length. Each
    // open GET is a listener until the client goes away.
    private void live(HttpExchange ex) throws IOException
    {
        List<Track> loop = liveTracks();
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-name", STATION_NAME);
        ex.getResponseHeaders().set("icy-br", Integer.toString(loop.get(0).kbps));
        if (ex.getRequestMethod().equals("HEAD"))
        {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        synchronized (this)
        {
            // MAX_LISTENERS only appears in the status page: this stub accepts any number of
            // listeners, while a Shoutcast server refuses connections past its maximum.
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        try
        {
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            long due = System.nanoTime();
            for (int i = 0; ; i = (i + 1) % loop.size())
            {
                Track t = loop.get(i);
                current = t;
                for (int off = 0; off < t.bytes.length; off += 1024)
                {
                    int n = Math.min(1024, t.bytes.length - off);
                    out.write(t.bytes, off, n);
                    out.flush();
                    due += n * 8_000_000L / t.kbps;
                    long wait = due - System.nanoTime();
                    if (wait > 0)
                        Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                }
            }
        }
        catch (IOException | InterruptedException e)
        {
            // the listener went away
        }
        finally
        {
            synchronized (this)
            {
                listeners--;
            }
        }
    }
}
