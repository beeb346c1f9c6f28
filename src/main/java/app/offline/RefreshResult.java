package app.offline;

import org.json.JSONObject;

/** A refresh's status and the server's answer (null when there was none). */
public final class RefreshResult {
    public final RefreshStatus status;
    public final JSONObject payload;

    public RefreshResult(RefreshStatus status, JSONObject payload) {
        this.status = status;
        this.payload = payload;
    }
}
