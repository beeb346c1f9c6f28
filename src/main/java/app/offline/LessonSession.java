package app.offline;

/**
 * One occurrence of a weekly lesson from the saved schedule. Times are epoch millis; dateKey is
 * the date of the item as saved, which a one-off status such as "completed" applies to.
 */
public final class LessonSession {
    public final long scheduleId;
    public final long groupId;
    public final String groupName;
    public final String gradeLabel;
    public final String room;
    public final int studentsCount;
    public final String status;
    public final String sessionDate;
    public final long startAt;
    public final long endAt;
    public final String dateKey;

    public LessonSession(long scheduleId, long groupId, String groupName, String gradeLabel, String room,
            int studentsCount, String status, String sessionDate, long startAt, long endAt, String dateKey) {
        this.scheduleId = scheduleId;
        this.groupId = groupId;
        this.groupName = groupName;
        this.gradeLabel = gradeLabel;
        this.room = room;
        this.studentsCount = studentsCount;
        this.status = status;
        this.sessionDate = sessionDate;
        this.startAt = startAt;
        this.endAt = endAt;
        this.dateKey = dateKey;
    }

    /** The same lesson on another date: new times and date, the template's dateKey. */
    public static LessonSession copyWithTimes(LessonSession template, long startAt, long endAt, String sessionDate) {
        return new LessonSession(template.scheduleId, template.groupId, template.groupName, template.gradeLabel,
                template.room, template.studentsCount, template.status, sessionDate, startAt, endAt,
                template.dateKey);
    }
}
