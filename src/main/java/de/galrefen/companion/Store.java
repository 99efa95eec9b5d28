/*
 * Stores field notes, per-note resolution requests and one cached JSON document per actor in a
 * single SQLite database, which also holds the draft tables that DraftStore creates. Notes and
 * resolutions are scoped by actor, tenant and campaign. Local notes enter through add; notes seen
 * on the server enter through rememberRemote, already marked sent. A successful resolutionResult,
 * or reconcileResolutions against the server's list, removes the note, drops it from the cached
 * fieldObservations and deletes its photo file after the transaction ends.
 */
package de.galrefen.companion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store extends SQLiteOpenHelper {
  /**
   * App files directory, used by deletePhotos to limit deletions to its photos subfolder.
   */
  private final File filesDir;
  /**
   * Database version 3 drives onUpgrade. Write-ahead logging lets reads proceed while a write
   * transaction is open.
   */
  public Store(Context ctx) { super(ctx, "field-notes.db", null, 3); filesDir = ctx.getFilesDir(); setWriteAheadLoggingEnabled(true); }

  @Override public void onCreate(SQLiteDatabase db) {
    // The column defaults give each newly added note the state pending, attempted 0, no error and
    // no photo; add relies on them and sets none of these.
    db.execSQL("CREATE TABLE notes(id TEXT PRIMARY KEY, actor TEXT NOT NULL, tenant TEXT NOT NULL, campaign TEXT NOT NULL, payload TEXT NOT NULL, fieldName TEXT NOT NULL, created INTEGER NOT NULL, state TEXT NOT NULL DEFAULT 'pending', attempted INTEGER NOT NULL DEFAULT 0, error TEXT NOT NULL DEFAULT '', photo TEXT NOT NULL DEFAULT '', photoSent INTEGER NOT NULL DEFAULT 0)");
    // Matches the filter and the created ordering used by rows.
    db.execSQL("CREATE INDEX note_scope ON notes(actor,tenant,campaign,created)");
    // Keyed by actor alone, so each actor has exactly one cached document.
    db.execSQL("CREATE TABLE cache(actor TEXT PRIMARY KEY, data TEXT NOT NULL)");
    createResolutions(db);
    DraftStore.create(db);
  }
  /**
   * The steps add up: a version 1 database gets both the resolutions table and the draft tables,
   * and a version 2 database gets only the draft tables.
   */
  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { if (oldVersion < 2) createResolutions(db); if (oldVersion < 3) DraftStore.create(db); }

  private static void createResolutions(SQLiteDatabase db) {
    // The key is (id, actor), so an actor can hold one resolution per observation id whatever its
    // tenant and campaign.
    db.execSQL("CREATE TABLE IF NOT EXISTS resolutions(id TEXT NOT NULL, actor TEXT NOT NULL, tenant TEXT NOT NULL, campaign TEXT NOT NULL, snapshot TEXT NOT NULL, note TEXT NOT NULL, state TEXT NOT NULL DEFAULT 'pending', error TEXT NOT NULL DEFAULT '', PRIMARY KEY(id,actor))");
  }

  /**
   * Throws JSONException when the observation has no id. On a duplicate (id, actor) the insert is
   * ignored, so the first snapshot and note are kept.
   */
  public void resolve(String actor, String tenant, String campaign, JSONObject observation, String note) throws JSONException {
    ContentValues row = new ContentValues();
    row.put("id", observation.getString("id")); row.put("actor", actor); row.put("tenant", tenant); row.put("campaign", campaign);
    row.put("snapshot", observation.toString()); row.put("note", note);
    getWritableDatabase().insertWithOnConflict("resolutions", null, row, SQLiteDatabase.CONFLICT_IGNORE);
  }

  /**
   * Returns every column as a string, in no particular order.
   */
  public List<JSONObject> resolutions(String actor, String tenant, String campaign) { List<JSONObject> rows=new ArrayList<>(); try (Cursor c=getReadableDatabase().query("resolutions",null,"actor=? AND tenant=? AND campaign=?",new String[]{actor,tenant,campaign},null,null,null)){ while(c.moveToNext()){ JSONObject row=new JSONObject(); try{for(int i=0;i<c.getColumnCount();i++)row.put(c.getColumnName(i),c.getString(i));}catch(JSONException e){throw new IllegalStateException(e);} rows.add(row);}} return rows; }

  /**
   * On success the row is marked sent and its snapshot and note are cleared. On failure it stays
   * pending with the error. The note is removed only if a resolution row actually matched. Photo
   * files are deleted after endTransaction, so a transaction that throws leaves them in place.
   */
  public void resolutionResult(String id, String actor, String tenant, String campaign, boolean ok, String error) { SQLiteDatabase db=getWritableDatabase(); ArrayList<String> oldPhotos=new ArrayList<>(); db.beginTransaction(); try{ ContentValues row=new ContentValues(); row.put("state",ok?"sent":"pending"); row.put("error",error); if(ok){row.put("snapshot","{}");row.put("note","");} int updated=db.update("resolutions",row,"id=? AND actor=? AND tenant=? AND campaign=?",new String[]{id,actor,tenant,campaign}); if(ok&&updated!=0) removeNote(db,id,actor,tenant,campaign,oldPhotos); db.setTransactionSuccessful(); }finally{db.endTransaction();} deletePhotos(oldPhotos); }

  /**
   * Any null row, row without an id, or row whose campaignId differs aborts the whole call before
   * any change. Server rows whose status is not resolved stay open. Example: server rows a(open)
   * and b(resolved) with both local notes sent. Note b is removed and note a is kept. Any sent
   * resolution for a or b is deleted, and b's note is removed along with it.
   */
  public void reconcileResolutions(String actor, String tenant, String campaign, JSONArray serverRows) { if(serverRows==null||actor.isEmpty()||tenant.isEmpty()||campaign.isEmpty()) return; Set<String> open=new HashSet<>(); for(int i=0;i<serverRows.length();i++){JSONObject row=serverRows.optJSONObject(i); if(row==null||row.optString("id").isEmpty()||row.has("campaignId")&&!campaign.equals(row.optString("campaignId")))return; if(!"resolved".equals(row.optString("status"))) open.add(row.optString("id"));} SQLiteDatabase db=getWritableDatabase(); ArrayList<String> oldPhotos=new ArrayList<>(); db.beginTransaction(); try{ for(JSONObject row:rows(actor,tenant,campaign)) if("sent".equals(row.optString("state"))&&!open.contains(row.optString("id"))) removeNote(db,row.optString("id"),actor,tenant,campaign,oldPhotos); for(JSONObject row:resolutions(actor,tenant,campaign)){ if(!"sent".equals(row.optString("state")))continue; String id=row.optString("id"); if(!open.contains(id)) removeNote(db,id,actor,tenant,campaign,oldPhotos); db.delete("resolutions","id=? AND actor=? AND tenant=? AND campaign=? AND state='sent'",new String[]{id,actor,tenant,campaign}); } db.setTransactionSuccessful(); }finally{db.endTransaction();} deletePhotos(oldPhotos); }

  /**
   * The note row is deleted only when its stored tenant and campaign match. The cached observation
   * list is filtered only when the cache's tenantId and activeCampaign id match too, and then it
   * is written back.
   */
  private void removeNote(SQLiteDatabase db,String id,String actor,String tenant,String campaign,List<String> oldPhotos){ JSONObject note=row(id,actor); if(note!=null&&tenant.equals(note.optString("tenant"))&&campaign.equals(note.optString("campaign"))){ if(!note.optString("photo").isEmpty())oldPhotos.add(note.optString("photo")); db.delete("notes","id=? AND actor=? AND tenant=? AND campaign=?",new String[]{id,actor,tenant,campaign}); } JSONObject cached=cache(actor); JSONObject activeCampaign=cached==null?null:cached.optJSONObject("activeCampaign"); if(cached==null||!tenant.equals(cached.optString("tenantId"))||activeCampaign==null||!campaign.equals(activeCampaign.optString("id")))return; JSONArray old=cached.optJSONArray("fieldObservations"); if(old==null)return; JSONArray next=new JSONArray(); for(int i=0;i<old.length();i++){JSONObject item=old.optJSONObject(i); if(item!=null&&!id.equals(item.optString("id")))next.put(item);} try{cached.put("fieldObservations",next);cache(actor,cached);}catch(JSONException e){throw new IllegalStateException(e);} }

  /**
   * Each path is canonicalized and the file is deleted only if its direct parent is
   * filesDir/photos. Files elsewhere or in subfolders are left alone, and an IOException skips
   * just that path.
   */
  private void deletePhotos(List<String> oldPhotos){ for(String path:oldPhotos)try{File file=new File(path).getCanonicalFile(); if(new File(filesDir,"photos").getCanonicalFile().equals(file.getParentFile()))file.delete();}catch(IOException ignored){} }

  public void rememberRemote(String actor, String tenant, String campaign, JSONObject observation) throws JSONException {
    // Any existing note with this id for the actor, in any tenant or campaign, makes this a no-op.
    if (row(observation.getString("id"), actor) != null) 
return;
    // Copies the observation and adds the clientId, tenantId and campaignId keys that add reads
    // from locally created payloads.
    JSONObject payload = new JSONObject(observation.toString()).put("clientId", observation.getString("id")).put("tenantId", tenant).put("campaignId", campaign);
    ContentValues row = new ContentValues();
    row.put("id", observation.getString("id")); row.put("actor", actor); row.put("tenant", tenant); row.put("campaign", campaign);
    // Marked sent and attempted, so undo, edit and claim never match this row. A missing fieldName
    // falls back to a fixed label.
    row.put("payload", payload.toString()); row.put("fieldName", observation.optString("fieldName", "Ohne Schlagzuordnung")); row.put("created", System.currentTimeMillis()); row.put("state", "sent"); row.put("attempted", 1);
    getWritableDatabase().insertWithOnConflict("notes", null, row, SQLiteDatabase.CONFLICT_IGNORE);
  }

  /**
   * Replaces the actor's whole document.
   */
  public void cache(String actor, JSONObject value) {
    ContentValues row = new ContentValues(); row.put("actor", actor); row.put("data", value.toString());
    getWritableDatabase().insertWithOnConflict("cache", null, row, SQLiteDatabase.CONFLICT_REPLACE);
  }
  /**
   * Returns null when there is no row or the stored text is not a JSON object.
   */
  public JSONObject cache(String actor) {
    try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM cache WHERE actor=?", new String[]{actor})) { return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null; }
    catch (JSONException ignored) { return null; }
  }

  /**
   * The id comes from payload clientId. insertOrThrow throws an SQLException if the id already
   * exists. A missing clientId, tenantId or campaignId throws JSONException before any write.
   */
  public void add(String actor, JSONObject payload, String field, long now) throws JSONException {
    ContentValues row = new ContentValues();
    row.put("id", payload.getString("clientId")); row.put("actor", actor); row.put("tenant", payload.getString("tenantId"));
    row.put("campaign", payload.getString("campaignId")); row.put("payload", payload.toString());
    row.put("fieldName", field); row.put("created", now);
    getWritableDatabase().insertOrThrow("notes", null, row);
  }

  /**
   * Newest first. Integer columns come back as longs and all others as strings.
   */
  public List<JSONObject> rows(String actor, String tenant, String campaign) {
    List<JSONObject> rows = new ArrayList<>();
    try (Cursor c = getReadableDatabase().query("notes",null,"actor=? AND tenant=? AND campaign=?",new String[]{actor,tenant,campaign},null,null,"created DESC")) {
      // A row that fails to convert is skipped silently.
      while (c.moveToNext()) { JSONObject row=new JSONObject(); try { for(int i=0;i<c.getColumnCount();i++) row.put(c.getColumnName(i), c.getType(i)==Cursor.FIELD_TYPE_INTEGER ? c.getLong(i) : c.getString(i)); rows.add(row); } catch(JSONException ignored) {} }
    }
    return rows;
  }
  /**
   * Looks up by id and actor only and returns null if there is none. Callers check tenant and
   * campaign themselves.
   */
  public JSONObject row(String id, String actor) { try (Cursor c = getReadableDatabase().query("notes",null,"id=? AND actor=?",new String[]{id,actor},null,null,null)) { if (!c.moveToFirst()) return null; JSONObject row=new JSONObject(); try { for(int i=0;i<c.getColumnCount();i++) row.put(c.getColumnName(i), c.getType(i)==Cursor.FIELD_TYPE_INTEGER ? c.getLong(i) : c.getString(i)); } catch(JSONException e) { throw new IllegalStateException(e); } return row; } }
  /**
   * No state guard: any columns of the note can be overwritten.
   */
  public void update(String id, String actor, ContentValues values) { getWritableDatabase().update("notes", values, "id=? AND actor=?", new String[]{id, actor}); }
  /**
   * Deletes only a pending note that was never claimed. Returns true only if exactly one row was
   * removed.
   */
  public boolean undo(String id, String actor) { return getWritableDatabase().delete("notes", "id=? AND actor=? AND attempted=0 AND state='pending'", new String[]{id, actor}) == 1; }
  /**
   * Same guard as undo: once claimed or sent, the payload can no longer be edited.
   */
  public boolean edit(String id, String actor, JSONObject payload) { ContentValues row = new ContentValues(); row.put("payload", payload.toString()); return getWritableDatabase().update("notes", row, "id=? AND actor=? AND attempted=0 AND state='pending'", new String[]{id, actor}) == 1; }
  /**
   * Matches any pending note, including one already claimed, so it returns true again on a repeat
   * claim. After a claim, undo and edit refuse the note.
   */
  public boolean claim(String id, String actor) { ContentValues row = new ContentValues(); row.put("attempted", 1); return getWritableDatabase().update("notes", row, "id=? AND actor=? AND state='pending'", new String[]{id, actor}) == 1; }
}
