package de.galrefen.companion;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import farmrecords.FarmRecordsServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Drives MainActivity the way a user does: taps on visible texts, typing, dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    FarmRecordsServer server;

    /** The app never closes its database; the tests do, so SQLite reports no leak. */
    @After public void closeStore() {
        if (activity != null) activity.store.close();
        if (server != null) server.stop();
    }

    /**
     * Starts the stand-in server from stubs/, points ApiClient at it through its setting, grants
     * the location permission, and signs in on the login screen of a new MainActivity.
     */
    void signIn(String email, String password) throws Exception {
        if (server == null) server = FarmRecordsServer.start(new File("stubs/farm-records.json"), 0);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("api", Context.MODE_PRIVATE).edit().putString("baseUrl", server.url()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        online();
        launch();
        type("E-Mail-Adresse", email);
        type("Passwort", password);
        tap("Anmelden");
        await("sign-in", () -> !activity.busy);
    }

    /** Anna's account has two farms: the chooser that opens after sign-in is closed. */
    void signIn() throws Exception {
        signIn("anna@hof-linden.example", "Feldweg-2026");
        tap("Abbrechen");
    }

    /** A fresh GPS fix from the location manager. */
    static void fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Moves the clocks on, so the 1.2 s double-tap guard and timers see time pass. */
    static void later(long millis) { ShadowSystemClock.advanceBy(Duration.ofMillis(millis)); idle(); }

    /** Work from the io thread reaches the main looper only while it is idled. */
    static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** A validated network, which MainActivity.online() asks for; offline() keeps it unvalidated. */
    static void online() { network(true); }

    static void offline() { network(false); }

    static void network(boolean validated) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        idle();
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The window in front: a showing dialog, else the activity. */
    View front() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    static void collect(View view, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** All visible texts of the window in front, one per line. */
    String screen() {
        List<TextView> views = new ArrayList<>();
        collect(front(), views);
        StringBuilder out = new StringBuilder();
        for (TextView view : views)
            out.append(view instanceof EditText && view.length() == 0 ? "[" + view.getHint() + "]" : view.getText()).append('\n');
        Dialog dialog = dialog();
        if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null)
            for (CharSequence item : shadowOf((AlertDialog) dialog).getItems()) out.append(item).append('\n');
        return out.toString();
    }

    /** The tappable view showing the text (exact text first), or the card it sits on. */
    View find(String text) {
        List<TextView> views = new ArrayList<>();
        collect(front(), views);
        for (boolean exact : new boolean[] {true, false})
            for (TextView view : views) {
                String shown = view.getText().toString();
                if (exact ? !shown.equals(text) : !shown.startsWith(text)) continue;
                View target = view;
                while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
                if (target.isClickable()) return target;
            }
        return null;
    }

    void tap(String text) {
        View view = find(text);
        assertNotNull("no \"" + text + "\" to tap on screen:\n" + screen(), view);
        assertTrue("\"" + text + "\" is disabled", view.isEnabled());
        view.performClick();
        idle();
    }

    /** Taps a view that shows no text, by its content description. */
    void tapDescribed(String description) {
        List<View> views = new ArrayList<>();
        views.add(front());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (description.contentEquals(String.valueOf(view.getContentDescription())) && view.isClickable()) {
                view.performClick();
                idle();
                return;
            }
            if (view instanceof ViewGroup)
                for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++) views.add(((ViewGroup) view).getChildAt(k));
        }
        fail("nothing described as \"" + description + "\"");
    }

    /** Draws the window in front, so every view's onDraw runs on the packaged resources. */
    void draw() {
        View view = front();
        assertTrue("window not laid out", view.getWidth() > 0 && view.getHeight() > 0);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Picks an entry of the list dialog in front. */
    void choose(String item) {
        AlertDialog dialog = (AlertDialog) dialog();
        assertNotNull("no list dialog", dialog);
        int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(item);
        if (index < 0) fail("no item \"" + item + "\" in " + Arrays.toString(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(index);
        idle();
    }

    /** Types into the field with the given hint. */
    void type(String hint, String value) {
        List<TextView> views = new ArrayList<>();
        collect(front(), views);
        for (TextView view : views)
            if (view instanceof EditText && hint.equals(String.valueOf(view.getHint()))) {
                view.setText(value);
                idle();
                return;
            }
        fail("no field \"" + hint + "\" on screen:\n" + screen());
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }
}
