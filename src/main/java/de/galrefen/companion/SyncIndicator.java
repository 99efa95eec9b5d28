/*
 * A small view that draws a coloured dot with a symbol summing up the sync state of the activity's
 * current actor, tenant and campaign. refresh counts unfinished notes, pending resolutions and
 * queued or uncertain drafts, and picks up an error message along the way. It passes those counts
 * and the activity flags to state() to choose a State, then builds the detail text. That text is
 * shown in the alert when the view is tapped and used as its content description.
 */
package de.galrefen.companion;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.json.JSONObject;

// Compact connection indicator, tap reveals details.
final class SyncIndicator extends View {
  enum State { READY, WAITING, OFFLINE, ERROR, UNKNOWN, DEMO }
  final MainActivity activity;
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Stays UNKNOWN until refresh runs with activity data loaded.
   */
  State state = State.UNKNOWN;
  String detail = "Status noch nicht bestätigt";

  SyncIndicator(MainActivity activity) {
    super(activity);
    this.activity = activity;
    setFocusable(true);
    // Refreshes first so the alert shows current counts rather than the last drawn state.
    setOnClickListener(value -> { refresh(); activity.alert("Synchronisierung", detail); });
    refresh();
  }

  /**
   * Checks run in priority order. Example: online, not syncing, no issue, 2 pending gives WAITING;
   * the same with an issue gives ERROR. Offline wins over any issue or pending count.
   */
  static State state(boolean demo, boolean repair, boolean online, boolean syncing, boolean issue, int pending, boolean verified) {
    if (demo) return State.DEMO;
    if (repair) return State.ERROR;
    if (!online) return State.OFFLINE;
    if (syncing) return State.WAITING;
    if (issue) return State.ERROR;
    if (pending > 0) return State.WAITING;
    return verified ? State.READY : State.UNKNOWN;
  }

  void refresh() {
    // Without data the previous state and detail are kept.
    if (activity.data == null) return;
    int count=0; boolean issue=false; String message="";
    for (JSONObject note : activity.store.rows(activity.actor, activity.tenant, activity.campaign)) {
      // Sent is not enough when a photo exists: a sent note with a photo and photoSent 0 still
      // counts as outstanding.
      boolean complete=note.optString("state").equals("sent") && (note.optString("photo").isEmpty()||note.optInt("photoSent")!=0);
      // Rows arrive newest first and each error overwrites message, so the oldest erroring note's
      // text wins.
      if (!complete) { count++; if(!note.optString("error").isEmpty()){message=note.optString("error");issue=true;} }
    }
    for (JSONObject row:activity.store.resolutions(activity.actor,activity.tenant,activity.campaign)) if(row.optString("state").equals("pending")){count++;if(!row.optString("error").isEmpty()){message=row.optString("error");issue=true;}}
    // An uncertain draft always counts as an issue. When it has no error text, a fixed message is
    // used.
    for (JSONObject draft:new DraftStore(activity.store).rows(activity.actor,activity.tenant,activity.campaign)) { String draftState=draft.optString("state"); if(draftState.equals("queued")||draftState.equals("uncertain")){count++;if(draftState.equals("uncertain")||!draft.optString("error").isEmpty()){message=draft.optString("error");if(message.isEmpty())message="Empfang eines Entwurfs unklar. Bitte in der Webkartei prüfen.";issue=true;}}}
    boolean online=activity.online();
    // Loading master data (busy) and transferring (syncing) both count as syncing, and any
    // syncMessage counts as an issue.
    state = state(activity.demo, activity.needsLogin, online, activity.busy || activity.syncing, issue || !activity.syncMessage.isEmpty(), count, activity.syncConfirmed);
    // Errors outrank queued transfers in the compact status.
    if(state==State.READY) detail="Synchronisiert · keine Übertragungen ausstehend";
    else if(state==State.WAITING) detail=activity.busy?"Stammdaten werden geladen":activity.syncing?"Daten werden übertragen":"Übertragung ausstehend";
    else if(state==State.OFFLINE) detail="Offline · lokale Daten bleiben verfügbar";
    else if(state==State.ERROR) detail=activity.needsLogin?"Anmeldung unter Mehr erneuern · lokale Daten bleiben erhalten":(!activity.syncMessage.isEmpty()?activity.syncMessage:message);
    else if(state==State.DEMO) detail="Demo · keine Übertragung";
    else detail="Serverkontakt noch nicht bestätigt · Stammdaten unter Mehr aktualisieren";
    // Demo mode never shows a pending count.
    if(!activity.demo&&count>0)detail+="\n"+count+" Übertragungen ausstehend";
    // Offline outranks errors in state(), so the sync message is appended here to keep it visible.
    if(state==State.OFFLINE&&!activity.syncMessage.isEmpty())detail+="\n"+activity.syncMessage;
    // invalidate makes onDraw repaint with the new state.
    setContentDescription("Synchronisierung: " + detail + " · Details öffnen"); invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // READY, WAITING and ERROR each get their own colour. OFFLINE, UNKNOWN and DEMO share the last
    // one.
    int color = state==State.READY ? 0xFF287547 : state==State.WAITING ? 0xFFB77A09 : state==State.ERROR ? 0xFFB23E32 : 0xFF78837D;
    float cx = getWidth()/2f, cy = getHeight()/2f, radius = activity.dp(8);
    paint.setStyle(Paint.Style.FILL); paint.setColor(color); canvas.drawCircle(cx, cy, radius, paint);
    String symbol = state==State.READY ? "✓" : state==State.WAITING ? "…" : state==State.ERROR ? "!" : "–";
    paint.setColor(Color.WHITE); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(activity.dp(11));
    Paint.FontMetrics metrics = paint.getFontMetrics();
    // Ascent is negative, so this shifts the baseline to centre the glyph. Example: ascent -10 and
    // descent 3 put the baseline at cy + 3.5.
    canvas.drawText(symbol, cx, cy - (metrics.ascent+metrics.descent) / 2f, paint);
  }
}
