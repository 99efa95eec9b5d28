/*
 * Uploads the locally queued measure drafts of one account, tenant and campaign after checking
 * that the session still belongs to them, grants "measures.write" and has a campaign that is not
 * closed. The server's draft list is fetched once, and each queued or uncertain row is matched
 * against it by its documentation key before anything is posted. A row is posted only if it was
 * never attempted, passes validation and is claimed in the store. The first failed post is
 * recorded on its row and rethrown, which ends the run and leaves later rows for a later call.
 */
package de.galrefen.companion;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DraftSync {
    public interface Transport {
        JSONObject post(String path, JSONObject body) throws Exception;

        JSONObject get(String path) throws Exception;
    }

    public static void run(
        DraftStore store,
        String accountId,
        String tenantId,
        String campaignId,
        JSONObject session,
        Transport transport
    ) throws Exception {
        // getJSONObject throws if "actor" or "activeCampaign" is missing, so a malformed session
        // fails here before any store or network access.
        if (!accountId.equals(session.getJSONObject("actor").optString("id"))
            || !tenantId.equals(session.optString("tenantId"))
            || !campaignId.equals(session.getJSONObject("activeCampaign").optString("id"))) {
            throw new IOException("Konto, Betrieb oder Wirtschaftsjahr hat sich geändert.");
        }
        JSONArray permissions = session.optJSONArray("permissions");
        boolean canWrite = false;
        // The loop does not stop at the first hit, and one matching entry anywhere in the array is
        // enough; a missing array leaves canWrite false.
        if (permissions != null) {
            for (int i = 0; i < permissions.length(); i++) {
                if ("measures.write".equals(permissions.optString(i))) {
                    canWrite = true;
                }
            }
        }
        if (!canWrite
            || "closed".equals(session.getJSONObject("activeCampaign").optString("status"))) {
            throw new IOException("Entwürfe benötigen Schreibrecht und ein offenes Wirtschaftsjahr.");
        }
        // With nothing to do, the method returns before any network request.
        if (!store.hasWork(accountId, tenantId, campaignId)) return;
        // Both values are URL-encoded, so a tenant id such as "a b&c" is sent as "a+b%26c" and
        // cannot add query parameters.
        String path = "/api/measure-drafts?tenantId="
            + URLEncoder.encode(tenantId, "UTF-8")
            + "&campaignId="
            + URLEncoder.encode(campaignId, "UTF-8");
        // A response without a "drafts" array aborts the run before any row changes state.
        JSONArray remote = transport.get(path).optJSONArray("drafts");
        if (remote == null) {
            throw new IOException("Entwurfsstatus konnte nicht gelesen werden.");
        }
        for (JSONObject row : store.rows(accountId, tenantId, campaignId)) {
            String state = row.optString("state");
            String key = row.optString("id");
            // Rows in any other state are left untouched.
            if (!state.equals("queued") && !state.equals("uncertain")) {
                continue;
            }
            JSONObject saved = null;
            // A linear scan takes the first server draft whose payload carries this row's id as
            // documentationKey, which makes it the duplicate check for uploads that may already
            // have reached the server.
            for (int i = 0; i < remote.length(); i++) {
                JSONObject draft = remote.optJSONObject(i);
                if (draft != null
                    && draft.optJSONObject("payload") != null
                    && key.equals(draft.optJSONObject("payload").optString("documentationKey"))) {
                    saved = draft;
                    break;
                }
            }
            // A match without a server id counts as not found, so the row falls through to the
            // attempted check.
            if (saved != null && !saved.optString("id").isEmpty()) {
                store.result(key, accountId, tenantId, campaignId, "sent",
                    saved.optString("id"), "");
                continue;
            }
            // An earlier upload may have reached the server, so it is never sent a second time.
            if (row.optInt("attempted") != 0) {
                store.result(
                    key,
                    accountId,
                    tenantId,
                    campaignId,
                    "uncertain",
                    "",
                    "Empfang unklar. Bitte Entwürfe in der Webkartei prüfen. Es wird keine zweite Kopie gesendet."
                );
                continue;
            }
            JSONObject wizard = new JSONObject(row.getString("wizard"));
            String validation;
            // The harvest check comes first, and when it applies its message replaces the general
            // validation result.
            if (FieldWorkModel.harvest(wizard) && !session.optBoolean("harvestCatalogFresh")) {
                validation = "Ernteprodukte konnten nicht bestätigt werden. Stammdaten aktualisieren und erneut synchronisieren.";
            } else {
                validation = DraftModel.validate(wizard, session);
            }
            // A row that fails validation stays queued with the message and is not claimed, so it
            // can be retried after the data is fixed.
            if (!validation.isEmpty()) {
                store.result(key, accountId, tenantId, campaignId, "queued", "", validation);
                continue;
            }
            DraftModel.equipmentNames(wizard, session);
            // Only a row the store lets this call claim is posted; if the claim fails, the row is
            // skipped for this run.
            if (!store.claim(key, accountId, tenantId, campaignId)) {
                continue;
            }
            try {
                JSONObject created = transport.post(
                    "/api/measure-drafts",
                    new JSONObject()
                        .put("tenantId", tenantId)
                        .put("campaignId", campaignId)
                        .put("payload", DraftModel.payload(key, wizard))
                );
                // A reply with an empty id or a revision below 1, for example revision 0, is
                // turned into an IOException, which the catch below records as uncertain.
                if (created.optString("id").isEmpty() || created.optInt("revision") < 1) {
                    throw new IOException("Entwurf wurde nicht eindeutig bestätigt.");
                }
                store.result(key, accountId, tenantId, campaignId, "sent",
                    created.getString("id"), "");
            } catch (Exception error) {
                // Only an ApiException with one of these statuses marks the row rejected; for
                // example 409 is rejected, while 500 or a timeout leaves the row uncertain.
                if (error instanceof ApiClient.ApiException
                    && Arrays.asList(400, 401, 403, 404, 409, 422, 429)
                        .contains(((ApiClient.ApiException) error).status)) {
                    store.rejected(key, accountId, tenantId, campaignId, error.getMessage());
                    throw error;
                }
                // A null exception message is replaced by a fixed text so the stored message is
                // never null.
                store.result(key, accountId, tenantId, campaignId, "uncertain", "",
                    error.getMessage() == null ? "Empfang unklar" : error.getMessage());
                throw error;
            }
        }
    }
}
