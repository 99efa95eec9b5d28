/*
 * Wraps the farm records web app's HTTP API. Every call funnels through request, which builds the
 * URL from the current "baseUrl" setting, adds the stored bearer token when there is one, sends an
 * optional body and returns the raw answer bytes. Any status of 400 or more becomes an
 * ApiException instead. get and post parse the answer as a JSON object, tile hands back raw bytes,
 * and uploadPhoto sends a file as JPEG. login and logout write and remove the "token" entry that
 * request reads on every call.
 */
package de.galrefen.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON client of the farm records web app. The session token is kept in the "api" preferences, so
 * a session survives an app restart; the password is only sent, never stored. The "baseUrl"
 * setting in the same preferences points the client at another server.
 */
public final class ApiClient {
    static final String BASE_URL = "https://app.feldwerk.example";

    /** A request the server answered with an error status; the message is the server's text. */
    public static final class ApiException extends IOException {
        /**
         * The HTTP status, always 400 or higher, so callers can tell status codes apart without
         * parsing the message text.
         */
        public final int status;
        ApiException(int status, String message) { super(message); this.status = status; }
    }

    final SharedPreferences prefs;

    public ApiClient(Context context) { prefs = context.getSharedPreferences("api", Context.MODE_PRIVATE); }

    public boolean hasSession() { return !prefs.getString("token", "").isEmpty(); }

    public void login(String email, String password) throws Exception {
        // Clearing first sends the login request without any old bearer token, and a failed login
        // leaves no session behind.
        clear();
        String token = post("/api/auth/login", new JSONObject().put("email", email).put("password", password))
                .optString("token");
        if (token.isEmpty()) throw new IOException("Anmeldung wurde nicht bestätigt.");
        // commit writes synchronously, so hasSession and the next request already see the new
        // token when login returns.
        prefs.edit().putString("token", token).commit();
    }

    /** The local session ends even when the server cannot be reached. */
    public void logout() throws Exception {
        // The finally clears the token even when the request throws; that exception still reaches
        // the caller after the local session has ended.
        try { request("POST", "/api/auth/logout", null, null); } finally { clear(); }
    }

    public void clear() { prefs.edit().remove("token").commit(); }

    public JSONObject get(String path) throws Exception { return json(request("GET", path, null, null)); }

    public JSONObject post(String path, JSONObject body) throws Exception {
        // The body is sent as UTF-8 JSON, and the answer must itself be a JSON object, otherwise
        // json throws a JSONException to the caller.
        return json(request("POST", path, "application/json", body.toString().getBytes(StandardCharsets.UTF_8)));
    }

    public void uploadPhoto(String tenantId, String observationId, File file) throws Exception {
        // Uri.encode escapes both ids, so a slash or question mark in them cannot change the path
        // or query; the whole file is read into memory before sending.
        request("POST", "/api/field-observations/" + Uri.encode(observationId) + "/photo?tenantId="
                + Uri.encode(tenantId), "image/jpeg", Files.readAllBytes(file.toPath()));
    }

    public byte[] tile(int z, int x, int y) throws Exception {
        // The tile bytes are returned as they arrive, without JSON parsing.
        return request("GET", "/api/tiles/" + z + "/" + x + "/" + y + ".png", null, null);
    }

    byte[] request(String method, String path, String type, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                prefs.getString("baseUrl", BASE_URL) + path).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            String token = prefs.getString("token", "");
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            }
            int status = connection.getResponseCode();
            // Error answers come from the error stream, which may be null; read then yields an
            // empty array.
            byte[] answer = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (status >= 400) {
                String message;
                // A 404 answer with body {"error":"x"} throws ApiException(404, "x"); an empty or
                // non-JSON body makes json throw, which leaves message empty and produces the
                // generic "HTTP 404" text.
                try { message = json(answer).optString("error"); } catch (JSONException ignored) { message = ""; }
                throw new ApiException(status, message.isEmpty() ? "Anfrage fehlgeschlagen (HTTP " + status + ")." : message);
            }
            return answer;
        } finally {
            // Runs after a success and after any exception alike, so no connection is left open.
            connection.disconnect();
        }
    }

    static byte[] read(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A missing stream gives an empty array rather than an exception; json on it then throws,
        // which request catches.
        if (stream == null) return out.toByteArray();
        try (InputStream input = stream) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read reports the end of the stream; try-with-resources
            // closes the stream either way.
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static JSONObject json(byte[] answer) throws JSONException {
        return new JSONObject(new String(answer, StandardCharsets.UTF_8));
    }
}
