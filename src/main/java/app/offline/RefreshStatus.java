package app.offline;

/** How a schedule refresh from the school server ended. */
public enum RefreshStatus {
    UPDATED,
    NOT_MODIFIED,
    FAILED
}
