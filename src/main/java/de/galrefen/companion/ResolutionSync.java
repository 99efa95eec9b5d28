/*
 * Pushes pending local resolutions of observations to the server in the order the store returns
 * them, and records each outcome in the store. Resolutions the server already reports as resolved
 * are marked done without a post. The first failure is recorded and rethrown, so later resolutions
 * stay pending for another run.
 */
package de.galrefen.companion;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sends locally resolved observations to the server and stops at the first failure. */
public final class ResolutionSync {
    public interface Writer { JSONObject post(JSONObject body) throws Exception; }

    public static void run(Store store,String actor,String tenantId,String campaign,JSONArray server,Writer writer) throws Exception {
        Set<String> serverResolved = new HashSet<>();
        // A null server list gives an empty set, so every eligible resolution is posted.
        for(int i=0; server != null && i<server.length(); i++) {
            JSONObject item=server.optJSONObject(i);
            if(item != null && "resolved".equals(item.optString("status")))
                serverResolved.add(item.optString("id"));
        }
        for(JSONObject resolution:store.resolutions(actor,tenantId,campaign)) {
            if(!resolution.optString("state").equals("pending")) continue;
            String id=resolution.getString("id");
            JSONObject current=store.row(id,actor);
            // A resolution is skipped when its observation row exists in a state other than sent;
            // a missing row does not block the post.
            if(current != null && !current.optString("state").equals("sent")) continue;
            try {
                if(!serverResolved.contains(id)) {
                    JSONObject response=writer.post(new JSONObject().put("action","updateFieldObservation")
                            .put("tenantId",tenantId).put("observationId",id).put("status","resolved")
                            .put("resolutionNote",resolution.optString("note")));
                    // The server must echo the same id with status resolved; anything else counts
                    // as a failure.
                    if(!id.equals(response.optString("observationId")) || !"resolved".equals(response.optString("status")))
                        throw new IOException("Erledigung wurde nicht bestätigt.");
                }
                store.resolutionResult(id,actor,tenantId,campaign,true,"");
            } catch(Exception error) { store.resolutionResult(id,actor,tenantId,campaign,false,error.getMessage()==null?"Übertragung fehlgeschlagen":error.getMessage()); throw error; }
        }
    }
}
