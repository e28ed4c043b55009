/*
 * Fetches a Shoutcast server's status page in doInBackground and gives the parsed TrackMetadata to
 * a listener. The status URL is built from the stream URL, and the whole page is read and parsed.
 * A non-200 answer, an exception or a page that cannot be parsed becomes TrackMetadata.empty().
 * onPostExecute delivers the result unless the task was cancelled or has no listener.
 */
package com.solvalix.com;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its Shoutcast server's /7.html. On any failure the listener
 * gets TrackMetadata.empty().
 */
public class ShoutcastMetadataTask extends TrackInfoLoader<String>
{
    public interface Listener
    {
        void onMetadata(TrackMetadata metadata);
    }

    // Shoutcast servers answer /7.html only to browsers.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    private static final int TIMEOUT_MS = 5000;

    private final Listener listener;

    public ShoutcastMetadataTask(Listener listener)
    {
        super(null);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls)
    {
        HttpURLConnection connection = null;
        try
        {
            URL stream = new URL(urls[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return TrackMetadata.empty();

            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
            {
                String line;
                // Stops reading once cancelled. The partial body is still parsed, but
                // onPostExecute checks isCancelled and drops the result.
                while ((line = reader.readLine()) != null && !isCancelled())
                    body.append(line).append('\n');
            }

            TrackMetadata metadata = TrackMetadata.parse(body.toString());
            // parse may return null, which is replaced here so the listener never receives null.
            return metadata != null ? metadata : TrackMetadata.empty();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return TrackMetadata.empty();
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Object result)
    {
        if (isCancelled() || listener == null)
            return;

        // Any result other than TrackMetadata, including null, reaches the listener as empty
        // metadata.
        listener.onMetadata(result instanceof TrackMetadata ? (TrackMetadata) result : TrackMetadata.empty());
    }
}
