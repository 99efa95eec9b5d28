/*
 * Stand-in for the farm records web app (app.feldwerk.example), which cannot be had here. It serves
 * the JSON API that the app's ApiClient calls, on 127.0.0.1. Accounts, farms, fields and master data
 * come from stubs/farm-records.json; sessions (12 hours), field notes, photos and measure drafts are
 * kept in memory while it runs. Map tiles are plain one-colour PNGs in place of the map renderer.
 */
package farmrecords;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FarmRecordsServer {
    static final long SESSION_MS = 12L * 60 * 60 * 1000;
    static final Pattern PHOTO = Pattern.compile("/api/field-observations/([^/]+)/photo");
    static final Pattern TILE = Pattern.compile("/api/tiles/([0-9]+)/([0-9]+)/([0-9]+)\\.png");

    /** A refused request: the HTTP status and the German message the web app shows. */
    static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    record Session(JSONObject account, long expires) {}

    /** The data file's document; the notes and drafts sent to the server are added to it. */
    public final JSONObject data;
    final HttpServer http;
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, byte[]> photos = new HashMap<>();
    final JSONArray drafts = new JSONArray();

    FarmRecordsServer(JSONObject data, int port) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Port 0 lets the system choose a free one; url() tells which. */
    public static FarmRecordsServer start(File file, int port) throws IOException, JSONException {
        return new FarmRecordsServer(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)), port);
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            Object answer = route(method, path, query(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestBody().readAllBytes(), exchange.getRequestHeaders().getFirst("Authorization"));
            if (answer instanceof byte[]) { body = (byte[]) answer; type = "image/png"; }
            else body = answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Refusal refusal) {
            status = refusal.status;
            body = error(refusal.getMessage());
        } catch (JSONException | RuntimeException invalid) {
            status = 400;
            body = error("Ungültige Anfrage.");
        } catch (Exception failure) {
            status = 500;
            body = error("Interner Fehler.");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    static byte[] error(String message) {
        try { return new JSONObject().put("error", message).toString().getBytes(StandardCharsets.UTF_8); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) out.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    Object route(String method, String path, Map<String, String> query, byte[] input, String authorization) throws Exception {
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (post && path.equals("/api/auth/login")) return login(json(input));
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        JSONObject account = session(token);
        if (post && path.equals("/api/auth/logout")) {
            sessions.remove(token);
            return new JSONObject().put("ok", true);
        }
        if (get && path.equals("/api/bootstrap")) return bootstrap(account, query.get("tenantId"), query.get("campaignId"));
        if (get && path.equals("/api/harvest-products")) {
            JSONObject farm = farm(query.get("tenantId"));
            require(account, farm, "measures.read");
            return new JSONObject().put("products", farm.getJSONArray("harvestProducts"));
        }
        if (post && path.equals("/api/actions")) return action(account, json(input));
        if (get && path.equals("/api/measure-drafts")) return drafts(account, query.get("tenantId"), query.get("campaignId"));
        if (post && path.equals("/api/measure-drafts")) return saveDraft(account, json(input));
        Matcher photo = PHOTO.matcher(path);
        if (post && photo.matches()) return photo(account, query.get("tenantId"), photo.group(1), input);
        Matcher tile = TILE.matcher(path);
        if (get && tile.matches()) return tile(Integer.parseInt(tile.group(1)), Integer.parseInt(tile.group(2)), Integer.parseInt(tile.group(3)));
        throw new Refusal(404, "Diese Adresse gibt es nicht.");
    }

    static JSONObject json(byte[] input) throws JSONException { return new JSONObject(new String(input, StandardCharsets.UTF_8)); }

    JSONObject login(JSONObject request) throws Exception {
        String email = request.optString("email").trim(), password = request.optString("password");
        if (email.isEmpty() || password.isEmpty()) throw new Refusal(400, "Bitte E-Mail-Adresse und Passwort angeben.");
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (!account.getString("email").equalsIgnoreCase(email) || !account.getString("password").equals(password)) continue;
            String token = UUID.randomUUID().toString();
            long expires = System.currentTimeMillis() + SESSION_MS;
            sessions.put(token, new Session(account, expires));
            return new JSONObject().put("token", token).put("expiresAt", expires).put("actor", account.getJSONObject("actor"));
        }
        throw new Refusal(401, "E-Mail-Adresse oder Passwort ist falsch.");
    }

    JSONObject session(String token) throws Refusal {
        Session session = sessions.get(token);
        if (session == null || session.expires() <= System.currentTimeMillis()) {
            sessions.remove(token);
            throw new Refusal(401, "Die Anmeldung ist abgelaufen. Bitte erneut anmelden.");
        }
        return session.account();
    }

    JSONObject farm(String tenantId) throws Exception {
        JSONArray farms = data.getJSONArray("farms");
        for (int i = 0; i < farms.length(); i++)
            if (farms.getJSONObject(i).getString("tenantId").equals(tenantId)) return farms.getJSONObject(i);
        throw new Refusal(404, "Betrieb nicht gefunden.");
    }

    /** The account's permissions on the farm; 403 without access or without the given one. */
    static JSONArray require(JSONObject account, JSONObject farm, String permission) throws Exception {
        JSONArray granted = account.getJSONObject("farms").optJSONArray(farm.getString("tenantId"));
        if (granted == null) throw new Refusal(403, "Kein Zugriff auf diesen Betrieb.");
        for (int i = 0; permission != null && i < granted.length(); i++) if (permission.equals(granted.getString(i))) return granted;
        if (permission != null) throw new Refusal(403, permission.equals("measures.write")
                ? "Keine Schreibberechtigung für diesen Betrieb." : "Keine Leseberechtigung für Maßnahmen.");
        return granted;
    }

    static JSONObject campaign(JSONObject farm, String campaignId) throws Exception {
        JSONArray campaigns = farm.getJSONArray("campaigns");
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject campaign = campaigns.getJSONObject(i);
            if (campaignId == null ? "open".equals(campaign.optString("status")) : campaignId.equals(campaign.getString("id")))
                return campaign;
        }
        if (campaignId == null && campaigns.length() > 0) return campaigns.getJSONObject(0);
        throw new Refusal(404, "Wirtschaftsjahr nicht gefunden.");
    }

    /** Writing needs measures.write and an open campaign. */
    static void writable(JSONObject account, JSONObject farm, JSONObject campaign) throws Exception {
        require(account, farm, "measures.write");
        if ("closed".equals(campaign.optString("status"))) throw new Refusal(403, "Das Wirtschaftsjahr ist abgeschlossen.");
    }

    JSONObject bootstrap(JSONObject account, String tenantId, String campaignId) throws Exception {
        JSONObject access = account.getJSONObject("farms");
        if (tenantId == null) {
            if (access.length() == 0) throw new Refusal(403, "Kein Zugriff auf einen Betrieb.");
            tenantId = access.keys().next();
        }
        JSONObject farm = farm(tenantId);
        JSONArray permissions = require(account, farm, null);
        JSONObject campaign = campaign(farm, campaignId);
        JSONArray farms = new JSONArray();
        for (java.util.Iterator<String> keys = access.keys(); keys.hasNext(); ) {
            JSONObject other = farm(keys.next());
            farms.put(new JSONObject().put("tenantId", other.getString("tenantId")).put("name", other.getString("name")));
        }
        JSONArray observations = new JSONArray(), all = farm.getJSONArray("observations");
        for (int i = 0; i < all.length(); i++)
            if (campaign.getString("id").equals(all.getJSONObject(i).getString("campaignId"))) observations.put(all.getJSONObject(i));
        JSONObject out = new JSONObject().put("actor", account.getJSONObject("actor")).put("farms", farms)
                .put("tenantId", tenantId).put("farm", new JSONObject().put("tenantId", tenantId).put("name", farm.getString("name")))
                .put("campaigns", farm.getJSONArray("campaigns")).put("activeCampaign", campaign)
                .put("permissions", permissions).put("fieldObservations", observations);
        for (String key : new String[] {"fields", "inputs", "employees", "machines", "seedLots", "inventoryLocations", "businessPartners"})
            out.put(key, farm.getJSONArray(key));
        return out;
    }

    JSONObject observation(JSONObject farm, String id) throws Exception {
        JSONArray all = farm.getJSONArray("observations");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        throw new Refusal(404, "Hinweis nicht gefunden.");
    }

    JSONObject action(JSONObject account, JSONObject request) throws Exception {
        JSONObject farm = farm(request.getString("tenantId"));
        require(account, farm, null);
        String action = request.optString("action");
        if (action.equals("createFieldObservation")) {
            JSONObject campaign = campaign(farm, request.getString("campaignId"));
            writable(account, farm, campaign);
            String id = request.getString("clientId");
            if (id.isEmpty()) throw new Refusal(400, "Die Hinweis-ID fehlt.");
            JSONArray all = farm.getJSONArray("observations");
            boolean known = false;
            for (int i = 0; i < all.length(); i++) known |= all.getJSONObject(i).getString("id").equals(id);
            if (!known) {
                JSONObject note = new JSONObject().put("id", id).put("campaignId", campaign.getString("id")).put("status", "open");
                for (String key : new String[] {"category", "title", "latitude", "longitude", "accuracyM", "urgency", "note", "fieldId"})
                    if (request.has(key)) note.put(key, request.get(key));
                for (int i = 0; i < farm.getJSONArray("fields").length(); i++) {
                    JSONObject field = farm.getJSONArray("fields").getJSONObject(i);
                    if (field.getString("id").equals(request.optString("fieldId"))) note.put("fieldName", field.getString("name"));
                }
                all.put(note);
            }
            return new JSONObject().put("observationId", id);
        }
        if (action.equals("updateFieldObservation")) {
            JSONObject note = observation(farm, request.getString("observationId"));
            writable(account, farm, campaign(farm, note.getString("campaignId")));
            if (!"resolved".equals(request.optString("status"))) throw new Refusal(400, "Nur die Erledigung kann gemeldet werden.");
            note.put("status", "resolved").put("resolutionNote", request.optString("resolutionNote"));
            return new JSONObject().put("observationId", note.getString("id")).put("status", "resolved");
        }
        throw new Refusal(400, "Unbekannte Aktion.");
    }

    JSONObject drafts(JSONObject account, String tenantId, String campaignId) throws Exception {
        JSONObject farm = farm(tenantId);
        require(account, farm, "measures.read");
        campaign(farm, campaignId);
        JSONArray list = new JSONArray();
        for (int i = 0; i < drafts.length(); i++) {
            JSONObject draft = drafts.getJSONObject(i);
            if (draft.getString("tenantId").equals(tenantId) && draft.getString("campaignId").equals(campaignId))
                list.put(new JSONObject().put("id", draft.get("id")).put("revision", draft.get("revision")).put("payload", draft.get("payload")));
        }
        return new JSONObject().put("drafts", list);
    }

    /** A payload with a documentationKey already stored in this scope gets the stored draft back. */
    JSONObject saveDraft(JSONObject account, JSONObject request) throws Exception {
        JSONObject farm = farm(request.getString("tenantId"));
        JSONObject campaign = campaign(farm, request.getString("campaignId"));
        writable(account, farm, campaign);
        JSONObject payload = request.getJSONObject("payload");
        String key = payload.getString("documentationKey");
        for (int i = 0; i < drafts.length(); i++) {
            JSONObject draft = drafts.getJSONObject(i);
            if (draft.getString("tenantId").equals(farm.getString("tenantId")) && draft.getString("campaignId").equals(campaign.getString("id"))
                    && key.equals(draft.getJSONObject("payload").optString("documentationKey")))
                return new JSONObject().put("id", draft.get("id")).put("revision", draft.get("revision"));
        }
        JSONObject draft = new JSONObject().put("id", "md-" + (drafts.length() + 1)).put("revision", 1)
                .put("tenantId", farm.getString("tenantId")).put("campaignId", campaign.getString("id")).put("payload", payload);
        drafts.put(draft);
        return new JSONObject().put("id", draft.get("id")).put("revision", 1);
    }

    JSONObject photo(JSONObject account, String tenantId, String observationId, byte[] image) throws Exception {
        JSONObject farm = farm(tenantId);
        JSONObject note = observation(farm, observationId);
        writable(account, farm, campaign(farm, note.getString("campaignId")));
        if (image.length == 0) throw new Refusal(400, "Das Foto ist leer.");
        int count = note.optInt("photoCount") + 1;
        photos.put(observationId + "/" + count, image);
        note.put("photoCount", count);
        return new JSONObject().put("observationId", observationId).put("photoCount", count);
    }

    /** A 256 px tile in one colour, alternating like a chessboard so neighbours can be told apart. */
    static byte[] tile(int z, int x, int y) throws Exception {
        if (z > 19 || x >= 1 << z || y >= 1 << z) throw new Refusal(404, "Kachel nicht vorhanden.");
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D canvas = image.createGraphics();
        canvas.setColor((x + y) % 2 == 0 ? new Color(0xE4, 0xE9, 0xDC) : new Color(0xD3, 0xDD, 0xC9));
        canvas.fillRect(0, 0, 256, 256);
        canvas.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
