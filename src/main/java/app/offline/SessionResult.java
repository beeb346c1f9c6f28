package app.offline;

/** How ending a lesson went, with the server's message ("" when it gave none). */
public final class SessionResult {
    /** SessionEndTask reads these by position. */
    public enum Status {
        ENDED,
        LOGIN_REQUIRED,
        REFUSED,
        FAILED
    }

    public final Status status;
    public final String message;

    public SessionResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }
}
