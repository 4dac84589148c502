/*
 * Runs one HTTP GET in the background to the status page on the stream's own host and port. It
 * reads the whole body into memory and hands the parsed StreamMetadata to the listener on the UI
 * thread.
 */
package com.talsaza.pirith;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast v1 status page scheme://host:port/7.html of a live stream URI. The
 * server sends the stream itself to agents that do not look like a browser, hence the
 * User-Agent. Any failure gives StreamMetadata.empty().
 */
public class MetadataTask extends AsyncTask<String, Void, StreamMetadata> implements TrackInfoTask {
    private final StreamMetadataListener listener;

    public MetadataTask(StreamMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            // Keeps protocol, host and port but drops path and query; a URI without a port keeps
            // -1, which URL treats as the protocol's default port.
            URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)");
            // A stalled server times out after 10 s and ends in the empty result instead of
            // holding the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server declares.
            return StreamMetadata.parse(out.toString("UTF-8"));
        } catch (IOException e) {
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onStreamMetadata(metadata);
    }
}
