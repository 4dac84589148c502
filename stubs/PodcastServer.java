/*
 * Stand-in for the podcasts' web server. Run with: java stubs/PodcastServer.java [port] (default 8080).
 *
 * Serves
 *   /PodcastN/episode1.wav  the remote episode of podcast N (N = 21882, 21884, 21887, 21889, 21892,
 *                           21895, 21898): two seconds of silence, audio/wav;
 *   /live                   an endless live stream of silent 128 kbit/s MP3 frames, sent in real time;
 *                           every open connection counts as a listener;
 *   /7.html                 the SHOUTcast v1 status line of that stream,
 *                           CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE,
 *                           computed from the open /live connections and the stream's running song.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

public class PodcastServer {
    static final int[] PODCASTS = {21882, 21884, 21887, 21889, 21892, 21895, 21898};
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;
    // Songs of the live stream, each played for SONG_SECONDS, in turn.
    static final String[] SONGS = {"Karaniya Metta Sutta", "Mangala Sutta", "Ratana Sutta, chanted"};
    static final int SONG_SECONDS = 60;

    // MPEG-1 layer III, 128 kbit/s, 44.1 kHz, mono, no padding: 144 * 128000 / 44100 = 417 bytes;
    // a header followed by zeros (empty side info, no main data) decodes as silence.
    static final byte[] SILENT_FRAME = new byte[417];
    static final double FRAME_MILLIS = 1152 * 1000.0 / 44100;

    static final byte[] EPISODE = silentWav(8000, 2);
    static final long START = System.currentTimeMillis();

    // Client address of each open /live connection.
    static final List<String> listeners = new ArrayList<>();
    static int peakListeners;

    public static void main(String[] args) throws IOException {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0xC0;
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        for (int id : PODCASTS) {
            server.createContext("/Podcast" + id + "/episode1.wav", PodcastServer::episode);
        }
        server.createContext("/live", PodcastServer::live);
        server.createContext("/7.html", PodcastServer::status);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("PodcastServer listening on http://localhost:" + port + "/");
    }

    static byte[] silentWav(int sampleRate, int seconds) {
        int dataSize = sampleRate * seconds * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        return b.array();
    }

    static void episode(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, EPISODE.length);
        exchange.getResponseBody().write(EPISODE);
        exchange.close();
    }

    static void live(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        synchronized (listeners) {
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            long started = System.currentTimeMillis();
            for (long frames = 0; ; frames++) {
                out.write(SILENT_FRAME);
                out.flush();
                long due = started + (long) ((frames + 1) * FRAME_MILLIS) - System.currentTimeMillis();
                if (due > 0) {
                    Thread.sleep(due);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (listeners) {
                listeners.remove(address);
            }
            exchange.close();
        }
    }

    static void status(HttpExchange exchange) throws IOException {
        int current;
        int unique;
        int peak;
        synchronized (listeners) {
            current = listeners.size();
            Set<String> addresses = new HashSet<>(listeners);
            unique = addresses.size();
            peak = peakListeners;
        }
        String song = SONGS[(int) ((System.currentTimeMillis() - START) / 1000 / SONG_SECONDS % SONGS.length)];
        String line = current + ",1," + peak + "," + MAX_LISTENERS + "," + unique + "," + BITRATE + "," + song;
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
