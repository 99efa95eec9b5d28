/*
 * Static helpers behind a multi-step entry wizard for field-work drafts held as JSONObject: step
 * navigation over STEPS, display labels, per-step validation against a context object holding
 * fields, employees, machines and actor, and building the upload payload. problem checks one step,
 * and validate runs steps 0 to 7 in order, then the spray and field-work checks, returning the
 * first German message or an empty string when everything passes. equipmentNames must run before
 * equipmentLabel or payload so that the chosen implement's name is available. Spray and field-work
 * specifics are handed to SprayModel and FieldWorkModel.
 */
package de.galrefen.companion;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DraftModel{
 /**
  * Wizard steps in display order; 3 is absent and normalizedStep maps it to 4.
  */
 public static final int[]STEPS={1,2,4,5,6,7,8};

 // these are the nice names in the UI
 public static String label(JSONObject d){
  return switch(d.optString("type")){
   case "fertilization"->"Düngung";
   case "plant_protection"->"Pflanzenschutz";
   case "sowing"->"Aussaat";
   case "harvest"->"Ernte";
   // Any other type, including an empty or missing one, is shown as tillage.
   default->"Bodenbearbeitung";
  };
 }
 public static String icon(JSONObject d){
  return switch(d.optString("type")){
   case "fertilization"->"fertilization";
   case "plant_protection"->"spraying";
   case "sowing"->"sowing";
   case "harvest"->"harvest";
   default->"tillage";
  };
 }

 /**
  * Clamps a step into STEPS: values up to 1 give 1, 3 gives 4, anything above 8 gives 8, e.g. 0→1,
  * 3→4, 9→8.
  */
 public static int normalizedStep(int step){
  if(step<=1)return 1;
  if(step==3)return 4;
  return Math.min(step,8);
 }

 public static int stepPosition(int step){
  step=normalizedStep(step);
  // normalizedStep only yields members of STEPS, so the fallback 0 below is not reached.
  for(int i=0;i<STEPS.length;i++)if(STEPS[i]==step)return i;
  return 0;
 }

 public static int nextStep(int step){
  // Stops at the last step: nextStep(8) is position 6, clamped to 6, so 8 again; nextStep(3)
  // normalizes to 4 at position 2 and returns 5.
  return STEPS[Math.min(STEPS.length-1,stepPosition(step)+1)];
 }

 public static int previousStep(int step){
  // Stops at the first step, so previousStep(1) returns 1.
  return STEPS[Math.max(0,stepPosition(step)-1)];
 }

 // accepts both asset_class and assetClass keys
 public static boolean machineMatches(JSONObject m,String type,String role){
  if(!active(m))return false;
  String k=m.optString("asset_class",m.optString("assetClass"));
  if(m.isNull("asset_class"))k=m.optString("assetClass");
  // The class must be one of five known values. A tractor serves as power unit for any work type
  // without a capability check. self_propelled and transport_vehicle can be power units only
  // through the capability check below, and the implement role accepts implement or other.
  if(!Arrays.asList("tractor","self_propelled","implement","transport_vehicle","other").contains(k))return false;
  if(role.equals("power_unit")&&k.equals("tractor"))return true;
  if(role.equals("power_unit")&&!Arrays.asList("self_propelled","transport_vehicle").contains(k))return false;
  if(role.equals("implement")&&!Arrays.asList("implement","other").contains(k))return false;
  if(!Arrays.asList("power_unit","implement").contains(role))return false;
  // Type free skips capabilities; otherwise capabilities_json or capabilitiesJson must list the
  // type, either as an array or as a string that parses to one, and unparsable text yields false.
  if(type.equals("free"))return true;
  Object c=m.opt("capabilities_json");
  if(c==null||c==JSONObject.NULL)c=m.opt("capabilitiesJson");
  try{
   JSONArray a=c instanceof JSONArray?(JSONArray)c:c instanceof String?new JSONArray((String)c):null;
   if(a==null)return false;
   for(int i=0;i<a.length();i++)if(type.equals(a.optString(i)))return true;
  }catch(JSONException e){}
  return false;
 }

 /**
  * Copies the name of the machine chosen for tractorId and implementId into tractorIdName and
  * implementIdName, which equipmentLabel reads; unknown ids leave the draft unchanged.
  */
 public static void equipmentNames(JSONObject draft,JSONObject context)throws JSONException{
  for(String key:new String[]{"tractorId","implementId"}){
   JSONObject machine=find(context.optJSONArray("machines"),draft.optString(key));
   if(machine!=null)draft.put(key+"Name",machine.optString("name"));
  }
 }

 public static String equipmentLabel(JSONObject d){
  return d.optString("implementId").equals("later")?"Gerät später ergänzen":d.optString("implementIdName","Gerät noch offen");
 }

 public static String today(){return LocalDate.now().toString();}
 public static String dateLabel(String value){
  // Turns an ISO yyyy-MM-dd value into dd.MM.yyyy; anything unparsable shows the prompt instead.
  try{return LocalDate.parse(value).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));}
  catch(Exception e){return "Datum wählen";}
 }

 public static JSONObject find(JSONArray rows,String id){
  if(rows==null)return null;
  // Matches id against each row's id string; entries that are not objects are skipped and the
  // first match wins.
  for(int i=0;i<rows.length();i++){var row=rows.optJSONObject(i);if(row!=null&&id.equals(row.optString("id")))return row;}
  return null;
 }
 /**
  * Null counts as inactive, while a missing status counts as active.
  */
 public static boolean active(JSONObject row){return row!=null&&!Arrays.asList("inactive","archived","deleted").contains(row.optString("status"));}
 /**
  * Keeps the given id if it points to an active employee. Otherwise it picks the active employee
  * whose email equals the actor's, ignoring case and surrounding spaces, but only when exactly one
  * matches, so two employees sharing the address give an empty result.
  */
 public static String suggestedEmployee(JSONObject context,String id){
  JSONArray rows=context.optJSONArray("employees");
  if(active(find(rows,id)))return id;
  String mail=context.optJSONObject("actor").optString("email").trim();
  if(mail.isEmpty())return "";
  int count=0;String found="";
  for(int i=0;rows!=null&&i<rows.length();i++){var row=rows.optJSONObject(i);if(active(row)&&mail.equalsIgnoreCase(row.optString("email").trim())){found=row.optString("id");count++;}}
  return count==1?found:"";
 }

 public static double area(JSONObject d){
  // Accepts a decimal comma, so "1,5" gives 1.5; empty or non-numeric input gives NaN, which the
  // step 7 check rejects.
  try{return Double.parseDouble(d.optString("area").trim().replace(',','.'));}catch(Exception e){return Double.NaN;}
 }

 /**
  * Returns the first problem for one step, or an empty string. Cases 0 to 7 are checked here; any
  * other step goes to SprayModel or FieldWorkModel, or passes when neither handles the draft.
  */
 public static String problem(JSONObject d,JSONObject context,int step){
  return switch(step){
   case 0->Arrays.asList("soil","plant_protection","sowing","fertilization","harvest").contains(d.optString("type"))?"":"Bitte eine verfügbare Arbeitsart auswählen.";
   // Today is allowed; a missing or malformed date ends up in the catch.
   case 1->{try{yield LocalDate.parse(d.optString("date")).isAfter(LocalDate.now())?"Das Arbeitsdatum darf nicht in der Zukunft liegen.":"";}catch(Exception e){yield "Bitte ein gültiges Datum auswählen.";}}
   case 2->active(find(context.optJSONArray("fields"),d.optString("fieldId")))?"":"Bitte einen verfügbaren Schlag auswählen.";
   case 3->"";
   case 4->{
    if(d.optString("driverName").trim().isEmpty())yield "Bitte den Fahrer bestätigen.";
    String id=d.optString("employeeId");
    // none means no employee is linked, so only the driver name is required; otherwise the typed
    // name must equal the employee's stored name exactly.
    if(id.equals("none"))yield "";
    JSONObject e=find(context.optJSONArray("employees"),id);
    yield active(e)&&d.optString("driverName").equals(e.optString("name"))?"":"Der Mitarbeiter ist nicht mehr verfügbar. Bitte neu auswählen.";
   }
   case 5,6->{
    String id=d.optString(step==5?"tractorId":"implementId");
    // later defers the machine choice and always passes.
    if(id.equals("later"))yield "";
    // self in the implement slot means the power unit works alone, so the chosen tractor must be a
    // matching self-propelled machine.
    if(step==6&&id.equals("self")){
     JSONObject m=find(context.optJSONArray("machines"),d.optString("tractorId"));
     yield machineMatches(m,d.optString("type"),"power_unit")&&"self_propelled".equals(m.optString("asset_class",m.optString("assetClass")))?"":"Bitte einen passenden Selbstfahrer auswählen.";
    }
    yield machineMatches(find(context.optJSONArray("machines"),id),d.optString("type"),step==5?"power_unit":"implement")?"":step==5?"Bitte eine passende Zugmaschine wählen.":"Bitte ein Gerät mit Eignung "+SprayModel.label(d)+" wählen. Stammdaten bei Bedarf aktualisieren.";
   }
   case 7->{
    var field=find(context.optJSONArray("fields"),d.optString("fieldId"));
    double net=field==null?Double.NaN:field.optDouble("netAreaHa",Double.NaN);
    double area=area(d);
    if(!Double.isFinite(net)||net<=0)yield "Für diesen Schlag fehlt eine gültige Fläche. Bitte in der Kartei ergänzen.";
    // Allows 0.001 ha of tolerance: with a net area of 2.5 ha, 2.5009 passes and 2.502 fails.
    if(!Double.isFinite(area)||area<=0||area>net+.001)yield "Bitte eine Fläche größer 0 und höchstens "+String.format(Locale.GERMANY,"%.2f",net)+" ha eingeben.";
    // In all mode the entry must still match the current net area, so a changed field area forces
    // the user to confirm again.
    yield "all".equals(d.optString("areaMode"))&&Math.abs(area-net)>.001?"Die Schlagfläche hat sich geändert. Bitte die Fläche erneut bestätigen.":"";
   }
   default->SprayModel.isSpray(d)?SprayModel.problem(d,context,step):FieldWorkModel.handles(d)?FieldWorkModel.problem(d,context,step):"";
  };
 }

 public static String validate(JSONObject d,JSONObject c){
  // Stops at the first failing step so the user sees one message at a time.
  for(int s=0;s<8;s++){String m=problem(d,c,s);if(!m.isEmpty())return m;}
  if(SprayModel.isSpray(d)){
   for(int s:new int[]{SprayModel.PRODUCTS,SprayModel.WATER,SprayModel.EXTRA}){String m=SprayModel.problem(d,c,s);if(!m.isEmpty())return m;}
   // A product entry that is still being edited blocks completion.
   if(d.has("pendingProduct"))return "Bitte das angefangene Mittel übernehmen oder abbrechen.";
  }
  if(FieldWorkModel.handles(d)){String m=FieldWorkModel.validate(d,c);if(!m.isEmpty())return m;}
  if(d.optString("note").length()>2000)return "Bitte die Notiz auf 2000 Zeichen kürzen.";
  return "";
 }

 public static JSONObject payload(String key,JSONObject d)throws JSONException{
  JSONArray equipment=new JSONArray();
  // Later, self and empty slots create no line. Positions count only the lines added, so a later
  // tractor plus an implement gives one implement line at position 1.
  for(String k:new String[]{"tractorId","implementId"}){String id=d.optString(k);if(id.isEmpty()||id.equals("later")||id.equals("self"))continue;equipment.put(new JSONObject().put("machineId",id).put("role",k.equals("tractorId")?"power_unit":"implement").put("source","own").put("unknown",false).put("position",equipment.length()+1));}
  // Notes collect the summary, a hint for deferred equipment, the user's trimmed note and, for
  // spraying, the list of missing items.
  String notes=SprayModel.label(d)+" mit: "+equipmentLabel(d)+"\nErfasst mit Field Companion als Entwurf.";
  if("later".equals(d.optString("tractorId"))||"later".equals(d.optString("implementId")))notes+="\nTechnik in der Webkartei ergänzen.";
  if(!d.optString("note").trim().isEmpty())notes+="\n"+d.optString("note").trim();
  if(SprayModel.isSpray(d))notes+="\nNoch prüfen / ergänzen: "+SprayModel.missing(d);
  // Time is flagged only for spraying with a start time. Input lines come from SprayModel, or from
  // FieldWorkModel except for harvest, and are otherwise empty.
  var p=new JSONObject().put("documentationKey",key).put("type",d.optString("type")).put("title",SprayModel.label(d)).put("workDate",d.optString("date")).put("timeEnabled",SprayModel.isSpray(d)&&!d.optString("startTime").isEmpty()).put("startTime",d.optString("startTime")).put("fieldIds",new JSONArray().put(d.optString("fieldId"))).put("actualAreas",new JSONObject().put(d.optString("fieldId"),String.valueOf(area(d)))).put("performedBy",d.optString("driverName")).put("employeeId",d.optString("employeeId","none")).put("executionMode","internal").put("equipmentLines",equipment).put("inputLines",SprayModel.isSpray(d)?SprayModel.inputLines(d):FieldWorkModel.handles(d)&&!FieldWorkModel.harvest(d)?FieldWorkModel.inputLines(d):new JSONArray()).put("linkedOrderId","none").put("completionMode","partial").put("businessPartnerId","none").put("externalOperatorName","").put("durationHours","").put("note",notes).put("agronomy",FieldWorkModel.handles(d)?FieldWorkModel.agronomy(d):new JSONObject());
  if(SprayModel.isSpray(d))p.put("psm",SprayModel.psm(d));// not all work gets a pesticide block
  return p;
 }
}
