/*
 * MDM server stand-in. The real server commands a fleet of machines and is not
 * rebuilt here: this is a plain in-memory server that speaks the agent's
 * protocol over HTTPS on localhost (certificate: stubs/localhost.p12), for the
 * tests and for a person trying the agent (README).
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MdmServer {

    /** An answer other than 200. */
    private static final class Refused extends Exception {
        final int code;

        Refused(int code) {
            this.code = code;
        }
    }

    private final String token;
    private final String pin;
    private final File files;
    private final HttpsServer http;
    private final Map<String, String> secrets = new HashMap<>();
    /** device id -> what it reported: inventory, capabilities, results, ... */
    private final JSONObject devices = new JSONObject();
    private final JSONArray commands = new JSONArray();
    private JSONObject config;
    private int revision;

    /** args: port token pin [folder served under /files/] */
    public static void main(String[] args) throws Exception {
        new MdmServer(Integer.parseInt(args[0]), args[1], args[2],
                new File(args.length > 3 ? args[3] : "."));
        System.out.println("MDM server stand-in on https://localhost:" + args[0]);
        Thread.currentThread().join();
    }

    public MdmServer(int port, String token, String pin, File files) throws Exception {
        this.token = token;
        this.pin = pin;
        this.files = files;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/localhost.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange x) {
        int code = 200;
        byte[] out;
        try {
            String path = x.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                out = Files.readAllBytes(new File(files, new File(path).getName()).toPath());
            } else {
                String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                out = answer(x.getRequestMethod() + " " + path, x.getRequestHeaders(),
                        body.isEmpty() ? "{}" : body).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refused e) {
            code = e.code;
            out = new byte[0];
        } catch (Exception e) {
            code = e instanceof NoSuchFileException ? 404 : 400;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        try {
            x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            if (out.length > 0) x.getResponseBody().write(out);
        } catch (Exception ignored) {
        } finally {
            x.close();
        }
    }

    /** Queues a command for every device; each device gets it once. */
    public synchronized int command(String action, JSONObject args) throws Exception {
        commands.put(new JSONObject().put("id", commands.length() + 1)
                .put("action", action).put("args", args));
        return commands.length();
    }

    /** Sets the config document; every call is a new revision. */
    public synchronized int config(JSONObject document) {
        config = document;
        return ++revision;
    }

    /** What the devices reported. */
    public synchronized JSONObject devices() {
        return devices;
    }

    private synchronized Object answer(String request, Headers h, String body) throws Exception {
        JSONObject b = new JSONObject(body);
        switch (request) {
            case "POST /api/enroll": {
                if (!token.equals(b.optString("token")) || !pin.equals(b.optString("pin"))) {
                    throw new Refused(403);
                }
                String id = "device-" + (devices.length() + 1);
                String secret = UUID.randomUUID().toString();
                secrets.put(id, secret);
                devices.put(id, new JSONObject().put("seen", 0).put("results", new JSONArray()));
                return new JSONObject().put("device_id", id).put("secret", secret);
            }
            case "POST /api/checkin": {
                JSONObject d = device(h);
                for (String key : new String[]{"inventory", "capabilities", "applied_revision",
                        "config_result"}) {
                    d.put(key, b.opt(key));
                }
                JSONArray queued = new JSONArray();
                for (int i = d.getInt("seen"); i < commands.length(); i++) queued.put(commands.get(i));
                d.put("seen", commands.length());
                JSONObject reply = new JSONObject().put("commands", queued);
                if (config != null) {
                    reply.put("config", new JSONObject().put("revision", String.valueOf(revision))
                            .put("document", config));
                }
                return reply;
            }
            case "POST /api/result":
                device(h).getJSONArray("results").put(b);
                return new JSONObject();
            case "POST /admin/commands":
                return new JSONObject().put("id",
                        command(b.getString("action"), b.optJSONObject("args")));
            case "PUT /admin/config":
                return new JSONObject().put("revision", config(b));
            case "GET /admin/state":
                return new JSONObject().put("devices", devices).put("commands", commands)
                        .putOpt("config", config).put("revision", revision);
            default:
                throw new Refused(404);
        }
    }

    private JSONObject device(Headers h) throws Exception {
        String id = h.getFirst("X-Device-Id");
        String secret = id == null ? null : secrets.get(id);
        if (secret == null || !("Bearer " + secret).equals(h.getFirst("Authorization"))) {
            throw new Refused(401);
        }
        return devices.getJSONObject(id);
    }
}
