package de.galrefen.companion;

import org.json.JSONObject;

/** Adapts the activity's API client to the draft sync transport. */
class ApiTransport implements DraftSync.Transport {
    final MainActivity activity;
    ApiTransport(MainActivity activity) { this.activity = activity; }
    /**
     * activity.api is read on every call, so the client current at sync time is used.
     */
    @Override public JSONObject get(String path) throws Exception {
        return activity.api.get(path);
    }
    @Override public JSONObject post(String path, JSONObject body) throws Exception {
        return activity.api.post(path, body);
    }
}
