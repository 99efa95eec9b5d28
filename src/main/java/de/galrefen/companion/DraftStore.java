/*
 * Persists wizard drafts in SQLite and moves each one through states: editing, queued, uncertain
 * while an upload is in flight, then whatever result records. Every query is scoped by actor,
 * tenant and campaign, and each guarded update reports success only when exactly one row matched
 * its state condition. The attempted flag and the state together decide which transitions are
 * allowed, so editing and deletion stop once a draft leaves editing.
 */
package de.galrefen.companion;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class DraftStore{
 final Store store;
 public DraftStore(Store store){this.store=store;}
 /**
  * New drafts get their defaults from the schema; the index covers the scope columns that every
  * query filters by.
  */
 static void create(SQLiteDatabase db){db.execSQL("CREATE TABLE IF NOT EXISTS companion_drafts(id TEXT PRIMARY KEY,actor TEXT NOT NULL,tenant TEXT NOT NULL,campaign TEXT NOT NULL,wizard TEXT NOT NULL,state TEXT NOT NULL DEFAULT 'editing',attempted INTEGER NOT NULL DEFAULT 0,remoteId TEXT NOT NULL DEFAULT '',error TEXT NOT NULL DEFAULT '',updated INTEGER NOT NULL)");db.execSQL("CREATE INDEX IF NOT EXISTS companion_draft_scope ON companion_drafts(actor,tenant,campaign)");}
 /**
  * Generates a random UUID key and stores the wizard as JSON text, in state editing with attempted
  * 0 from the defaults; a failed insert throws.
  */
 public String create(String actor,String tenant,String campaign,JSONObject wizard){String id=UUID.randomUUID().toString();ContentValues v=new ContentValues();v.put("id",id);v.put("actor",actor);v.put("tenant",tenant);v.put("campaign",campaign);v.put("wizard",wizard.toString());v.put("updated",System.currentTimeMillis());store.getWritableDatabase().insertOrThrow("companion_drafts",null,v);return id;}
 // scoped by who logged in, wrong user cannot see those
 public List<JSONObject>rows(String actor,String tenant,String campaign){List<JSONObject>out=new ArrayList<>();try(Cursor c=store.getReadableDatabase().query("companion_drafts",null,"actor=? AND tenant=? AND campaign=?",new String[]{actor,tenant,campaign},null,null,"updated DESC")){while(c.moveToNext()){JSONObject r=new JSONObject();try{for(int i=0;i<c.getColumnCount();i++)r.put(c.getColumnName(i),c.getString(i));}catch(JSONException e){throw new IllegalStateException(e);}out.add(r);}}return out;}
 /**
  * Looks up one draft through the scoped list, so a draft of another actor, tenant or campaign
  * yields null.
  */
 public JSONObject row(String id,String actor,String tenant,String campaign){for(JSONObject r:rows(actor,tenant,campaign))if(id.equals(r.optString("id")))return r;return null;}
 // editing allowed only while draft
 public boolean edit(String id,String actor,String tenant,String campaign,JSONObject wizard){ContentValues v=new ContentValues();v.put("wizard",wizard.toString());v.put("updated",System.currentTimeMillis());return store.getWritableDatabase().update("companion_drafts",v,"id=? AND actor=? AND tenant=? AND campaign=? AND state='editing' AND attempted=0",new String[]{id,actor,tenant,campaign})==1;}
 /**
  * Only an editing, unattempted draft can be queued; updated is left unchanged.
  */
 public boolean queue(String id,String actor,String tenant,String campaign){ContentValues v=new ContentValues();v.put("state","queued");return store.getWritableDatabase().update("companion_drafts",v,"id=? AND actor=? AND tenant=? AND campaign=? AND state='editing' AND attempted=0",new String[]{id,actor,tenant,campaign})==1;}
 /**
  * Pulls a queued draft back to editing and clears its error, but not after claim has marked it
  * attempted.
  */
 public boolean reopen(String id,String actor,String tenant,String campaign){ContentValues v=new ContentValues();v.put("state","editing");v.put("error","");return store.getWritableDatabase().update("companion_drafts",v,"id=? AND actor=? AND tenant=? AND campaign=? AND state='queued' AND attempted=0",new String[]{id,actor,tenant,campaign})==1;}
 /**
  * Deletes only editing, unattempted drafts.
  */
 public boolean remove(String id,String actor,String tenant,String campaign){return store.getWritableDatabase().delete("companion_drafts","id=? AND actor=? AND tenant=? AND campaign=? AND state='editing' AND attempted=0",new String[]{id,actor,tenant,campaign})==1;}
 // a rejected upload goes back to the queue with its error
 public void rejected(String id,String actor,String tenant,String campaign,String error){ContentValues v=new ContentValues();v.put("state","queued");v.put("attempted",0);v.put("error",error);store.getWritableDatabase().update("companion_drafts",v,"id=? AND actor=? AND tenant=? AND campaign=? AND state='uncertain'",new String[]{id,actor,tenant,campaign});}
 /**
  * Moves a queued draft to uncertain and sets attempted. Because the update requires queued, a
  * second claim on the same row returns false, so only one caller uploads it.
  */
 public boolean claim(String id,String actor,String tenant,String campaign){ContentValues v=new ContentValues();v.put("attempted",1);v.put("state","uncertain");return store.getWritableDatabase().update("companion_drafts",v,"id=? AND actor=? AND tenant=? AND campaign=? AND state='queued' AND attempted=0",new String[]{id,actor,tenant,campaign})==1;}
 /**
  * Writes the given state, remote id and error with no state condition, so it overrides whatever
  * state the row is in.
  */
 public void result(String id,String actor,String tenant,String campaign,String state,String remoteId,String error){ContentValues v=new ContentValues();v.put("state",state);v.put("remoteId",remoteId);v.put("error",error);store.getWritableDatabase().update("companion_drafts",v,"id=? AND actor=? AND tenant=? AND campaign=?",new String[]{id,actor,tenant,campaign});}
 /**
  * Queued or uncertain drafts count as pending upload work.
  */
 public boolean hasWork(String actor,String tenant,String campaign){return rows(actor,tenant,campaign).stream().anyMatch(r->Arrays.asList("queued","uncertain").contains(r.optString("state")));}
}
