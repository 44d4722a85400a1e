/*
 * Stand-in for the remote audio host: a small HTTP server on http://localhost:8642 that serves the
 * sample media of stubs/mediahost/www (remote files, the XSPF playlist), a live stream looping the
 * files of www/files, and that stream's SHOUTcast v1 status page /7.html.
 */
package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Serves the sample media and the live stream on localhost:8642. */
public class MediaHost {

    public static final int PORT = 8642;
    /** The folder served, relative to the project root. */
    static final File WWW = new File("stubs/mediahost/www");
    static final String STREAM_NAME = "Test Radio";
    static final int MAX_LISTENERS = 32;

    private static boolean started;
    private static long onAirSince;
    /** The PCM data of the rotation, one file after the other, and where each file starts. */
    private static byte[] pcm = new byte[0];
    private static final List<Integer> starts = new ArrayList<Integer>();
    private static final List<String> titles = new ArrayList<String>();
    /** The first 16 bytes of the fmt chunk of the rotation's files. */
    private static byte[] format;
    private static int byteRate;
    /** The client address of each current listener. */
    private static final List<String> listeners = new ArrayList<String>();
    private static int peakListeners;

    /** Starts the host once; if the port is already served (e.g. by another JVM), uses that one. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            loadRotation();
            onAirSince = System.currentTimeMillis();
            final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            server.createContext("/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    serveFile(exchange);
                }
            });
            server.createContext("/stream", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    serveStream(exchange);
                }
            });
            server.createContext("/7.html", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    send(exchange, "text/html", ("<html><body>" + status() + "</body></html>")
                            .getBytes(StandardCharsets.UTF_8));
                }
            });
            ExecutorService threads = Executors.newCachedThreadPool(new ThreadFactory() {
                public Thread newThread(Runnable task) {
                    Thread thread = new Thread(task, "mediahost");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            server.setExecutor(threads);
            // Started from a daemon thread so that the server's dispatcher thread is a daemon too.
            threads.execute(new Runnable() {
                public void run() {
                    server.start();
                }
            });
        } catch (BindException e) {
            // Already served on this machine: use that one.
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        started = true;
    }

    /** Runs the host until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Media host on http://localhost:" + PORT + "/");
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Reads the WAV files of www/files, in name order, into the rotation. */
    private static void loadRotation() throws IOException {
        File[] files = new File(WWW, "files").listFiles();
        Arrays.sort(files);
        for (File file : files) {
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            String title = file.getName();
            byte[] data = null;
            wav.position(12);
            while (wav.remaining() >= 8) {
                String id = chunkId(wav);
                int size = wav.getInt();
                int end = wav.position() + size;
                if (id.equals("fmt ")) {
                    format = Arrays.copyOfRange(wav.array(), wav.position(), wav.position() + 16);
                    byteRate = wav.getInt(wav.position() + 8);
                } else if (id.equals("data")) {
                    data = Arrays.copyOfRange(wav.array(), wav.position(), end);
                } else if (id.equals("LIST") && chunkId(wav).equals("INFO")) {
                    while (wav.position() + 8 <= end) {
                        String tag = chunkId(wav);
                        int length = wav.getInt();
                        if (tag.equals("INAM")) {
                            title = new String(wav.array(), wav.position(), length, StandardCharsets.UTF_8).trim();
                        }
                        wav.position(Math.min(end, wav.position() + length + (length & 1)));
                    }
                }
                wav.position(Math.min(wav.limit(), end + (size & 1)));
            }
            if (data != null) {
                starts.add(pcm.length);
                titles.add(title);
                byte[] joined = Arrays.copyOf(pcm, pcm.length + data.length);
                System.arraycopy(data, 0, joined, pcm.length, data.length);
                pcm = joined;
            }
        }
    }

    private static String chunkId(ByteBuffer wav) {
        byte[] id = new byte[4];
        wav.get(id);
        return new String(id, StandardCharsets.US_ASCII);
    }

    /** The byte of the rotation on air now, by the wall clock since the host started. */
    private static int onAir() {
        long frames = (System.currentTimeMillis() - onAirSince) * byteRate / 1000 / blockAlign();
        return (int) (frames * blockAlign() % pcm.length);
    }

    private static int blockAlign() {
        return Math.max(1, format[12] & 0xff);
    }

    /** The status line of /7.html: current,status,peak,max,unique,bitrate,song title. */
    private static synchronized String status() {
        boolean up = pcm.length > 0;
        String song = "";
        if (up) {
            int at = onAir();
            for (int i = 0; i < starts.size() && starts.get(i) <= at; i++) {
                song = titles.get(i);
            }
        }
        return listeners.size() + "," + (up ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                + new HashSet<String>(listeners).size() + "," + byteRate * 8 / 1000 + "," + song;
    }

    /** Sends the rotation, looped and paced at its byte rate, until the listener goes. */
    private static void serveStream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (MediaHost.class) {
            if (listeners.size() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", STREAM_NAME);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(byteRate * 8 / 1000));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
            header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).put(format);
            header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
            out.write(header.array());
            long begin = System.currentTimeMillis();
            int from = onAir();
            long sent = 0;
            while (true) {
                // Keep half a second ahead of the wall clock.
                long due = ((System.currentTimeMillis() - begin) * byteRate / 1000 + byteRate / 2)
                        / blockAlign() * blockAlign();
                while (sent < due) {
                    int at = (int) ((from + sent) % pcm.length);
                    int length = (int) Math.min(due - sent, pcm.length - at);
                    out.write(pcm, at, length);
                    sent += length;
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (MediaHost.class) {
                listeners.remove(address);
            }
            exchange.close();
        }
    }

    /** Sends the file of www at the request's path, typed by its extension, or 404. */
    private static void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(WWW, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".xspf") ? "application/xspf+xml"
                : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        send(exchange, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
