/*
 * Runs the whole field-note app screen by screen: it signs the user in or starts a demo, loads a
 * bootstrap snapshot from the server, stores a reduced copy per user, and rebuilds the view tree
 * for the chosen tab on every render(). Captured observations, photos and completions go into the
 * local store first. sync() later pushes them, and pending drafts, to the server. All network and
 * photo work runs on one single-thread executor, and each result returns through runOnUiThread,
 * where it is dropped if the actor has changed or demo mode has started. The flags busy, syncing
 * and editing keep loads, uploads and open dialogs from overlapping. Each server load follows the
 * same order: bootstrap, then validateData, then cacheData, then useData, then render.
 */
package de.galrefen.companion;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements LocationListener {
/**
 * Palette shared by the builders; button() gives white text only to fills equal to BLUE and NAVY
 * text to every other fill.
 */
static final int BLUE = 0xff173f35, NAVY = 0xff173f35, BG = 0xfff7f7f1;        static final int MUTED = 0xff596c62, GREEN = 0xff1f6f42;
/**
 * CATEGORIES, LABELS and COLORS are parallel arrays indexed by tile position; capture(index)
 * writes CATEGORIES[index] as the category and LABELS[index] as the title, so reordering one array
 * means reordering all of them.
 */
static final String[] CATEGORIES = {"stone", "wet_spot", "weeds", "wildlife", "drainage", "other"};
static final String[] LABELS = {"Stein", "Nassstelle", "Unkraut", "Wildschaden", "Drainage", "Sonstiges"};
static final int[] COLORS = {0xfff3e5cf, 0xffdceaf9, 0xffdfefd8, 0xfffbe2d6, 0xffe7e1f8, 0xfffff0ca};

/**
 * base() replaces root on every render; body is the content column that the current screen builder
 * fills.
 */
LinearLayout root, body, header;
ApiClient api;
Store store;
/**
 * Main-thread handler; it carries the status updates posted by the network callback and the
 * repeating ticker.
 */
final Handler ui = new Handler(Looper.getMainLooper());
/**
 * A single thread, so login, refresh, sync, scope switch, logout and photo processing run one at a
 * time in submission order.
 */
final ExecutorService io = Executors.newSingleThreadExecutor();
LocationManager lm;
/**
 * Last accepted fix, held as a copy; null until the first fix arrives and reset when a provider is
 * disabled.
 */
Location location;
ConnectivityManager.NetworkCallback networkCallback;
MapTiles mapTiles;
/**
 * Viewport saved by rememberMap() before each rebuild; cleared whenever the actor, farm or
 * campaign changes.
 */
double[] mapViewport;
FieldMap currentMap;
JSONObject data;
SharedPreferences prefs;
/**
 * tab takes the values Start, Erfassen, Hinweise, Entwürfe, Mehr and Karte. lastId is the clientId
 * of the latest capture and drives the Ergänzen/Rückgängig row. mediaId is the note that a pending
 * photo or dictation result belongs to.
 */
String actor = "", tenant = "", campaign = "", tab = "Start", lastId = "", mediaId = "";
/**
 * busy marks a foreground load (login, refresh, scope switch, logout), syncing marks an upload
 * run, and editing marks an open detail or completion dialog; sync() refuses to start while any of
 * the three is set.
 */
boolean demo = false, foreground = false, busy = false, editing = false, syncing = false;
/**
 * needsLogin is set by a 401 and blocks captures and syncs until a new login. measureChooser swaps
 * the tab screens for the chooser. syncConfirmed records whether the current data was just
 * confirmed by the server.
 */
boolean needsLogin = false, measureChooser = false, backgroundMap = true, syncConfirmed = false;
DraftFlow draftFlow;
TextView gpsText, directionText, homePlace;
Button followButton;
AlertDialog detailDialog;
EditText noteInput;
/**
 * Labels whose text updateStatus() rewrites on each fix; render() clears the map so views from a
 * discarded layout are never updated.
 */
final Map<TextView, JSONObject> distanceLabels = new LinkedHashMap<>();
/**
 * directionTarget is the note open in the detail dialog; focusTarget is kept for the map after
 * "Auf Karte zeigen".
 */
JSONObject directionTarget, focusTarget;
SyncIndicator syncIndicator;
String syncMessage = "";
/**
 * lastTap is the elapsedRealtime of the last accepted capture, used for the 1.2 s debounce;
 * nextSyncAt is the wall-clock time in milliseconds before which automatic syncs are skipped.
 */
long lastTap = 0, nextSyncAt = 0;
/**
 * Consecutive failed sync runs; this count sets the backoff and returns to 0 after a successful
 * run.
 */
int syncFailures = 0;

/**
 * Connectivity callbacks are delivered off the main thread, so each one only posts updateStatus().
 * Start-up needs two things: cached data for the last stored actor and a live session. With both,
 * the app renders from the cache and then refreshes quietly in the background; without either, it
 * shows the login screen.
 */
@Override public void onCreate(Bundle saved) {
super.onCreate(saved); api = new ApiClient(this); store = new Store(this);
networkCallback = new ConnectivityManager.NetworkCallback() {
public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
ui.post(() -> updateStatus());
}
public void onLost(Network network) { ui.post(() -> updateStatus()); }};
((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(networkCallback);
prefs = getSharedPreferences("ui", MODE_PRIVATE);
lm = (LocationManager) getSystemService(LOCATION_SERVICE);
// Saved instance state comes first. The prefs copy is written just before the camera opens, so it
// also survives the process being killed while the camera is in front.
if (saved != null) mediaId = saved.getString("mediaId", "");
if (mediaId.isEmpty()) mediaId = prefs.getString("mediaId", "");
actor = prefs.getString("actor", ""); data = store.cache(actor);
// A cache without a session, or a session without a cache, both lead to the login screen.
if (data == null || !api.hasSession()) loginScreen();
else { useData(data); render(); refresh(false); }
}

/**
 * Keeps the target note of a pending camera or picker result across recreation, so
 * onActivityResult attaches the photo to the right note.
 */
@Override protected void onSaveInstanceState(Bundle out) {
super.onSaveInstanceState(out);
out.putString("mediaId", mediaId);
}

/**
 * Removing the callback before posting it keeps a single ticker chain running, however often
 * onResume fires.
 */
@Override public void onResume() { super.onResume(); foreground = true;
startLocation(); ui.removeCallbacks(ticker); ui.post(ticker); }

/**
 * The open draft is saved first. Then the ticker, location updates and keep-screen-on all stop, so
 * GPS runs only while the activity is in front.
 */
@Override public void onPause() { super.onPause();
if (draftFlow != null) draftFlow.save();
foreground = false; ui.removeCallbacks(ticker);
if (lm != null) lm.removeUpdates(this);
getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }

/**
 * Removes every pending post, including the ticker. shutdown() lets queued tasks finish but
 * accepts no new ones.
 */
@Override public void onDestroy() { ui.removeCallbacksAndMessages(null); io.shutdown();
if (networkCallback != null) ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
.unregisterNetworkCallback(networkCallback);
if (mapTiles != null) mapTiles.close();
super.onDestroy(); }

/**
 * Back goes first to an open draft flow, then closes the chooser. On any tab except Start it steps
 * back: Entwürfe returns to Mehr and every other tab returns to Start. Only on Start does it leave
 * the activity.
 */
@Override public void onBackPressed() {
if (draftFlow != null) draftFlow.back();
else if (measureChooser) { measureChooser = false; render(); }
else if (data != null && !tab.equals("Start")) { tab = tab.equals("Entwürfe") ? "Mehr" : "Start"; render(); }
else super.onBackPressed();
}

/**
 * Every 20 s while in the foreground it refreshes live status and tries an automatic sync; sync()
 * itself skips until backoff and the 30 s note age allow it.
 */
final Runnable ticker = new Runnable() { public void run() {
if (!foreground) return; updateStatus(); sync(false); ui.postDelayed(this, 20000);
}};

/**
 * Converts dp to pixels with rounding; for example, at a density of 2.75, dp(18) = round(49.5) =
 * 50 px.
 */
int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
/**
 * Rounded 18 dp background; a stroke colour of 0 means no border at all rather than a transparent
 * one.
 */
GradientDrawable shape(int fill, int stroke) {
GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(18));
if (stroke != 0) d.setStroke(dp(1), stroke); return d;
}
TextView text(String s, int size, int color, boolean bold) {
TextView t = new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(color);
if (bold) t.setTypeface(null, Typeface.BOLD); return t;
}
TextView paragraph(String s) { TextView t = text(s, 15, MUTED, false);
t.setPadding(0, dp(8), 0, dp(8)); t.setLineSpacing(dp(3), 1); return t; }
/**
 * Full-width button with 6 dp vertical margins and a 58 dp minimum height; a ripple is drawn over
 * the rounded fill, and the action runs on click.
 */
Button button(String s, int color, Runnable action) {
Button b = new Button(this); b.setText(s); b.setTextSize(17); b.setAllCaps(false);
b.setTypeface(null, Typeface.BOLD);
b.setTextColor(color == BLUE ? Color.WHITE : NAVY);
b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22000000), shape(color, 0), null));
b.setStateListAnimator(null); b.setElevation(0); b.setMinHeight(dp(58));
b.setMinimumHeight(dp(58)); b.setPadding(dp(12), dp(10), dp(12), dp(10));
b.setOnClickListener(v -> action.run());
LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
p.setMargins(0, dp(6), 0, dp(6)); b.setLayoutParams(p); return b;
}

/**
 * Starts every screen with a fresh root column. System window insets become padding and are
 * consumed here, so child views do not pad for them again. syncIndicator is dropped because it
 * belongs to the old view tree.
 */
void base() { syncIndicator = null; root = column(); root.setBackgroundColor(BG);
root.setFitsSystemWindows(true);
setContentView(root); root.setOnApplyWindowInsetsListener((view, insets) -> {
view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
return insets.consumeSystemWindowInsets(); }); }

/**
 * Clears map tiles, the map viewport, the loaded data and the scope ids, so nothing from the
 * previous session stays visible. Keep-screen-on ends because no fix is needed here.
 */
void loginScreen() { if (mapTiles != null) { mapTiles.close(); mapTiles = null; } mapViewport = null; currentMap = null;
data = null; measureChooser = false; homePlace = null; tab = "Start"; demo = false;
tenant = ""; campaign = ""; gpsText = null; syncIndicator = null; currentMap = null; distanceLabels.clear();
getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
base(); ScrollView scroll = new ScrollView(this);
root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
LinearLayout page = column(); page.setPadding(dp(24), dp(32), dp(24), dp(20));
scroll.addView(page); page.addView(new Pictogram(this, "pin", BLUE),
new LinearLayout.LayoutParams(dp(66), dp(66)));
page.addView(text("Field Companion", 32, NAVY, true));
page.addView(text("by feldwerk", 15, MUTED, false));
page.addView(paragraph("Deine Ackerschlagkartei.\nDirekt auf dem Feld."));
page.addView(text("Anmelden", 22, NAVY, true));
page.addView(paragraph("Mit deinem bestehenden Zugang von app.feldwerk.example."));
EditText email = new EditText(this); email.setHint("E-Mail-Adresse");
email.setText(prefs.getString("email", "")); email.setInputType(
InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
email.setSingleLine(); email.setMinHeight(dp(60)); page.addView(email);
EditText password = new EditText(this); password.setHint("Passwort");
password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
password.setSingleLine(); password.setMinHeight(dp(60)); page.addView(password);
TextView message = paragraph(""); page.addView(message);
// The button is built with an empty action and given its listener afterwards, so the lambda can
// disable and re-enable the button itself.
Button login = button("Anmelden", BLUE, () -> {}); login.setOnClickListener(v -> {
// The busy check blocks a second submit while a login is running. The password field is cleared
// before the request, and the e-mail is saved to prefs only after success.
if (busy) return; String mail = email.getText().toString().trim();
String pass = password.getText().toString();
if (mail.isEmpty() || pass.isEmpty()) { message.setText("Bitte E-Mail-Adresse und Passwort eingeben."); return; }
busy = true; login.setEnabled(false);
message.setText("Anmeldung wird geprüft …"); password.setText("");
// Background order: log in, load the bootstrap, validate it, cache it. Only then does the UI
// thread adopt the data as server-confirmed. A user with more than one farm is offered the farm
// chooser straight away.
io.execute(() -> { try { api.login(mail, pass); JSONObject fresh = bootstrap("/api/bootstrap");
// validateData has already ensured that farms is present and not empty, so the length check at the
// end cannot see null.
validateData(fresh); cacheData(fresh); runOnUiThread(() -> { busy = false; needsLogin = false;
syncMessage = ""; prefs.edit().putString("email", mail).apply();
useData(fresh, true);
render(); startLocation();
if (fresh.optJSONArray("farms").length() > 1) chooseFarm(); });
} catch (Exception e) { runOnUiThread(() -> { busy = false; login.setEnabled(true); message.setText(message(e)); }); }});
});
page.addView(login); page.addView(button("Demo ausprobieren", 0xffeaf0e8, () -> { if (!busy) startDemo(); }));
page.addView(paragraph("Die Demo enthält Beispieldaten und überträgt nichts.\n\nVersion 0.4.4 · Android\nGPS nur bei geöffneter App. Dein Passwort wird nicht gespeichert."));
}

/**
 * Maps unknown-host and refused connections to the offline text and timeouts to the
 * slow-connection text. Any other exception shows its own message, or a generic retry text when
 * that message is null.
 */
static String message(Exception e) {
if (e instanceof java.net.UnknownHostException || e instanceof java.net.ConnectException)
return "Keine Verbindung. Lokal gespeicherte Hinweise und Entwürfe bleiben erhalten.";
if (e instanceof java.net.SocketTimeoutException)
return "Verbindung zu langsam. Hinweise bleiben gespeichert; die Übertragung wird erneut versucht.";
return e.getMessage() == null ? "Vorgang fehlgeschlagen. Bitte erneut versuchen." : e.getMessage();
}

/**
 * Rejects a snapshot that lacks an actor id, a farm or an active campaign. useData, cacheData,
 * canWrite and sync read these three without null checks, so validation must always come before
 * them.
 */
void validateData(JSONObject data) throws Exception {
JSONObject actor = data.optJSONObject("actor");
if (actor == null || actor.optString("id").isEmpty())
    throw new IOException("Benutzer wurde nicht bestätigt.");
JSONArray farms = data.optJSONArray("farms");
if (farms == null || farms.length() == 0)
    throw new IOException("Deinem Zugang ist noch kein Betrieb zugeordnet. Bitte zuerst in der Ackerschlagkartei einrichten.");
if (data.optJSONObject("activeCampaign") == null)
    throw new IOException("Für den Betrieb fehlt ein Wirtschaftsjahr. Bitte in der Ackerschlagkartei anlegen.");
}

/**
 * Fetches the snapshot. The harvest product catalog is loaded only when the permissions contain
 * measures.read. harvestCatalogFresh starts as false and becomes true only after a complete
 * product list has arrived in this same call.
 */
JSONObject bootstrap(String path) throws Exception {
JSONObject data = api.get(path);
JSONArray permissions = data.optJSONArray("permissions");
boolean readHarvest = false;
if (permissions != null)
    for (int i = 0; i < permissions.length(); i++)
        if ("measures.read".equals(permissions.optString(i))) readHarvest = true;
data.put("harvestCatalogFresh", false);
// A reply without a products array counts as a failure and goes to the same fallback as a network
// error.
if (readHarvest) {
    try {
        JSONObject products = api.get("/api/harvest-products?tenantId=" +
                Uri.encode(data.optString("tenantId")));
        if (products.optJSONArray("products") == null)
            throw new IOException("Ernteprodukte nicht vollständig geladen.");
        data.put("harvestProducts", products.getJSONArray("products"))
                .put("harvestCatalogFresh", true);
    } catch (Exception failure) {
        // A 401 is rethrown so that callers reach handleError and ask for a new login. Every other
        // failure keeps the snapshot and only degrades the catalog.
        boolean apiFailure = failure instanceof ApiClient.ApiException;
        if (apiFailure && ((ApiClient.ApiException) failure).status == 401) throw failure;
        // The fallback reads the cache under the actor id of the fresh snapshot, not the actor
        // field, because during login that field may still hold the previous user.
        JSONObject cached = data.optJSONObject("actor") == null ? null
                : store.cache(data.optJSONObject("actor").optString("id"));
        boolean forbidden = apiFailure &&
                ((ApiClient.ApiException) failure).status == 403;
        // fall back to the cached catalog of the same farm unless access was denied
        if (!forbidden && cached != null &&
                cached.optString("tenantId").equals(data.optString("tenantId")) &&
                cached.has("harvestProducts"))
            data.put("harvestProducts", cached.get("harvestProducts"));
        // Set on every catalog failure, even when an older catalog was copied in. For example, a
        // timeout on the same farm copies the cached harvestProducts, while a 403 leaves none; the
        // error text is present in both cases.
        data.put("harvestCatalogError",
                "Ernteprodukte konnten nicht aktualisiert werden. Bitte erneut Stammdaten laden.");
    }
}
return data;
}

/**
 * Builds the reduced copy that is stored per user. Scope and observation keys are copied as they
 * are. Master-data lists keep only listed fields per row, and inputs keep only plant protection,
 * seed and fertilizer entries. The whole copy is written under the snapshot's actor id.
 */
void cacheData(JSONObject data) throws Exception {
JSONObject cache = new JSONObject();
for (String key : new String[] {"actor", "farms", "tenantId", "farm", "campaigns",
        "activeCampaign", "permissions", "fields", "fieldObservations",
        "harvestProducts", "harvestCatalogError"})
    if (data.has(key)) cache.put(key, data.get(key));
// The last field list in the chain below applies to machines, the only key not named in the
// conditions.
for (String key : new String[] {"employees", "machines", "seedLots",
        "inventoryLocations", "businessPartners"}) {
    // A missing list is skipped, and rows that are not objects are dropped, so cached lists may be
    // shorter than the server lists.
    JSONArray rows = data.optJSONArray(key); if (rows == null) continue;
    JSONArray reduced = new JSONArray();
    for (int i = 0; i < rows.length(); i++) { JSONObject source = rows.optJSONObject(i);
    if (source == null) continue; JSONObject compact = new JSONObject();
    for (String field : key.equals("employees") ? new String[] {"id", "name", "email", "status"}
            : key.equals("seedLots") ? new String[] {"id", "inputId", "marketingYear", "lotNumber",
                    "status", "thousandGrainWeight", "germinationRate", "purityRate", "packagingUnit",
                    "packagingQuantity", "packagingBaseUnit"}
            : key.equals("inventoryLocations") ? new String[] {"id", "name", "kind", "status"}
            : key.equals("businessPartners") ? new String[] {"id", "name", "status"}
            : new String[] {"id", "name", "asset_class", "assetClass", "capabilities_json",
                    "capabilitiesJson", "inventory_number", "status"})
        if (source.has(field)) compact.put(field, source.get(field));
    reduced.put(compact); }
    cache.put(key, reduced);
}
// Inputs are cached only when the list exists; other categories never reach the offline copy.
JSONArray inputs = data.optJSONArray("inputs");
if (inputs != null) {
    JSONArray reduced = new JSONArray();
    for (int i = 0; i < inputs.length(); i++) { JSONObject source = inputs.optJSONObject(i);
    // An input is kept when its raw category is one of the three plant protection spellings, or
    // when FieldWorkModel.category classifies it as seed or fertilizer; for example, category
    // "pflanzenschutz" is kept without the second check.
    if (source == null) continue; String category = source.optString("category");
    if (!Arrays.asList("plant_protection", "pflanzenschutz", "pflanzenschutzmittel")
            .contains(category) &&
            !Arrays.asList("seed", "fertilizer").contains(FieldWorkModel.category(source))) continue;
    JSONObject compact = new JSONObject();
    for (String key : new String[] {"id", "name", "category", "default_unit", "stock_unit",
            "active", "status", "approval_number", "crop_id", "variety",
            "fertilizer_kind", "nutrient_unit", "nutrient_n", "nutrient_nh4",
            "nutrient_p2o5", "nutrient_k2o", "analysis_date"}) if (source.has(key)) compact.put(key, source.get(key));
    reduced.put(compact); }
    cache.put("inputs", reduced);
}
// Wall-clock time of this copy.
cache.put("cachedAt", System.currentTimeMillis());
// getJSONObject throws when actor is missing, which is one reason validateData has to run first.
String cacheScopeUser = data.getJSONObject("actor").getString("id");
// The copied observation list is replaced by the result of NoteState.merge with no local rows or
// resolutions, so the cache holds the merged form that allNotes() later reads.
cache.put("fieldObservations", new JSONArray(NoteState.merge(
        cache.optJSONArray("fieldObservations"), java.util.Collections.emptyList(),
        java.util.Collections.emptyList())));
// Stored resolutions are reconciled against the server's observation list only when fields.read is
// granted, and they are scoped to the snapshot's farm and active campaign.
boolean readFields = false; JSONArray permissions = data.optJSONArray("permissions");
if (permissions != null) for (int i = 0; i < permissions.length(); i++)
    if ("fields.read".equals(permissions.optString(i))) readFields = true;
if (readFields) store.reconcileResolutions(
        cacheScopeUser, data.optString("tenantId"),
        data.getJSONObject("activeCampaign").optString("id"),
        data.optJSONArray("fieldObservations"));
// The cache is written last, after reconciliation, so a failure in any earlier step leaves the
// previous cache in place.
store.cache(cacheScopeUser, cache);
}

void useData(JSONObject fresh) { useData(fresh, false); }
/**
 * When the actor, farm or campaign differs from the current scope, map state and the focus target
 * are dropped because they belong to the old scope. A demo actor is never saved to prefs, so the
 * next start still restores the real account.
 */
void useData(JSONObject fresh, boolean syncConfirmed) {
this.syncConfirmed = syncConfirmed;
if (!actor.equals(fresh.optJSONObject("actor").optString("id"))
|| !tenant.equals(fresh.optString("tenantId"))
|| !campaign.equals(fresh.optJSONObject("activeCampaign").optString("id"))) {
    mapViewport = null; currentMap = null; focusTarget = null;
}
data = fresh; actor = data.optJSONObject("actor").optString("id");
tenant = data.optString("tenantId");
campaign = data.optJSONObject("activeCampaign").optString("id");
if (!demo) prefs.edit().putString("actor", actor).apply();
}
/**
 * True only with measures.write and a campaign that is not closed; for example, status "closed"
 * gives false even when the permission is granted. With no data, permissions is null, and the
 * short-circuit keeps data from being dereferenced.
 */
boolean canWrite() {
JSONArray permissions = data == null ? null : data.optJSONArray("permissions");
boolean writable = false;
if (permissions != null) for (int i = 0; i < permissions.length(); i++)
    if ("measures.write".equals(permissions.optString(i))) writable = true;
return writable && !"closed".equals(data.optJSONObject("activeCampaign").optString("status"));
}

/**
 * The map viewport is saved before the tree is torn down. Karte is turned back into Start before
 * dispatch, while focusTarget is kept. An open draft flow takes priority over every tab, and
 * missing data leads to the login screen.
 */
void render() { rememberMap(); if (tab.equals("Karte")) tab = "Start";
if (draftFlow != null) { draftFlow.render(); return; }
if (data == null) { loginScreen(); return; }
// References into the old layout are cleared, so updateStatus() does not write into detached
// views.
gpsText = null; homePlace = null; syncIndicator = null; currentMap = null; followButton = null; distanceLabels.clear();
if (measureChooser) { CompanionUi.chooser(this); return; }
// The screen stays on only while the activity is in front.
base(); if (foreground) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
if (tab.equals("Start")) CompanionUi.home(this);
else if (tab.equals("Erfassen")) { body = column(); body.setPadding(dp(12), 0, dp(12), dp(6));
    root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); captureScreen(); }
else { ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    body = column(); body.setPadding(dp(16), dp(14), dp(16), dp(12)); scroll.addView(body);
    if (tab.equals("Hinweise")) notesScreen();
    else if (tab.equals("Entwürfe")) DraftFlow.screen(this);
    else CompanionUi.more(this); }
// Navigation and the status refresh come last, once the body exists, so the live labels show
// current values straight away.
CompanionUi.navigation(this); updateStatus(); }

/**
 * Builds the capture tab: the GPS line, a grid of category tiles, a notice when writing is not
 * allowed, and action buttons for the latest capture.
 */
void captureScreen() {
body.addView(AppUi.heading(this, "Feldhinweis", 24));
gpsText = text("Standort wird ermittelt …", 14, NAVY, true);
gpsText.setPadding(dp(8), dp(4), dp(8), dp(6));
gpsText.setOnClickListener(v -> requestLocation());
body.addView(gpsText);
// Three columns from 600 dp width upward, otherwise two; with six categories this gives two or
// three rows.
int columns = getResources().getConfiguration().screenWidthDp >= 600 ? 3 : 2;
FrameLayout grid = new FrameLayout(this); body.addView(grid, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
// caps the tile grid at 128 dp per row
LinearLayout layout = new LinearLayout(this) {
    // The height is the smaller of what is offered and the cap. With two columns there are 3 rows,
    // so the cap is dp(384); on a taller screen the grid stops at that height and stays pinned to
    // the top.
    @Override protected void onMeasure(int width, int height) {
        super.onMeasure(width, MeasureSpec.makeMeasureSpec(Math.min(
                MeasureSpec.getSize(height), dp(128 * (CATEGORIES.length / columns))),
                MeasureSpec.EXACTLY)); }};
layout.setOrientation(LinearLayout.VERTICAL);
grid.addView(layout, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.TOP));
// Tiles are filled row by row with index = row × columns + column; for example, with three
// columns, row 1 column 2 gives index 5.
for (int row = 0; row < CATEGORIES.length / columns; row++) {
LinearLayout line = new LinearLayout(this); for (int column = 0; column < columns; column++) {
    int index = row * columns + column; LinearLayout button = column();
    button.setGravity(Gravity.CENTER); button.setPadding(dp(6), dp(4), dp(6), dp(4));
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22000000), shape(0xffffffff, 0xffdde6ef), null));
    Pictogram image = new Pictogram(this, CATEGORIES[index], NAVY, true);
    image.maxSizeDp = 64;
    button.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    TextView label = text(LABELS[index], 16, NAVY, true);
    label.setGravity(Gravity.CENTER); label.setMaxLines(1);
    label.setAutoSizeTextTypeUniformWithConfiguration(11, 16, 1, TypedValue.COMPLEX_UNIT_SP);
    button.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    button.setContentDescription(LABELS[index] + " an aktueller Position speichern");
    button.setFocusable(true); button.setOnClickListener(v -> capture(index));
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
    // The outer edges have no margin and inner edges have 4 dp each, so neighbouring tiles are 8
    // dp apart.
    p.setMargins(column == 0 ? 0 : dp(4), dp(4), column == columns - 1 ? 0 : dp(4), dp(4));
    line.addView(button, p);
}
layout.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
}
// Tiles stay visible without write access; capture() then rejects the tap with a toast.
if (!canWrite()) body.addView(paragraph("Keine Schreibberechtigung oder abgeschlossenes Wirtschaftsjahr."));
// The row appears only while the last capture still exists in the store. Undo is offered only
// while the row's attempted value is 0.
if (!lastId.isEmpty()) { JSONObject last = store.row(lastId, actor);
if (last != null) { LinearLayout row = new LinearLayout(this); row.setPadding(0, dp(4), 0, 0);
body.addView(row);
Button add = button("Ergänzen", 0xffeaf0e8, () -> detail(lastId));
add.setContentDescription("Letzten Hinweis ergänzen");
add.setTextSize(14); add.setMinHeight(dp(48)); add.setMinimumHeight(dp(48));
row.addView(add, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
if (last.optInt("attempted") == 0) {
    Button undo = button("Rückgängig", 0xffffffff, () -> undo(lastId));
    undo.setTextSize(14); undo.setMinHeight(dp(48)); undo.setMinimumHeight(dp(48));
    LinearLayout.LayoutParams undoLayout = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
    undoLayout.leftMargin = dp(8); row.addView(undo, undoLayout);
}
} }
}

/**
 * Works in steps: first ask for location permission (request 101), then open location settings if
 * GPS is off, and only then start updates. Demo mode does nothing.
 */
void requestLocation() { if (demo) return;
if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
else if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
else startLocation(); }

/**
 * Runs only with data, outside the demo, and in the foreground. Keep-screen-on is set even before
 * the permission check.
 */
void startLocation() { if (data == null || demo || !foreground) return;
getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
// Existing registrations are removed first so repeated calls do not stack listeners. GPS is asked
// for every 1 s and the network provider every 3 s, with no minimum distance. A SecurityException
// from permission loss in between is ignored.
try { lm.removeUpdates(this);
if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, this);
} catch (SecurityException ignored) {} }

/**
 * Location is retried after any permission result. The toast appears only for request 101 when the
 * fine-location answer is a denial or the result is empty, as after a cancelled dialog.
 */
@Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
super.onRequestPermissionsResult(code, permissions, results); startLocation(); updateStatus();
if (code == 101 && (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED))
    toast("Für Hinweispunkte bitte den genauen Standort in den App-Einstellungen erlauben.");
}
// a newer fix only replaces a good one if it is at least as accurate or more than 2 s newer
@Override public void onLocationChanged(Location next) {
    // An older fix is never accepted. For example, with a good ±5 m fix at 10.0 s, a ±8 m fix at
    // 11.0 s is rejected, while the same fix at 12.5 s is accepted. A fix that is no longer good
    // is replaced by any newer one. A copy is stored.
    if (location == null
            || (next.getElapsedRealtimeNanos() > location.getElapsedRealtimeNanos()
            && (!goodFix()
            || next.getElapsedRealtimeNanos() - location.getElapsedRealtimeNanos() > 2000000000L
            || next.getAccuracy() <= location.getAccuracy())))
        location = new Location(next);
    updateStatus();
}
@Override public void onProviderEnabled(String provider) { updateStatus(); }
/**
 * Disabling either provider drops the fix, even when the other provider is still delivering.
 */
@Override public void onProviderDisabled(String provider) { location = null; updateStatus(); }
@Override public void onStatusChanged(String provider, int status, Bundle extras) {}

/**
 * A good fix needs an accuracy value; freshness against current elapsed time, and the accuracy
 * limit, are judged by Geo.fresh.
 */
boolean goodFix() { return location != null && location.hasAccuracy() &&
        Geo.fresh(SystemClock.elapsedRealtimeNanos(), location.getElapsedRealtimeNanos(),
                location.getAccuracy()); }
/**
 * Finds the field under the current position, allowing for its accuracy, and only when a good fix
 * and data are present; otherwise null.
 */
JSONObject matched() { return goodFix() && data != null ? FieldGeometry.match(
data.optJSONArray("fields"), location.getLongitude(), location.getLatitude(),
location.getAccuracy()) : null; }
/**
 * Counts as online only when the active network is validated, so a network without working
 * internet access counts as offline.
 */
boolean online() { ConnectivityManager manager = (ConnectivityManager)
getSystemService(CONNECTIVITY_SERVICE); Network network = manager.getActiveNetwork();
NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED); }

/**
 * Refreshes every live view that exists on the current screen. Each block checks its own view
 * because any of them may be null.
 */
void updateStatus() {
if (data == null) return;
if (directionText != null && directionTarget != null) directionText.setText(distanceText(directionTarget));
for (Map.Entry<TextView, JSONObject> row : distanceLabels.entrySet()) row.getKey().setText(distanceText(row.getValue()));
// Without a good fix, NaN coordinates are passed so the map shows no position.
if (currentMap != null && !demo) currentMap.updatePosition(goodFix() ? location.getLongitude() : Double.NaN,
        goodFix() ? location.getLatitude() : Double.NaN);
// The place line comes from the demo field in demo mode, otherwise from the matched field.
if (homePlace != null) { JSONObject field = demo ? DraftModel.find(
    data.optJSONArray("fields"), "demo-field") : matched();
String place = demo ? "Am Mühlenberg · Demo" : field == null ?
        (goodFix() ? "Außerhalb eines Schlags" : "Standort bestimmen · antippen") : field.optString("name");
// An expired login replaces the place text completely. Otherwise Offline is appended, but never in
// the demo.
if (needsLogin) place = "Anmeldung erneuern · Mehr";
else if (!demo && !online()) place += " · Offline";
homePlace.setText(place);
if (currentMap != null) currentMap.selectedFieldId = field == null ? "" : field.optString("id");
}
// The capture line reports missing boundaries first, then an unsure field match, then the GPS
// state; for example, "GPS ± 6 m" for a good fix with 6.3 m accuracy.
if (gpsText != null) {
JSONObject field = matched();
String place = FieldGeometry.validCount(data.optJSONArray("fields")) == 0
        ? "Keine lesbaren Schlaggrenzen geladen"
        : field == null ? "Ohne sichere Schlagzuordnung" : field.optString("name");
String gps = location == null ? "GPS noch nicht bereit · hier tippen" :
    goodFix() ? "GPS ± " + Math.round(location.getAccuracy()) + " m" :
                    "GPS ungenau oder veraltet · warten";
gpsText.setText(demo ? "Demo-Schlag · Beispielposition" : place + "\n" + gps);
}
if (syncIndicator != null) syncIndicator.refresh();
}

/**
 * Checks run in this order: write access, login, a good fix (which also triggers requestLocation),
 * and the debounce. A rejected tap therefore never moves lastTap.
 */
void capture(int index) { if (!canWrite()) { toast("Keine Schreibberechtigung oder abgeschlossenes Wirtschaftsjahr."); return; }
    if (needsLogin) { toast("Bitte zuerst erneut anmelden."); return; }
    if (!demo && !goodFix()) { requestLocation(); toast("Noch keine ausreichend genaue aktuelle GPS-Position. Bitte kurz warten."); return; }
    // A tap less than 1200 ms after the last accepted one is silently ignored.
    long now = SystemClock.elapsedRealtime(); if (now - lastTap < 1200) return; lastTap = now;
    // Builds a createFieldObservation action whose random clientId becomes the local row id. Sync
    // later requires the server to echo that id back as observationId. Nothing is sent here; the
    // store only queues the action.
    try { long created = System.currentTimeMillis();
    JSONObject field = demo ? data.getJSONArray("fields").getJSONObject(0) : matched();
    double latitude = demo ? 53.663 : location.getLatitude();
    double longitude = demo ? 13.487 : location.getLongitude();
    JSONObject action = new JSONObject().put("action", "createFieldObservation").put("tenantId", tenant)
            .put("campaignId", campaign).put("clientId", UUID.randomUUID().toString())
            .put("category", CATEGORIES[index]).put("title", LABELS[index])
            .put("latitude", latitude).put("longitude", longitude)
            .put("accuracyM", demo ? 4f : location.getAccuracy())
            .put("urgency", "normal").put("note", captureStamp(created));
    // fieldId is added only when the position lies in a known field; otherwise the list shows
    // "Ohne Schlagzuordnung".
    if (field != null) action.put("fieldId", field.getString("id"));
    String displayField = field == null ? "Ohne Schlagzuordnung" : field.optString("name");
    // lastId is set only after the store accepted the row, so the undo and add buttons point at a
    // saved note.
    store.add(actor, action, displayField, created); lastId = action.getString("clientId");
    syncMessage = ""; Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    if (vibrator != null) vibrator.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE));
    toast(LABELS[index] + " auf diesem Gerät gespeichert");
    render(); } catch (Exception e) { alert("Nicht gespeichert", message(e)); } }
/**
 * Uses a fixed German locale and the Europe/Berlin zone, so the stamp reads the same whatever the
 * device settings; the XXX pattern prints an offset such as +01:00.
 */
String captureStamp(long created) {
    java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
            "dd.MM.yyyy HH:mm:ss XXX", Locale.GERMANY);
    format.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
    return "Erfasst mit Field Companion: " + format.format(new Date(created));
}
void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
void alert(String title, String value) { new AlertDialog.Builder(this).setTitle(title)
    .setMessage(value).setPositiveButton("OK", null).show(); }

/**
 * The row is read before undoing so its photo path is known. store.undo decides whether undo is
 * still allowed, and the local photo file is deleted only when it is.
 */
void undo(String id) { JSONObject row = store.row(id, actor); if (row != null && store.undo(id, actor)) {
String photo = row.optString("photo"); if (!photo.isEmpty()) new File(photo).delete(); lastId = "";
toast("Hinweis zurückgenommen"); render(); } else toast("Die Übertragung hat bereits begonnen. Der Hinweis bleibt erhalten."); }

/**
 * Skips in demo mode, without data, or while another load or sync runs. The scope is captured
 * before the background work so the result can be checked against it.
 */
void refresh(boolean showErrors) { if (demo || data == null || busy || syncing) return;
    if (!online()) { if (showErrors) toast("Offline. Die zuletzt geladenen Schläge bleiben verfügbar."); return; }
    // busy is raised before any background work so a second refresh or a sync cannot start
    // meanwhile.
    busy = true; updateStatus(); String expectedActor = actor, scopeTenant = tenant, scopeCampaign = campaign;
    io.execute(() -> { try {
        JSONObject fresh = bootstrap("/api/bootstrap?tenantId=" + Uri.encode(scopeTenant)
                + "&campaignId=" + Uri.encode(scopeCampaign));
        validateData(fresh);
        if (!expectedActor.equals(fresh.getJSONObject("actor").getString("id")))
            throw new IOException("Benutzer hat sich geändert. Bitte erneut anmelden.");
        cacheData(fresh);
        // The result is dropped if the actor changed or the demo started in the meantime. A
        // successful refresh is followed by an automatic sync attempt.
        runOnUiThread(() -> { busy = false; if (!actor.equals(expectedActor) || demo) return; useData(fresh, true);
            syncMessage = "";
            render(); sync(false); });
    } catch (Exception error) { runOnUiThread(() -> { busy = false; handleError(error);
        if (showErrors) alert("Aktualisierung", message(error)); }); } }); }

/**
 * Every error becomes the sync message. A 401 also sets needsLogin and clears the session, which
 * blocks sync until the user logs in again; a 403 gets its own text.
 */
void handleError(Exception error) {
    syncMessage = message(error);
    if (error instanceof ApiClient.ApiException) {
        int status = ((ApiClient.ApiException) error).status;
        if (status == 401) { needsLogin = true; api.clear(); } if (status == 403)
            syncMessage = "Zugriff nicht erlaubt. Hinweise und Entwürfe bleiben lokal. Bitte Berechtigung prüfen.";
    } updateStatus(); }

/**
 * Does nothing offline, in the demo, without a session, during another load, sync or open dialog,
 * or, for automatic runs, before nextSyncAt. Manual runs bypass only the backoff.
 */
void sync(boolean manual) {
    if (demo || data == null || needsLogin || busy || syncing || editing
            || !online() || !api.hasSession() || (!manual
            && System.currentTimeMillis() < nextSyncAt)) return;
    // The scope is captured so that every upload and check in the background run uses the ids from
    // when the run started.
    String expectedActor = actor, scopeTenant = tenant, scopeCampaign = campaign;
    List<JSONObject> notes = store.rows(actor, tenant, campaign);
    boolean hasWork = false; long current = System.currentTimeMillis();
    // A note counts as work when it is old enough (30 s, or any age for a manual run) and is not
    // finished. Finished means sent, and either without a photo or with photoSent set; for
    // example, a sent note with photoSent 0 still counts.
    for (JSONObject row : notes) if ((manual || current - row.optLong("created") >= 30000)
            && !(row.optString("state").equals("sent") && (
            row.optString("photo").isEmpty() || row.optInt("photoSent") != 0))) hasWork = true;
    // Pending completions count as work, and drafts are asked only when nothing else is queued.
    for (JSONObject row : store.resolutions(actor, tenant, campaign))
        if (row.optString("state").equals("pending")) hasWork = true;
    if (!hasWork) hasWork = new DraftStore(store).hasWork(actor, tenant, campaign);
    if (!hasWork) return;
    // syncing is raised before the background task so ticker calls and taps cannot start a second
    // run.
    syncing = true; syncMessage = "Wird übertragen …"; updateStatus();
    // Run order: a fresh snapshot checked for scope and write access, caching, drafts, notes one
    // by one, completions, then a second snapshot so the cache reflects what the server now holds.
    // Any exception ends the whole run, and fresh is nulled so the screen keeps its old data.
    io.execute(() -> { JSONObject fresh = null; Exception failed = null; try {
        fresh = bootstrap("/api/bootstrap?tenantId=" + Uri.encode(scopeTenant)
                + "&campaignId=" + Uri.encode(scopeCampaign));
        validateData(fresh);
        if (!expectedActor.equals(fresh.getJSONObject("actor").getString("id"))
                || !scopeTenant.equals(fresh.optString("tenantId"))
                || !scopeCampaign.equals(fresh.getJSONObject("activeCampaign").optString("id")))
            throw new IOException("Betrieb oder Wirtschaftsjahr ist nicht mehr verfügbar. Hinweise und Entwürfe bleiben lokal.");
        boolean writable = false; JSONArray permissions = fresh.optJSONArray("permissions");
        if (permissions != null) for (int i = 0; i < permissions.length(); i++)
            if ("measures.write".equals(permissions.optString(i))) writable = true;
        if (!writable || "closed".equals(fresh.getJSONObject("activeCampaign").optString("status")))
            throw new IOException("Keine Schreibfreigabe für dieses Wirtschaftsjahr. Hinweise und Entwürfe bleiben lokal.");
        cacheData(fresh);
        DraftSync.run(new DraftStore(store), expectedActor, scopeTenant, scopeCampaign, fresh,
                new ApiTransport(this));
        // Each note is read again from the store because it may have been edited or undone since
        // the list was taken. The 30 s age rule is checked again.
        for (JSONObject note : notes) {
            JSONObject row = store.row(note.optString("id"), expectedActor);
            if (row == null) continue;
            if (!manual && System.currentTimeMillis() - row.optLong("created") < 30000) continue;
            String id = row.getString("id");
            try {
                if (!row.optString("state").equals("sent")) {
                    // A row the store refuses to claim is skipped. Only a claimed row is posted.
                    if (!store.claim(id, expectedActor)) continue;
                    JSONObject action = new JSONObject(row.getString("payload"));
                    // The server must return the same id as the local clientId; any other reply is
                    // treated as a failure and the note stays unsent.
                    if (!id.equals(api.post("/api/actions", action).optString("observationId")))
                        throw new IOException("Hinweispunkt wurde nicht eindeutig bestätigt.");
                    ContentValues values = new ContentValues();
                    values.put("state", "sent"); values.put("error", "");
                    store.update(id, expectedActor, values);
                }
                // Re-read after the state change so the photo step sees current values. An
                // already-sent note goes straight to this step.
                row = store.row(id, expectedActor);
                if (!row.optString("photo").isEmpty() && row.optInt("photoSent") == 0) {
                    File photo = new File(row.optString("photo"));
                    // A missing photo file fails the run even though the note itself stays marked
                    // as sent.
                    if (!photo.isFile()) throw new IOException("Das lokale Foto fehlt; der Hinweispunkt ist gespeichert.");
                    api.uploadPhoto(scopeTenant, id, photo);
                    ContentValues values = new ContentValues();
                    values.put("photoSent", 1); values.put("error", "");
                    store.update(id, expectedActor, values);
                }
            } catch (Exception error) {
                // keep the failure on the note, then stop this run
                ContentValues values = new ContentValues();
                // The note keeps the error text, and the rethrow skips all remaining notes and the
                // completion step.
                values.put("error", message(error));
                store.update(id, expectedActor, values);
                throw error;
            }
        }
        // Completions are matched against the observation list from the first snapshot of this
        // run.
        JSONArray serverObservations = fresh.optJSONArray("fieldObservations");
        ResolutionSync.run(store, expectedActor, scopeTenant, scopeCampaign,
                serverObservations, action -> api.post("/api/actions", action));
        // The second load picks up the server state after the uploads; the same scope checks
        // apply.
        fresh = bootstrap("/api/bootstrap?tenantId=" + Uri.encode(scopeTenant)
                + "&campaignId=" + Uri.encode(scopeCampaign));
        validateData(fresh);
        if (!expectedActor.equals(fresh.getJSONObject("actor").getString("id"))
                || !scopeTenant.equals(fresh.optString("tenantId"))
                || !scopeCampaign.equals(fresh.getJSONObject("activeCampaign").optString("id")))
            throw new IOException("Betrieb hat sich geändert. Bitte Daten aktualisieren.");
        cacheData(fresh);
    } catch (Exception error) { failed = error; fresh = null; }
    // syncing is cleared even when the result is dropped because the actor changed or the demo
    // started.
    JSONObject loadedData = fresh; Exception loadError = failed; runOnUiThread(() -> {
        syncing = false;
        if (!actor.equals(expectedActor) || demo) return;
        if (loadedData != null) useData(loadedData, true);
        // exponential backoff after failures, capped at five minutes
        if (loadError != null) { syncFailures++; long multiplier = 1L << Math.min(syncFailures, 4);
            nextSyncAt = System.currentTimeMillis() + Math.min(300000L, 20000L * multiplier);
            handleError(loadError); if (tab.equals("Entwürfe") && !editing) render(); }
        else { syncFailures = 0; nextSyncAt = 0;
            syncMessage = ""; if (!editing) render(); else updateStatus();
            if (manual && new DraftStore(store).hasWork(actor, tenant, campaign))
                toast("Bitte den Entwurfsstatus prüfen"); }      }); }); }

/**
 * Blocked during a load or sync. A choice calls switchScope with no campaign, so the server's
 * active campaign for that farm is used.
 */
void chooseFarm() { if (data == null) return; if (busy || syncing) { toast("Bitte die laufende Übertragung abwarten."); return; }
JSONArray farms = data.optJSONArray("farms"); String[] names = new String[farms.length()];
for (int i = 0; i < names.length; i++) names[i] = farms.optJSONObject(i).optString("name");
new AlertDialog.Builder(this).setTitle("Betrieb auswählen")
    .setItems(names, (dialog, which) -> switchScope(farms.optJSONObject(which).optString("tenantId"), null))
    .setNegativeButton("Abbrechen", null).show(); }
/**
 * Closed campaigns are marked in the list but can still be chosen. The current farm is kept.
 */
void chooseCampaign() { JSONArray campaigns = data.optJSONArray("campaigns"); String[] names = new String[campaigns.length()];
for (int i = 0; i < names.length; i++) { JSONObject entry = campaigns.optJSONObject(i);
    names[i] = entry.optString("name") + (entry.optString("status").equals("closed") ? " · abgeschlossen" : ""); }
new AlertDialog.Builder(this).setTitle("Wirtschaftsjahr")
    .setItems(names, (dialog, which) -> switchScope(tenant, campaigns.optJSONObject(which).optString("id")))
    .setNegativeButton("Abbrechen", null).show(); }

/**
 * Needs a connection and no running load or sync. The new snapshot is checked against the same
 * actor and the requested farm, and against the campaign only if one was requested.
 */
void switchScope(String nextTenant, String nextCampaign) { if (demo) { toast("Die Demo enthält einen Beispielbetrieb."); return; }
    if (busy || syncing) return; if (!online()) { toast("Betriebswechsel benötigt eine Verbindung."); return; }
    busy = true; updateStatus(); String expectedActor = actor;
    io.execute(() -> { try { JSONObject fresh = bootstrap("/api/bootstrap?tenantId=" + Uri.encode(nextTenant)
        + (nextCampaign == null ? "" : "&campaignId=" + Uri.encode(nextCampaign)));
        validateData(fresh);
        // The campaign is compared only when one was asked for; a farm switch asks for none.
        if (!expectedActor.equals(fresh.getJSONObject("actor").getString("id"))
                || !nextTenant.equals(fresh.optString("tenantId"))
                || nextCampaign != null && !nextCampaign.equals(fresh.getJSONObject("activeCampaign").optString("id")))
            throw new IOException("Betrieb nicht verfügbar.");
        cacheData(fresh);
        // lastId is cleared because the last capture belongs to the old scope.
        runOnUiThread(() -> { busy = false; lastId = ""; syncMessage = "";
            useData(fresh, true);
            render(); }); } catch (Exception error) { runOnUiThread(() -> { busy = false;
        handleError(error); alert("Betriebswechsel", message(error)); }); } }); }

/**
 * Entry 4 changes its label with the state, but it always calls logout(), which handles the demo
 * and a real session separately.
 */
void settings() { String[] items = {"Betrieb wechseln", "Wirtschaftsjahr wechseln", "Daten aktualisieren",
"Jetzt synchronisieren", needsLogin ? "Erneut anmelden" : demo ? "Demo verlassen" : "Abmelden", "Über diese Version"};
new AlertDialog.Builder(this).setTitle("Field Companion").setItems(items, (dialog, which) -> {
if (which == 0) chooseFarm(); else if (which == 1) chooseCampaign();
else if (which == 2) refresh(true); else if (which == 3) sync(true);
else if (which == 4) logout(); else if (which == 5)
alert("Version 0.4.4", "Native Android-App von feldwerk.\n\nHinweise, Fotos und Entwürfe bleiben ohne Empfang lokal. Übertragung erfolgt bei geöffneter App; andere Betriebe werden beim Wechsel synchronisiert.\n\nGPS nur im Vordergrund. Straßen-/Wegekarte: © OpenStreetMap-Mitwirkende, https://www.openstreetmap.org/copyright. Diktieren verwendet den Sprachdienst deines Handys.\n\nErfassungszeit steht in der Notiz. Anmeldung gilt wie in der Kartei zwölf Stunden.\n\nBei Deinstallation werden lokale, noch nicht übertragene Hinweise gelöscht.");
}).show(); }

/**
 * Leaving the demo returns to the stored account when both its cache and a session exist;
 * otherwise the login screen appears. A real logout asks first, and local notes and drafts stay on
 * the device.
 */
void logout() { if (busy || syncing) { toast("Bitte die laufende Übertragung abwarten."); return; }
    if (demo) { actor = prefs.getString("actor", ""); JSONObject stored = store.cache(actor);
        demo = false; if (stored != null && api.hasSession()) { useData(stored); render(); } else loginScreen(); return; }
    new AlertDialog.Builder(this).setTitle(needsLogin ? "Erneut anmelden?" : "Abmelden?")
        .setMessage("Lokale Hinweise und Entwürfe bleiben auf diesem Gerät und sind nach Anmeldung mit demselben Konto wieder verfügbar.")
        .setNegativeButton("Zurück", null).setPositiveButton("Weiter", (dialog, which) -> {
            // Online, the server logout is attempted. Offline, or when that call fails, only the
            // local session is cleared; the login screen appears in every case.
            busy = true; io.execute(() -> { try { if (online()) api.logout(); else api.clear(); }
                catch (Exception ignored) { api.clear(); }
                runOnUiThread(() -> { busy = false; needsLogin = false; syncMessage = ""; loginScreen(); }); }); }).show(); }

/**
 * Notes are sorted by distance only when a position exists (demo or good fix); otherwise merge
 * order is kept.
 */
List<JSONObject> visibleNotes() { List<JSONObject> notes = allNotes();
    if (demo || goodFix()) notes.sort((a, b) -> Double.compare(distanceTo(a), distanceTo(b))); return notes; }
/**
 * Requires either demo mode or a non-null location; callers check goodFix() first.
 */
double distanceTo(JSONObject note) { return MapMath.distance(demo ? 53.663 : location.getLatitude(),
    demo ? 13.487 : location.getLongitude(), note.optDouble("latitude"), note.optDouble("longitude")); }
/**
 * Uses a target radius of max(10 m, accuracy). For example, with ±6 m accuracy, 8 m away reads as
 * in the target area. 1530 m reads "1,5 km" with the German decimal comma, followed by the compass
 * direction and the rounded bearing.
 */
String distanceText(JSONObject note) { if (!demo && !goodFix())
        return "Für Entfernung und Richtung auf aktuellen GPS-Standort warten.";
    double distance = distanceTo(note); if (!Double.isFinite(distance)) return "Position des Hinweises fehlt.";
    if (distance < Math.max(10, demo ? 4 : location.getAccuracy()))
        return "Im Zielbereich · GPS ± " + (demo ? 4 : Math.round(location.getAccuracy())) + " m";
    double bearing = MapMath.bearing(demo ? 53.663 : location.getLatitude(),
        demo ? 13.487 : location.getLongitude(), note.optDouble("latitude"), note.optDouble("longitude"));
    return (distance >= 1000 ? String.format(Locale.GERMANY, "%.1f km", distance / 1000) : Math.round(distance) + " m")
        + " Luftlinie · " + MapMath.direction(bearing) + " (" + Math.round(bearing) + "°)"; }

/**
 * Lists merged notes for the current scope. Each distance label is registered so it updates live,
 * and a tap opens detail().
 */
void notesScreen() { body.addView(AppUi.heading(this, "Deine Hinweispunkte", 23));
    body.addView(paragraph(data.optJSONObject("activeCampaign").optString("name") + " · aktueller Betrieb"));
    List<JSONObject> notes = visibleNotes(); if (notes.isEmpty()) body.addView(paragraph("Keine offenen Hinweise."));
    for (JSONObject note : notes) { LinearLayout item = column(); item.setPadding(dp(14), dp(12), dp(14), dp(12));
        item.setBackground(shape(0xffffffff, 0xffdce4ec)); String id = note.optString("id");
        item.addView(text(note.optString("title", "Hinweis"), 19, NAVY, true));
        item.addView(paragraph(note.optString("fieldName", "Ohne Schlagzuordnung") + "\n"
            + note.optString("displayStatus"))); TextView distance = paragraph(distanceText(note));
        distanceLabels.put(distance, note); item.addView(distance);
        item.setOnClickListener(v -> detail(id)); item.setFocusable(true);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); layout.setMargins(0, 0, 0, dp(10));
        body.addView(item, layout); } body.addView(button("Jetzt synchronisieren", BLUE, () -> sync(true))); }
/**
 * The stored cache is preferred when it matches the current farm and campaign; otherwise, and
 * always in the demo, the in-memory data is used. Server observations are then merged with local
 * rows and completions.
 */
List<JSONObject> allNotes() {
JSONObject cache = demo ? null : store.cache(actor);
JSONObject cacheCampaign = cache == null ? null : cache.optJSONObject("activeCampaign");
JSONObject source = cache != null && tenant.equals(cache.optString("tenantId"))
        && cacheCampaign != null && campaign.equals(cacheCampaign.optString("id")) ? cache : data;
return NoteState.merge(source.optJSONArray("fieldObservations"),
        store.rows(actor, tenant, campaign), store.resolutions(actor, tenant, campaign)); }

/**
 * The viewport is saved only from a map that is attached and laid out; a zero-width map would give
 * a useless viewport.
 */
void rememberMap() { if (currentMap != null && currentMap.isAttachedToWindow() && currentMap.getWidth() > 0)
    mapViewport = currentMap.viewport(); }

/**
 * editing stays true while the dialog is open, which blocks sync; the dismiss listener resets it
 * and re-renders.
 */
void completeNote(JSONObject note) { if (!(canWrite() && !needsLogin)) { toast("Bitte Anmeldung und Schreibberechtigung prüfen."); return; }
    if (detailDialog != null) detailDialog.dismiss(); editing = true;
    LinearLayout content = column(); content.setPadding(dp(20), dp(8), dp(20), dp(8));
    content.addView(paragraph("Der Hinweis verschwindet aus der App. Ohne Empfang wird die Erledigung später übertragen."));
    EditText comment = new EditText(this); comment.setHint("Erledigungsvermerk (optional)"); comment.setMinLines(2);
    comment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    content.addView(comment); AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(note.optString("title") + " erledigt").setView(content)
        .setNegativeButton("Zurück", null).create();
    content.addView(button("Hinweis erledigt", BLUE, () -> {
        try { String noteText = comment.getText().toString().trim();
            // Comments longer than 2000 characters are refused before anything is stored.
            if (noteText.length() > 2000) { toast("Bitte den Vermerk auf 2000 Zeichen kürzen."); return; }
            store.resolve(actor, tenant, campaign, note, noteText);
            // In the demo the completion is settled at once and folded into the in-memory
            // observation list, since nothing is ever sent.
            if (demo) { store.resolutionResult(note.optString("id"), actor, tenant, campaign, true, "");
                data.put("fieldObservations", new JSONArray(NoteState.merge(
                        data.optJSONArray("fieldObservations"), java.util.Collections.emptyList(),
                        store.resolutions(actor, tenant, campaign))));
                store.reconcileResolutions(actor, tenant, campaign, data.optJSONArray("fieldObservations"));
            }
            // Clears the last-capture and map-focus links when they point at the completed note.
            if (note.optString("id").equals(lastId)) lastId = "";
            if (focusTarget != null && note.optString("id").equals(focusTarget.optString("id"))) focusTarget = null;
            syncMessage = ""; dialog.dismiss();
            toast(demo ? "Im Demo-Modus erledigt" : "Hinweis erledigt"); sync(true);
        } catch (Exception error) { alert("Nicht gespeichert", message(error)); } })); dialog.setOnDismissListener(d -> {
            editing = false; render(); }); dialog.show(); }

/**
 * Refused during a sync. The note is looked up in the merged list. A note that exists only on the
 * server is copied into the store when writing is allowed, so it can take a photo and a
 * completion.
 */
void detail(String id) {
    if (syncing) { toast("Bitte die laufende Übertragung abwarten."); return; }
    JSONObject row = store.row(id, actor); JSONObject note = null;
    // When several merged entries share the id, the last one wins; an unknown id simply returns.
    for (JSONObject item : allNotes()) if (id.equals(item.optString("id"))) note = item; if (note == null) return;
    // rememberRemote makes a local row available, so the photo section below can appear for a
    // server note.
    if (row == null && canWrite()) { try { store.rememberRemote(actor, tenant, campaign, note);
            row = store.row(id, actor); } catch (Exception error) { alert("Hinweis", message(error)); return; } }
    // mediaId is set at once so a dictation or photo result goes to this note.
    editing = true; mediaId = id; ScrollView scroll = new ScrollView(this); LinearLayout body = column();
    body.setPadding(dp(20), dp(6), dp(20), dp(12)); scroll.addView(body);
    body.addView(paragraph(note.optString("fieldName", "Ohne Schlagzuordnung") + "\n" + note.optString("displayStatus")));
    directionTarget = note; directionText = text(distanceText(note), 20, BLUE, true);
    directionText.setPadding(0, dp(8), 0, dp(12)); body.addView(directionText);
    JSONObject selectedNote = note;
    if (canWrite()) body.addView(button("✓ Als erledigt markieren", BLUE, () -> completeNote(selectedNote)));
    body.addView(button("Auf Karte zeigen", 0xffeaf0e8, () -> { detailDialog.dismiss();
        focusTarget = selectedNote; tab = "Karte"; render(); }));
    body.addView(new FieldMap(this, data.optJSONArray("fields"),
        Arrays.asList(note), Double.NaN, Double.NaN), new LinearLayout.LayoutParams(MATCH_PARENT, dp(180)));
    body.addView(paragraph(String.format(Locale.GERMANY, "%.6f, %.6f · GPS ± %.0f m",
        note.optDouble("latitude"), note.optDouble("longitude"), note.optDouble("accuracyM"))));
    JSONObject savedRow = row;
    // The note text can be edited only while a local row exists whose attempted value is 0.
    boolean editable = row != null && row.optInt("attempted") == 0; noteInput = new EditText(this);
    noteInput.setHint("Notiz ergänzen"); noteInput.setMinLines(3); noteInput.setGravity(Gravity.TOP); noteInput.setInputType(
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); noteInput.setText(note.optString("note"));
    noteInput.setEnabled(editable); body.addView(noteInput);
    // Dictation result arrives as request 202, and its first result is appended to noteInput.
    if (editable) { body.addView(button("Diktieren", 0xffeaf0e8, () -> {
    Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE");
    speech.putExtra(RecognizerIntent.EXTRA_PROMPT, "Notiz zum Feldhinweis");
    try { startActivityForResult(speech, 202); } catch (ActivityNotFoundException e) {
    toast("Auf diesem Handy ist kein Sprachdienst eingerichtet."); } })); body.addView(button("Notiz speichern", BLUE, () -> {
    try { JSONObject item = new JSONObject(savedRow.optString("payload")); item.put("note", noteInput.getText().toString());
    if (store.edit(id, actor, item)) toast("Notiz gespeichert"); else toast("Die Übertragung hat schon begonnen."); }
    catch (Exception error) { alert("Notiz", message(error)); } })); }
    else body.addView(paragraph("Die Notiz wurde bereits übertragen. Weitere Bearbeitung erfolgt in der Ackerschlagkartei."));
    if (row != null && canWrite()) { if (!row.optString("photo").isEmpty()) body.addView(
        paragraph(row.optInt("photoSent") == 1 ? "Foto übertragen" : "Foto auf diesem Gerät · Übertragung ausstehend"));
    else { body.addView(button("Foto aufnehmen", 0xffeaf0e8, () -> { mediaId = id;
    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    try { File directory = new File(getFilesDir(), "camera"); if (!directory.exists() && !directory.mkdirs())
    throw new IOException("Kameraspeicher nicht verfügbar."); File file = new File(directory, UUID.randomUUID() + ".jpg");
    Uri uri = Uri.parse("content://de.galrefen.companion.camera/" + file.getName());
    // The camera writes through a content URI under the app's own authority, with read and write
    // grants, so it never receives a file path.
    prefs.edit().putString("cameraPath", file.getAbsolutePath()).putString("mediaId", id).commit();
    camera.putExtra(MediaStore.EXTRA_OUTPUT, uri); camera.setClipData(ClipData.newRawUri("Foto", uri));
    camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    startActivityForResult(camera, 203); } catch (Exception error) {
    toast("Kamera nicht verfügbar. Bitte Foto auswählen."); } }));
    // The picker returns a document URI as request 204, and that URI is read in onActivityResult.
    body.addView(button("Foto auswählen", 0xffeaf0e8, () -> { mediaId = id; Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    picker.setType("image/*"); picker.addCategory(Intent.CATEGORY_OPENABLE);
    startActivityForResult(picker, 204); })); } }
    body.addView(button("In Karten-App öffnen", 0xffffffff, () -> {
    // Builds a geo URI centred on the note, with the title as an encoded label; without a maps app
    // a toast explains the failure.
    Uri uri = Uri.parse("geo:" + selectedNote.optDouble("latitude") + "," + selectedNote.optDouble("longitude")
        + "?q=" + selectedNote.optDouble("latitude") + "," + selectedNote.optDouble("longitude")
        + "(" + Uri.encode(selectedNote.optString("title")) + ")");
    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException e) {
    toast("Keine Karten-App installiert."); } }));
    if (editable) body.addView(button("Hinweis zurücknehmen", 0xffffffff, () -> { detailDialog.dismiss(); undo(id); }));
    // "Fertig" saves the note text when editable, ignoring whether the store still accepts the
    // edit.
    detailDialog = new AlertDialog.Builder(this).setTitle(note.optString("title", "Hinweis"))
        .setView(scroll).setPositiveButton("Fertig", (dialog, which) -> {
    if (editable) { try { JSONObject item = new JSONObject(savedRow.optString("payload")); item.put("note", noteInput.getText().toString());
    store.edit(id, actor, item); } catch (Exception error) { toast(message(error)); } } }).create();
    // On any dismissal the live direction references and note field are cleared before
    // re-rendering.
    detailDialog.setOnDismissListener(dialog -> { editing = false; noteInput = null; directionText = null;
    directionTarget = null; render(); }); detailDialog.show();
}

/**
 * Cancelled results are ignored. A camera result may arrive without an Intent because the image
 * went to EXTRA_OUTPUT. Dictation is handled on the UI thread, and photos on the executor with the
 * note id and actor captured at this moment.
 */
@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
super.onActivityResult(requestCode, resultCode, data); if (resultCode != Activity.RESULT_OK) return;
// Only the camera result may come without an Intent; every other request needs one.
if (data == null && requestCode != 203) return;
if (requestCode == 202) { ArrayList<String> result = data.getStringArrayListExtra(
RecognizerIntent.EXTRA_RESULTS); if (result != null && !result.isEmpty() && noteInput != null)
noteInput.append("\n" + result.get(0)); return; }
if (requestCode != 203 && requestCode != 204) return;
// The id and actor are captured now, so a later change of mediaId or account does not redirect
// this photo.
final String id = mediaId, expected = actor; io.execute(() -> { try {
// A camera photo is read from the saved file path, a picked photo from the URI returned by the
// picker.
Uri uri = requestCode == 203 ? Uri.fromFile(new File(prefs.getString("cameraPath", "")))
: data.getData(); if (uri == null) throw new IOException("Kein Bild ausgewählt.");
// This first pass decodes only the dimensions, so a file with no readable size is rejected before
// any pixels are loaded.
BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
try (InputStream stream = getContentResolver().openInputStream(uri)) {
BitmapFactory.decodeStream(stream, null, bounds); }
if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Bildformat nicht lesbar.");
// downsample until the longer side fits into 1800 px
BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1800) options.inSampleSize *= 2;
// With the sample size found above, for example, a 4000×3000 image gets inSampleSize 4 (4000 and
// 2000 are both over 1800, 1000 is not) and decodes to 1000×750.
Bitmap bitmap; try (InputStream stream = getContentResolver().openInputStream(uri)) {
bitmap = BitmapFactory.decodeStream(stream, null, options); }
// The EXIF orientation is applied by rotating or mirroring. If EXIF cannot be read, the decoded
// image is kept as it is.
if (bitmap != null) try (InputStream exifStream = getContentResolver().openInputStream(uri)) {
int orientation = new ExifInterface(exifStream).getAttributeInt(ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_NORMAL);
Matrix matrix = new Matrix();
switch (orientation) {
    case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
    case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
    case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
    case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
    // Transpose and transverse combine a 90 or 270 degree rotation with a horizontal mirror.
    case ExifInterface.ORIENTATION_TRANSPOSE:
        matrix.setRotate(90); matrix.postScale(-1, 1); break;
    case ExifInterface.ORIENTATION_TRANSVERSE:
        matrix.setRotate(270); matrix.postScale(-1, 1); break; }
if (!matrix.isIdentity()) {
Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
        bitmap.getWidth(), bitmap.getHeight(), matrix, true);
// The source bitmap is recycled only when createBitmap returned a different object.
if (rotated != bitmap) bitmap.recycle(); bitmap = rotated; } } catch (IOException ignored) {}
if (bitmap == null) throw new IOException("Das Foto konnte nicht gelesen werden.");
// Photos are saved as JPEG at quality 85 under files/photos with a random name.
File directory = new File(getFilesDir(), "photos");
if (!directory.exists() && !directory.mkdirs()) throw new IOException("Fotospeicher nicht verfügbar.");
File photo = new File(directory, UUID.randomUUID() + ".jpg");
try (FileOutputStream output = new FileOutputStream(photo)) {
if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output))
    throw new IOException("Foto konnte nicht gespeichert werden."); }
bitmap.recycle();
// The note may have been undone during processing; the new file is then deleted and an error is
// raised.
if (store.row(id, expected) == null) { photo.delete(); throw new IOException("Der Hinweis ist nicht mehr vorhanden."); }
ContentValues values = new ContentValues(); values.put("photo", photo.getAbsolutePath());
values.put("photoSent", 0); store.update(id, expected, values);
// For camera captures the temporary full-size file and the saved keys are removed once the reduced
// copy is attached.
if (requestCode == 203) { new File(prefs.getString("cameraPath", "")).delete();
prefs.edit().remove("cameraPath").remove("mediaId").apply(); }
runOnUiThread(() -> toast("Foto auf diesem Gerät gespeichert")); } catch (Exception error) {
runOnUiThread(() -> alert("Foto", message(error))); } });
}

/**
 * Builds a complete snapshot in memory and adopts it. useData never saves the demo actor, and
 * refresh, sync and requestLocation all return early in demo mode, so nothing reaches the server.
 */
void startDemo() {
    try { demo = true; needsLogin = false; lastId = ""; tab = "Start"; syncMessage = "";
        JSONObject field = new JSONObject().put("id", "demo-field").put("name", "Am Mühlenberg")
        .put("number", "17").put("cropName", "Winterweizen").put("netAreaHa", 18.42)
        .put("geometryJson", "[{\"lat\":53.661,\"lng\":13.483},{\"lat\":53.661,\"lng\":13.491},{\"lat\":53.665,\"lng\":13.490},{\"lat\":53.665,\"lng\":13.484}]");
        JSONObject demoData = new JSONObject()
        .put("actor", new JSONObject().put("id", "demo").put("displayName", "Demo"))
        .put("tenantId", "demo-farm").put("farm", new JSONObject().put("name", "Beispielbetrieb"))
        .put("farms", new JSONArray().put(new JSONObject().put("tenantId", "demo-farm").put("name", "Beispielbetrieb")))
        .put("activeCampaign", new JSONObject().put("id", "demo-year").put("name", "Wirtschaftsjahr 2026/27").put("status", "open"))
        .put("campaigns", new JSONArray().put(new JSONObject().put("id", "demo-year").put("name", "2026/27")))
        .put("permissions", new JSONArray().put("measures.write"))
        .put("fields", new JSONArray().put(field)).put("fieldObservations", new JSONArray())
        .put("inputs", new JSONArray().put(new JSONObject().put("id", "demo-psm-l")
            .put("name", "Demo-Mittel flüssig").put("category", "plant_protection")
            .put("default_unit", "l/ha").put("active", true)).put(new JSONObject()
            .put("id", "demo-psm-g").put("name", "Demo-Mittel Granulat")
            .put("category", "plant_protection").put("default_unit", "g/ha").put("active", true)))
        .put("employees", new JSONArray().put(new JSONObject().put("id", "demo-driver")
            .put("name", "Demo-Fahrer").put("email", "demo@example.invalid").put("status", "active")))
        .put("machines", new JSONArray().put(new JSONObject().put("id", "demo-tractor")
            .put("name", "New Holland T7").put("asset_class", "tractor").put("status", "active"))
            .put(new JSONObject().put("id", "demo-implement").put("name", "Grubber 6 m")
            .put("capabilities_json", "[\"soil\"]").put("asset_class", "implement").put("status", "active"))
            .put(new JSONObject().put("id", "demo-plough").put("name", "Pflug 5 Schare")
            .put("asset_class", "implement").put("capabilities_json", "[\"soil\"]").put("status", "active"))
            .put(new JSONObject().put("id", "demo-sprayer").put("name", "Feldspritze 24 m")
            .put("asset_class", "implement").put("capabilities_json", "[\"plant_protection\"]").put("status", "active"))
            .put(new JSONObject().put("id", "demo-seeder").put("name", "Sämaschine 6 m")
            .put("asset_class", "implement").put("capabilities_json", "[\"sowing\"]").put("status", "active")));
        // FieldWorkDemo.add adds its own sample entries to the snapshot before it is adopted,
        // without server confirmation.
        FieldWorkDemo.add(demoData); useData(demoData);
        render(); } catch (JSONException error) { alert("Demo", message(error)); } }
}
