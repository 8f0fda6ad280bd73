// Stand-in for the game's server and the type-image host, which can't be had here: a small HTTP
// server on this machine (127.0.0.1, at the port that the app's url_pokemon_map setting names).
// It is given spawns (kind's index ID, position, minutes to live) and answers
//   GET /scan?lat=&lng=  {"status":"success"}
//   GET /map?lat=&lng=   {"status":"success","pokemon":[{"id","pokemonId","latitude","longitude",
//                        "expiration_time" (epoch seconds)}]}: the spawns within REACH_METERS of
//                        the point that have not expired
//   GET /types/<type>.png  a plain square in that type's colour (the app's types.csv)
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class GameServer {

    public static final double REACH_METERS = 2000;

    private static GameServer running;

    private final List<double[]> spawns = new CopyOnWriteArrayList<>();
    private int nextId = 1;
    /** When set, /scan answers this body instead: a server that answers garbage. */
    public volatile String scanAnswer;
    /** How many scan requests were answered. */
    public final AtomicInteger scans = new AtomicInteger();

    /** Starts the one server of this process on the port of the given URL, once. */
    public static synchronized GameServer start(String url) throws IOException {
        if (running == null) {
            running = new GameServer();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(url).getPort()), 0);
            server.createContext("/", running::handle);
            server.start();
        }
        return running;
    }

    /** Adds a spawn of kind indexId at the point that lives for the given minutes from now. */
    public synchronized void addSpawn(int indexId, double latitude, double longitude, double minutes) {
        long expires = System.currentTimeMillis() / 1000 + Math.round(minutes * 60);
        spawns.add(new double[]{nextId++, indexId, latitude, longitude, expires});
    }

    /** Adds the spawns of a file, one a line: index ID, latitude, longitude, minutes to live. */
    public void addSpawns(Path file) throws IOException {
        for (String line : Files.readAllLines(file)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 4)
                addSpawn(Integer.parseInt(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]));
        }
    }

    public synchronized void clear() {
        spawns.clear();
        nextId = 1;
        scans.set(0);
        scanAnswer = null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (path.equals("/scan")) {
            String answer = scanAnswer;
            send(exchange, 200, "application/json", (answer != null ? answer : "{\"status\":\"success\"}").getBytes(StandardCharsets.UTF_8));
            scans.incrementAndGet();
        } else if (path.equals("/map") && query != null) {
            double lat = Double.parseDouble(param(query, "lat"));
            double lng = Double.parseDouble(param(query, "lng"));
            long now = System.currentTimeMillis() / 1000;
            StringBuilder list = new StringBuilder();
            for (double[] s : spawns) {
                if (s[4] > now && distance(lat, lng, s[2], s[3]) <= REACH_METERS) {
                    list.append(list.length() == 0 ? "" : ",").append(String.format(Locale.US,
                            "{\"id\":\"%d\",\"pokemonId\":%d,\"latitude\":%s,\"longitude\":%s,\"expiration_time\":%d}",
                            (long) s[0], (long) s[1], s[2], s[3], (long) s[4]));
                }
            }
            send(exchange, 200, "application/json", ("{\"status\":\"success\",\"pokemon\":[" + list + "]}").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/types/") && path.endsWith(".png") && typeColor(path.substring(7, path.length() - 4)) != null) {
            BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            Color color = Color.decode(typeColor(path.substring(7, path.length() - 4)));
            for (int x = 0; x < 32; x++)
                for (int y = 0; y < 32; y++)
                    image.setRGB(x, y, color.getRGB());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String typeColor(String type) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(GameServer.class.getResourceAsStream(
                "/com/alrorix/poketracker/PokemonData/types.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith(type + ","))
                    return line.substring(type.length() + 1);
            }
        }
        return null;
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "="))
                return pair.substring(name.length() + 1);
        }
        throw new IllegalArgumentException("missing " + name);
    }

    /** Great-circle distance in meters. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
