/*
 * Small working replacement of the two WMATA JSON API endpoints this app calls, which can't be
 * reached from here. It serves HTTP on this machine from a data folder holding trains.json and
 * incidents.json in the API's own shapes, read anew on each request:
 *   GET /StationPrediction.svc/json/GetPrediction/<codes|All>  -> {"Trains":[...]}
 *   GET /Incidents.svc/json/Incidents                          -> {"Incidents":[...]}
 * A request without a non-empty api_key answers 401, any other path 404.
 */
package wmata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public final class WmataApiServer {

    private static final String PREDICTIONS_PATH = "/StationPrediction.svc/json/GetPrediction/";
    private static final String INCIDENTS_PATH = "/Incidents.svc/json/Incidents";

    private final File dataFolder;
    private final HttpServer server;

    /**
     * Starts serving the folder on the loopback address; port 0 takes a free one.
     */
    public WmataApiServer(File dataFolder, int port) throws IOException {
        this.dataFolder = dataFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The address to give the app as its "wmata.api" setting.
     */
    public String getBaseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        try {
            if (apiKey(exchange.getRequestURI().getRawQuery()).isEmpty()) {
                status = 401;
                body = "{\"Message\":\"Access denied: no api_key.\"}";
            } else if (path.startsWith(PREDICTIONS_PATH)) {
                body = trains(path.substring(PREDICTIONS_PATH.length())).toString();
            } else if (path.equals(INCIDENTS_PATH)) {
                body = new JSONObject().put("Incidents", read("incidents.json").getJSONArray("Incidents")).toString();
            } else {
                status = 404;
                body = "{\"Message\":\"No such resource.\"}";
            }
        } catch (IOException | JSONException e) {
            status = 500;
            body = JSONObject.quote(e.toString());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The trains of the data whose LocationCode is one of the comma-separated codes, or all of
     * them for "All".
     */
    private JSONObject trains(String codes) throws IOException, JSONException {
        List<String> wanted = Arrays.asList(codes.split(","));
        JSONArray all = read("trains.json").getJSONArray("Trains");
        JSONArray trains = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject train = all.getJSONObject(i);
            if (codes.equals("All") || wanted.contains(train.optString("LocationCode"))) {
                trains.put(train);
            }
        }
        return new JSONObject().put("Trains", trains);
    }

    private JSONObject read(String name) throws IOException, JSONException {
        byte[] bytes = Files.readAllBytes(new File(dataFolder, name).toPath());
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    private static String apiKey(String query) {
        if (query != null) {
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("api_key=")) {
                    return URLDecoder.decode(parameter.substring(8), StandardCharsets.UTF_8).trim();
                }
            }
        }
        return "";
    }
}
