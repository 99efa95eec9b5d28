/*
 * Adds fixed demonstration records to a state object: two seed and two fertilizer inputs and two
 * machines are appended to the existing inputs and machines arrays. It also sets the active
 * campaign's yearEnd and replaces the seed lot, harvest product, inventory location and business
 * partner lists with single-purpose arrays.
 */
package de.galrefen.companion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds local demonstration catalog data to an existing state object.
 */
final class FieldWorkDemo {
    /**
     * The root must already hold an activeCampaign object and inputs and machines arrays, or the
     * get calls throw JSONException before anything is added. Repeated calls append duplicate
     * inputs and machines, while the replaced lists stay at their fixed size.
     */
    static void add(JSONObject root) throws JSONException {
        root.getJSONObject("activeCampaign").put("yearEnd", 2027);
        JSONArray inputs = root.getJSONArray("inputs");
        inputs.put(new JSONObject().put("id", "demo-seed").put("name", "Demo-Weizensaatgut")
                .put("variety", "Beispielsorte").put("category", "seed").put("default_unit", "Körner/m²")
                .put("stock_unit", "kg").put("active", true));
        inputs.put(new JSONObject().put("id", "demo-rape").put("name", "Demo-Rapssaatgut").put("category", "seed")
                .put("default_unit", "Körner/m²").put("stock_unit", "Sack").put("active", true));
        inputs.put(new JSONObject().put("id", "demo-fertilizer").put("name", "Demo-KAS 27").put("category", "fertilizer")
                .put("default_unit", "kg/ha").put("stock_unit", "kg").put("fertilizer_kind", "mineral")
                .put("nutrient_unit", "%").put("nutrient_n", 27).put("active", true));
        inputs.put(new JSONObject().put("id", "demo-slurry").put("name", "Demo-Rindergülle").put("category", "fertilizer")
                .put("default_unit", "m³/ha").put("stock_unit", "m³").put("fertilizer_kind", "organic")
                .put("nutrient_unit", "kg/m³").put("nutrient_n", 4).put("active", true));
        // Both lots reference inputs added above by inputId ("demo-seed", "demo-rape"), so they
        // resolve only together with those entries. The wheat lot carries thousand-grain weight
        // and germination rate. The rape lot instead describes a Sack holding 1,500,000 Körner.
        root.put("seedLots", new JSONArray()
                .put(new JSONObject().put("id", "demo-lot").put("inputId", "demo-seed").put("marketingYear", "2026/27")
                        .put("lotNumber", "DEMO-W1").put("status", "active").put("thousandGrainWeight", 45).put("germinationRate", 95))
                .put(new JSONObject().put("id", "demo-rape-lot").put("inputId", "demo-rape").put("marketingYear", "2026/27")
                        .put("lotNumber", "DEMO-R1").put("status", "active").put("packagingUnit", "Sack")
                        .put("packagingQuantity", 1_500_000).put("packagingBaseUnit", "Körner")));
        root.put("harvestProducts", new JSONArray().put(new JSONObject().put("id", "demo-harvest")
                .put("name", "Demo-A-Weizen").put("status", "active").put("unit", "t")));
        root.put("harvestCatalogFresh", true);
        root.put("inventoryLocations", new JSONArray().put(new JSONObject().put("id", "demo-warehouse")
                .put("name", "Demo-Getreidelager").put("kind", "harvest").put("status", "active")));
        root.put("businessPartners", new JSONArray().put(new JSONObject().put("id", "demo-partner")
                .put("name", "Demo-Getreidehändler").put("status", "active")));
        JSONArray machines = root.getJSONArray("machines");
        // capabilities_json is a JSON array encoded as a string, not a nested JSONArray, and holds
        // one capability per machine.
        machines.put(new JSONObject().put("id", "demo-spreader").put("name", "Düngerstreuer")
                .put("asset_class", "implement").put("capabilities_json", "[\"fertilization\"]")
                .put("status", "active"));
        machines.put(new JSONObject().put("id", "demo-harvester").put("name", "Mähdrescher")
                .put("asset_class", "self_propelled").put("capabilities_json", "[\"harvest\"]")
                .put("status", "active"));
    }
}
