/*
 * Exercises sign-in, cached start-up, master-data refresh, farm and campaign switching, syncing of
 * notes, photos, resolutions and drafts, background sending, refused or expired access, logout and
 * the home map; each test begins with a sign-in and drives the app by tapping labelled controls.
 * Results are checked in the activity's fields and local store and, after a sync, by reading the
 * server back through activity.api. The checks rest on FarmRecordsServer: its data document is
 * live, its sessions are held only in memory, and its handler is synchronized on the server
 * object. Some tests edit server.data directly to add a product or take away access.
 */
package de.galrefen.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;

import farmrecords.FarmRecordsServer;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The jobs that talk to the farm records server, here the stand-in from stubs/. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerTest extends AppTest {
    /**
     * The bootstrap query for the default farm and campaign, used to read back what a sync stored;
     * bootstrap lists only observations whose campaignId is wj-2026.
     */
    static final String BOOTSTRAP = "/api/bootstrap?tenantId=hof-linden&campaignId=wj-2026";

    /** Inside "Langes Stück", well away from its edges. */
    static void inField() { fix(52.4025, 12.9075, 5); }

    /**
     * Scans the fieldObservations array of a bootstrap answer for the given id and gives that
     * entry, or null when no entry matches.
     */
    JSONObject observation(JSONObject data, String id) {
        JSONArray all = data.optJSONArray("fieldObservations");
        for (int i = 0; i < all.length(); i++) if (id.equals(all.optJSONObject(i).optString("id"))) return all.optJSONObject(i);
        return null;
    }

    /**
     * Records a note of the given category: opens the note sheet, lets 2000 ms pass before
     * choosing the label, checks the saved-on-device toast and returns the id the activity kept
     * for the new note.
     */
    String capture(String label) {
        tap("Feldhinweis");
        later(2000);
        tap(label);
        assertEquals(label + " auf diesem Gerät gespeichert", toast());
        return activity.lastId;
    }

    /** A tillage draft on the field at the current position, saved from its review. */
    void tillage() {
        tapDescribed("Maßnahme erfassen");
        tap("Bodenbearbeitung");
        tap("Heute");
        tap("Weiter");
        tap("Langes Stück");
        tap("Weiter");
        tap("Weiter");
        tap("Fendt 724");
        tap("Weiter");
        tap("Grubber Terrano 5 m");
        tap("Weiter");
        tap("Ganzer Schlag");
        tap("Weiter");
        tap("Als Entwurf speichern");
        assertEquals("Entwurf auf dem Gerät gespeichert", toast());
    }

    @Test public void signInShowsServerMessageThenLoadsCachesAndOffersFarms() throws Exception {
        // The server refuses a wrong password with 401 and exactly this message, so nothing is
        // loaded and activity.data stays null.
        signIn("anna@hof-linden.example", "falsch");
        assertTrue(screen().contains("E-Mail-Adresse oder Passwort ist falsch."));
        assertNull(activity.data);
        // Same form, corrected password; sign-in runs in the background, so the test waits until
        // busy clears.
        type("Passwort", "Feldweg-2026");
        tap("Anmelden");
        await("sign-in", () -> !activity.busy);
        // The chooser lists both farms the account may use; cancelling it leaves hof-linden as the
        // tenant.
        assertTrue(screen().contains("Betrieb auswählen\nHof Linden\nGut Eichen"));
        tap("Abbrechen");
        assertEquals("hof-linden", activity.tenant);
        assertNotNull(activity.currentMap);
        assertTrue(activity.api.hasSession());
        // The cache is kept per user id, and its fields array holds the three fields loaded at
        // sign-in.
        assertEquals(3, activity.store.cache("u-anna").getJSONArray("fields").length());
    }

    @Test public void reopenedAppShowsTheCacheAtOnceThenRefreshes() throws Exception {
        signIn();
        // Ends the activity and closes its store, so launch() builds a fresh activity that must
        // open the store again.
        controller.pause().stop().destroy();
        activity.store.close();
        // FarmRecordsServer.handle is synchronized on the server, so while this block holds that
        // monitor every request waits; the assertions inside therefore see the cached data, marked
        // by cachedAt, before any refresh can be answered.
        synchronized (server) {
            launch();
            assertTrue(activity.data.has("cachedAt"));
            assertTrue(screen().contains("Kartenoptionen"));
        }
        // Once the monitor is released the refresh completes and replaces the cached data with
        // fresh data that has no cachedAt.
        await("refresh", () -> !activity.busy);
        assertFalse(activity.data.has("cachedAt"));
        assertTrue(activity.syncConfirmed);
    }

    @Test public void masterDataRefreshLoadsTheHarvestCatalogAndNeedsANetwork() throws Exception {
        signIn();
        // server.data is the document the server answers from, so a product appended here comes
        // back on the next harvest-products request.
        server.data.getJSONArray("farms").getJSONObject(0).getJSONArray("harvestProducts")
                .put(new JSONObject().put("id", "hp-gerste").put("name", "Braugerste").put("status", "active"));
        tap("Mehr");
        tap("Stammdaten aktualisieren");
        await("refresh", () -> !activity.busy);
        assertTrue(activity.data.optBoolean("harvestCatalogFresh"));
        // Index 2 is the appended product only while the data file gives hof-linden two products
        // before it.
        assertEquals("Braugerste", activity.data.getJSONArray("harvestProducts").getJSONObject(2).getString("name"));
        // Offline, the same button only gives a toast saying the last loaded fields stay
        // available.
        offline();
        tap("Stammdaten aktualisieren");
        assertEquals("Offline. Die zuletzt geladenen Schläge bleiben verfügbar.", toast());
    }

    @Test public void switchingFarmAndCampaignLoadsThatScope() throws Exception {
        signIn("anna@hof-linden.example", "Feldweg-2026");
        choose("Gut Eichen");
        await("farm switch", () -> !activity.busy);
        assertEquals("gut-eichen", activity.tenant);
        assertEquals("Eichenkamp", activity.data.getJSONArray("fields").getJSONObject(0).getString("name"));
        tap("Mehr");
        assertTrue(screen().contains("Gut Eichen"));
        tap("Betrieb");
        choose("Hof Linden");
        await("farm switch", () -> !activity.busy);
        tap("Wirtschaftsjahr");
        // After switching to the closed wj-2025 campaign, the note button answers with the
        // no-write message; the server's writable() would also refuse a closed campaign with 403.
        choose("Wirtschaftsjahr 2025/26 · abgeschlossen");
        await("campaign switch", () -> !activity.busy);
        assertEquals("wj-2025", activity.campaign);
        tap("Feldhinweis");
        assertTrue(screen().contains("Keine Schreibberechtigung oder abgeschlossenes Wirtschaftsjahr."));
    }

    @Test public void syncSendsNotePhotoResolutionAndDraft() throws Exception {
        signIn();
        offline();
        inField();
        // The note, photo, resolution and draft are all made offline, so they queue and go out
        // together in the later sync.
        String note = capture("Stein");
        tap("Ergänzen");
        tap("Foto auswählen");
        // A real 640×480 JPEG at quality 90 gives the picked file content; the server refuses an
        // empty photo with 400.
        File picture = new File(activity.getCacheDir(), "feld.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answers the picker the activity just started with RESULT_OK and the file's Uri.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        await("photo", () -> "Foto auf diesem Gerät gespeichert".equals(toast()));
        tap("Fertig");
        tap("Hinweise");
        tap("Nassstelle");
        // obs-nassstelle already exists in the server data; the server sets resolved and
        // resolutionNote only through updateFieldObservation, which the checks below rely on.
        tap("✓ Als erledigt markieren");
        type("Erledigungsvermerk (optional)", "Drainage frei gespült");
        tap("Hinweis erledigt");
        tillage();
        // The id of the single local draft in this scope, which the server must receive as the
        // payload's documentationKey.
        String draft = new DraftStore(activity.store).rows("u-anna", "hof-linden", "wj-2026").get(0).getString("id");

        online();
        tap("Mehr");
        tap("Jetzt synchronisieren");
        await("sync", () -> !activity.syncing);
        tap("Start");
        activity.syncIndicator.performClick();
        idle();
        assertTrue(screen().contains("Synchronisiert · keine Übertragungen ausstehend"));

        JSONObject listed = activity.api.get(BOOTSTRAP);
        // photo() raises photoCount by one per upload, so 1 means exactly one upload; fieldId
        // shows that the note was tied to the field the fix lay in.
        assertEquals(1, observation(listed, note).getInt("photoCount"));
        assertEquals("f-langes-stueck", observation(listed, note).getString("fieldId"));
        assertEquals("resolved", observation(listed, "obs-nassstelle").getString("status"));
        assertEquals("Drainage frei gespült", observation(listed, "obs-nassstelle").getString("resolutionNote"));
        // The server lists drafts per tenant and campaign; one entry means the draft was stored
        // once.
        JSONArray drafts = activity.api.get("/api/measure-drafts?tenantId=hof-linden&campaignId=wj-2026").getJSONArray("drafts");
        assertEquals(1, drafts.length());
        assertEquals(draft, drafts.getJSONObject(0).getJSONObject("payload").getString("documentationKey"));
    }

    @Test public void queuedDraftIsReopenedThenSentAndShownAsArrived() throws Exception {
        signIn();
        offline();
        inField();
        tillage();
        tap("Mehr");
        tap("Entwürfe & Übertragung");
        assertTrue(screen().contains("Auf dem Gerät · Übertragung ausstehend"));
        tap("Bearbeiten");
        assertTrue(screen().contains("Prüfen & speichern"));
        // Saving the reopened draft again keeps it queued; saveDraft returns the stored draft for
        // a documentationKey it already holds in the scope, so a repeat send adds no second draft.
        tap("Als Entwurf speichern");
        online();
        tap("Mehr");
        tap("Entwürfe & Übertragung");
        tap("Jetzt synchronisieren");
        await("sync", () -> !activity.syncing);
        assertTrue(screen().contains("In der Webkartei angekommen"));
        tap("Angaben anzeigen");
        assertTrue(screen().contains("Es wurde keine Maßnahme gebucht."));
    }

    @Test public void tickerSendsNotesOnceTheyAreThirtySecondsOld() throws Exception {
        signIn();
        inField();
        String note = capture("Drainage");
        // 20 s after capture the note is still pending, since it is younger than 30 s.
        later(20000);
        assertEquals("pending", activity.store.row(note, "u-anna").getString("state"));
        ContentValues older = new ContentValues();
        // Back-dates created by 31000 ms, so the note is 31 s old, just past 30 s; the next 20 s
        // of ticks should send it.
        older.put("created", System.currentTimeMillis() - 31000);
        activity.store.update(note, "u-anna", older);
        later(20000);
        await("sync", () -> !activity.syncing);
        assertEquals("sent", activity.store.row(note, "u-anna").getString("state"));
    }

    @Test public void sessionUnknownToTheServerAsksForANewLogin() throws Exception {
        signIn();
        // A server restarted from the file has an empty sessions map, and port 0 gives it a new
        // port, so the saved base URL is updated and the app's old token is now unknown.
        server.stop();
        server = FarmRecordsServer.start(new File("stubs/farm-records.json"), 0);
        activity.getSharedPreferences("api", 0).edit().putString("baseUrl", server.url()).commit();
        tap("Mehr");
        tap("Stammdaten aktualisieren");
        await("refresh", () -> !activity.busy);
        // session() answers an unknown token with 401 and this expiry message; afterwards the home
        // line asks for a new sign-in and the session is gone.
        assertTrue(screen().contains("Die Anmeldung ist abgelaufen. Bitte erneut anmelden."));
        tap("OK");
        tap("Start");
        assertEquals("Anmeldung erneuern · Mehr", activity.homePlace.getText().toString());
        assertFalse(activity.api.hasSession());
    }

    @Test public void forbiddenFarmKeepsNotesLocalAndBacksOff() throws Exception {
        signIn();
        inField();
        String note = capture("Unkraut");
        // Without hof-linden in the account's farms, require() refuses every request for that farm
        // with 403.
        server.data.getJSONArray("accounts").getJSONObject(0).getJSONObject("farms").remove("hof-linden");
        tap("Hinweise");
        tap("Jetzt synchronisieren");
        await("sync", () -> !activity.syncing);
        assertEquals("pending", activity.store.row(note, "u-anna").getString("state"));
        assertTrue(screen().contains("Langes Stück\nAuf dem Gerät · ausstehend"));
        assertEquals("Zugriff nicht erlaubt. Hinweise und Entwürfe bleiben lokal. Bitte Berechtigung prüfen.", activity.syncMessage);
        // wait is measured after the sync has finished, so a few ms have already passed; the next
        // attempt must lie more than 35 s and at most 40 s ahead.
        long wait = activity.nextSyncAt - System.currentTimeMillis();
        assertTrue(wait > 35000 && wait <= 40000);
    }

    @Test public void logoutReturnsToLoginAndKeepsLocalNotes() throws Exception {
        signIn();
        inField();
        capture("Drainage");
        tap("Mehr");
        tap("Konto & Einstellungen");
        choose("Abmelden");
        tap("Weiter");
        await("logout", () -> !activity.busy);
        // After logout the login screen returns and the session is cleared, yet the note captured
        // before it stays pending and is listed again after a new sign-in.
        assertTrue(screen().contains("Demo ausprobieren"));
        assertFalse(activity.api.hasSession());
        type("Passwort", "Feldweg-2026");
        tap("Anmelden");
        await("sign-in", () -> !activity.busy);
        tap("Abbrechen");
        tap("Hinweise");
        assertTrue(screen().contains("Drainage\nLanges Stück\nAuf dem Gerät · ausstehend"));
    }

    void touch(FieldMap map, double longitude, double latitude) {
        // Converts coordinates to view pixels with the map's own projection and sends a down and
        // an up at the same point 10 ms apart, which is a tap; longitude comes before latitude
        // here.
        float x = map.x(longitude), y = map.y(latitude);
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test public void homeMapShowsThePlaceLoadsTilesAndOpensFieldsAndNotes() throws Exception {
        signIn();
        assertEquals("Standort bestimmen · antippen", activity.homePlace.getText().toString());
        inField();
        assertEquals("Langes Stück", activity.homePlace.getText().toString());
        later(1500);
        // A fix outside every field, then going offline, gives the outside-field text with the
        // offline mark.
        fix(52.4100, 12.9500, 5);
        offline();
        assertEquals("Außerhalb eines Schlags · Offline", activity.homePlace.getText().toString());
        online();
        draw();
        File tiles = new File(activity.getCacheDir(), "road-tiles-v1");
        // list() is null while road-tiles-v1 does not exist yet, hence the null check before
        // counting cached tiles.
        await("tiles", () -> tiles.list() != null && tiles.list().length > 0 && activity.mapTiles.pending.isEmpty());
        draw();
        assertEquals("", activity.currentMap.tileMessage);
        // These coordinates lie in Bruchwiese, whose dialog shows name, area and crop; 12.905 /
        // 52.402 lands on the Nassstelle note.
        touch(activity.currentMap, 12.9025, 52.4075);
        assertTrue(screen().contains("Bruchwiese\n8,30 ha\n\nKultur: Dauergrünland"));
        tap("OK");
        touch(activity.currentMap, 12.905, 52.402);
        assertTrue(screen().contains("Nassstelle"));
        tap("Fertig");
        tap("Kartenoptionen");
        choose("Standort folgen einschalten");
        assertTrue(activity.currentMap.follow);
        tap("Kartenoptionen");
        choose("Hintergrundkarte ausblenden");
        assertFalse(activity.currentMap.backgroundMap);
    }
}
