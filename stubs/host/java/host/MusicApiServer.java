/*
 * Stand-in for the music web API the app fetches its tracks from (an outside server): HTTPS on this
 * machine, port 443, with the key in stubs/host/api.p12 for api.deezer.com. The JVM's hosts file
 * (stubs/host/hosts) points that name here. GET /track/<id> answers the track's JSON for the ids
 * of its small catalogue (an error object for any other id); the preview is a WAV it synthesizes
 * per track and the cover an image it makes per track. Any other path gets 404.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MusicApiServer {
    public static final String HOST = "https://api.deezer.com";
    static final int RATE = 8000;
    private static final String[][] CATALOGUE = {
            {"80001", "Neon Rain", "The Polygons"},
            {"80002", "Midnight Arcade", "Pixel Drive"},
            {"80003", "Cassette Hearts", "Tape Echo"},
            {"80004", "Chrome Sunset", "Synthia"},
            {"80005", "Velvet Modem", "Dial Tone"},
    };
    private static final Pattern TRACK = Pattern.compile("/track/(\\d+)");
    private static final Pattern PREVIEW = Pattern.compile("/preview/(\\d+)\\.wav");
    private static final Pattern COVER = Pattern.compile("/cover/(\\d+)\\.png");

    private final HttpsServer server;
    private final Map<String, byte[]> replaced = new ConcurrentHashMap<>();

    private MusicApiServer(HttpsServer server) {
        this.server = server;
    }

    /** Starts the server on 127.0.0.1:443 with the key store named by javax.net.ssl.trustStore. */
    public static MusicApiServer start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        MusicApiServer api = new MusicApiServer(https);
        https.createContext("/", api::handle);
        https.start();
        return api;
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers the path with these bytes from now on, or with 404 when body is null. */
    public void replace(String path, byte[] body) {
        replaced.put(path, body == null ? new byte[0] : body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "application/json";
        byte[] replacement = replaced.get(path);
        Matcher m;
        if (replacement != null) {
            body = replacement.length == 0 ? null : replacement;
        } else if ((m = TRACK.matcher(path)).matches()) {
            body = trackJson(m.group(1)).getBytes(StandardCharsets.UTF_8);
        } else if ((m = PREVIEW.matcher(path)).matches() && find(m.group(1)) != null) {
            body = preview(Integer.parseInt(m.group(1)));
            type = "audio/wav";
        } else if ((m = COVER.matcher(path)).matches() && find(m.group(1)) != null) {
            body = cover(Integer.parseInt(m.group(1)));
            type = "image/png";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String[] find(String id) {
        for (String[] track : CATALOGUE)
            if (track[0].equals(id)) return track;
        return null;
    }

    private static String trackJson(String id) {
        String[] track = find(id);
        if (track == null)
            return "{\"error\":{\"type\":\"DataException\",\"message\":\"no data\",\"code\":800}}";
        // The track object carries only these fields, while the real API's has many more. Its
        // preview link points at a 30-second MP3 on a separate content host, not at a 2.4 s WAV on
        // this one.
        return "{\"id\":" + id + ",\"title\":\"" + track[1] + "\""
                + ",\"link\":\"https://www.deezer.com/track/" + id + "\""
                + ",\"preview\":\"" + HOST + "/preview/" + id + ".wav\""
                + ",\"artist\":{\"name\":\"" + track[2] + "\"}"
                + ",\"album\":{\"cover_medium\":\"" + HOST + "/cover/" + id + ".png\"}}";
    }

    /**
     * 2.4 s of 16-bit mono at 8 kHz: eight 0.3 s notes, each with its own pitch and loudness, so
     * that every slice of the puzzle sounds and looks different; the melody depends on the track.
     */
    static byte[] preview(int id) {
        int perNote = RATE * 3 / 10, samples = 8 * perNote;
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.putInt(0x46464952).putInt(36 + 2 * samples).putInt(0x45564157); // RIFF, size, WAVE
        wav.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1) // fmt, PCM, mono
                .putInt(RATE).putInt(2 * RATE).putShort((short) 2).putShort((short) 16);
        wav.putInt(0x61746164).putInt(2 * samples); // data
        for (int note = 0; note < 8; note++) {
            double pitch = 220 * Math.pow(2, ((id * 5 + note * 7) % 24) / 12.0);
            double loudness = 4000 + 3500 * ((note * 3 + id) % 8);
            for (int i = 0; i < perNote; i++) {
                double envelope = Math.min(1, Math.min(i, perNote - i) / 400.0);
                wav.putShort((short) (loudness * envelope * Math.sin(2 * Math.PI * pitch * i / RATE)));
            }
        }
        return wav.array();
    }

    /** A 300 px cover: a colour of the track's own, with a disc and a band in other colours. */
    static byte[] cover(int id) throws IOException {
        // The real API's cover_medium is 250 px square, while this one is 300 px.
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        float hue = (id % 5) / 5f;
        g.setColor(Color.getHSBColor(hue, 0.6f, 0.9f));
        g.fillRect(0, 0, 300, 300);
        g.setColor(Color.getHSBColor(hue + 0.5f, 0.8f, 0.5f));
        g.fillOval(40, 40, 220, 220);
        g.setColor(Color.getHSBColor(hue + 0.25f, 0.3f, 1f));
        g.fillRect(0, 120, 300, 60);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
