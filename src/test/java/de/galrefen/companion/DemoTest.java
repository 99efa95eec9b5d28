/*
 * Runs MainActivity with no server, through the login form check, the demo mode, demo field notes
 * and every field-work draft wizard. The tests reach the demo through its button and then act only
 * by tapping visible texts, typing into hinted fields and picking list items. Shared walkers
 * (startDraft, area, machines, saveFieldWork, tillageDraft) chain the wizard steps in the order
 * each draft kind needs. Results are checked on screen, in toasts and in the rows DraftStore
 * returns for the current actor, tenant and campaign.
 */
package de.galrefen.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The jobs that run without a server: login screen checks, the demo, field notes and drafts. */
public class DemoTest extends AppTest {
    @Test public void startsOnLoginAndAsksForBothFields() {
        launch();
        assertTrue(screen().contains("Anmelden"));
        type("E-Mail-Adresse", "fahrer@hof.example");
        // Only the e-mail is typed, so tapping sign-in must stop at the form check without leaving
        // the login screen.
        tap("Anmelden");
        assertTrue(screen().contains("Bitte E-Mail-Adresse und Passwort eingeben."));
    }

    @Test public void demoShowsEveryScreenAndLeavesToLogin() {
        launch();
        tap("Demo ausprobieren");
        assertNotNull(activity.currentMap);
        assertTrue(screen().contains("Am Mühlenberg · Demo"));
        // draw runs each screen's onDraw after it opens, so layout or drawing failures show up
        // here and not only in the visible text.
        draw();
        tap("Feldhinweis");
        assertTrue(screen().contains("Demo-Schlag · Beispielposition"));
        draw();
        tap("Hinweise");
        assertTrue(screen().contains("Keine offenen Hinweise."));
        draw();
        tapDescribed("Maßnahme erfassen");
        assertTrue(screen().contains("Maßnahme erfassen"));
        draw();
        // This work kind is not built yet; it answers with an info dialog, which OK closes before
        // the chooser is cancelled.
        tap("Sonstiges");
        assertTrue(screen().contains("Diese Arbeitsart folgt in einem nächsten Ausbau."));
        tap("OK");
        tap("Abbrechen");
        tap("Mehr");
        tap("Entwürfe & Übertragung");
        assertTrue(screen().contains("Noch keine Erfassungen."));
        draw();
        tap("Zurück zu Mehr");
        tap("Konto & Einstellungen");
        choose("Über diese Version");
        assertTrue(screen().contains("Version 0.4.4"));
        tap("OK");
        tap("Konto & Einstellungen");
        // Leaving the demo must return to the login screen, recognised by its demo button.
        choose("Demo verlassen");
        assertTrue(screen().contains("Demo ausprobieren"));
    }

    @Test public void demoNoteIsCapturedListedAndResolved() {
        launch();
        tap("Demo ausprobieren");
        tap("Feldhinweis");
        // Moves the clock past the double-tap guard, otherwise the first pictogram tap right after
        // opening the capture screen would be ignored.
        later(2000);
        tap("Stein");
        assertEquals("Stein auf diesem Gerät gespeichert", toast());
        tap("Hinweise");
        assertTrue(screen().contains("Am Mühlenberg\nAuf dem Gerät · ausstehend"));
        tap("Stein");
        tap("✓ Als erledigt markieren");
        // 2001 characters is one over the 2000-character limit, so the note is refused with a
        // toast and the note stays open.
        type("Erledigungsvermerk (optional)", "x".repeat(2001));
        tap("Hinweis erledigt");
        assertEquals("Bitte den Vermerk auf 2000 Zeichen kürzen.", toast());
        type("Erledigungsvermerk (optional)", "Stein abgefahren");
        tap("Hinweis erledigt");
        assertEquals("Im Demo-Modus erledigt", toast());
        assertTrue(screen().contains("Keine offenen Hinweise."));
    }

    /** Opens the chooser and walks date, field and the whole field's area, as every draft does. */
    void startDraft(String kind) {
        launch();
        tap("Demo ausprobieren");
        tapDescribed("Maßnahme erfassen");
        tap(kind);
        tap("Heute");
        // The date step comes first; the whole-field area step follows the field choice in area.
        tap("Weiter");
        tap("Am Mühlenberg");
        tap("Weiter");
    }

    void area() {
        tap("Ganzer Schlag");
        tap("Weiter");
    }

    /** Driver, power unit and implement, then the review. */
    void machines(String tractor, String implement) {
        assertTrue(screen().contains("Fahrer bestätigen"));
        tap("Weiter");
        tap(tractor);
        tap("Weiter");
        tap(implement);
        tap("Weiter");
        assertTrue(screen().contains("Prüfen & speichern"));
    }

    /** Saves a field-work draft from its review and declines another field. */
    void saveFieldWork() {
        tap("Als Entwurf speichern");
        tap("Zur Startkarte");
        // Declining another field saves one row; its state "demo" marks a draft that is never
        // transferred.
        assertEquals("demo", drafts().get(0).optString("state"));
    }

    List<JSONObject> drafts() {
        return new DraftStore(activity.store).rows(activity.actor, activity.tenant, activity.campaign);
    }

    void tillageDraft() {
        startDraft("Bodenbearbeitung");
        // Tillage asks for machines before the area, unlike the other kinds, which go through area
        // first and machines last.
        tap("Weiter");
        tap("New Holland T7");
        tap("Weiter");
        tap("Grubber 6 m");
        tap("Weiter");
        area();
        // The whole field of the demo field is 18,42 ha; the totals in the other tests derive from
        // it.
        assertTrue(screen().contains("18,42 ha"));
        tap("Als Entwurf speichern");
    }

    @Test public void tillageDraftIsWalkedThroughAndSaved() {
        tillageDraft();
        assertEquals("Demo-Entwurf gespeichert · keine Übertragung", toast());
        assertNotNull(activity.currentMap);
        assertEquals("demo", drafts().get(0).optString("state"));
    }

    @Test public void plantProtectionDraftWithMixtureWaterAndDetails() throws Exception {
        startDraft("Pflanzenschutz");
        area();
        tap("+ Mittel hinzufügen");
        tap("Demo-Mittel Granulat");
        type("Menge je Hektar", "300");
        tap("Übernehmen");
        tap("+ Weiteres Mittel");
        tap("Demo-Mittel flüssig");
        type("Menge je Hektar", "1,5");
        // 1,5 per hectare over 18,42 ha gives 27,63 l in total.
        assertTrue(screen().contains("27,63 l gesamt"));
        tap("Übernehmen");
        tap("Entfernen");
        // The first tap asks for confirmation and the second confirms, so only one product
        // remains, as the saved product list then shows.
        tap("Entfernen");
        tap("Weiter");
        type("Wassermenge je Hektar", "200");
        tap("Weiter");
        machines("New Holland T7", "Feldspritze 24 m");
        tap("Weitere Angaben");
        type("Ziel / Schadorganismus", "Septoria");
        tap("Zur Prüfung");
        tap("Als Entwurf speichern");
        // "Weiterer Schlag" saves this draft and starts one for another field, hence two rows
        // afterwards.
        tap("Weiterer Schlag");
        assertTrue(screen().contains("Schlag wählen"));
        List<JSONObject> rows = drafts();
        assertEquals(2, rows.size());
        JSONObject saved = new JSONObject(rows.get(1).getString("wizard"));
        assertEquals("Septoria", saved.getJSONArray("products").getJSONObject(0).getString("target"));
        assertEquals(1, saved.getJSONArray("products").length());
        // A quantity typed with a decimal comma is stored in the wizard JSON with a dot.
        assertEquals("1.5", new JSONObject(rows.get(0).getString("wizard")).getJSONArray("products")
                .getJSONObject(0).getString("quantity"));
    }

    @Test public void sowingDraftWithSeedLotConvertsToStockUnit() {
        startDraft("Aussaat");
        area();
        tap("+ Saatgut hinzufügen");
        tap("Demo-Weizensaatgut");
        tap("2026/27 · DEMO-W1");
        type("Körner je m²", "350");
        // 2901,15 kg over 18,42 ha is 157,5 kg per hectare, the converted stock-unit amount.
        assertTrue(screen().contains("2901,15 kg gesamt"));
        tap("Übernehmen");
        tap("Weiter");
        machines("New Holland T7", "Sämaschine 6 m");
        saveFieldWork();
    }

    @Test public void organicFertilizationDraftNeedsItsDetails() {
        startDraft("Düngung");
        area();
        tap("+ Dünger hinzufügen");
        tap("Demo-Rindergülle");
        type("Menge je Hektar", "20");
        // Apply stays disabled until the organic fertilizer type is chosen.
        assertFalse(find("Übernehmen").isEnabled());
        assertTrue(screen().contains("Bitte die organische Düngerart auswählen."));
        tap("Organische Düngerart wählen");
        choose("Rindergülle");
        type("Verfügbarer N (kg/m³)", "5");
        type("Analyse / Deklaration", "Laborbericht");
        // 5 kg/m³ available N is over the product's total N and is flagged; 2,5 is then accepted.
        assertTrue(screen().contains("Verfügbaren N prüfen; er darf Gesamt-N nicht übersteigen."));
        type("Verfügbarer N (kg/m³)", "2,5");
        tap("Übernehmen");
        assertTrue(screen().contains("Dünge-/Erntejahr"));
        tap("Weiter");
        machines("New Holland T7", "Düngerstreuer");
        saveFieldWork();
    }

    @Test public void harvestDestinationsMustAddUpToTheAmount() {
        startDraft("Ernte");
        area();
        tap("Demo-A-Weizen");
        tap("Weiter");
        type("Erntemenge", "120");
        tap("Weiter");
        tap("+ Ernteziel hinzufügen");
        tap("Direkt verkaufen");
        tap("Geschäftspartner wählen");
        choose("Demo-Getreidehändler");
        type("Liefermenge in t", "100");
        // 100 t of the 120 t harvest are assigned, so the wizard cannot go on until the amounts
        // add up.
        assertFalse(find("Weiter").isEnabled());
        assertTrue(screen().contains("Die Zielmengen müssen zusammen der gesamten Erntemenge entsprechen."));
        tap("+ Ernteziel hinzufügen");
        tap("Ziellager wählen");
        choose("Demo-Getreidelager");
        // The second destination is filled with the 20 t remainder (120 − 100) without typing, as
        // the review then shows.
        tap("Weiter");
        machines("Mähdrescher", "Selbstfahrer ohne Anbaugerät");
        assertTrue(screen().contains("Demo-Getreidehändler · 100 t\nDemo-Getreidelager · 20 t"));
        saveFieldWork();
    }

    @Test public void draftsListContinuesShowsAndDiscards() {
        tillageDraft();
        tapDescribed("Maßnahme erfassen");
        tap("Bodenbearbeitung");
        // The second tillage wizard is parked unfinished, so the list holds one saved and one
        // continuable draft.
        tap("Später fortsetzen");
        tap("Mehr");
        tap("Entwürfe & Übertragung");
        assertTrue(screen().contains("Auf dem Gerät · fortsetzen"));
        assertTrue(screen().contains("Demo · nur auf dem Gerät"));
        tap("Angaben anzeigen");
        assertTrue(screen().contains("Fahrer: Demo"));
        tap("OK");
        tap("Fortsetzen");
        assertTrue(screen().contains("Datum wählen"));
        tap("Später fortsetzen");
        tap("Mehr");
        tap("Entwürfe & Übertragung");
        tap("Verwerfen");
        // Discarding needs a second tap to confirm; only the saved draft remains, leaving one row.
        tap("Verwerfen");
        assertFalse(screen().contains("Auf dem Gerät · fortsetzen"));
        assertEquals(1, drafts().size());
    }
}
