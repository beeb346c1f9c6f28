package app.offline;

/** The offline view's icons. */
public enum IconType {
    CALENDAR,
    WIFI_OFF,
    CLOCK
}
