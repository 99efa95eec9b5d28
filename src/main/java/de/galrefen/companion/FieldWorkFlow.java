/*
 * Builds the entry screens of a field-work draft wizard for sowing, fertilization and harvest
 * records, storing every choice as strings and objects inside the JSON held by a DraftFlow. Screen
 * methods add views to flow.content, and their callbacks change a JSON owner object, then call
 * flow.save() and either flow.render() to rebuild the current step or flow.go(step) to move on.
 * Product entry passes a "pendingInput" object from pick, through lots for seed only, to dose.
 * Harvest entry fills one "harvest" object across the product, amount and destination screens.
 * Master data is read from arrays in flow.activity.data, and review condenses the draft into
 * summary entries that point back to their steps.
 */
package de.galrefen.companion;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of package-private static screen builders and helpers.
 */
final class FieldWorkFlow {
    /**
     * Turns the checked JSONException from JSONObject.put into an unchecked IllegalStateException,
     * so the many lambdas below can write values without try blocks.
     */
    static void set(JSONObject object, String key, Object value) {
        try { object.put(key, value); } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    static String icon(DraftFlow flow) { return DraftModel.icon(flow.wizard); }

    /**
     * Writes the value, persists the draft and re-runs validation, in that order, so validation
     * sees the new text. Unlike the picker callbacks it does not call flow.render(), and text
     * fields use it on every keystroke.
     */
    static void change(DraftFlow flow, JSONObject owner, String key, String value) {
        set(owner, key, value); flow.save(); flow.updateValidation();
    }

    /**
     * Adds a bold label and a text field bound to owner[key], prefilled from the stored string.
     * Edits are kept as raw text and are never parsed here.
     */
    static void input(DraftFlow flow, JSONObject owner, String key, String label, boolean decimal) {
        flow.content.addView(flow.activity.text(label, 15, MainActivity.NAVY, true));
        EditText editor = flow.input(label, owner.optString(key), decimal, null);
        // The "quality" field may hold up to 1000 characters and every other field up to 300, so a
        // receipt number is cut at 300.
        editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(key.equals("quality") ? 1000 : 300)});
        flow.watch(editor, () -> change(flow, owner, key, editor.getText().toString()));
    }

    /**
     * Lists the saved product lines with lot, quantity, unit and computed total. Each line can be
     * opened for editing or removed, and the add button leads to the product picker.
     */
    static void products(DraftFlow flow) {
        // Area is stored with a dot and shown with a decimal comma, so "2.5" displays as "2,5 ha".
        flow.content.addView(flow.activity.paragraph(flow.wizard.optString("fieldName") + " · " + flow.wizard.optString("area").replace('.', ',') + " ha"));
        JSONArray inputs = SprayModel.lines(flow.wizard);
        for (int index = 0; index < inputs.length(); index++) {
            JSONObject row = inputs.optJSONObject(index);
            flow.add(icon(flow), row.optString("inputName"), row.optString("lotLabel") + "\n" +
                    row.optString("quantity").replace('.', ',') + " " + row.optString("unit") +
                    " · " + FieldWorkModel.totalLabel(row, flow.wizard, flow.activity.data), false, () -> edit(flow, row));
            // Copies the loop index into a local the dialog lambda can capture, so each remove
            // button deletes the position its row had when this screen was drawn.
            int removeIndex = index;
            flow.content.addView(flow.activity.button("Entfernen", Color.WHITE, () -> new AlertDialog.Builder(flow.activity)
                    .setTitle(row.optString("inputName") + " entfernen?").setNegativeButton("Behalten", null)
                    .setPositiveButton("Entfernen", (dialog, which) -> {
                        // Removes the line from the array, writes it back under "products", and
                        // re-renders only if saving succeeded so the screen rebuilds with fresh
                        // indices.
                        inputs.remove(removeIndex); flow.put("products", inputs);
                        if (flow.save()) flow.render();
                    }).show()));
        }
        // With no lines yet the hint depends on the draft type: sowing asks for seed, and any
        // other type asks for fertilizers.
        if (inputs.length() == 0) flow.content.addView(flow.activity.paragraph(flow.wizard.optString("type").equals("sowing") ?
                "Saatgut hinzufügen. Unterfußdünger kann als weiteres Produkt erfasst werden." :
                "Verwendete Düngemittel einzeln hinzufügen."));
        // The button says which product to add first, sowing seed or fertilizer, and after that
        // offers "+ Weiteres Produkt".
        Button add = flow.activity.button(inputs.length() == 0 ? flow.wizard.optString("type").equals("sowing") ?
                "+ Saatgut hinzufügen" : "+ Dünger hinzufügen" : "+ Weiteres Produkt", MainActivity.BLUE, () -> {
            // Clears any leftover pending product before opening the picker, so an earlier
            // unfinished selection is not carried into the new one.
            FieldWorkModel.clearPending(flow.wizard); flow.go(FieldWorkModel.PICK);
        });
        // At most 20 lines: once the list holds 20 entries the add button is disabled.
        add.setEnabled(inputs.length() < 20); flow.content.addView(add);
        // The harvest-year field appears for fertilization drafts and also for sowing drafts that
        // contain at least one fertilizer line.
        if (flow.wizard.optString("type").equals("fertilization") || hasFertilizer(inputs)) {
            input(flow, flow.wizard, "harvestYear", "Dünge-/Erntejahr", true);
        }
    }

    /**
     * Returns true at the first line whose category is "fertilizer". An empty array returns false.
     */
    static boolean hasFertilizer(JSONArray inputs) {
        for (int i = 0; i < inputs.length(); i++) if (inputs.optJSONObject(i).optString("category").equals("fertilizer")) return true;
        return false;
    }

    static void edit(DraftFlow flow, JSONObject row) {
        // Reparsing the row's JSON text makes a separate copy, so the dose screen edits the
        // pending copy and not the saved line. "editingInput" keeps the original row's key, and a
        // parse failure is shown as an alert.
        try { flow.put("pendingInput", new JSONObject(row.toString())); flow.put("editingInput", FieldWorkModel.key(row)); flow.go(FieldWorkModel.DOSE); }
        catch (JSONException error) { flow.activity.alert("Produkt", error.getMessage()); }
    }

    /**
     * Offers a live-filtered list of available inputs. Choosing one starts a new pending product.
     */
    static void pick(DraftFlow flow) {
        EditText search = flow.input("Produkt suchen", "", false, null);
        LinearLayout results = flow.activity.column(); flow.content.addView(results);
        Runnable render = () -> {
            results.removeAllViews(); JSONArray inputs = flow.activity.data.optJSONArray("inputs");
            // The needle is trimmed and lower-cased with the German locale. An empty needle
            // matches every available input, because contains("") is true.
            String needle = search.getText().toString().trim().toLowerCase(Locale.GERMANY); int matches = 0;
            if (inputs != null) for (int i = 0; i < inputs.length(); i++) {
                // Inputs that FieldWorkModel.available rejects for this wizard are skipped before
                // the text filter is applied.
                JSONObject input = inputs.optJSONObject(i); if (!FieldWorkModel.available(input, flow.wizard)) continue;
                String searchable = (input.optString("name") + " " + input.optString("variety")).toLowerCase(Locale.GERMANY);
                // Name and variety are searched together, so typing a variety finds its seed.
                // matches counts only the cards actually shown.
                if (!searchable.contains(needle)) continue; matches++;
                results.addView(flow.card(icon(flow), input.optString("name"), FieldWorkModel.category(input).equals("seed") ?
                        "Saatgut · " + input.optString("variety") : "Dünger · " + input.optString("default_unit"), false, () -> {
                    // A fresh pending object starts with an empty quantity, the input's preferred
                    // unit, a fingerprint taken without a lot, and an empty fertilizer object.
                    JSONObject owner = new JSONObject(); set(owner, "inputId", input.optString("id")); set(owner, "quantity", "");
                    set(owner, "unit", FieldWorkModel.preferred(input)); set(owner, "fingerprint", FieldWorkModel.fingerprint(input, null));
                    set(owner, "fertilizer", new JSONObject()); flow.put("pendingInput", owner);
                    // Seed needs a lot selection before the dose step
                    flow.go(FieldWorkModel.category(input).equals("seed") ? FieldWorkModel.LOT : FieldWorkModel.DOSE);
                }));
            }
            // Shown when the filter or availability check leaves nothing, including when the
            // inputs array is missing.
            if (matches == 0) results.addView(flow.activity.paragraph("Keine passenden Produkte. In der Webkartei anlegen und unter Mehr die Stammdaten aktualisieren."));
        };
        // The watcher rebuilds the list on each text change, and the direct run fills it once at
        // first display.
        flow.watch(search, render); render.run();
    }

    /**
     * Lists the active seed lots of the pending input. Choosing one records the lot on the pending
     * row and continues to the dose step.
     */
    static void lots(DraftFlow flow) {
        JSONObject row = FieldWorkModel.pending(flow.wizard);
        JSONObject input = DraftModel.find(flow.activity.data.optJSONArray("inputs"), row.optString("inputId"));
        // The input may be missing from refreshed master data, in which case only a notice is
        // shown.
        flow.content.addView(flow.activity.paragraph(input == null ? "Saatgut nicht verfügbar" : input.optString("name")));
        JSONArray lots = flow.activity.data.optJSONArray("seedLots"); int matches = 0;
        if (lots != null) for (int i = 0; i < lots.length(); i++) {
            JSONObject lot = lots.optJSONObject(i);
            // Null entries, lots whose status is not "active" and lots of other inputs are
            // skipped.
            if (lot == null || !lot.optString("status").equals("active") || !lot.optString("inputId").equals(row.optString("inputId"))) continue;
            final String label = lot.optString("marketingYear") + " · " + lot.optString("lotNumber"); matches++;
            // The lot matching the row's current seedLotId is shown as selected.
            flow.add("sowing", label, lotInfo(lot), lot.optString("id").equals(row.optString("seedLotId")), () -> {
                set(row, "seedLotId", lot.optString("id")); set(row, "lotLabel", label);
                set(row, "fingerprint", FieldWorkModel.fingerprint(input, lot)); set(row, "quantity", "");
                // Picking a lot clears the quantity and recomputes the fingerprint with that lot
                // before it leaves for the dose step.
                flow.put("pendingInput", row); flow.go(FieldWorkModel.DOSE);
            });
        }
        if (matches == 0) flow.content.addView(flow.activity.paragraph("Keine aktive Saatgutpartie. Partie in der Webkartei unter Produkte → Saatgut anlegen bzw. prüfen und anschließend die Stammdaten aktualisieren."));
    }

    /**
     * Joins only the lot fields that are present and non-null with " · ", for example "TKG 48 g ·
     * Keimfähigkeit 95 %". With none present it returns an empty string.
     */
    static String lotInfo(JSONObject lot) {
        List<String> parts = new ArrayList<>();
        if (!lot.isNull("thousandGrainWeight")) parts.add("TKG " + lot.optString("thousandGrainWeight") + " g");
        if (!lot.isNull("germinationRate")) parts.add("Keimfähigkeit " + lot.optString("germinationRate") + " %");
        if (!lot.isNull("packagingQuantity")) parts.add(lot.optString("packagingQuantity") + " " +
                lot.optString("packagingBaseUnit") + " je " + lot.optString("packagingUnit"));
        return TextUtils.join(" · ", parts);
    }

    /**
     * Lets the user set unit and quantity for the pending row and shows the resulting total. For
     * organic fertilizers it adds the extra nutrient fields.
     */
    static void dose(DraftFlow flow) {
        JSONObject row = FieldWorkModel.pending(flow.wizard);
        JSONObject input = DraftModel.find(flow.activity.data.optJSONArray("inputs"), row.optString("inputId"));
        // Stops after a notice when the input has vanished from master data, since every later
        // step needs it.
        if (input == null) { flow.content.addView(flow.activity.paragraph("Produkt nicht mehr verfügbar.")); return; }
        flow.content.addView(flow.activity.text(input.optString("name"), 23, MainActivity.NAVY, true));
        JSONObject lot = DraftModel.find(flow.activity.data.optJSONArray("seedLots"), row.optString("seedLotId"));
        // Seed rows show the lot details, a way back to lot choice, and a note that germination is
        // not added on top of the entered seed count.
        if (FieldWorkModel.category(input).equals("seed")) {
            flow.content.addView(flow.activity.paragraph(row.optString("lotLabel") + (lot == null ? "" : "\n" + lotInfo(lot))));
            flow.content.addView(flow.activity.button("Partie ändern", Color.WHITE, () -> flow.go(FieldWorkModel.LOT)));
            flow.content.addView(flow.activity.paragraph("Die eingegebene Körnerzahl ist die tatsächlich ausgebrachte Menge. Keimfähigkeit wird nicht automatisch aufgeschlagen."));
        }
        // Master data changed since the product was added
        if (!FieldWorkModel.fingerprint(input, lot).equals(row.optString("fingerprint"))) {
            // Accepting current master data stores the new fingerprint and clears the quantity, so
            // the amount must be entered again against the new data.
            flow.content.addView(flow.activity.button("Aktuelle Stammdaten übernehmen", MainActivity.BLUE, () -> {
                set(row, "fingerprint", FieldWorkModel.fingerprint(input, lot)); set(row, "quantity", "");
                if (flow.save()) flow.render();
            }));
        }
        String selected = row.optString("unit"); Button unitButton = flow.activity.button(
                selected.isEmpty() ? "Einheit wählen" : "Einheit · " + selected, Color.WHITE, () -> {
            // The unit list is built only when the button is tapped. Choosing a unit clears the
            // quantity, because the old number belonged to another unit.
            List<String> units = FieldWorkModel.units(input);
            new AlertDialog.Builder(flow.activity).setTitle("Mengeneinheit").setItems(units.toArray(new String[0]), (dialog, which) -> {
                set(row, "unit", units.get(which)); set(row, "quantity", ""); if (flow.save()) flow.render();
            }).show();
        });
        flow.content.addView(unitButton);
        // The field label follows the unit: "Körner/m²" asks for seeds per m², a unit ending in
        // "/ha" such as "kg/ha" asks per hectare, and any other unit, for example "kg", asks for
        // the total.
        EditText amount = flow.input(selected.equals("Körner/m²") ? "Körner je m²" : selected.endsWith("/ha") ? "Menge je Hektar" : "Gesamtmenge",
                row.optString("quantity"), true, null);
        TextView total = flow.activity.text("", 19, MainActivity.NAVY, true); flow.content.addView(total);
        Runnable renderTotal = () -> total.setText(FieldWorkModel.totalLabel(row, flow.wizard, flow.activity.data));
        // change runs first so totalLabel reads the newly stored quantity from the row.
        flow.watch(amount, () -> { change(flow, row, "quantity", amount.getText().toString()); renderTotal.run(); });
        renderTotal.run();
        flow.content.addView(flow.activity.paragraph("Bearbeitete Fläche: " + flow.wizard.optString("area").replace('.', ',') + " ha"));
        // Organic fertilizers keep their extra fields in the row's "fertilizer" object, which is
        // created here if absent.
        if (input.optString("fertilizer_kind").equals("organic")) {
            JSONObject fertilizer = row.optJSONObject("fertilizer");
            if (fertilizer == null) { fertilizer = new JSONObject(); set(row, "fertilizer", fertilizer); }
            final JSONObject owner = fertilizer;
            // Looks up the stored type in ORGANIC_IDS and uses the same index in ORGANIC_NAMES. An
            // unset or unknown type gives -1 and the button shows the prompt instead.
            int category = Arrays.asList(FieldWorkModel.ORGANIC_IDS).indexOf(owner.optString("organicType"));
            flow.content.addView(flow.activity.button(category < 0 ? "Organische Düngerart wählen" :
                    FieldWorkModel.ORGANIC_NAMES[category], Color.WHITE, () -> new AlertDialog.Builder(flow.activity)
                    .setTitle("Organische Düngerart").setItems(FieldWorkModel.ORGANIC_NAMES, (dialog, which) -> {
                        // Renders after saving so the button label shows the newly chosen type.
                        change(flow, owner, "organicType", FieldWorkModel.ORGANIC_IDS[which]); flow.render();
                    }).show()));
            // The unit label falls back to "%" when the input gives no nutrient unit.
            input(flow, owner, "availableN", "Verfügbarer N (" + input.optString("nutrient_unit", "%") + ")", true);
            input(flow, owner, "source", "Analyse / Deklaration", false);
            input(flow, owner, "analysisDate", "Analysedatum (JJJJ-MM-TT, optional)", false);
            input(flow, owner, "creditPercent", "N-Anrechnung % (optional)", true);
            flow.content.addView(flow.activity.paragraph("Die fachliche N-Anrechnung wird in der Webkartei geprüft."));
        }
    }

    static void harvestProduct(DraftFlow flow) {
        // The harvest object is put back into the wizard, so the object the callbacks below change
        // is the one stored in the draft.
        JSONObject harvest = FieldWorkModel.harvestData(flow.wizard); flow.put("harvest", harvest);
        EditText search = flow.input("Ernteprodukt suchen", "", false, null); LinearLayout results = flow.activity.column();
        flow.content.addView(results); JSONObject field = DraftModel.find(flow.activity.data.optJSONArray("fields"), flow.wizard.optString("fieldId"));
        // Shows "—" when the field is not found, and a placeholder when the field has no crop
        // name.
        flow.content.addView(flow.activity.paragraph("Aktuelle Kultur: " + (field == null ? "—" : field.optString("cropName", "Keine Kultur hinterlegt"))));
        Runnable render = () -> {
            results.removeAllViews(); JSONArray products = flow.activity.data.optJSONArray("harvestProducts"); int matches = 0;
            if (products != null) for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.optJSONObject(i);
                // Only active products whose name contains the trimmed, lower-cased search text
                // are listed.
                if (!DraftModel.active(product) || !product.optString("name").toLowerCase(Locale.GERMANY)
                        .contains(search.getText().toString().trim().toLowerCase(Locale.GERMANY))) continue; matches++;
                results.addView(flow.card("harvest", product.optString("name"), "Ernteprodukt",
                        product.optString("id").equals(harvest.optString("productId")), () -> {
                            set(harvest, "productId", product.optString("id")); set(harvest, "product", product.optString("name"));
                            if (flow.save()) flow.render();
                        }));
            }
            if (matches == 0) results.addView(flow.activity.paragraph("Keine passenden Ernteprodukte. Unter Mehr die Stammdaten aktualisieren; Produkte in der Webkartei verwalten."));
            // Any catalog loading error kept in the data is shown under the results.
            if (!flow.activity.data.optString("harvestCatalogError").isEmpty()) results.addView(flow.activity.paragraph(flow.activity.data.optString("harvestCatalogError")));
        };
        flow.watch(search, render); render.run();
    }

    static void harvestAmount(DraftFlow flow) {
        JSONObject harvest = FieldWorkModel.harvestData(flow.wizard); flow.put("harvest", harvest);
        flow.content.addView(flow.activity.paragraph(harvest.optString("product") + " · " + flow.wizard.optString("area").replace('.', ',') + " ha"));
        // units and labels are parallel arrays: labels[i] is the display text for units[i].
        String[] units = {"t", "kg", "t/ha", "dt/ha"}; String[] labels = {"t gesamt", "kg gesamt", "t/ha", "dt/ha"};
        for (int i = 0; i < units.length; i++) {
            final String unit = units[i];
            // With no stored unit, "t" is treated as selected. Picking a unit clears the amount,
            // because the old number belonged to another unit.
            flow.add("harvest", labels[i], unit.endsWith("/ha") ? "Ertrag je Hektar" : "Nettoerntemenge",
                    harvest.optString("amountUnit", "t").equals(unit), () -> {
                        set(harvest, "amountUnit", unit); set(harvest, "amount", ""); if (flow.save()) flow.render();
                    });
        }
        // Stores the default "t" only after the options are drawn, so later tonnage conversion has
        // a unit even if none was tapped.
        if (!harvest.has("amountUnit")) set(harvest, "amountUnit", "t");
        EditText amount = flow.input("Erntemenge", harvest.optString("amount"), true, null); TextView total = flow.activity.text("", 19, MainActivity.NAVY, true);
        flow.content.addView(total); Runnable renderTotal = () -> {
            // Shows total tonnes and tonnes per hectare, divided with FieldWorkModel.MC. For
            // example, 12 t over 4 ha gives 3 t/ha, and if either value is null the per-hectare
            // part is formatted from null.
            BigDecimal tonnes = FieldWorkModel.tonnes(flow.wizard); BigDecimal area = FieldWorkModel.positive(flow.wizard.optString("area"));
            total.setText(FieldWorkModel.format(tonnes) + " t gesamt · " + FieldWorkModel.format(tonnes != null && area != null ?
                    tonnes.divide(area, FieldWorkModel.MC) : null) + " t/ha");
        };
        flow.watch(amount, () -> { change(flow, harvest, "amount", amount.getText().toString()); renderTotal.run(); }); renderTotal.run();
        input(flow, harvest, "receipt", "Wiegeschein / Beleg (optional)", false);
        input(flow, harvest, "moisturePercent", "Feuchtigkeit % (optional)", true);
        input(flow, harvest, "dryMatterPercent", "Trockenmasse % (optional)", true);
        input(flow, harvest, "quality", "Qualität / Untersuchung (optional)", false);
        // When FieldWorkModel.multi holds, a cut number is asked for and finalHarvest is forced to
        // false. Otherwise a checkbox lets the user close the crop.
        if (FieldWorkModel.multi(flow.wizard, flow.activity.data)) {
            input(flow, harvest, "cutNumber", "Schnittnummer", true); set(harvest, "finalHarvest", false);
        } else {
            CheckBox finalHarvest = new CheckBox(flow.activity); finalHarvest.setText("Letzte Ernte dieser Kultur – Kultur abschließen");
            finalHarvest.setChecked(harvest.optBoolean("finalHarvest"));
            // Saves on each toggle without re-rendering, so the checkbox keeps its own state.
            finalHarvest.setOnCheckedChangeListener((button, checked) -> { set(harvest, "finalHarvest", checked); flow.save(); });
            flow.content.addView(finalHarvest);
        }
    }

    static void destinations(DraftFlow flow) {
        // The deliveries array is attached to the harvest object, and the harvest is put back into
        // the wizard, so removals and additions below change the stored draft.
        JSONObject harvest = FieldWorkModel.harvestData(flow.wizard); JSONArray deliveries = FieldWorkModel.deliveries(flow.wizard);
        set(harvest, "deliveries", deliveries); flow.put("harvest", harvest);
        flow.content.addView(flow.activity.text(FieldWorkModel.format(FieldWorkModel.tonnes(flow.wizard)) + " t zuordnen", 22, MainActivity.NAVY, true));
        for (int index = 0; index < deliveries.length(); index++) {
            JSONObject row = deliveries.optJSONObject(index); final int deliveryIndex = index;
            flow.content.addView(flow.activity.text("Ernteziel " + (index + 1), 19, MainActivity.NAVY, true));
            for (String destination : new String[]{"warehouse", "sale"}) {
                // Switching between storage and sale clears target and price, because the target
                // comes from a different master-data list.
                flow.add("list", destination.equals("warehouse") ? "Einlagern" : "Direkt verkaufen", "",
                        row.optString("destination").equals(destination), () -> {
                            set(row, "destination", destination); set(row, "targetId", ""); set(row, "targetName", "");
                            set(row, "pricePerTonne", ""); if (flow.save()) flow.render();
                        });
            }
            flow.content.addView(flow.activity.button((row.optString("destination").equals("sale") ? "Geschäftspartner wählen" :
                    "Ziellager wählen") + (row.optString("targetName").isEmpty() ? "" : " · " + row.optString("targetName")),
                    Color.WHITE, () -> pickTarget(flow, row)));
            input(flow, row, "quantityTonnes", "Liefermenge in t", true);
            // "Take the whole amount" is offered only when exactly one destination exists. It
            // stores nothing if the total cannot be computed.
            if (deliveries.length() == 1) flow.content.addView(flow.activity.button("Gesamte Erntemenge übernehmen", Color.WHITE, () -> {
                if (FieldWorkModel.tonnes(flow.wizard) != null) set(row, "quantityTonnes", FieldWorkModel.raw(FieldWorkModel.tonnes(flow.wizard)));
                if (flow.save()) flow.render();
            }));
            if (row.optString("destination").equals("sale")) input(flow, row, "pricePerTonne", "Preis €/t (optional)", true);
            flow.content.addView(flow.activity.button("Ernteziel entfernen", Color.WHITE, () -> new AlertDialog.Builder(flow.activity)
                    .setTitle("Ernteziel entfernen?").setNegativeButton("Behalten", null).setPositiveButton("Entfernen", (dialog, which) -> {
                        // Removes by the index captured at render time, then rebuilds so the
                        // remaining indices line up again.
                        deliveries.remove(deliveryIndex); if (flow.save()) flow.render();
                    }).show()));
        }
        Button add = flow.activity.button("+ Ernteziel hinzufügen", MainActivity.BLUE, () -> {
            // Prefill the new destination with the quantity not yet assigned
            BigDecimal remaining = FieldWorkModel.tonnes(flow.wizard);
            // Subtracts each parseable assigned quantity from the total. With 30 t harvested and
            // 12 t and 10 t assigned, the new row gets 8. Unparseable quantities are skipped, and
            // a missing total leaves the prefill empty.
            for (int i = 0; i < deliveries.length() && remaining != null; i++) {
                BigDecimal value = FieldWorkModel.parseDecimal(deliveries.optJSONObject(i).optString("quantityTonnes"));
                if (value != null) remaining = remaining.subtract(value);
            }
            JSONObject delivery = new JSONObject(); set(delivery, "destination", "warehouse");
            set(delivery, "quantityTonnes", remaining == null || remaining.signum() <= 0 ? "" : FieldWorkModel.raw(remaining));
            deliveries.put(delivery); if (flow.save()) flow.render();
        });
        // At most 50 destinations: the add button is disabled once that many exist.
        add.setEnabled(deliveries.length() < 50); flow.content.addView(add);
    }

    static void pickTarget(DraftFlow flow, JSONObject row) {
        // Sale rows choose among business partners. Other rows choose among storage locations
        // whose kind is "general" or "harvest", and only active entries are offered.
        boolean sale = row.optString("destination").equals("sale");
        JSONArray source = flow.activity.data.optJSONArray(sale ? "businessPartners" : "inventoryLocations");
        final List<JSONObject> targets = new ArrayList<>(); final List<String> names = new ArrayList<>();
        if (source != null) for (int i = 0; i < source.length(); i++) {
            JSONObject target = source.optJSONObject(i);
            if (!DraftModel.active(target) || (!sale && !Arrays.asList("general", "harvest").contains(target.optString("kind")))) continue;
            targets.add(target); names.add(target.optString("name"));
        }
        // An empty choice list gives an alert naming the missing master data instead of an empty
        // dialog.
        if (targets.isEmpty()) { flow.activity.alert("Stammdaten", sale ? "Keine aktiven Geschäftspartner. Bitte in der Webkartei anlegen und Stammdaten aktualisieren." :
                "Kein aktives Erntelager. Bitte in der Webkartei anlegen und Stammdaten aktualisieren."); return; }
        // targets and names are filled in step, so the dialog's item index selects the matching
        // target object.
        new AlertDialog.Builder(flow.activity).setTitle(sale ? "Geschäftspartner" : "Ziellager")
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    set(row, "targetId", targets.get(which).optString("id"));
                    set(row, "targetName", targets.get(which).optString("name"));
                    if (flow.save()) flow.render();
                }).show();
    }

    static void review(DraftFlow flow) {
        // Harvest drafts get three summary entries (product, amount, destinations) and return
        // early. Every other draft gets a single product summary.
        if (FieldWorkModel.harvest(flow.wizard)) {
            JSONObject harvest = FieldWorkModel.harvestData(flow.wizard); flow.summary("harvest", "Ernteprodukt", harvest.optString("product"), FieldWorkModel.HARVEST_PRODUCT);
            String amount = FieldWorkModel.format(FieldWorkModel.tonnes(flow.wizard)) + " t gesamt";
            // A cut number of "2" is added as "· 2. Schnitt".
            if (!harvest.optString("cutNumber").isEmpty()) amount += " · " + harvest.optString("cutNumber") + ". Schnitt";
            if (harvest.optBoolean("finalHarvest")) amount += "\nKultur abschließen";
            if (!harvest.optString("moisturePercent").isEmpty()) amount += "\nFeuchte: " + harvest.optString("moisturePercent") + " %";
            flow.summary("harvest", "Erntemenge", harvest.optString("dryMatterPercent").isEmpty() ? amount :
                    amount + "\nTrockenmasse: " + harvest.optString("dryMatterPercent") + " %", FieldWorkModel.AMOUNT);
            StringBuilder targets = new StringBuilder();
            // Each destination line is "targetName · quantity t", and FieldWorkModel.deliveries is
            // called again on every pass of the loop.
            for (int i = 0; i < FieldWorkModel.deliveries(flow.wizard).length(); i++) {
                JSONObject row = FieldWorkModel.deliveries(flow.wizard).optJSONObject(i);
                targets.append(row.optString("targetName")).append(" · ").append(row.optString("quantityTonnes")).append(" t\n");
            }
            flow.summary("list", "Ernteziele", targets.toString(), FieldWorkModel.DESTINATION); return;
        }
        flow.summary(icon(flow), flow.wizard.optString("type").equals("sowing") ? "Saatgut & Produkte" : "Düngemittel",
                FieldWorkModel.details(flow.wizard, flow.activity.data), FieldWorkModel.PRODUCTS);
    }
}
