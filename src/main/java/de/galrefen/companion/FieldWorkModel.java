/*
 * Validates sowing, fertilization and harvest records, held as JSON objects, against a JSON
 * catalog of inputs, seed lots, fields, harvest products, storage locations and business partners.
 * Unit texts are normalized to a fixed set, and amounts are converted into an input's stock unit
 * by a breadth-first search over a graph of weight, volume, grain-weight and packaging factors. A
 * product line is built in the record's pendingInput, checked by lineProblem and moved into the
 * product list by accept. problem checks one numbered step and validate runs the steps a save
 * needs. inputLines, agronomy and details turn a checked record into stored lines, agronomy data
 * and a display summary.
 */
package de.galrefen.companion;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so state lives only in the JSON objects passed in; accept and
 * clearPending change the op they are given.
 */
public final class FieldWorkModel {
    /**
     * problem has branches for PRODUCTS, DOSE, HARVEST_PRODUCT, AMOUNT and DESTINATION; PICK, LOT
     * and the small shared step numbers reach none of them and return an empty message.
     */
    public static final int PRODUCTS=14,PICK=15,DOSE=16,LOT=17,AMOUNT=18,DESTINATION=19,HARVEST_PRODUCT=20;
    /**
     * Step orders for sowing/fertilization and for harvest records; they mix the constants above
     * with plain numbers whose checks, if any, are not in this class.
     */
    public static final int[] INPUT_STEPS={1,2,7,PRODUCTS,4,5,6,8};
    public static final int[] HARVEST_STEPS={1,2,7,HARVEST_PRODUCT,AMOUNT,DESTINATION,4,5,6,8};
    /**
     * Index-aligned with ORGANIC_NAMES (twelve entries each); lineProblem accepts an organicType
     * only if it appears here.
     */
    public static final String[] ORGANIC_IDS={"cattle_slurry","pig_slurry","digestate_liquid","cattle_manure","pig_manure","poultry_manure","poultry_dry","urine","digestate_solid","green_compost","compost","other"};
    public static final String[] ORGANIC_NAMES={"Rindergülle","Schweinegülle","Gärrest flüssig","Rinder-/Schaf-/Ziegen-/Pferdemist","Schweinemist","Geflügel-/Kaninchenmist","Hühnertrockenkot","Jauche","Gärrest fest","Grünschnittkompost","Sonstiger Kompost","Sonstiger organischer Dünger"};
    /**
     * DECIMAL128 gives 34 significant digits for reciprocal factors and chained products, so a
     * path such as g→kg→dt stays exact enough before format rounds to four places.
     */
    static final MathContext MC=MathContext.DECIMAL128;

    /**
     * optString yields "" for a missing type, so records without a type are not handled.
     */
    public static boolean handles(JSONObject op){return Arrays.asList("sowing","fertilization","harvest").contains(op.optString("type"));}
    public static boolean harvest(JSONObject op){return "harvest".equals(op.optString("type"));}
    /**
     * Null input maps to "". German spellings map to "seed" or "fertilizer"; any other value
     * passes through trimmed and lowercased, and callers only compare it against those two.
     */
    public static String category(JSONObject input){String value=input==null?"":input.optString("category").trim().toLowerCase(Locale.GERMANY); if(value.equals("saatgut"))return"seed"; if(Arrays.asList("dünger","duenger","düngemittel").contains(value))return"fertilizer"; return value;}
    /**
     * An input is usable only if DraftModel.active accepts it and its own active flag is not "0"
     * or "false". Sowing accepts seed and fertilizer, while every other op type accepts fertilizer
     * only.
     */
    public static boolean available(JSONObject input,JSONObject op){if(!DraftModel.active(input)||Arrays.asList("0","false").contains(String.valueOf(input.opt("active"))))return false; return"sowing".equals(op.optString("type"))?Arrays.asList("seed","fertilizer").contains(category(input)):"fertilizer".equals(category(input));}

    // Normalisiert eine Einheitenangabe; unbekannte Einheiten ergeben einen leeren String.
    public static String unit(String text){String value=text.trim().toLowerCase(Locale.GERMANY).replace(" ","").replace("/hektar","/ha").replace("m3","m³").replace("m2","m²").replace("koerner","körner"); String area=value.endsWith("/ha")?"/ha":""; if(!area.isEmpty())value=value.substring(0,value.length()-3); if(Arrays.asList("g","kg","dt","t","ml","l","m³","körner/m²").contains(value))return value.equals("körner/m²")?"Körner/m²":value+area; if(Arrays.asList("körner","sack","bigbag","saatguteinheit","einheit","einheiten").contains(value))return(value.equals("körner")?"Körner":value.equals("sack")?"Sack":value.equals("bigbag")?"Big Bag":"Saatguteinheit")+area; return""; }
    /**
     * A non-empty stock_unit without "/" wins. Otherwise the default unit is stripped to its base,
     * e.g. "Sack/ha" becomes "Sack" and "Körner/m²" becomes "Körner", and is used only if the
     * category's unit list contains it. Anything else falls back to "kg", so the result is never
     * empty.
     */
    public static String stock(JSONObject input){String unit=unit(input.optString("stock_unit")); if(!unit.isEmpty()&&!unit.contains("/"))return unit; String base=unit(input.optString("default_unit")); base=base.equals("Körner/m²")?"Körner":base.replace("/ha",""); return units(input).contains(base)?base:"kg";}
    /**
     * Seed inputs may be dosed per hectare, per m² or absolutely, including packaging units; other
     * inputs get only mass and volume units. lineProblem compares a line's unit against this list
     * by exact string.
     */
    public static List<String> units(JSONObject input){return "seed".equals(category(input))?Arrays.asList("kg/ha","Körner/m²","Körner/ha","Sack/ha","Saatguteinheit/ha","Big Bag/ha","g/ha","dt/ha","t/ha","kg","t","dt","g","Sack","Saatguteinheit","Big Bag","Körner"):Arrays.asList("kg/ha","dt/ha","t/ha","l/ha","m³/ha","kg","dt","t","l","m³");}
    /**
     * Yields the input's normalized default unit if allowed for its category, otherwise "", so the
     * unit is left unselected.
     */
    public static String preferred(JSONObject input){String value=unit(input.optString("default_unit")); return units(input).contains(value)?value:"";}

    static BigDecimal parseDecimal(String text){return SprayModel.decimal(text);} // derselbe UI-Konvertierungsweg wie Spritzen
    /**
     * Null for unparsable, zero or negative text, which makes every quantity, area or factor check
     * treat those cases alike.
     */
    static BigDecimal positive(String text){BigDecimal value=parseDecimal(text); return value==null||value.signum()<=0?null:value;}
    /**
     * Rounds half-up to four places, drops trailing zeros and uses a decimal comma: 1.23456 gives
     * "1,2346" and 100.0000 gives "100". Null shows as an em dash.
     */
    static String format(BigDecimal value){return value==null?"—":value.setScale(4,RoundingMode.HALF_UP).stripTrailingZeros().toPlainString().replace('.', ',');}
    /**
     * Same rounding with a decimal point for stored values; unlike format it has no null case.
     */
    static String raw(BigDecimal value){return value.setScale(4,RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();}

    /**
     * Records 1 from = factor to and the reciprocal backwards, e.g. g→kg 0.001 and kg→g 1000. Null
     * or non-positive factors add no edge, so missing lot data simply leaves units unconnected.
     */
    static void edge(Map<String,Map<String,BigDecimal>> graph,String from,String to,BigDecimal factor){if(factor==null||factor.signum()<=0)return; if(!graph.containsKey(from))graph.put(from,new HashMap<>()); if(!graph.containsKey(to))graph.put(to,new HashMap<>()); graph.get(from).put(to,factor); graph.get(to).put(from,BigDecimal.ONE.divide(factor,MC));}
    // Breitensuche über den Umrechnungsgraphen; null, wenn keine Umrechnung möglich ist.
    public static BigDecimal factor(String from,String to,JSONObject input,JSONObject lot){Map<String,Map<String,BigDecimal>> graph=new HashMap<>(); edge(graph,"g","kg",new BigDecimal("0.001")); edge(graph,"dt","kg",new BigDecimal("100")); edge(graph,"t","kg",new BigDecimal("1000")); edge(graph,"ml","l",new BigDecimal("0.001")); edge(graph,"m³","l",new BigDecimal("1000")); if("seed".equals(category(input))&&lot!=null){BigDecimal tkg=positive(lot.optString("thousandGrainWeight")); if(tkg!=null)edge(graph,"Körner","kg",tkg.divide(new BigDecimal("1000000"),MC)); String packaging=unit(lot.optString("packagingUnit")),base=unit(lot.optString("packagingBaseUnit")); if(Arrays.asList("Sack","Big Bag","Saatguteinheit").contains(packaging)&&Arrays.asList("g","kg","dt","t","Körner").contains(base))edge(graph,packaging,base,positive(lot.optString("packagingQuantity")));}
        // The LinkedHashMap acts as a FIFO queue keyed by unit; queuing a unit again keeps its
        // place but takes the newer product.
        LinkedHashMap<String,BigDecimal> queue=new LinkedHashMap<>(); queue.put(from,BigDecimal.ONE); Set<String> seen=new HashSet<>();
        // Each hop multiplies the running factor, e.g. dt→g goes dt→kg (100) then kg→g (1000) for
        // 100000. An equal from and to returns 1 at once; an empty target never matches. The seen
        // set stops revisiting units across the reciprocal edges.
        while(!queue.isEmpty()){String unit=queue.keySet().iterator().next(); BigDecimal value=queue.remove(unit); if(unit.equals(to)&&!unit.isEmpty())return value; if(!seen.add(unit)||!graph.containsKey(unit))continue; for(Map.Entry<String,BigDecimal> edge:graph.get(unit).entrySet())if(!seen.contains(edge.getKey()))queue.put(edge.getKey(),value.multiply(edge.getValue(),MC));}
        // Reached when the target cannot be reached from the start unit.
        return null;}

    /**
     * Per-hectare amounts are multiplied by the area, and grains per m² also by 10000 m² per
     * hectare: 350 Körner/m² on 2 ha gives 7000000 Körner. Absolute units pass unchanged, and a
     * missing or non-positive quantity or area yields null.
     */
    public static BigDecimal total(String quantity,String unit,String area){BigDecimal amount=positive(quantity),hectares=positive(area); if(amount==null||hectares==null)return null; if(unit.equals("Körner/m²"))amount=amount.multiply(hectares).multiply(new BigDecimal("10000")); else if(unit.endsWith("/ha"))amount=amount.multiply(hectares); return amount;}
    /**
     * Converts the field total from the line's base unit into the input's stock unit. With a lot
     * packed at 25 kg per sack, 2 Sack/ha on 3 ha gives 6 Sack and shows "150 kg gesamt". Without
     * a conversion path the total stays in the base unit with a notice.
     */
    public static String totalLabel(JSONObject line,JSONObject op,JSONObject catalog){JSONObject input=DraftModel.find(catalog.optJSONArray("inputs"),line.optString("inputId")); if(input==null)return"Produkt nicht verfügbar"; BigDecimal gross=total(line.optString("quantity"),line.optString("unit"),op.optString("area")); BigDecimal stock=factor(base(line.optString("unit")),stock(input),input,DraftModel.find(catalog.optJSONArray("seedLots"),line.optString("seedLotId"))); if(gross==null)return"Gesamtmenge: —"; return stock==null?format(gross)+" "+base(line.optString("unit"))+" gesamt · Lagerumrechnung fehlt":format(gross.multiply(stock,MC))+" "+stock(input)+" gesamt";}
    /**
     * Drops the per-area part so a dose unit matches the graph's node names; grains per m² become
     * plain grains.
     */
    public static String base(String unit){return unit.equals("Körner/m²")?"Körner":unit.replace("/ha","");}
    /**
     * Joins the input and lot fields that affect conversion and nutrients, each followed by '|',
     * with empty fields for a null input or lot. lineProblem rejects a line whose stored
     * fingerprint differs, so changed master data forces the line to be taken over again.
     */
    public static String fingerprint(JSONObject input,JSONObject lot){StringBuilder out=new StringBuilder();for(String key:new String[]{"default_unit","stock_unit","fertilizer_kind","nutrient_unit","nutrient_n","nutrient_p2o5","nutrient_k2o"})out.append(input==null?"":input.optString(key)).append('|');for(String key:new String[]{"thousandGrainWeight","packagingUnit","packagingQuantity","packagingBaseUnit"})out.append(lot==null?"":lot.optString(key)).append('|');return out.toString();}

    /**
     * A missing pendingInput yields a fresh object that is not attached to op, so changes to it
     * are not kept.
     */
    public static JSONObject pending(JSONObject op){JSONObject line=op.optJSONObject("pendingInput"); return line==null?new JSONObject():line;}
    /**
     * Returns the first failing check's message, or "" when none fails. Availability comes first
     * because later checks read the input's category and units. Seed lines need an active lot
     * belonging to that input. For organic fertilizer, available N must not exceed the input's
     * total N when that parses, and a given credit percent, or any for type "other", must parse
     * and not exceed 100. An analysis date must not lie after the work date, and a malformed work
     * date also yields the date-format message.
     */
    public static String lineProblem(JSONObject line,JSONObject op,JSONObject catalog){JSONObject input=DraftModel.find(catalog.optJSONArray("inputs"),line.optString("inputId")); if(!available(input,op))return"Produkt nicht mehr verfügbar. Bitte neu auswählen."; JSONObject lot=DraftModel.find(catalog.optJSONArray("seedLots"),line.optString("seedLotId")); if("seed".equals(category(input))&&(lot==null||!"active".equals(lot.optString("status"))||!input.optString("id").equals(lot.optString("inputId"))))return"Bitte eine aktive Saatgutpartie auswählen."; if(!units(input).contains(line.optString("unit")))return"Bitte eine passende Einheit auswählen."; if(positive(line.optString("quantity"))==null)return"Bitte eine Menge größer 0 eingeben."; if(!fingerprint(input,lot).equals(line.optString("fingerprint")))return"Stammdaten wurden geändert. Produkt, Partie und Menge erneut übernehmen."; if(factor(base(line.optString("unit")),stock(input),input,lot)==null)return"Lagerumrechnung nicht möglich. TKG bzw. Gebindeinhalt der Partie oder Einheit in der Kartei prüfen."; if("organic".equals(input.optString("fertilizer_kind"))){JSONObject f=line.optJSONObject("fertilizer"); if(f==null)f=new JSONObject(); if(!Arrays.asList(ORGANIC_IDS).contains(f.optString("organicType")))return"Bitte die organische Düngerart auswählen."; BigDecimal avail=parseDecimal(f.optString("availableN")),total=parseDecimal(input.optString("nutrient_n")); if(avail==null||avail.signum()<0||total!=null&&avail.compareTo(total)>0)return"Verfügbaren N prüfen; er darf Gesamt-N nicht übersteigen."; if(f.optString("source").trim().isEmpty())return"Bitte Analyse oder Deklaration als Quelle angeben."; String credit=f.optString("creditPercent"); BigDecimal creditValue=parseDecimal(credit); if((!credit.isEmpty()||f.optString("organicType").equals("other"))&&(creditValue==null||creditValue.compareTo(new BigDecimal("100"))>0))return"N-Anrechnung zwischen 0 und 100 % angeben."; String date=f.optString("analysisDate"); if(!date.isEmpty()){boolean invalid;try{invalid=LocalDate.parse(date).isAfter(LocalDate.parse(op.optString("date")));}catch(Exception e){return"Analysedatum als JJJJ-MM-TT angeben.";} if(invalid)return"Analysedatum liegt nach dem Arbeitsdatum.";}}
        return"";}
    /**
     * Product and lot together identify a line; lines without a lot end in ":".
     */
    public static String key(JSONObject line){return line.optString("inputId")+":"+line.optString("seedLotId");}
    /**
     * The pending line object itself is enriched and stored. editingInput defaults to the line's
     * own key, so re-adding an existing product/lot pair replaces that entry, and the duplicate
     * error arises only when an edited entry is changed to a pair held by another entry. The
     * 20-line cap applies only to appends. Pending state is cleared after the list is written
     * back.
     */
    public static void accept(JSONObject op,JSONObject catalog)throws JSONException{JSONObject line=pending(op); String problem=lineProblem(line,op,catalog); if(!problem.isEmpty())throw new IllegalArgumentException(problem); JSONObject input=DraftModel.find(catalog.optJSONArray("inputs"),line.optString("inputId")); line.put("inputName",input.optString("name")).put("category",category(input)).put("quantity",SprayModel.number(line.optString("quantity"))); JSONArray array=SprayModel.lines(op); String editing=op.optString("editingInput",key(line)); int replace=-1; for(int i=0;i<array.length();i++)if(key(array.optJSONObject(i)).equals(editing))replace=i; for(int i=0;i<array.length();i++)if(i!=replace&&key(array.optJSONObject(i)).equals(key(line)))throw new IllegalArgumentException("Diese Produkt-/Partiekombination ist bereits enthalten."); if(replace<0){if(array.length()>=20)throw new IllegalArgumentException("Höchstens 20 Produkte."); array.put(line);} else array.put(replace,line); op.put("products",array); clearPending(op);}
    public static void clearPending(JSONObject op){op.remove("pendingInput");op.remove("editingInput");}

    /**
     * A missing harvest block yields a fresh detached object, so readers need no null checks.
     */
    public static JSONObject harvestData(JSONObject op){JSONObject value=op.optJSONObject("harvest");return value==null?new JSONObject():value;}
    /**
     * Converts the harvest amount to tonnes: 80 dt/ha on 2.5 ha gives 200 dt, times 0.1, for 20 t.
     * kg uses 0.001 and any other base counts as tonnes, which AMOUNT limits to t, kg, t/ha and
     * dt/ha.
     */
    public static BigDecimal tonnes(JSONObject op){JSONObject h=harvestData(op);BigDecimal gross=total(h.optString("amount"),h.optString("amountUnit"),op.optString("area"));if(gross==null)return null;String unit=base(h.optString("amountUnit"));return gross.multiply(unit.equals("kg")?new BigDecimal("0.001"):unit.equals("dt")?new BigDecimal("0.1"):BigDecimal.ONE);}
    public static JSONArray deliveries(JSONObject op){JSONArray value=harvestData(op).optJSONArray("deliveries");return value==null?new JSONArray():value;}
    /**
     * Grassland, perennial crops or a "multiple" harvest rule make a cut number mandatory in the
     * AMOUNT step.
     */
    public static boolean multi(JSONObject op,JSONObject catalog){JSONObject field=DraftModel.find(catalog.optJSONArray("fields"),op.optString("fieldId"));return field!=null&&(field.optString("landUseType").equals("grassland")||field.optString("cropCycle").equals("perennial")||field.optString("harvestRule").equals("multiple"));}
    /**
     * PRODUCTS requires 1 to 20 valid, distinct lines, at least one seed line for sowing, and a
     * harvest year the regex limits to 2000–2100. AMOUNT also rejects amounts that round to zero
     * at four places, such as 0.00004 t, and allows moisture or dry matter but not both.
     * DESTINATION needs sale targets among business partners and warehouse targets among general
     * or harvest locations, and delivery tonnes must sum to the harvest within 0.0001 t: for 20 t,
     * 12.5 plus 7.5 passes, 12.5 plus 7.4 fails.
     */
    public static String problem(JSONObject op,JSONObject catalog,int step){if(step==DOSE)return lineProblem(pending(op),op,catalog); if(step==PRODUCTS){JSONArray array=SprayModel.lines(op);if(array.length()==0)return"Bitte mindestens ein Produkt hinzufügen.";if(array.length()>20)return"Höchstens 20 Produkte.";Set<String>seen=new HashSet<>();boolean seed=false;for(int i=0;i<array.length();i++){JSONObject line=array.optJSONObject(i);if(line==null)return"Produkte bitte prüfen.";String p=lineProblem(line,op,catalog);if(!p.isEmpty())return line.optString("inputName")+": "+p;if(!seen.add(key(line)))return"Produkt/Partie doppelt enthalten.";seed|="seed".equals(category(DraftModel.find(catalog.optJSONArray("inputs"),line.optString("inputId"))));}if(op.optString("type").equals("sowing")&&!seed)return"Bitte Saatgut ergänzen.";if(!op.optString("harvestYear").matches("20[0-9]{2}|2100"))return"Bitte ein Dünge-/Erntejahr zwischen 2000 und 2100 angeben.";}JSONObject h=harvestData(op); if(step==HARVEST_PRODUCT&&!DraftModel.active(DraftModel.find(catalog.optJSONArray("harvestProducts"),h.optString("productId"))))return"Bitte ein verfügbares Ernteprodukt auswählen."; if(step==AMOUNT){if(!Arrays.asList("t","kg","t/ha","dt/ha").contains(h.optString("amountUnit"))||tonnes(op)==null||tonnes(op).signum()<=0||tonnes(op).setScale(4,RoundingMode.HALF_UP).signum()==0)return"Bitte eine gültige Erntemenge größer 0 eingeben.";for(String key:new String[]{"moisturePercent","dryMatterPercent"})if(!h.optString(key).isEmpty()){BigDecimal value=parseDecimal(h.optString(key));if(value==null||value.compareTo(new BigDecimal("100"))>0)return"Feuchte/Trockenmasse zwischen 0 und 100 % angeben.";}if(!h.optString("moisturePercent").isEmpty()&&!h.optString("dryMatterPercent").isEmpty())return"Feuchte oder Trockenmasse angeben.";String cut=h.optString("cutNumber");if((multi(op,catalog)||!cut.isEmpty())&&!cut.matches("[1-9]|1[0-9]|20"))return"Bitte eine Schnittnummer von 1 bis 20 angeben.";if(h.optString("receipt").length()>300||h.optString("quality").length()>1000)return"Beleg/Qualitätsangaben bitte kürzen.";} if(step==DESTINATION){JSONArray array=deliveries(op);if(array.length()==0||array.length()>50)return"Bitte mindestens ein Ernteziel hinzufügen.";BigDecimal sum=BigDecimal.ZERO;for(int i=0;i<array.length();i++){JSONObject d=array.optJSONObject(i);if(d==null)return"Ernteziel prüfen.";String destination=d.optString("destination");if(!Arrays.asList("warehouse","sale").contains(destination))return"Lager oder Direktverkauf auswählen.";JSONObject target=DraftModel.find(catalog.optJSONArray(destination.equals("sale")?"businessPartners":"inventoryLocations"),d.optString("targetId"));if(!DraftModel.active(target)||destination.equals("warehouse")&&!Arrays.asList("general","harvest").contains(target.optString("kind")))return"Bitte ein verfügbares Erntelager oder einen Geschäftspartner auswählen.";BigDecimal part=positive(d.optString("quantityTonnes"));if(part==null)return"Liefermenge muss größer 0 sein.";sum=sum.add(part);if(destination.equals("sale")&&!d.optString("pricePerTonne").isEmpty()&&parseDecimal(d.optString("pricePerTonne"))==null)return"Verkaufspreis bitte prüfen.";} if(tonnes(op)==null||sum.subtract(tonnes(op)).abs().compareTo(new BigDecimal("0.0001"))>0)return"Die Zielmengen müssen zusammen der gesamten Erntemenge entsprechen.";}
        return"";}
    /**
     * Harvest records check product, amount and destinations; other records check only the product
     * list. An unfinished pending line blocks saving here instead of being validated.
     */
    public static String validate(JSONObject op,JSONObject catalog){int[] steps=harvest(op)?new int[]{HARVEST_PRODUCT,AMOUNT,DESTINATION}:new int[]{PRODUCTS}; for(int step:steps){String problem=problem(op,catalog,step);if(!problem.isEmpty())return problem;}return op.has("pendingInput")?"Bitte den angefangenen Produkteintrag übernehmen oder abbrechen.":"";}

    /**
     * Copies the listed keys of each product line, normalizes the quantity and adds fixed
     * own-stock source and empty note fields.
     */
    public static JSONArray inputLines(JSONObject op)throws JSONException{JSONArray out=new JSONArray();for(int i=0;i<SprayModel.lines(op).length();i++){JSONObject in=SprayModel.lines(op).optJSONObject(i),legacy=new JSONObject();for(String key:new String[]{"inputId","inputName","category","quantity","unit","seedLotId"})if(in.has(key))legacy.put(key,in.get(key));legacy.put("quantity",SprayModel.number(in.optString("quantity"))).put("supplySource","own_stock").put("externalSourceNote","").put("note","");out.put(legacy);}return out;}
    /**
     * Harvest data is deep-copied through its JSON text, and amount and unit are replaced by
     * freshTonnes in dot notation, keyed by the record's fieldId. Other records yield the harvest
     * year and each line's fertilizer block, keyed by inputId, with numbers normalized.
     */
    public static JSONObject agronomy(JSONObject op)throws JSONException{JSONObject out=new JSONObject();if(harvest(op)){JSONObject h=new JSONObject(harvestData(op).toString());h.remove("amount");h.remove("amountUnit");for(String key:new String[]{"moisturePercent","dryMatterPercent"})if(!h.optString(key).isEmpty())h.put(key,SprayModel.number(h.optString(key)));JSONArray deliveries=new JSONArray();for(int i=0;i<deliveries(op).length();i++){JSONObject d=new JSONObject(deliveries(op).getJSONObject(i).toString());d.put("quantityTonnes",SprayModel.number(d.optString("quantityTonnes")));if(!d.optString("pricePerTonne").isEmpty())d.put("pricePerTonne",SprayModel.number(d.optString("pricePerTonne")));deliveries.put(d);}h.put("freshTonnes",raw(tonnes(op))).put("deliveries",deliveries);out.put("harvests",new JSONObject().put(op.optString("fieldId"),h));return out;}out.put("harvestYear",op.optString("harvestYear"));JSONObject fertilizers=new JSONObject();for(int i=0;i<SprayModel.lines(op).length();i++){JSONObject line=SprayModel.lines(op).getJSONObject(i);if(line.has("fertilizer")){JSONObject f=new JSONObject(line.getJSONObject("fertilizer").toString());for(String key:new String[]{"availableN","creditPercent"})if(!f.optString(key).isEmpty())f.put(key,SprayModel.number(f.optString(key)));fertilizers.put(line.optString("inputId"),f);}}out.put("fertilizers",fertilizers);return out;}
    /**
     * Each summary entry begins with a newline; product lines show the quantity with a decimal
     * comma next to totalLabel's stock total.
     */
    public static String details(JSONObject op,JSONObject catalog){if(harvest(op))return"\n"+harvestData(op).optString("product")+" · "+format(tonnes(op))+" t gesamt\n"+deliveries(op).length()+" Ernteziel(e)";StringBuilder out=new StringBuilder();for(int i=0;i<SprayModel.lines(op).length();i++){JSONObject l=SprayModel.lines(op).optJSONObject(i);out.append("\n").append(l.optString("inputName")).append(" · ").append(l.optString("quantity").replace('.', ',')).append(" ").append(l.optString("unit")).append(" · ").append(totalLabel(l,op,catalog));}return out.toString();}
}
