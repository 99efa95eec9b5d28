/*
 * Builds the screens of the spray entry wizard on a DraftFlow: each static method fills
 * flow.content for one step from the draft in flow.wizard. The mixture screen lists accepted
 * product lines and leads to pick. Pick filters the available catalog inputs and opens dose with
 * pendingProduct, pendingRate and pendingUnit set. Edit reuses those same pending keys, and
 * SprayModel.clearPending removes them. Water, review and extra read and write further draft keys
 * through flow.put, flow.watch and flow.input. Every total shown comes from SprayModel.total and
 * the draft's area.
 */
package de.galrefen.companion;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Complete multi-product spray workflow and review. */
final class SprayFlow {

    /**
     * Shows the field and area, then one tappable row per accepted line that opens edit. Each row
     * gives the per-hectare rate and the total for the whole area. Example: quantity "1.5", unit
     * "l/ha", area "2" gives "1,5 l/ha · 3 l gesamt", because the product 3.0 is stripped of
     * trailing zeros and "/ha" is dropped from the unit.
     */
    static void mixture(DraftFlow flow) {
        // Dots become commas only for German display; the draft keeps the dot form.
        MainActivity root = flow.activity; flow.content.addView(root.paragraph(flow.wizard.optString("fieldName") + " · " + flow.wizard.optString("area").replace('.', ',') + " ha"));
        JSONArray products = SprayModel.lines(flow.wizard);
        for (int index = 0; index < products.length(); index++) {
            JSONObject line = products.optJSONObject(index);
            flow.add("spraying", line.optString("inputName"), line.optString("quantity").replace('.', ',') + " " + line.optString("unit") + " · " + SprayModel.total(line.optString("quantity"), flow.wizard) + " " + line.optString("unit").replace("/ha", "") + " gesamt", false, () -> edit(flow, line));
            // The loop index is copied into an effectively final local so the removal lambda can
            // capture it.
            int remove = index;
            // Removal asks for confirmation, deletes the entry at the captured position, writes
            // the array back as "products" and redraws only if the save succeeds.
            Button button = root.button("Entfernen", Color.WHITE, () -> new AlertDialog.Builder(root).setTitle(line.optString("inputName") + " entfernen?").setNegativeButton("Behalten", null).setPositiveButton("Entfernen", (dialog, which) -> { products.remove(remove); flow.put("products", products); if (flow.save()) flow.render(); }).show());
            // Both the TextView and the View minimum height are set, so neither lower limit keeps
            // the button under 48dp.
            button.setTextSize(14); button.setMinHeight(root.dp(48)); button.setMinimumHeight(root.dp(48)); flow.content.addView(button);
        }
        if (products.length() == 0) flow.content.addView(root.paragraph("Füge die verwendeten Mittel einzeln hinzu."));
        // Pending keys are cleared first so a newly picked product does not inherit a rate or unit
        // left from an earlier edit.
        Button add = root.button(products.length() == 0 ? "+ Mittel hinzufügen" : "+ Weiteres Mittel", MainActivity.BLUE, () -> { SprayModel.clearPending(flow.wizard); flow.go(SprayModel.PICK); });
        // Adding is disabled at 20 lines, the same cap that SprayModel.accept and problem enforce.
        add.setEnabled(products.length() < 20); flow.content.addView(add);
    }

    /**
     * Loads an existing line into the pending keys and opens DOSE. Accept then finds the same
     * inputId and replaces that line in place, keeping its target.
     */
    static void edit(DraftFlow flow, JSONObject line) { flow.put("pendingProduct", line.optString("inputId")); flow.put("pendingRate", line.optString("quantity")); flow.put("pendingUnit", line.optString("unit")); flow.go(SprayModel.DOSE); }

    static void pick(DraftFlow flow) {
        // The search field has no draft key, so the query is not saved with the draft.
        MainActivity root = flow.activity; EditText search = flow.input("Mittel suchen", "", false, null); search.setSingleLine(true); LinearLayout results = root.column(); flow.content.addView(results);
        // Only catalog inputs that pass SprayModel.productAvailable are offered.
        List<JSONObject> products = new ArrayList<>(); JSONArray inputs = root.data.optJSONArray("inputs"); if (inputs != null) for (int index = 0; index < inputs.length(); index++) if (SprayModel.productAvailable(inputs.optJSONObject(index))) products.add(inputs.optJSONObject(index));
        // Recently used ids are read from a JSON array string in preferences; an unparsable value
        // leaves the set empty.
        Set<String> recent = new HashSet<>(); try { JSONArray array = new JSONArray(root.prefs.getString(DraftFlow.preference(root, "recentPsm"), "[]")); for (int i = 0; i < array.length(); i++) recent.add(array.optString(i)); } catch (JSONException ignored) {}
        // Recently used products first, then alphabetical
        products.sort((a,b) -> { int recentCompare = Boolean.compare(recent.contains(b.optString("id")), recent.contains(a.optString("id"))); return recentCompare == 0 ? a.optString("name").compareToIgnoreCase(b.optString("name")) : recentCompare; });
        // Each run rebuilds the list. It matches the lowercased, trimmed query against name plus
        // approval number, so an empty query shows everything. A product already in the mixture is
        // labelled as contained, and tapping it edits the existing line instead of adding a second
        // one, which problem would reject as a duplicate. A new product starts with an empty rate
        // and the catalog's normalised unit.
        Runnable render = () -> { results.removeAllViews(); String needle = search.getText().toString().trim().toLowerCase(Locale.GERMANY); int visible = 0; for (JSONObject product : products) { String name = product.optString("name"), id = product.optString("id"), number = product.optString("approval_number",""); if (!(name + " " + number).toLowerCase(Locale.GERMANY).contains(needle)) continue; visible++; String subtitle = SprayModel.unit(product); if (recent.contains(id)) subtitle = "Zuletzt verwendet · " + subtitle; if (SprayModel.indexOf(flow.wizard,id)>=0) subtitle = "Bereits enthalten · Menge ändern"; results.addView(flow.card("spraying", name, subtitle, false, () -> { int existing = SprayModel.indexOf(flow.wizard,id); if (existing >= 0) edit(flow, SprayModel.lines(flow.wizard).optJSONObject(existing)); else { flow.put("pendingProduct", id); flow.put("pendingRate", ""); flow.put("pendingUnit", SprayModel.unit(product)); flow.go(SprayModel.DOSE); } })); } if (visible == 0) results.addView(root.paragraph("Keine passenden Mittel. Neue Produkte in der Webkartei anlegen und unter Mehr die Stammdaten aktualisieren.")); };
        // The list is redrawn on every text change and once immediately.
        flow.watch(search, render); render.run();
    }

    /**
     * The heading falls back to a notice when pendingProduct no longer resolves in the catalog.
     */
    static void dose(DraftFlow flow) {
        MainActivity root = flow.activity; JSONObject product = DraftModel.find(root.data.optJSONArray("inputs"), flow.wizard.optString("pendingProduct")); flow.content.addView(root.text(product == null ? "Mittel nicht verfügbar" : product.optString("name"), 23, MainActivity.NAVY, true));
        // Without a pending unit, no amount field is shown and the method returns early.
        String exact = flow.wizard.optString("pendingUnit"); if (exact.isEmpty()) { flow.content.addView(root.paragraph("Für dieses Mittel fehlt eine passende Anwendungseinheit. Bitte in der Webkartei ergänzen.")); return; }
        // Appears when the catalog unit now differs from the pending one, for example a line
        // stored as "l/ha" whose product is now "ml/ha". Switching clears the rate, since the old
        // amount was in the other unit. doseProblem rejects a mismatched unit anyway.
        String configured = SprayModel.unit(product); if (!configured.isEmpty() && !exact.equals(configured)) flow.content.addView(root.button("Neue Einheit verwenden: " + configured, MainActivity.BLUE, () -> { flow.put("pendingUnit", configured); flow.put("pendingRate", ""); if (flow.save()) flow.render(); }));
        // The amount is bound to the pendingRate key and limited to 16 characters.
        flow.content.addView(root.text(exact, 30, MainActivity.BLUE, true)); EditText amount = flow.input("Menge je Hektar", flow.wizard.optString("pendingRate"), true, "pendingRate"); amount.setSingleLine(true); amount.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        // The live total shows "—" while the input is not a valid decimal or the area is unusable.
        TextView total = root.text("", 19, MainActivity.NAVY, true); flow.content.addView(total); Runnable update = () -> total.setText(SprayModel.total(amount.getText().toString(), flow.wizard) + " " + exact.replace("/ha", "") + " gesamt"); flow.watch(amount, update); update.run(); flow.content.addView(root.paragraph("Behandelte Fläche: " + flow.wizard.optString("area").replace('.', ',') + " ha"));
    }

    static void water(DraftFlow flow) {
        // The last water amount from preferences is offered as a one-tap choice only while the
        // draft has no water value yet.
        MainActivity root = flow.activity; String last = root.prefs.getString(DraftFlow.preference(root,"water"),""); if (!last.isEmpty() && flow.wizard.optString("water").isEmpty()) flow.add("wet_spot","Letzte Wassermenge",last.replace('.',',')+" l/ha",false,()->flow.choose("water",last)); flow.content.addView(root.text("l/ha",30,MainActivity.BLUE,true)); EditText amount=flow.input("Wassermenge je Hektar",flow.wizard.optString("water"),true,"water"); amount.setSingleLine(true);
        // The water total is the rate times the area, for example 200 l/ha on 1,5 ha gives 300 l.
        TextView total=root.text("",19,MainActivity.NAVY,true); flow.content.addView(total); Runnable update=() -> total.setText(SprayModel.total(amount.getText().toString(), flow.wizard) + " l Wasser gesamt"); flow.watch(amount,update); update.run();
    }

    /**
     * Builds the mixture text in the same format as the mixture rows, one line per product. It
     * adds summaries that jump back to PRODUCTS and WATER. The returning flag is reset before
     * opening EXTRA, and SprayModel.missing lists what is still open.
     */
    static void review(DraftFlow flow) { StringBuilder mixture=new StringBuilder(); for(int i=0;i<SprayModel.lines(flow.wizard).length();i++){JSONObject line=SprayModel.lines(flow.wizard).optJSONObject(i);if(i>0)mixture.append("\n");mixture.append(line.optString("inputName")).append(" · ").append(line.optString("quantity").replace('.',',')).append(" ").append(line.optString("unit")).append(" · ").append(SprayModel.total(line.optString("quantity"),flow.wizard)).append(" ").append(line.optString("unit").replace("/ha","")).append(" gesamt");} flow.summary("spraying","Mischung",mixture.toString(),SprayModel.PRODUCTS); flow.summary("wet_spot","Wasser",flow.wizard.optString("water").replace('.',',')+" l/ha · "+SprayModel.total(flow.wizard.optString("water"),flow.wizard)+" l gesamt",SprayModel.WATER); flow.content.addView(flow.activity.button("Weitere Angaben",Color.WHITE,()->{flow.returning=false;flow.go(SprayModel.EXTRA);})); flow.content.addView(flow.activity.text("Noch ergänzen / prüfen",15,0xFF85561F,true)); flow.content.addView(flow.activity.paragraph(SprayModel.missing(flow.wizard))); }

    /**
     * The time picker starts from the stored "HH:mm" or 12:00, and a parse failure keeps 12:00.
     * Picking 7 and 5 stores "07:05". Each target edit writes into its line object, puts the
     * products array back, saves and revalidates. Changing the crop text clears "eppo". BBCH
     * accepts two characters. The partial-area location is asked only when areaMode is "part".
     */
    static void extra(DraftFlow flow) { MainActivity root=flow.activity; flow.content.addView(root.paragraph("Optional ergänzen. Offene Angaben bleiben im Entwurf sichtbar.")); Button time=root.button(flow.wizard.optString("startTime").isEmpty()?"Uhrzeit ergänzen":"Uhrzeit · "+flow.wizard.optString("startTime"),Color.WHITE,()->{String current=flow.wizard.optString("startTime","12:00");int hour=12,minute=0;try{hour=Integer.parseInt(current.substring(0,2));minute=Integer.parseInt(current.substring(3));}catch(Exception ignored){} new TimePickerDialog(root,(picker,selected,chosen)->flow.choose("startTime",String.format(Locale.ROOT,"%02d:%02d",selected,chosen)),hour,minute,true).show();}); flow.content.addView(time); if(!flow.wizard.optString("startTime").isEmpty()) flow.content.addView(root.button("Uhrzeit entfernen",Color.WHITE,()->flow.choose("startTime",""))); flow.content.addView(root.text("Ziel / Schadorganismus je Mittel",19,MainActivity.NAVY,true)); JSONArray products=SprayModel.lines(flow.wizard); for(int index=0;index<products.length();index++){JSONObject line=products.optJSONObject(index); flow.content.addView(root.text(line.optString("inputName"),17,MainActivity.NAVY,true)); EditText target=flow.input("Ziel / Schadorganismus",line.optString("target"),false,null); target.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)}); flow.watch(target,()->{try{line.put("target",target.getText().toString());flow.put("products",products);flow.save();flow.updateValidation();}catch(JSONException error){root.toast(error.getMessage());}});} flow.content.addView(root.text("Schlagangaben",19,MainActivity.NAVY,true)); EditText crop=flow.input("Kultur",flow.wizard.optString("cropName"),false,null); flow.watch(crop,()->{flow.put("cropName",crop.getText().toString());flow.put("eppo","");flow.save();flow.updateValidation();}); flow.input("BBCH (optional)",flow.wizard.optString("bbch"),true,"bbch").setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)}); if(flow.wizard.optString("areaMode").equals("part")) flow.input("Lage der behandelten Teilfläche",flow.wizard.optString("partialLocation"),false,"partialLocation"); flow.content.addView(root.paragraph("Das konkrete Anwendungsgebiet wird in der Webkartei zugeordnet und geprüft.")); }
}
