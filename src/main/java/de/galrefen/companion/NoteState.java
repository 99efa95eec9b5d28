/*
 * Builds the note list shown to the user from server notes, queued local drafts and queued
 * deletions, keyed by id in insertion order.
 */
package de.galrefen.companion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Produces the deduplicated note timeline, without locally deleted or resolved notes. */
public final class NoteState {
    public static List<JSONObject> merge(JSONArray server, List<JSONObject> queued, List<JSONObject> deleted) {
        LinkedHashMap<String, JSONObject> merged = new LinkedHashMap<>();
        try {
            if (server != null) for (int i = 0; i < server.length(); i++) {
                JSONObject note = server.optJSONObject(i);
                // Server notes are copied through toString so adding displayStatus leaves the
                // input array unchanged; a note without "id" throws and surfaces as
                // IllegalStateException.
                if (note != null) merged.put(note.getString("id"), new JSONObject(note.toString()).put("displayStatus", "resolved".equals(note.optString("status")) ? "Erledigt" : "Synchronisiert"));
            }
            for (JSONObject draft : queued) {
                String id = draft.getString("id"); JSONObject note = merged.get(id);
                // A draft unknown to the server becomes a note from its payload, appended after
                // the server notes and defaulting to status "open".
                if (note == null) { note = new JSONObject(draft.getString("payload")).put("id", id).put("fieldName", draft.optString("fieldName")); if (!note.has("status")) note.put("status", "open"); merged.put(id, note); }
                String status = "resolved".equals(note.optString("status")) ? "Erledigt" : draft.optString("state").equals("sent") ? "Synchronisiert" : "Auf dem Gerät · ausstehend";
                if (!draft.optString("photo").isEmpty() && draft.optInt("photoSent") == 0) status += " · Foto ausstehend";
                // E.g. an unsent draft with an unsent photo and error "Timeout" shows "Auf dem
                // Gerät · ausstehend · Foto ausstehend · Timeout".
                if (!draft.optString("error").isEmpty()) status += " · " + draft.optString("error");
                note.put("displayStatus", status);
            }
            for (JSONObject queuedDelete : deleted) merged.remove(queuedDelete.getString("id"));
            // Runs last, so resolved notes are dropped whether their status came from the server
            // or a draft payload.
            merged.values().removeIf(note -> "resolved".equals(note.optString("status")));
        } catch (JSONException e) { throw new IllegalStateException(e); }
        return new ArrayList<>(merged.values());
    }
}
