/*
 * Holds the spray mixture rules over plain JSON drafts: wizard step numbers, catalog filtering,
 * unit normalisation, decimal parsing, per-step validation messages and export objects. A draft
 * keeps accepted lines in "products" and one product in progress in the pending keys. Accept
 * checks the pending values through doseProblem, inserts or replaces the line by inputId, then
 * clears pending. Problem repeats those checks per step, so stored lines are checked again against
 * the current catalog.
 */
package de.galrefen.companion;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pure multi-product spray mixture model. */
public final class SprayModel {
    public static final int PRODUCTS = 9, WATER = 10, EXTRA = 11, PICK = 12, DOSE = 13;
    /**
     * The order of the main steps; PICK, DOSE and EXTRA are absent and are reached only through go
     * calls from screens.
     */
    public static final int[] STEPS = {1, 2, 7, PRODUCTS, WATER, 4, 5, 6, 8};
    public static boolean isSpray(JSONObject type) { return "plant_protection".equals(type.optString("type")); }
    public static String label(JSONObject task) { return DraftModel.label(task); }
    /**
     * A missing "products" key yields a fresh empty array, and changes to it persist only if put
     * back into the draft.
     */
    public static JSONArray lines(JSONObject draft) { JSONArray value=draft.optJSONArray("products"); return value==null?new JSONArray():value; }
    /**
     * Requires DraftModel.active, one of three category spellings, and an "active" value that is
     * not false, "0" or "false". An absent or null "active" counts as available.
     */
    public static boolean productAvailable(JSONObject product) { if(!DraftModel.active(product)) return false; String category=product.optString("category"); if(!Arrays.asList("plant_protection","pflanzenschutz","pflanzenschutzmittel").contains(category)) return false; Object state=product.opt("active"); return state==null||state==JSONObject.NULL||(!state.equals(false)&&!state.toString().equals("0")&&!state.toString().equals("false")); }
    /**
     * Normalises " ML / ha " to "ml/ha": it lowercases, removes spaces, strips "/ha" and re-adds
     * it. Anything outside l, ml, kg and g gives "".
     */
    public static String unit(JSONObject product) { if(product==null)return""; String raw=product.optString("default_unit","").trim().toLowerCase(Locale.ROOT).replace(" ",""); if(raw.endsWith("/ha"))raw=raw.substring(0,raw.length()-3); return Arrays.asList("l","ml","kg","g").contains(raw)?raw+"/ha":""; }
    /**
     * Accepts up to 9 integer and 6 fraction digits with a comma or dot, so "1,5" becomes 1.5.
     * Empty strings, signs, exponents and ".5" give null.
     */
    public static BigDecimal decimal(String raw) { raw=raw.trim().replace(',','.'); if(!raw.matches("[0-9]{1,9}(\\.[0-9]{1,6})?"))return null; try{return new BigDecimal(raw);}catch(Exception error){return null;} }
    /**
     * Normalises for storage, so "2,50" becomes "2.5" and invalid input becomes "".
     */
    public static String number(String raw) { BigDecimal value=decimal(raw); return value==null?"":value.stripTrailingZeros().toPlainString(); }
    /**
     * Multiplies rate by draft area, so "0,5" on "12" gives 6.0, shown as "6". Either value being
     * invalid gives "—".
     */
    public static String total(String rate, JSONObject draft) { BigDecimal perHa=decimal(rate),area=decimal(draft.optString("area")); return perHa==null||area==null?"—":perHa.multiply(area).stripTrailingZeros().toPlainString().replace('.', ','); }
    public static int indexOf(JSONObject draft,String product){JSONArray products=lines(draft);for(int index=0;index<products.length();index++)if(product.equals(products.optJSONObject(index).optString("inputId")))return index;return -1;}
    /**
     * Checks in order: availability, configured unit, unit matching the expected one, then an
     * amount above zero. An empty string means the dose is valid.
     */
    public static String doseProblem(JSONObject catalog,String productId,String raw,String expectedUnit){JSONObject product=DraftModel.find(catalog.optJSONArray("inputs"),productId);if(!productAvailable(product))return "Das Mittel ist nicht mehr verfügbar. Bitte neu auswählen.";if(unit(product).isEmpty())return "Anwendungseinheit in der Webkartei ergänzen (l/ha, ml/ha, kg/ha oder g/ha).";if(!unit(product).equals(expectedUnit))return "Die Einheit wurde geändert. Mittel und Menge erneut bestätigen.";BigDecimal value=decimal(raw);return value==null||value.signum()<=0?"Bitte eine gültige Menge größer 0 je Hektar eingeben.":"";}
    /**
     * Throws IllegalArgumentException carrying the user message. The 20-line cap applies only to
     * new products, so replacing a line at the limit still works. The quantity is stored
     * normalised and an existing target is carried over.
     */
    public static void accept(JSONObject draft,JSONObject catalog) throws JSONException{String product=draft.optString("pendingProduct"),raw=draft.optString("pendingRate"),unit=draft.optString("pendingUnit");String problem=doseProblem(catalog,product,raw,unit);if(!problem.isEmpty())throw new IllegalArgumentException(problem);JSONArray products=lines(draft);int index=indexOf(draft,product);if(index<0&&products.length()>=20)throw new IllegalArgumentException("Höchstens 20 Mittel je Entwurf.");JSONObject old=index<0?null:products.optJSONObject(index);JSONObject line=new JSONObject().put("inputId",product).put("inputName",DraftModel.find(catalog.optJSONArray("inputs"),product).optString("name")).put("quantity",number(raw)).put("unit",unit).put("target",old==null?"":old.optString("target"));if(index<0)products.put(line);else products.put(index,line);draft.put("products",products);clearPending(draft);}
    public static void clearPending(JSONObject draft){draft.remove("pendingProduct");draft.remove("pendingRate");draft.remove("pendingUnit");}
    /**
     * PRODUCTS needs 1 to 20 lines, no null entries and no repeated inputId. Each line must pass
     * doseProblem, which prefixes its name to the message, and targets may have at most 300
     * characters. WATER needs a value above zero. EXTRA allows an empty time or 00:00 to 23:59,
     * and a one- or two-digit BBCH. Other steps return "".
     */
    public static String problem(JSONObject draft,JSONObject catalog,int step){if(step==DOSE)return doseProblem(catalog,draft.optString("pendingProduct"),draft.optString("pendingRate"),draft.optString("pendingUnit"));if(step==PRODUCTS){JSONArray products=lines(draft);if(products.length()==0)return"Bitte mindestens ein Mittel hinzufügen.";if(products.length()>20)return"Höchstens 20 Mittel je Entwurf.";Set<String>used=new HashSet<>();for(int index=0;index<products.length();index++){JSONObject line=products.optJSONObject(index);if(line==null)return"Bitte die Mischung prüfen.";if(!used.add(line.optString("inputId")))return"Ein Mittel ist doppelt enthalten. Bitte die Mischung prüfen.";String check=doseProblem(catalog,line.optString("inputId"),line.optString("quantity"),line.optString("unit"));if(!check.isEmpty())return line.optString("inputName")+": "+check;if(line.optString("target").length()>300)return"Ziel / Schadorganismus auf 300 Zeichen kürzen.";}}if(step==WATER){BigDecimal water=decimal(draft.optString("water"));if(water==null||water.signum()<=0)return"Bitte die Wassermenge in l/ha eingeben.";}if(step==EXTRA){String time=draft.optString("startTime");if(!time.isEmpty()&&!time.matches("([01][0-9]|2[0-3]):[0-5][0-9]"))return"Bitte eine Uhrzeit im Format HH:mm angeben.";if(!draft.optString("bbch").isEmpty()&&!draft.optString("bbch").matches("[0-9]{1,2}"))return"BBCH als ein- oder zweistellige Zahl angeben.";for(String key:new String[]{"cropName","partialLocation"})if(draft.optString(key).length()>300)return"Zusatzangaben auf 300 Zeichen kürzen.";}return"";}
    /**
     * The web-catalog item is always appended, so the result is never empty.
     */
    public static String missing(JSONObject draft){List<String>items=new ArrayList<>();if(draft.optString("startTime").isEmpty())items.add("Uhrzeit");if(draft.optString("cropName").isEmpty())items.add("Kultur");if(draft.optString("areaMode").equals("part")&&draft.optString("partialLocation").isEmpty())items.add("Lage der Teilfläche");for(int index=0;index<lines(draft).length();index++){JSONObject line=lines(draft).optJSONObject(index);if(line.optString("target").isEmpty())items.add("Ziel: "+line.optString("inputName"));}items.add("Anwendungsgebiete und fachliche Prüfung in der Webkartei");return TextUtils.join(" · ",items);}
    /**
     * Every product line and the water line begin with a newline, so the text starts with one;
     * targets are added only when present.
     */
    public static String details(JSONObject draft){StringBuilder text=new StringBuilder();for(int index=0;index<lines(draft).length();index++){JSONObject line=lines(draft).optJSONObject(index);text.append("\n").append(line.optString("inputName")).append(": ").append(line.optString("quantity").replace('.',',')).append(" ").append(line.optString("unit"));if(!line.optString("target").isEmpty())text.append(" · ").append(line.optString("target"));}return text.append("\nWasser: ").append(draft.optString("water").replace('.',',')).append(" l/ha").toString();}
    /**
     * Builds the export record with a single field entry, fixed agricultural use and the water
     * rate normalised through number.
     */
    public static JSONObject psm(JSONObject draft)throws JSONException{return new JSONObject().put("applicator",draft.optString("driverName")).put("useType","agricultural").put("applications",new JSONObject()).put("deviationReason","").put("waterLitresPerHa",number(draft.optString("water"))).put("tankCapacityLitres","").put("weather",new JSONArray()).put("endTime","").put("fields",new JSONArray().put(new JSONObject().put("fieldId",draft.optString("fieldId")).put("cropName",draft.optString("cropName")).put("eppo",draft.optString("eppo")).put("bbch",draft.optString("bbch")).put("location",draft.optString("partialLocation"))));}
    /**
     * Each export line carries the target in its note, or a request to add it in the web catalog
     * when it is empty.
     */
    public static JSONArray inputLines(JSONObject draft)throws JSONException{JSONArray out=new JSONArray();for(int index=0;index<lines(draft).length();index++){JSONObject line=lines(draft).optJSONObject(index);String target=line.optString("target");out.put(new JSONObject().put("inputId",line.optString("inputId")).put("inputName",line.optString("inputName")).put("category","plant_protection").put("quantity",number(line.optString("quantity"))).put("unit",line.optString("unit")).put("supplySource","own_stock").put("externalSourceNote","").put("note",target.isEmpty()?"Ziel / Schadorganismus in der Webkartei ergänzen.":"Ziel / Schadorganismus: "+target));}return out;}
}
