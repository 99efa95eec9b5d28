/*
 * Tests field notes with a signed-in account against the test server: capture on a GPS fix, the
 * merged notes list, refusal without write rights, note editing with dictation and map hand-off,
 * and photos from camera or picker. Fixes come through the location manager, and the coordinates
 * used in stone fall inside the field "Langes Stück". Stored rows are read straight from the
 * activity's store, with payload parsing each row's JSON payload. Native graphics mode makes the
 * JPEGs written and decoded here real images, so scaling and rotation can be measured.
 */
package de.galrefen.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Field notes on a real position: GPS capture, note detail, camera, picker, dictation. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FieldNoteTest extends AppTest {
    JSONObject payload(String id) throws Exception {
        // The note fields sit in the row's "payload" column as a JSON string, separate from
        // columns such as fieldName and photo.
        return new JSONObject(activity.store.row(id, activity.actor).getString("payload"));
    }

    /**
     * Counts the notes of the current actor, tenant and campaign.
     */
    int notes() { return activity.store.rows(activity.actor, activity.tenant, activity.campaign).size(); }

    /** Signs in, takes a fix inside "Langes Stück" and captures a stone there. */
    String stone() throws Exception {
        signIn();
        fix(52.4025, 12.9075, 5);
        tap("Feldhinweis");
        // The wait clears the double-tap guard before the first pictogram tap.
        later(2000);
        tap("Stein");
        return activity.lastId;
    }

    @Test public void captureNeedsAFreshAccurateFixAndIsUndone() throws Exception {
        String id = stone();
        assertEquals("f-langes-stueck", payload(id).getString("fieldId"));
        assertEquals("Langes Stück", activity.store.row(id, "u-anna").getString("fieldName"));
        assertEquals(52.4025, payload(id).getDouble("latitude"), 1e-9);
        assertEquals(5, payload(id).getDouble("accuracyM"), 1e-9);
        tap("Nassstelle");
        // The second tap came right after the first, inside the double-tap guard, so no second
        // note was stored.
        assertEquals(1, notes());

        later(2000);
        fix(52.4100, 12.9500, 5);
        tap("Nassstelle");
        assertEquals("Ohne Schlagzuordnung", activity.store.row(activity.lastId, "u-anna").getString("fieldName"));
        // A fix outside every field gives a note with no field id, listed as unassigned.
        assertFalse(payload(activity.lastId).has("fieldId"));
        tap("Rückgängig");
        assertEquals("Hinweis zurückgenommen", toast());
        // Undo deletes the unassigned note again, leaving only the stone.
        assertEquals(1, notes());

        later(2500);
        fix(52.4025, 12.9075, 80);
        tap("Unkraut");
        // An accuracy of 80 m is too coarse, so capture is refused and nothing is stored.
        assertEquals("Noch keine ausreichend genaue aktuelle GPS-Position. Bitte kurz warten.", toast());
        fix(52.4025, 12.9075, 5);
        later(6000);
        tap("Unkraut");
        // The 5 m fix was taken before six seconds passed, so it counts as stale and capture is
        // refused again.
        assertEquals("Noch keine ausreichend genaue aktuelle GPS-Position. Bitte kurz warten.", toast());
        assertEquals(1, notes());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pausing and resuming with the permission denied stops fixes from being used and makes
        // the activity ask for the permission again.
        controller.pause().resume();
        fix(52.4025, 12.9075, 5);
        later(6000);
        tap("Unkraut");
        assertEquals("Noch keine ausreichend genaue aktuelle GPS-Position. Bitte kurz warten.", toast());
        assertEquals(1, notes());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test public void notesListMergesServerAndLocalNotesNearestFirst() throws Exception {
        stone();
        tap("Hinweise");
        // The local stone lies inside its target area and is listed first; the synced server note
        // follows at 178 m to the west.
        assertTrue(screen().contains("Stein\nLanges Stück\nAuf dem Gerät · ausstehend\nIm Zielbereich · GPS ± 5 m\n"
                + "Nassstelle\nLanges Stück\nSynchronisiert\n178 m Luftlinie · West (252°)\n"));
    }

    @Test public void captureWithoutWritePermissionIsRefused() throws Exception {
        // This account has read rights only, so capture is refused with a toast and no row is
        // written.
        signIn("jonas@hof-linden.example", "Nur-Lesen-2026");
        fix(52.4025, 12.9075, 5);
        tap("Feldhinweis");
        later(2000);
        tap("Stein");
        assertEquals("Keine Schreibberechtigung oder abgeschlossenes Wirtschaftsjahr.", toast());
        assertEquals(0, notes());
    }

    @Test public void noteDetailSavesTextAppendsDictationAndOpensMaps() throws Exception {
        String id = stone();
        tap("Ergänzen");
        type("Notiz ergänzen", "Großer Stein am Vorgewende");
        tap("Notiz speichern");
        assertEquals("Notiz gespeichert", toast());
        assertEquals("Großer Stein am Vorgewende", payload(id).getString("note"));
        tap("Diktieren");
        Intent speech = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        ArrayList<String> words = new ArrayList<>(Arrays.asList("mit Frontlader holen"));
        // The recognised words are appended to the saved note on a new line, as the final
        // assertion shows.
        shadowOf(activity).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, words));
        idle();
        tap("In Karten-App öffnen");
        Uri geo = shadowOf(activity).getNextStartedActivity().getData();
        // The map app gets a geo URI at the note's position with the note type as label.
        assertTrue(geo.toString().startsWith("geo:52.4025,12.9075?q=52.4025,12.9075(Stein)"));
        tap("Fertig");
        assertEquals("Großer Stein am Vorgewende\nmit Frontlader holen", payload(id).getString("note"));
        tap("Ergänzen");
        tap("Auf Karte zeigen");
        // Showing the note on the map switches to the start tab with its map options.
        assertEquals("Start", activity.tab);
        assertTrue(screen().contains("Kartenoptionen"));
    }

    @Test public void cameraPhotoIsScaledStoredAndTheCameraFileRemoved() throws Exception {
        String id = stone();
        tap("Ergänzen");
        tap("Foto aufnehmen");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to the app's own provider under a 36-character UUID name, with write
        // permission granted to the camera app.
        assertTrue(output.toString().matches("content://de\\.galrefen\\.companion\\.camera/[a-f0-9-]{36}\\.jpg"));
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // The photo is processed on the io thread, so the test waits for its toast.
        await("photo", () -> "Foto auf diesem Gerät gespeichert".equals(toast()));
        File photo = new File(activity.store.row(id, "u-anna").getString("photo"));
        assertEquals(new File(activity.getFilesDir(), "photos"), photo.getParentFile());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), size);
        // The 3000 px wide capture is stored at half size, 1500 px wide, in the photos folder.
        assertEquals(1500, size.outWidth);
        assertEquals(0, new File(activity.getFilesDir(), "camera").list().length);
        // The camera file and the keys remembering the capture are removed once the photo is
        // stored.
        assertFalse(activity.prefs.contains("cameraPath") || activity.prefs.contains("mediaId"));
    }

    @Test public void pickedPhotoIsTurnedByExifAndProviderRefusesOtherNames() throws Exception {
        String id = stone();
        tap("Ergänzen");
        tap("Foto auswählen");
        File picture = new File(activity.getCacheDir(), "hochkant.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        ExifInterface exif = new ExifInterface(picture.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        await("photo", () -> "Foto auf diesem Gerät gespeichert".equals(toast()));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(activity.store.row(id, "u-anna").getString("photo"), size);
        // EXIF rotation by 90° turns 4000×2000 into 2000×4000, and scaling by a quarter gives
        // 500×1000.
        assertEquals(500, size.outWidth);
        assertEquals(1000, size.outHeight);
        try {
            // Only camera capture names are served, so a request for the database file must fail
            // with "Invalid photo".
            activity.getContentResolver().openInputStream(Uri.parse("content://de.galrefen.companion.camera/field-notes.db"));
            fail("served a file that is no camera capture");
        } catch (FileNotFoundException expected) {
            assertEquals("Invalid photo", expected.getMessage());
        }
    }
}
