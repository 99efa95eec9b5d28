/*
 * Builds the app's main screens from a shared MainActivity: the bottom navigation bar, the home
 * map, the map options dialog, the grid for choosing a measure type, and the "Mehr" menu. Each
 * builder adds views to the activity's root or body and reads or writes its fields (tab,
 * measureChooser, currentMap, mapViewport, focusTarget, backgroundMap). Navigation changes those
 * flags and then calls render to rebuild the screen. TYPES, LABELS and ICONS are parallel arrays
 * indexed the same way by the chooser tiles.
 */
package de.galrefen.companion;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class CompanionUi {
    /**
     * Keys for the six measure types; position i here matches LABELS[i] and ICONS[i], so all three
     * arrays must keep the same length and order.
     */
    static final String[] TYPES = {"soil", "sowing", "plant_protection", "fertilization", "harvest", "free"};
    static final String[] LABELS = {"Bodenbearbeitung", "Aussaat", "Pflanzenschutz", "Düngung", "Ernte", "Sonstiges"};
    static final String[] ICONS = {"tillage", "sowing", "spraying", "fertilization", "harvest", "tools"};

    /**
     * Checks the type against a fixed list. Of the TYPES entries, only "free" is missing from it,
     * so the "Sonstiges" tile is the only one shown as "Demnächst".
     */
    static boolean supported(String type) {
        return Arrays.asList("soil", "plant_protection", "sowing", "fertilization", "harvest")
                .contains(type);
    }

    static GradientDrawable circle(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        return shape;
    }

    static void navigate(MainActivity a, String target) {
        // Clears the chooser flag so render shows the target tab instead of the measure chooser
        // that may be open.
        a.measureChooser = false;
        a.tab = target;
        a.render();
    }

    static void openChooser(MainActivity a) {
        // Only sets the flag; the current tab stays unchanged, so cancelling the chooser returns
        // to the same tab.
        a.measureChooser = true;
        a.render();
    }

    static void navigation(MainActivity a) {
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.WHITE);
        bar.setPadding(a.dp(2), a.dp(6), a.dp(2), a.dp(6));

        // The "+" entry is not a tab: it opens the chooser. "Erfassen" is a tab value whose
        // visible label is "Feldhinweis".
        final String[] names = {"Start", "Erfassen", "+", "Hinweise", "Mehr"};
        final String[] icons = {"home", "pin", "plus", "list", "menu"};
        for (int i = 0; i < names.length; i++) {
            final String tab = names[i];
            LinearLayout tile = a.column();
            tile.setGravity(Gravity.CENTER);
            // The drafts screen is reached from "Mehr", so that tile stays highlighted while tab
            // is "Entwürfe".
            boolean active = a.tab.equals(tab) || (tab.equals("Mehr") && a.tab.equals("Entwürfe"));
            String label = tab.equals("Erfassen") ? "Feldhinweis" : tab;
            if (tab.equals("+")) {
                Pictogram icon = new Pictogram(a, "plus", Color.WHITE);
                icon.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), circle(MainActivity.BLUE), null));
                icon.setElevation(a.dp(5));
                icon.setContentDescription("Maßnahme erfassen");
                icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                icon.setFocusable(true);
                icon.setOnClickListener(v -> openChooser(a));
                tile.addView(icon, new LinearLayout.LayoutParams(a.dp(64), a.dp(64)));
            } else {
                tile.addView(new Pictogram(a, icons[i], active ? MainActivity.BLUE : MainActivity.NAVY),
                        new LinearLayout.LayoutParams(a.dp(27), a.dp(27)));
                TextView textView = a.text(label, 11, active ? MainActivity.BLUE : MainActivity.MUTED, active);
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(0, a.dp(4), 0, 0);
                tile.addView(textView);
                tile.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18173F35),
                        a.shape(active ? 0xFFEDF3EA : Color.WHITE, 0), null));
                tile.setContentDescription(tab);
                tile.setFocusable(true);
                tile.setSelected(active);
                tile.setOnClickListener(v -> navigate(a, tab));
            }
            // Width 0 with weight 1 gives each of the five tiles an equal share of the bar.
            bar.addView(tile, new LinearLayout.LayoutParams(0, a.dp(70), 1));
        }
        a.root.addView(bar);
    }

    static void home(MainActivity a) {
        LinearLayout layout = a.column();
        a.root.addView(layout, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        a.homePlace = a.text("Standort wird ermittelt …", 15, MainActivity.NAVY, true);
        a.homePlace.setGravity(Gravity.CENTER);
        a.homePlace.setMinHeight(a.dp(48));
        a.homePlace.setPadding(a.dp(14), a.dp(6), a.dp(14), a.dp(6));
        // The tap asks for a location update, then focuses using the field or fix that is already
        // known when the click runs. In demo mode it uses the demo field; otherwise it uses the
        // matched field, and falls back to the point only when there is a good fix.
        a.homePlace.setOnClickListener(v -> {
            a.requestLocation();
            JSONObject home = a.demo ? DraftModel.find(a.data.optJSONArray("fields"), "demo-field") : a.matched();
            if (a.currentMap != null && home != null) {
                a.currentMap.focusField(home);
            } else if (a.currentMap != null && a.goodFix()) {
                a.currentMap.focusPoint(a.location.getLongitude(), a.location.getLatitude());
            }
        });
        LinearLayout top = new LinearLayout(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(a.homePlace, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        top.addView(AppUi.indicator(a), new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
        layout.addView(top);
        FrameLayout mapFrame = new FrameLayout(a);
        layout.addView(mapFrame, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // The start centre is fixed coordinates in demo mode. Without a good fix it is NaN,
        // leaving the centre to FieldMap.
        FieldMap map = new FieldMap(a, a.data.optJSONArray("fields"), a.visibleNotes(),
                a.demo ? 13.4870 : (a.goodFix() ? a.location.getLongitude() : Double.NaN),
                a.demo ? 53.6630 : (a.goodFix() ? a.location.getLatitude() : Double.NaN));
        a.currentMap = map;
        // The tile source is created lazily once and kept on the activity, so later renders reuse
        // it. Demo mode passes null tiles instead.
        if (!a.demo && a.mapTiles == null) {
            a.mapTiles = new MapTiles(a.api, a.getCacheDir());
        }
        map.configure(a.demo ? null : a.mapTiles, new FieldMap.Listener() {
            public void noteTapped(List<JSONObject> notes) {
                // One tapped note opens its detail; several overlapping notes switch to the
                // "Hinweise" list.
                if (notes.size() == 1) {
                    a.detail(notes.get(0).optString("id"));
                } else {
                    navigate(a, "Hinweise");
                }
            }

            public void fieldTapped(JSONObject field) {
                a.alert(field.optString("name", "Schlag"), fieldInfo(field,
                        a.data.optJSONObject("activeCampaign")));
            }

            public void followChanged(boolean following) {}
        });
        // backgroundMap lives on the activity, so the choice made in mapOptions survives when home
        // is rebuilt.
        map.setBackgroundMap(a.backgroundMap);
        mapFrame.addView(map, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout mapBar = new LinearLayout(a);
        mapBar.setPadding(a.dp(12), a.dp(6), a.dp(12), a.dp(6));
        mapBar.setBackgroundColor(Color.WHITE);
        Button mapButton = a.button("Kartenoptionen", 0xFFEAF0E8,
                () -> mapOptions(a));
        mapButton.setTextSize(14);
        mapButton.setMinHeight(a.dp(48));
        mapButton.setMinimumHeight(a.dp(48));
        layout.addView(mapBar);
        mapBar.addView(mapButton, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Both values are read now, and focusTarget is cleared so a pending note is focused on
        // this render only.
        final double[] preservedMap = a.mapViewport;
        final JSONObject pendingNote = a.focusTarget;
        a.focusTarget = null;
        // Queued with post, so it runs on a later turn of the UI thread after home has returned.
        // The order matters: the saved viewport is restored first, then a pending note overrides
        // it. Otherwise, only without a saved viewport and with demo mode or a good fix, the map
        // focuses the matched field, or centres on the fix and turns on following.
        map.post(() -> {
            if (preservedMap != null) {
                map.restoreViewport(preservedMap);
            }
            if (pendingNote != null) {
                map.focusPoint(pendingNote.optDouble("longitude"), pendingNote.optDouble("latitude"));
            } else if (preservedMap == null && (a.demo || a.goodFix())) {
                JSONObject field = a.demo ? DraftModel.find(a.data.optJSONArray("fields"), "demo-field")
                        : a.matched();
                if (field != null) {
                    map.focusField(field);
                } else {
                    map.focusPoint(a.location.getLongitude(), a.location.getLatitude());
                    map.setFollow(true);
                }
            }
        });
    }

    /**
     * Builds the dialog text for a tapped field. For example, netAreaHa 3.5 with cropName "Weizen"
     * gives "3,50 ha", a blank line, then "Kultur: Weizen". Locale.GERMANY supplies the decimal
     * comma.
     */
    static String fieldInfo(JSONObject field, JSONObject campaign) {
        double area = field.optDouble("netAreaHa", Double.NaN);
        String areaText = Double.isFinite(area)
                ? String.format(Locale.GERMANY, "%.2f ha", area) : "Fläche nicht angegeben";
        // isNull is true for a missing key as well as JSON null, so both cases end up as "Keine
        // Kultur hinterlegt".
        String crop = field.isNull("cropName") ? "" : field.optString("cropName").trim();
        return areaText + "\n\nKultur: " + (crop.isEmpty() ? "Keine Kultur hinterlegt" : crop)
                + (campaign == null ? "" : "\n" + campaign.optString("name"));
    }

    static void mapOptions(MainActivity a) {
        // Items 2 and 3 are labelled by the current follow and background state, so each one
        // offers the opposite toggle.
        String[] options = {"Alle Schläge anzeigen", "Mein Standort",
                a.currentMap.follow ? "Standort folgen ausschalten" : "Standort folgen einschalten",
                a.backgroundMap ? "Hintergrundkarte ausblenden" : "Hintergrundkarte einblenden"};
        new AlertDialog.Builder(a).setTitle("Startkarte")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        a.currentMap.resetView();
                    }
                    if (which == 1 || which == 2) {
                        // Outside demo mode, "Mein Standort" and following need a good fix.
                        // Without one, the dialog requests a location, shows a hint and changes
                        // nothing.
                        if (!a.demo && !a.goodFix()) {
                            a.requestLocation();
                            a.toast("Bitte auf aktuelle GPS-Position warten.");
                            return;
                        }
                        if (which == 1) {
                            // Demo mode uses the same fixed coordinates that home uses as its
                            // start centre.
                            a.currentMap.focusPoint(a.demo ? 13.4870 : a.location.getLongitude(),
                                    a.demo ? 53.6630 : a.location.getLatitude());
                        } else {
                            a.currentMap.setFollow(!a.currentMap.follow);
                        }
                    }
                    if (which == 3) {
                        a.backgroundMap = !a.backgroundMap;
                        a.currentMap.setBackgroundMap(a.backgroundMap);
                    }
                }).setNegativeButton("Schließen", null).show();
    }

    static void chooser(MainActivity a) {
        a.base();
        LinearLayout header = new LinearLayout(a);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(a.dp(18), a.dp(12), a.dp(12), a.dp(4));
        header.addView(AppUi.heading(a, "Maßnahme erfassen", 23), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        a.root.addView(header);

        // Screens 600 dp or wider get 3 columns; six types then fill 2 rows, while narrower
        // screens get 3 rows of 2.
        int columns = a.getResources().getConfiguration().screenWidthDp >= 600 ? 3 : 2;
        FrameLayout gridFrame = new FrameLayout(a);
        a.root.addView(gridFrame, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout grid = new LinearLayout(a) {
            // Caps the grid height so the tiles don't stretch on tall screens.
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
                // Worked numbers: with 2 columns, 3 rows give 3·164+16 = 508 dp; with 3 columns, 2
                // rows give 344 dp. On a shorter screen the available height wins, and the rows
                // then share it through their weight of 1.
                int rows = TYPES.length / columns;
                int preferredHeight = a.dp(rows * 164 + 16);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                        Math.min(availableHeight, preferredHeight), MeasureSpec.EXACTLY));
            }
        };
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(a.dp(12), a.dp(8), a.dp(12), a.dp(8));
        gridFrame.addView(grid, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.TOP));
        for (int row = 0; row < TYPES.length / columns; row++) {
            LinearLayout line = new LinearLayout(a);
            for (int column = 0; column < columns; column++) {
                int index = row * columns + column;
                LinearLayout tile = operationTile(a, index);
                LinearLayout.LayoutParams tileParams =
                        new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
                // Inner edges get 4 dp each, so neighbouring tiles sit 8 dp apart while the outer
                // tiles line up with the grid padding.
                tileParams.setMargins(column == 0 ? 0 : a.dp(4), a.dp(4),
                        column == columns - 1 ? 0 : a.dp(4), a.dp(4));
                line.addView(tile, tileParams);
            }
            grid.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        }
        LinearLayout footer = a.column();
        footer.setBackgroundColor(Color.WHITE);
        footer.setPadding(a.dp(16), 0, a.dp(16), a.dp(6));
        // Cancelling only clears the flag; tab is untouched, so render returns to the screen that
        // opened the chooser.
        footer.addView(a.button("Abbrechen", 0xFFEAF0E8, () -> {
            a.measureChooser = false;
            a.render();
        }));
        a.root.addView(footer);
    }

    static LinearLayout operationTile(MainActivity a, int index) {
        // Evaluated once and captured by the click listener, so the badge, the accessibility text
        // and the tap action all follow the same decision.
        boolean catalogSupported = supported(TYPES[index]);
        LinearLayout tile = a.column();
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(a.dp(6), a.dp(6), a.dp(6), a.dp(6));
        tile.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18173F35),
                a.shape(0xFFFFFFFF, 0xFFDADFD4), null));
        Pictogram icon = new Pictogram(a, ICONS[index], MainActivity.NAVY, true);
        icon.maxSizeDp = 88f;
        // Height 0 with weight 1 lets the pictogram take the height left over after the title.
        // maxSizeDp stops it from growing past 88 dp on large tiles.
        tile.addView(icon, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        TextView title = a.text(LABELS[index], 16, MainActivity.NAVY, true);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(2);
        // Long labels such as "Bodenbearbeitung" shrink from 16 sp down to 11 sp in 1 sp steps
        // before wrapping onto a second line.
        title.setAutoSizeTextTypeUniformWithConfiguration(11, 16, 1, TypedValue.COMPLEX_UNIT_SP);
        title.setPadding(0, a.dp(5), 0, 0);
        tile.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        if (!catalogSupported) {
            TextView later = a.text("Demnächst", 11, MainActivity.MUTED, false);
            later.setGravity(Gravity.CENTER);
            tile.addView(later);
        }
        tile.setContentDescription(LABELS[index]
                + (catalogSupported ? " erfassen" : " · demnächst verfügbar"));
        tile.setFocusable(true);
        tile.setOnClickListener(v -> {
            // Supported types start the draft flow with the type key. The unsupported type only
            // shows an explanatory dialog and creates no draft.
            if (catalogSupported) {
                DraftFlow.start(a, null, TYPES[index]);
            } else {
                a.alert(LABELS[index], "Diese Arbeitsart folgt in einem nächsten Ausbau. "
                        + "Bodenbearbeitung und Pflanzenschutz kannst du bereits erfassen.");
            }
        });
        return tile;
    }

    static void more(MainActivity a) {
        a.body.addView(AppUi.heading(a, "Mehr", 27));
        a.body.addView(a.text("Field Companion", 20, MainActivity.NAVY, true));
        // A missing farm object, or a farm without a name, shows the generic "Betrieb".
        String farmName = a.data.optJSONObject("farm") == null ? "Betrieb"
                : a.data.optJSONObject("farm").optString("name", "Betrieb");
        a.body.addView(AppUi.choice(a, "home", "Betrieb",
                (a.demo ? "DEMO · " : "") + farmName, false, a::chooseFarm));
        a.body.addView(AppUi.choice(a, "list", "Entwürfe & Übertragung",
                "Fortsetzen und Status prüfen", false, () -> navigate(a, "Entwürfe")));
        a.body.addView(AppUi.choice(a, "calendar", "Wirtschaftsjahr",
                a.data.optJSONObject("activeCampaign").optString("name"), false, a::chooseCampaign));
        a.body.addView(AppUi.choice(a, "undo", "Stammdaten aktualisieren", "", false,
                () -> a.refresh(true)));
        a.body.addView(AppUi.choice(a, "check", "Jetzt synchronisieren", "", false,
                () -> a.sync(true)));
        a.body.addView(AppUi.choice(a, "person", "Konto & Einstellungen", "", false,
                a::settings));
    }
}
