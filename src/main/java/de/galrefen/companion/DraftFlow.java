/*
 * Runs the step-by-step recording of one field measure as a draft kept on the device. All entered
 * values and the current step live in one JSON object, `wizard`. Every choice writes into it,
 * saves it through `DraftStore.edit` and then rebuilds the whole screen with `render`. `render`
 * shows a counter, a heading, a step body drawn here or by `SprayFlow` and `FieldWorkFlow`, a
 * validation line and a footer whose buttons move through the step sequence that `steps` picks for
 * the draft's type. `start` checks access and cached master data, then creates or loads a draft.
 * `submit` validates it, queues it, remembers defaults for the next draft and then syncs or offers
 * another field, while `screen` lists all stored drafts by state.
 */
package de.galrefen.companion;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance exists per open draft and is kept in `activity.draftFlow` while editing; `exit` and
 * `submit` set that field back to null.
 */
public final class DraftFlow {
    /**
     * `heading` falls back to this array with the step number as the index, so it only covers
     * steps 0 through 8; higher sub-step numbers must be answered by the switches before it.
     */
    static final String[] HEADINGS = {
            "Was wurde gemacht?", "Datum wählen", "Schlag wählen", "Welche Bodenbearbeitung?",
            "Fahrer bestätigen", "Zugmaschine wählen", "Bodenbearbeitungsgerät", "Bearbeitete Fläche",
            "Prüfen & speichern"
    };
    final MainActivity activity;
    /**
     * A separate `DraftStore` over the activity's store; every call on it passes the id, actor,
     * tenant and campaign captured below.
     */
    final DraftStore store;
    /**
     * Captured once at construction, so every save and queue call stays keyed to the account,
     * tenant and campaign the draft was opened under.
     */
    final String id, actor, tenant, campaign;
    /**
     * The draft content itself; `save` writes `step` into it before each store edit, so a resumed
     * draft reopens on the same screen.
     */
    JSONObject wizard;
    /**
     * The step number of the current screen; it is a value from the type's sequence or one of the
     * sub-step constants, not an index into `steps`.
     */
    int step;
    /**
     * Set when a review row is tapped, so that both Next and Back go back to the review (step 8)
     * instead of moving along the sequence.
     */
    boolean returning = false;
    /**
     * `content`, `next` and `validation` are replaced on every `render`; `updateValidation` does
     * nothing while `next` or `validation` is still null.
     */
    LinearLayout content;
    Button next;
    TextView validation;

    DraftFlow(MainActivity activity, String id, JSONObject wizard) {
        this.activity = activity;
        store = new DraftStore(activity.store);
        this.id = id;
        this.wizard = wizard;
        actor = activity.actor;
        tenant = activity.tenant;
        campaign = activity.campaign;
        // Spray and field-work drafts keep their stored step and default to 1; other types go
        // through `normalizedStep`, where a missing step arrives as `optInt`'s default of 0.
        step = (SprayModel.isSpray(wizard) || FieldWorkModel.handles(wizard))
                ? wizard.optInt("step", 1) : DraftModel.normalizedStep(wizard.optInt("step"));

        // Drafts without a type are treated as soil work, which also selects `DraftModel.STEPS` in
        // `steps`.
        if (!wizard.has("type")) put("type", "soil");
        wizard.remove("activity");
    }

    /**
     * Builds a preference key scoped to actor and tenant but not to campaign; actor "a", tenant
     * "t" and key "soil:tractorId" give "draft-default:a:t:soil:tractorId".
     */
    static String preference(MainActivity activity, String key) {
        return "draft-default:" + activity.actor + ":" + activity.tenant + ":" + key;
    }

    /**
     * Picks the step sequence by type: spray first, then field work split into harvest and input
     * sequences, otherwise the default sequence. `position` and the Next/Back buttons index into
     * this array.
     */
    int[] steps() {
        return SprayModel.isSpray(wizard) ? SprayModel.STEPS
                : FieldWorkModel.handles(wizard)
                ? FieldWorkModel.harvest(wizard) ? FieldWorkModel.HARVEST_STEPS
                        : FieldWorkModel.INPUT_STEPS : DraftModel.STEPS;
    }

    /**
     * Sub-steps count as the list step they belong to, so the counter stays put while picking: the
     * spray PICK and DOSE count as its PRODUCTS, EXTRA counts as 8, and the field-work PICK, DOSE
     * and LOT count as its PRODUCTS. A step not in the sequence falls back to index 0.
     */
    int position() {
        // Example: in a sequence ending with 8, the `EXTRA` step maps to 8 and so shows the same
        // counter as the review.
        int target = step == SprayModel.PICK || step == SprayModel.DOSE ? SprayModel.PRODUCTS : step == SprayModel.EXTRA ? 8 : step;
        if (step == FieldWorkModel.PICK || step == FieldWorkModel.DOSE || step == FieldWorkModel.LOT) target = FieldWorkModel.PRODUCTS;
        // Linear search that returns the first index whose entry equals the target; with a
        // sequence of 1, 2, 4 and step 4 it returns 2, shown as step 3 of 3.
        for (int index = 0; index < steps().length; index += 1) if (steps()[index] == target) return index;
        return 0;
    }

    String heading() {
        // The checks run in this order so that type-specific titles for steps 5, 6 and 7 and the
        // sub-step titles win over the generic `HEADINGS` entry with the same number.
        if (step == 5 && FieldWorkModel.harvest(wizard)) return "Erntemaschine wählen";
        if (step == 6 && FieldWorkModel.handles(wizard)) {
            return "sowing".equals(wizard.optString("type")) ? "Sägerät wählen"
                    : "fertilization".equals(wizard.optString("type"))
                            ? "Düngegerät wählen" : "Anbaugerät / Selbstfahrer";
        }
        switch (step) {
            case FieldWorkModel.PRODUCTS: return "Verwendete Produkte";
            case FieldWorkModel.PICK: return "Produkt auswählen";
            case FieldWorkModel.DOSE: return "Menge erfassen";
            case FieldWorkModel.LOT: return "Saatgutpartie auswählen";
            case FieldWorkModel.AMOUNT: return "Erntemenge erfassen";
            case FieldWorkModel.DESTINATION: return "Verbleib der Ernte";
            case FieldWorkModel.HARVEST_PRODUCT: return "Ernteprodukt auswählen";
        }
        if (step == 6 && SprayModel.isSpray(wizard)) return "Pflanzenschutzgerät";
        if (step == 7 && SprayModel.isSpray(wizard)) return "Behandelte Fläche";
        switch (step) {
            case SprayModel.PRODUCTS: return "Deine Mischung";
            case SprayModel.WATER: return "Wie viel Wasser?";
            case SprayModel.EXTRA: return "Weitere Angaben";
            case SprayModel.PICK: return "Mittel auswählen";
            case SprayModel.DOSE: return "Menge je Hektar";
        }
        return HEADINGS[step];
    }

    /**
     * Shortcut for a new soil-work draft or, with a record, for resuming that stored draft.
     */
    static void start(MainActivity activity, JSONObject record) {
        start(activity, record, "soil", null);
    }

    static void start(MainActivity activity, JSONObject record, String type) {
        start(activity, record, type, null);
    }

    /**
     * Opens the editor either for a new draft (record null) or for a stored row. The optional
     * `copyFrom` seeds a new draft with values from the previous one.
     */
    static void start(MainActivity activity, JSONObject record, String type, JSONObject copyFrom) {
        // Refuses while a transfer or other work is running, so the draft store is not changed in
        // the middle of a sync.
        if (activity.syncing || activity.busy) {
            activity.toast("Bitte die Übertragung abwarten.");
            return;
        }
        if (!activity.canWrite() || activity.needsLogin) {
            activity.toast("Bitte Anmeldung und Schreibrecht prüfen.");
            return;
        }
        try {
            DraftStore store = new DraftStore(activity.store);
            String draftId;
            JSONObject wizard;
            if (record == null) {
                // A new draft needs cached employees and machines, and every type other than soil
                // also needs cached inputs. Without them the user is asked to refresh once while
                // online.
                if (!activity.data.has("employees") || !activity.data.has("machines")
                        || (!type.equals("soil") && !activity.data.has("inputs"))) {
                    activity.alert("Stammdaten laden",
                            "Bitte einmal mit Internet die Daten aktualisieren. Danach ist die Erfassung auch offline möglich.");
                    return;
                }
                wizard = new JSONObject().put("type", type).put("step", 1);
                // The last remembered employee id is handed to `suggestedEmployee`, with an empty
                // string when nothing was stored yet.
                String employee = DraftModel.suggestedEmployee(activity.data,
                        activity.prefs.getString(preference(activity, "employee"), ""));
                JSONObject employeeRecord = DraftModel.find(activity.data.optJSONArray("employees"), employee);
                // When the suggestion matches no employee record, the id becomes "none" and the
                // driver name is taken from the account's display name instead.
                wizard.put("employeeId", employeeRecord == null ? "none" : employee)
                        .put("driverName", employeeRecord == null
                                ? activity.data.getJSONObject("actor").optString("displayName")
                                : employeeRecord.optString("name"));

                // For each machine slot the type-scoped default is read first. Only soil drafts
                // fall back to the unscoped key, so for "sowing" with no "sowing:tractorId" entry
                // the suggestion is empty.
                for (String field : new String[]{"tractorId", "implementId"}) {
                    String suggested = activity.prefs.getString(
                            preference(activity, type + ":" + field),
                            type.equals("soil") ? activity.prefs.getString(
                                    preference(activity, field), "") : "");
                    JSONObject machine = DraftModel.find(activity.data.optJSONArray("machines"), suggested);
                    // A remembered machine is kept only if it still fits this type and class
                    // ("power_unit" for the tractor, "implement" for the device), so machines that
                    // were removed or changed are dropped.
                    if (DraftModel.machineMatches(machine, type,
                            field.equals("tractorId") ? "power_unit" : "implement")) {
                        wizard.put(field, suggested);
                    }
                }
                if (copyFrom != null) {
                    // Carry the shared context of the previous recording over and skip the date step.
                    for (String key : new String[]{"date", "products", "water", "harvestYear",
                            "employeeId", "driverName", "tractorId", "implementId"}) {
                        // Only keys present in the previous draft are taken, and these overwrite
                        // the employee and machine suggestions made above.
                        if (copyFrom.has(key)) wizard.put(key, copyFrom.get(key));
                    }
                    wizard.put("step", 2);
                }
                // The new draft is stored before the editor opens and is given its id by the
                // store. If a later step in this block throws, the stored draft stays behind in
                // the list.
                draftId = store.create(activity.actor, activity.tenant, activity.campaign, wizard);
            } else {
                draftId = record.getString("id");
                // Only rows still in the editing state open here; queued rows are first returned
                // to editing by `reopen` in `screen`.
                if (!"editing".equals(record.optString("state"))) {
                    activity.toast("Dieser Entwurf kann nur noch in der Webkartei bearbeitet werden.");
                    return;
                }
                // Stored rows keep the wizard as a JSON string, which is parsed again on every
                // open.
                wizard = new JSONObject(record.getString("wizard"));
            }
            // Runs on both paths so the machine names stored in the wizard match the current
            // master data before the first render.
            DraftModel.equipmentNames(wizard, activity.data);
            activity.measureChooser = false;
            activity.draftFlow = new DraftFlow(activity, draftId, wizard);
            activity.editing = true;
            activity.render();
        } catch (Exception error) {
            activity.alert("Entwurf", MainActivity.message(error));
        }
    }

    /**
     * Turns the checked `JSONException` into an unchecked one, so that click lambdas can call
     * `put` directly. `JSONObject.put` throws for non-finite numbers.
     */
    void put(String key, Object value) {
        try {
            wizard.put(key, value);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Returns false after showing an alert when the store refuses the edit, which happens when the
     * draft is no longer editable. Callers then skip `render`, so the screen stays as it was.
     */
    boolean save() {
        put("step", step);
        try {
            if (!store.edit(id, actor, tenant, campaign, wizard)) throw new IllegalStateException(
                    "Der Entwurf ist nicht mehr bearbeitbar.");
            return true;
        } catch (Exception error) {
            activity.alert("Nicht gespeichert", MainActivity.message(error));
            return false;
        }
    }

    /**
     * Used by single-choice cards: store the value, save, then redraw so the selected card is
     * highlighted.
     */
    void choose(String key, String value) {
        put(key, value);
        if (save()) render();
    }

    /**
     * Hides the soft keyboard using the root view's window token; it is called before each step
     * change and before leaving the flow.
     */
    void hideKeyboard() {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(activity.root.getWindowToken(), 0);
    }

    /**
     * Leaves the flow only after a successful save; if the save fails the user stays in the editor
     * with the alert showing.
     */
    void exit() {
        if (!save()) return;
        hideKeyboard();
        activity.draftFlow = null;
        activity.editing = false;
        activity.tab = "Start";
        activity.render();
    }

    void back() {
        // Leaving a product or seed-lot sub-step throws away the half-finished line through
        // clearPending and returns to the product list. The spray PICK and DOSE steps do the same
        // for the spray mixture.
        if (step == FieldWorkModel.PICK || step == FieldWorkModel.DOSE || step == FieldWorkModel.LOT) {
            FieldWorkModel.clearPending(wizard);
            go(FieldWorkModel.PRODUCTS);
            return;
        }
        if (step == SprayModel.PICK || step == SprayModel.DOSE) {
            SprayModel.clearPending(wizard);
            go(SprayModel.PRODUCTS);
            return;
        }
        // From the extra-details screen, Back goes to the review rather than to an earlier step.
        if (step == SprayModel.EXTRA) go(8);
        else if (step == 1 && !returning) exit();
        else {
            // A step opened from the review returns to the review on Back, and `returning` is
            // cleared so later moves follow the sequence again.
            if (returning) {
                step = 8;
                returning = false;
            } else step = steps()[Math.max(0, position() - 1)];
            if (save()) render();
        }
    }

    void go(int value) {
        hideKeyboard();
        // As in the constructor, only the default-type drafts pass through `normalizedStep`.
        step = SprayModel.isSpray(wizard) || FieldWorkModel.handles(wizard) ? value
                : DraftModel.normalizedStep(value);
        // The step is written into the wizard by `save`; the screen is redrawn only if that save
        // succeeded.
        if (save()) render();
    }

    /**
     * Rebuilds the whole editor from scratch on every call: header, scrolling content, step body,
     * validation text and footer.
     */
    void render() {
        // Map state from an earlier screen is saved and then cleared, so location views from
        // before are not reused here.
        activity.rememberMap();
        activity.base();
        activity.gpsText = null;
        activity.currentMap = null;
        activity.distanceLabels.clear();
        LinearLayout header = activity.column();
        header.setPadding(activity.dp(18), activity.dp(12), activity.dp(18), activity.dp(8));
        header.setBackgroundColor(Color.WHITE);
        activity.root.addView(header);
        header.addView(AppUi.heading(activity, SprayModel.label(wizard), 23));

        ScrollView scrollView = new ScrollView(activity);
        // Weight 1 with a height of 0 lets the scroll area take all the space between the header
        // and the footer.
        activity.root.addView(scrollView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        content = activity.column();
        content.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
        scrollView.addView(content);
        // Counter from the sequence position; the fourth entry of an eight-step sequence shows
        // "SCHRITT  4 / 8".
        TextView counter = activity.text("SCHRITT  " + (position() + 1) + " / " + steps().length, 13, MainActivity.BLUE, true);
        counter.setLetterSpacing(.06f);
        content.addView(counter);
        AppUi.progress(activity, content, position() + 1, steps().length);
        content.addView(activity.text(heading(), 26, MainActivity.NAVY, true));
        // Step numbers without a case here, such as 3, show only the heading, the validation line
        // and the footer.
        switch (step) {
            case 1: date(); break;
            case 2: fields(); break;
            case 4: driver(); break;
            case 5: case 6: machines(); break;
            case 7: area(); break;
            case 8: review(); break;
            case SprayModel.PRODUCTS: SprayFlow.mixture(this); break;
            case SprayModel.WATER: SprayFlow.water(this); break;
            case SprayModel.EXTRA: SprayFlow.extra(this); break;
            case SprayModel.PICK: SprayFlow.pick(this); break;
            case SprayModel.DOSE: SprayFlow.dose(this); break;
            case FieldWorkModel.PRODUCTS: FieldWorkFlow.products(this); break;
            case FieldWorkModel.PICK: FieldWorkFlow.pick(this); break;
            case FieldWorkModel.DOSE: FieldWorkFlow.dose(this); break;
            case FieldWorkModel.LOT: FieldWorkFlow.lots(this); break;
            case FieldWorkModel.AMOUNT: FieldWorkFlow.harvestAmount(this); break;
            case FieldWorkModel.DESTINATION: FieldWorkFlow.destinations(this); break;
            case FieldWorkModel.HARVEST_PRODUCT: FieldWorkFlow.harvestProduct(this); break;
        }
        // Added after the step body so that problems appear below the choices; `updateValidation`
        // fills it in.
        validation = activity.text("", 14, 0xff985321, false);
        content.addView(validation);

        LinearLayout footer = activity.column();
        footer.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(8));
        View divider = new View(activity);
        divider.setBackgroundColor(0xffdadfd4);
        activity.root.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(1)));
        footer.setBackgroundColor(Color.WHITE);
        activity.root.addView(footer);
        LinearLayout navigation = new LinearLayout(activity);
        footer.addView(navigation);
        Button backButton = activity.button("Zurück", 0xffeaf0e8, this::back);

        // Label by step: the review saves the draft, the dose steps confirm a line, the
        // extra-details step and any step opened from the review lead back to the review, and all
        // other steps say Next.
        next = activity.button(step == 8 ? "Als Entwurf speichern"
                : step == SprayModel.DOSE || step == FieldWorkModel.DOSE ? "Übernehmen" : step == SprayModel.EXTRA || returning ? "Zur Prüfung" : "Weiter", MainActivity.BLUE, () -> {
            // The check is run again on click: the review validates the whole draft, while other
            // steps check only their own step.
            String problem = step == 8 ? DraftModel.validate(wizard, activity.data)
                    : DraftModel.problem(wizard, activity.data, step);
            if (!problem.isEmpty()) {
                activity.toast(problem);
                return;
            }
            // Accepting a dose turns the pending product into a list line. If it throws, the user
            // stays on the dose step and sees an alert.
            if (step == FieldWorkModel.DOSE) {
                try {
                    FieldWorkModel.accept(wizard, activity.data);
                    go(FieldWorkModel.PRODUCTS);
                } catch (Exception error) {
                    activity.alert("Produkt", MainActivity.message(error));
                }
            } else if (step == SprayModel.DOSE) {
                try {
                    SprayModel.accept(wizard, activity.data);
                    go(SprayModel.PRODUCTS);
                } catch (Exception error) {
                    activity.alert("Mittel", MainActivity.message(error));
                }
            } else if (step == SprayModel.EXTRA) {
                go(8);
            } else if (step == 8) {
                submit();
            } else {
                // Goes to the next entry of the sequence, clamped at the last index, or back to
                // the review when opened from there. `returning` is cleared first so the next Next
                // moves forward again.
                int destination = returning ? 8 : steps()[Math.min(steps().length - 1, position() + 1)];
                returning = false;
                go(destination);
            }
        });
        // Both buttons get weight 1 with a width of 0, so they split the row evenly, with a 6 dp
        // gap on each side.
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
        backParams.setMargins(0, 0, activity.dp(6), 0);
        navigation.addView(backButton, backParams);
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
        nextParams.setMargins(activity.dp(6), 0, 0, 0);
        navigation.addView(next, nextParams);

        // The "continue later" button runs `exit`, which saves the draft before leaving.
        Button saveLater = activity.button("Später fortsetzen", 0xffffffff, this::exit);
        saveLater.setTextSize(14);
        saveLater.setMinHeight(activity.dp(48));
        saveLater.setMinimumHeight(activity.dp(48));
        saveLater.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        saveParams.topMargin = activity.dp(8);
        footer.addView(saveLater, saveParams);

        // Selection steps have no forward button.
        if (step == SprayModel.PICK || step == FieldWorkModel.PICK || step == FieldWorkModel.LOT) next.setVisibility(View.GONE);
        // Must run after `next` and `validation` are created, because it sets the button state
        // from the current problem text.
        updateValidation();
    }

    /**
     * The Next button is enabled and fully opaque only when the current check finds no problem;
     * otherwise it is dimmed to 45 % opacity.
     */
    void updateValidation() {
        if (next == null || validation == null) return;
        String problem = step == 8 ? DraftModel.validate(wizard, activity.data)
                : DraftModel.problem(wizard, activity.data, step);
        next.setEnabled(problem.isEmpty());
        next.setAlpha(problem.isEmpty() ? 1f : .45f);
        // Feedback only on later steps or once a value has been entered.
        boolean relevant = step == 8 || step >= SprayModel.PRODUCTS || (step == 7 && !wizard.optString("area").isEmpty())
                || (step == 5 && !wizard.optString("tractorId").isEmpty())
                || (step == 6 && !wizard.optString("implementId").isEmpty());
        // Example: on step 5 with no tractor chosen, the button is dimmed but no text is shown;
        // once a tractor is set, any problem text becomes visible.
        validation.setText(relevant ? problem : "");
        validation.setVisibility(relevant && !problem.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a choice card without adding it; `fields` uses it to fill its own results list
     * instead of `content`.
     */
    LinearLayout card(String iconName, String title, String detail, boolean selected, Runnable action) {
        return AppUi.choice(activity, iconName, title, detail, selected, action);
    }

    void add(String iconName, String title, String detail, boolean selected, Runnable action) {
        content.addView(card(iconName, title, detail, selected, action));
    }

    /**
     * Offers today, yesterday and a free date. The third card is marked selected only when a date
     * is set that is neither of the first two.
     */
    void date() {
        String current = wizard.optString("date");
        String today = DraftModel.today();
        String yesterday = LocalDate.now().minusDays(1).toString();
        add("calendar", "Heute", DraftModel.dateLabel(today), current.equals(today), () -> choose("date", today));
        add("calendar", "Gestern", DraftModel.dateLabel(yesterday), current.equals(yesterday), () -> choose("date", yesterday));
        add("calendar", "Anderes Datum", current.isEmpty() ? "Datum auswählen" : DraftModel.dateLabel(current),
                !current.isEmpty() && !current.equals(today) && !current.equals(yesterday), () -> {
            LocalDate initial;
            // A missing or unreadable stored date opens the picker on today.
            try { initial = LocalDate.parse(current); } catch (Exception error) { initial = LocalDate.now(); }
            // The picker reports months from 0, so it adds 1: March arrives as 2 and is stored as
            // month 3 in ISO form.
            DatePickerDialog picker = new DatePickerDialog(activity, (p, y, m, d)
                    -> choose("date", LocalDate.of(y, m + 1, d).toString()),
                    initial.getYear(), initial.getMonthValue() - 1, initial.getDayOfMonth());
            // The upper limit is now, so future dates cannot be picked.
            picker.getDatePicker().setMaxDate(System.currentTimeMillis());
            picker.show();
        });
    }

    /**
     * Choosing a different field clears the values that belong to the old field (area, area mode,
     * BBCH, partial location and any harvest data) and takes crop and EPPO code from the new
     * field.
     */
    void selectField(JSONObject field) {
        if (!field.optString("id").equals(wizard.optString("fieldId"))) {
            wizard.remove("area"); wizard.remove("areaMode"); wizard.remove("bbch");
            wizard.remove("partialLocation");
            put("cropName", field.optString("cropName", ""));
            put("eppo", field.optString("eppoCode", ""));
            if (FieldWorkModel.harvest(wizard)) wizard.remove("harvest");
            // A harvest year is set only if none exists. Grassland, or a campaign without an end
            // year, uses the first four characters of the ISO draft date (its year); otherwise the
            // campaign's end year is used.
            if (FieldWorkModel.handles(wizard) && !wizard.has("harvestYear")) {
                String endYear = activity.data.optJSONObject("activeCampaign").optString("yearEnd");
                put("harvestYear", field.optString("landUseType").equals("grassland") || endYear.isEmpty()
                        ? wizard.optString("date", DraftModel.today()).substring(0, 4) : endYear);
            }
        }
        // Id and name are written even when the field did not change, so re-tapping the selected
        // field just saves and redraws.
        put("fieldId", field.optString("id"));
        put("fieldName", field.optString("name"));
        if (save()) render();
    }

    void fields() {
        // Demo mode always offers the field with id "demo-field"; otherwise the activity's
        // location match is offered as the first card.
        JSONObject located = activity.demo
                ? DraftModel.find(activity.data.optJSONArray("fields"), "demo-field")
                : activity.matched();
        if (located != null) {
            add("pin", located.optString("name"), "Am aktuellen Standort",
                    located.optString("id").equals(wizard.optString("fieldId")), () -> selectField(located));
        } else content.addView(activity.paragraph("Keine sichere aktuelle Schlagzuordnung. Bitte einen Schlag auswählen."));

        EditText search = input("Schlag suchen", "", false, null);
        LinearLayout results = activity.column();
        content.addView(results);
        // Rebuilds the result list from the cached fields, keeping only active ones whose
        // lower-cased name and number joined together contain the query. An empty query matches
        // every active field.
        Runnable refresh = () -> {
            results.removeAllViews();
            JSONArray all = activity.data.optJSONArray("fields");
            String query = search.getText().toString().trim().toLowerCase(Locale.GERMANY);
            if (all == null) return;
            for (int index = 0; index < all.length(); index += 1) {
                JSONObject field = all.optJSONObject(index);
                if (!DraftModel.active(field)) continue;
                String name = field.optString("name");
                String number = field.optString("number");
                String searchable = (name + number).toLowerCase(Locale.GERMANY);
                if (searchable.contains(query)) {
                    results.addView(card("map", name, number + " · " + String.format(Locale.GERMANY, "%.2f ha",
                            field.optDouble("netAreaHa", 0)), field.optString("id").equals(wizard.optString("fieldId")),
                            () -> selectField(field)));
                }
            }
        };
        // The filter runs on every text change, and once right away to show the full list.
        watch(search, refresh);
        refresh.run();
    }

    /**
     * Stores the employee id and the display name together, because the review and the list show
     * `driverName`.
     */
    void selectDriver(String employeeId, String name) {
        put("employeeId", employeeId);
        put("driverName", name);
        if (save()) render();
    }

    void driver() {
        JSONObject accountRecord = activity.data.optJSONObject("actor");
        String accountName = accountRecord.optString("displayName", accountRecord.optString("email"));
        // The account's own employee match; without a record the id becomes "none" and the account
        // name (or its email) is used.
        String accountEmployeeId = DraftModel.suggestedEmployee(activity.data, "");
        JSONObject accountEmployee = DraftModel.find(activity.data.optJSONArray("employees"), accountEmployeeId);
        if (accountEmployee == null) accountEmployeeId = "none";
        String selectedName = accountEmployee == null ? accountName : accountEmployee.optString("name");
        String selectedId = accountEmployeeId;
        // This card counts as selected only when both id and name match, so a "none" entry with a
        // different name does not light it up.
        add("person", "Ich bin gefahren", selectedName,
                selectedId.equals(wizard.optString("employeeId")) && selectedName.equals(wizard.optString("driverName")),
                () -> selectDriver(selectedId, selectedName));
        JSONArray employees = activity.data.optJSONArray("employees");
        // Without cached employees, only the account card is offered.
        if (employees == null) return;
        for (int index = 0; index < employees.length(); index += 1) {
            JSONObject employee = employees.optJSONObject(index);
            if (!DraftModel.active(employee)) continue;
            add("person", employee.optString("name"), "Mitarbeiter auswählen",
                    employee.optString("id").equals(wizard.optString("employeeId")),
                    () -> selectDriver(employee.optString("id"), employee.optString("name")));
        }
    }

    /**
     * Step 5 lists power units for the tractor slot and step 6 lists implements for the device
     * slot. Each choice stores the id and, under the same key plus "Name", the machine's name.
     */
    void machines() {
        String field = step == 5 ? "tractorId" : "implementId";
        JSONArray machines = activity.data.optJSONArray("machines");
        int shown = 0;
        if (machines != null) for (int index = 0; index < machines.length(); index += 1) {
            JSONObject machine = machines.optJSONObject(index);
            if (!DraftModel.machineMatches(machine, wizard.optString("type"),
                    step == 5 ? "power_unit" : "implement")) continue;
            // Counts only machines that match, not the self-propelled or later options, so the
            // hint below shows when no real machine fits.
            shown += 1;
            String iconName = step == 5 ? "tractor" : DraftModel.icon(wizard);
            add(iconName, machine.optString("name"), machine.optString("inventory_number", ""),
                    machine.optString("id").equals(wizard.optString(field)), () -> {
                        put(field, machine.optString("id"));
                        put(field + "Name", machine.optString("name"));
                        if (save()) render();
                    });
        }
        JSONObject selectedTractor = DraftModel.find(activity.data.optJSONArray("machines"), wizard.optString("tractorId"));
        // The self-propelled option appears on the device step only when the chosen tractor's
        // class (read from "asset_class", or else "assetClass") is "self_propelled". Choosing it
        // stores the marker "self".
        if (step == 6 && selectedTractor != null
                && "self_propelled".equals(selectedTractor.optString("asset_class",
                        selectedTractor.optString("assetClass")))) {
            add(DraftModel.icon(wizard), "Selbstfahrer ohne Anbaugerät", selectedTractor.optString("name"),
                    wizard.optString(field).equals("self"), () -> {
                        put(field, "self");
                        put(field + "Name", "Selbstfahrer ohne Anbaugerät");
                        if (save()) render();
                    });
        }
        if (shown == 0) content.addView(activity.paragraph("Keine passenden Geräte. Bitte Stammdaten aktualisieren und die Eignung "
                + SprayModel.label(wizard) + " in der Webkartei prüfen."));
        // Always offered: the marker "later" fills the slot while leaving the draft incomplete.
        add("list", "Später ergänzen", "Entwurf bleibt unvollständig",
                wizard.optString(field).equals("later"), () -> {
                    put(field, "later");
                    put(field + "Name", "Später ergänzen");
                    if (save()) render();
                });
    }

    void area() {
        JSONObject field = DraftModel.find(activity.data.optJSONArray("fields"), wizard.optString("fieldId"));
        // A missing field or missing area gives NaN, and the check below then rejects it, as it
        // does zero or negative areas.
        double total = field == null ? Double.NaN : field.optDouble("netAreaHa", Double.NaN);
        if (!Double.isFinite(total) || total <= 0) {
            content.addView(activity.paragraph("Für diesen Schlag fehlt die Fläche. Bitte in der Webkartei ergänzen und Daten aktualisieren."));
            return;
        }
        add("map", "Ganzer Schlag", String.format(Locale.GERMANY, "%.2f ha", total),
                wizard.optString("areaMode").equals("all"), () -> {
                    put("areaMode", "all");
                    // The whole area is stored as text; 12.5 ha is stored as "12.5".
                    put("area", String.valueOf(total));
                    if (save()) render();
                });
        add("area", "Teilfläche", "Bearbeitete Hektar eingeben",
                wizard.optString("areaMode").equals("part"), () -> {
                    put("areaMode", "part");
                    // Part mode clears the area, so the user must type the hectares into the input
                    // shown below.
                    put("area", "");
                    if (save()) render();
                });
        if (wizard.optString("areaMode").equals("part"))
            input("Bearbeitete Fläche in ha", wizard.optString("area"), true, "area");
    }

    /**
     * Adds a text field to the content. With a key, every change writes the text into the wizard,
     * saves and refreshes validation without a full `render`, so the field keeps focus while
     * typing.
     */
    EditText input(String label, String value, boolean decimal, String key) {
        EditText field = new EditText(activity);
        field.setHint(label);
        field.setTextSize(21);
        field.setMinHeight(activity.dp(62));
        // The text is set before the watcher is attached, so filling in the stored value does not
        // trigger a save.
        field.setText(value);
        // Decimal fields open a number keyboard that allows a decimal separator; text fields
        // capitalise the first letter of each sentence.
        field.setInputType(decimal ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        content.addView(field);
        if (key != null) {
            watch(field, () -> {
                put(key, field.getText().toString());
                save();
                updateValidation();
            });
        }
        return field;
    }

    /**
     * Only `onTextChanged` is used, so the action runs once per edit of the text.
     */
    void watch(EditText field, Runnable action) {
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            public void onTextChanged(CharSequence text, int start, int before, int count) { action.run(); }
            public void afterTextChanged(Editable text) {}
        });
    }

    /**
     * "self" is checked before the lookup result is used. Any id without a matching machine,
     * including "later", shows as "Später ergänzen".
     */
    String machineName(String field) {
        JSONObject machine = DraftModel.find(activity.data.optJSONArray("machines"), wizard.optString(field));
        if (wizard.optString(field).equals("self")) return "Selbstfahrer ohne Anbaugerät";
        return machine == null ? "Später ergänzen" : machine.optString("name");
    }

    /**
     * Tapping a review row marks the flow as returning, so finishing or leaving that step comes
     * back to the review.
     */
    void summary(String iconName, String label, String value, int targetStep) {
        content.addView(AppUi.reviewRow(activity, iconName, label, value, () -> {
            returning = true;
            go(targetStep);
        }));
    }

    /**
     * Shows the date, field and area, then the type-specific rows from `SprayFlow` or
     * `FieldWorkFlow`, then the driver and machines, and ends with an optional note that is saved
     * as it is typed.
     */
    void review() {
        content.addView(activity.paragraph("Antippen zum Ändern. Prüfung in der Webkartei."));
        summary("calendar", "Datum", DraftModel.dateLabel(wizard.optString("date")), 1);
        summary("map", "Schlag", wizard.optString("fieldName"), 2);
        summary("area", "Bearbeitete Fläche",
                String.format(Locale.GERMANY, "%.2f ha", DraftModel.area(wizard)), 7);
        if (SprayModel.isSpray(wizard)) SprayFlow.review(this);
        if (FieldWorkModel.handles(wizard)) FieldWorkFlow.review(this);
        summary("person", "Fahrer", wizard.optString("driverName"), 4);
        summary("tractor", "Zugmaschine", machineName("tractorId"), 5);
        summary(DraftModel.icon(wizard), "Anbaugerät", machineName("implementId"), 6);
        input("Notiz (optional)", wizard.optString("note"), false, "note");
    }

    /**
     * Hands the draft over for transfer. The order is: validate, check write rights, refresh
     * equipment names, save, and only then queue.
     */
    void submit() {
        String problem = DraftModel.validate(wizard, activity.data);
        if (!problem.isEmpty()) { activity.toast(problem); return; }
        if (!activity.canWrite() || activity.needsLogin) {
            activity.toast("Bitte Anmeldung und Schreibrecht prüfen."); return;
        }
        try {
            DraftModel.equipmentNames(wizard, activity.data);
        } catch (JSONException error) {
            activity.alert("Entwurf", error.getMessage());
            return;
        }
        if (!save()) return;
        // A false result from `queue` means the draft was already handed over, so nothing else
        // happens.
        if (!store.queue(id, actor, tenant, campaign)) {
            activity.alert("Nicht gespeichert", "Der Entwurf wurde bereits übergeben. Bitte die Liste prüfen.");
            return;
        }
        // Saved only after a successful queue. `start` reads these keys to pre-fill the employee
        // and, scoped by type, the machines of the next draft.
        activity.prefs.edit().putString(preference(activity, "employee"), wizard.optString("employeeId"))
                .putString(preference(activity, wizard.optString("type") + ":tractorId"),
                        wizard.optString("tractorId"))
                .putString(preference(activity, wizard.optString("type") + ":implementId"),
                        wizard.optString("implementId"))
                .apply();
        // Demo drafts get their result recorded at once with state "demo", so they are not sent.
        if (activity.demo) store.result(id, actor, tenant, campaign, "demo", "", "");

        hideKeyboard();
        // Leaves the editor before any dialog, so the start screen is already drawn underneath it.
        activity.draftFlow = null; activity.editing = false; activity.tab = "Start"; activity.render();
        activity.toast(activity.demo ? "Demo-Entwurf gespeichert · keine Übertragung" : "Entwurf auf dem Gerät gespeichert");
        // Default-type drafts sync at once. Spray and field-work drafts first ask whether to
        // record another field, and sync only when the dialog is closed or the user picks the
        // start screen.
        if (!SprayModel.isSpray(wizard) && !FieldWorkModel.handles(wizard)) {
            activity.sync(true);
        } else {
            if (SprayModel.isSpray(wizard)) {
                // Remembers the input ids of the spray lines in order, together with the water
                // amount, under keys scoped to actor and tenant.
                JSONArray recent = new JSONArray();
                for (int line = 0; line < SprayModel.lines(wizard).length(); line += 1)
                    recent.put(SprayModel.lines(wizard).optJSONObject(line).optString("inputId"));
                activity.prefs.edit().putString(preference(activity, "recentPsm"), recent.toString())
                        .putString(preference(activity, "water"), wizard.optString("water"))
                        .apply();
            }
            // Independent copy that seeds the next recording.
            JSONObject nextSeed;
            try {
                nextSeed = new JSONObject(wizard.toString());
            } catch (JSONException error) {
                return;
            }
            // `editing` stays true while the dialog is open, and each way of closing the dialog
            // sets it back to false.
            activity.editing = true;
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                    .setTitle("Entwurf gespeichert")
                    .setMessage(activity.demo ? "Demo · nur auf dem Gerät" : "Auf dem Gerät gespeichert. Übertragung bei Verbindung.")
                    .setOnCancelListener(done -> {
                        activity.editing = false;
                        activity.sync(true);
                    })
                    .setNegativeButton("Zur Startkarte", (ignored, action) -> {
                        activity.editing = false;
                        activity.sync(true);
                    })
                    .setPositiveButton("Weiterer Schlag", (ignored, action) -> {
                        activity.editing = false;
                        // Starts a new draft of the same type from the copy; `start` then takes
                        // over the shared keys and opens it on step 2.
                        start(activity, null, wizard.optString("type"), nextSeed);
                    });
            dialog.show();
        }
    }

    /**
     * Lists every stored draft for the current actor, tenant and campaign, with its state and the
     * actions allowed in that state.
     */
    static void screen(MainActivity activity) {
        DraftStore store = new DraftStore(activity.store);
        activity.body.addView(activity.button("Zurück zu Mehr", 0xffffffff, () -> CompanionUi.navigate(activity, "Mehr")));
        activity.body.addView(AppUi.heading(activity, "Entwürfe & Übertragung", 25));
        if (store.rows(activity.actor, activity.tenant, activity.campaign).isEmpty())
            activity.body.addView(activity.paragraph("Noch keine Erfassungen. Über das Plus startest du eine Maßnahme."));
        for (JSONObject row : store.rows(activity.actor, activity.tenant, activity.campaign)) try {
            JSONObject data = new JSONObject(row.getString("wizard"));
            String state = row.optString("state");
            // States not listed here, such as "queued", show as waiting for transfer.
            String displayState = state.equals("editing") ? "Auf dem Gerät · fortsetzen"
                    : state.equals("sent") ? "In der Webkartei angekommen"
                    : state.equals("demo") ? "Demo · nur auf dem Gerät"
                    : state.equals("uncertain") ? "Empfang unklar · Status prüfen"
                    : "Auf dem Gerät · Übertragung ausstehend";
            LinearLayout block = activity.column();
            block.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
            block.setBackground(activity.shape(0xffffffff, 0xffd8e1ea));
            LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            spacing.setMargins(0, activity.dp(8), 0, activity.dp(8));
            activity.body.addView(block, spacing);
            block.addView(activity.text(SprayModel.label(data), 20, MainActivity.NAVY, true));
            block.addView(activity.text(DraftModel.equipmentLabel(data), 16, MainActivity.BLUE, false));
            block.addView(activity.paragraph(DraftModel.dateLabel(data.optString("date")) + " · "
                    + data.optString("fieldName", "Schlag noch offen")));
            block.addView(activity.text(displayState, 16, state.equals("sent") ? MainActivity.GREEN : MainActivity.BLUE, true));
            if (!row.optString("error").isEmpty()) block.addView(activity.paragraph(row.optString("error")));
            // Drafts still being edited can be continued, or discarded after a confirmation; the
            // list is redrawn only if the removal succeeded.
            if (state.equals("editing")) {
                block.addView(activity.button("Fortsetzen", MainActivity.BLUE,
                        () -> start(activity, row)));
                block.addView(activity.button("Verwerfen", 0xffffffff, () -> new AlertDialog.Builder(activity)
                        .setTitle("Lokalen Entwurf verwerfen?")
                        .setMessage("Dieser Entwurf wurde noch nicht übertragen.")
                        .setNegativeButton("Behalten", null)
                        .setPositiveButton("Verwerfen", (ignored, action) -> {
                            if (store.remove(row.optString("id"), activity.actor,
                                    activity.tenant, activity.campaign)) activity.render();
                        }).show()));
            } else if (state.equals("queued") && row.optInt("attempted") == 0) {
                // No transfer attempted yet, so the draft can be reopened for editing.
                block.addView(activity.button("Bearbeiten", 0xffeaf0e8, () -> {
                    if (activity.syncing) { activity.toast("Bitte Übertragung abwarten."); return; }
                    if (store.reopen(row.optString("id"), activity.actor, activity.tenant, activity.campaign))
                        start(activity, store.row(row.optString("id"), activity.actor,
                                activity.tenant, activity.campaign));
                }));
            } else {
                block.addView(activity.button("Angaben anzeigen", 0xffeaf0e8, () -> activity.alert("Entwurf",
                        SprayModel.label(data) + " · " + DraftModel.equipmentLabel(data) + "\n"
                        + DraftModel.dateLabel(data.optString("date")) + "\n"
                        + data.optString("fieldName") + "\n"
                        + "Fahrer: " + data.optString("driverName") + "\n"
                        + "Fläche: " + String.format(Locale.GERMANY, "%.2f ha", DraftModel.area(data))
                        + (SprayModel.isSpray(data) ? SprayModel.details(data)
                            : FieldWorkModel.handles(data)
                            ? FieldWorkModel.details(data, activity.data) : "") + "\n\n"
                        + (state.equals("sent") ? "In der Webkartei unter Maßnahmen → Entwürfe weiterbearbeiten. Es wurde keine Maßnahme gebucht."
                            : displayState))));
            }
        } catch (JSONException ignored) {
            activity.body.addView(activity.paragraph("Ein lokaler Entwurf konnte nicht gelesen werden."));
        }
        activity.body.addView(activity.button("Jetzt synchronisieren", MainActivity.BLUE,
                () -> activity.sync(true)));
        activity.body.addView(activity.button("Stammdaten aktualisieren", 0xffffffff,
                () -> activity.refresh(true)));
    }
}
