/*
 * Posts lesson notifications and holds a set of static helpers used elsewhere. Each notification
 * goes through the same steps: create the needed channels, check the notification permission, get
 * a builder from newNotificationBuilder, then post with NotificationManager.notify under an id
 * derived from the schedule id. The parcel readers share one header format: validateObjectHeader
 * returns where the object ends, each field reader gets its size from readSize and then moves the
 * parcel position past the field, and ensureAtEnd checks the final position against that end. The
 * remaining helpers format strings, size hash maps, build components and run coroutine and
 * data-store updates.
 */
package app.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException
import app.offline.LessonReminderScheduler
import app.offline.LessonSession
import checks.Checks
import client.ClientCallbacks
import client.ClientFailureListener
import clientimpl.ClientListener
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.internal.ClientSettings
import com.evdavia.evdavia_webview.MainActivity
import com.evdavia.evdavia_webview.R
import com.evdavia.evdavia_webview.SessionActionReceiver
import components.Component
import components.Dependency
import components.Qualified
import data.LibraryVersion
import data.Store
import datastore.CollectCleanupsBlock
import datastore.DataUpdater
import factories.InstanceFactory
import factories.LibraryVersionFactory
import jobs.FailedResult
import jobs.JobStates
import prefs.TransformBlock
import safeparcel.ParcelParseException
import scopes.ScopedCoroutine
import versions.VersionExtractor
import java.lang.reflect.Method
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

/**
 * Subclasses supply the string codec; every other member lives in the companion object and is
 * called statically.
 */
abstract class NotificationParcelHelper {

    open fun createClient(
        context: Context,
        looper: Looper,
        settings: ClientSettings,
        options: Any?,
        callbacks: ClientCallbacks,
        failureListener: ClientFailureListener
    ): Api.Client {
        return buildClient(
            context,
            looper,
            settings,
            options,
            callbacks as ClientListener,
            failureListener as ClientListener
        )
    }

    open fun buildClient(
        context: Context,
        looper: Looper,
        settings: ClientSettings,
        options: Any?,
        callbacks: ClientListener,
        failureListener: ClientListener
    ): Api.Client {
        throw UnsupportedOperationException("buildClient must be implemented")
    }

    /**
     * Subclasses decode length bytes starting at offset; the annotation lets Java callers catch
     * InvalidProtocolBufferException for bad input.
     */
    @Throws(InvalidProtocolBufferException::class)
    abstract fun decodeString(bytes: ByteArray, offset: Int, length: Int): String

    abstract fun encodeString(text: String, out: ByteArray, offset: Int, length: Int): Int

    companion object {
        /**
         * Channel ids are used both when creating channels and when building notifications, so the
         * two places must use the same value or posts land in a channel that does not exist.
         */
        private const val LESSON_SESSION_CHANNEL_ID = "lesson_session_alerts"
        private const val LESSON_REMINDER_CHANNEL_ID = "lesson_reminder_updates"
        private const val NOTIFICATION_COLOR = 0xFF164A96.toInt()
        private const val SESSION_ACCENT_COLOR = 0xFF189274.toInt()

        @JvmField
        var savedValue: Long = 0

        @JvmField
        var savedMethod: Method? = null

        @JvmStatic
        fun showSimpleNotification(
            context: Context,
            title: String,
            text: String,
            scheduleId: Long
        ) {
            // The channel must exist before posting on API 26+, and it is created before the
            // permission check, so it exists even when posting is skipped.
            ensureReminderChannel(context)
            // Without permission the call returns silently; callers get no signal that nothing was
            // shown.
            if (!canPostNotifications(context)) return

            val notification = newNotificationBuilder(context, LESSON_REMINDER_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setColor(NOTIFICATION_COLOR)
                .build()

            // Maps the schedule id into an id band starting at 620000, e.g. scheduleId 1234567
            // gives 1234567 % 300000 = 34567, so the id is 654567. Two schedule ids that differ by
            // a multiple of 300000 get the same id and replace each other's notification.
            val notificationId = 620_000 + (scheduleId % 300_000L).toInt()
            context.getSystemService(NotificationManager::class.java)
                .notify(notificationId.coerceAtLeast(1), notification)
        }

        @JvmStatic
        fun showSessionNotification(context: Context, session: LessonSession) {
            // Creates both channels, because the session channel is used here and ensureChannels
            // also creates the reminder channel.
            ensureChannels(context)
            if (!canPostNotifications(context)) return

            val sessionSubtitle = buildSessionSubtitle(session)
            val detailText = "الحصة جارية الآن • $sessionSubtitle"
            val notificationColor = SESSION_ACCENT_COLOR

            val finishIntent = Intent(context, SessionActionReceiver::class.java).apply {
                // The receiver is targeted by class, so this action string only has to match what
                // SessionActionReceiver checks.
                action = "com.evdavia.evdavia_webview.FINISH_SESSION"
                // Intent equality compares the data URI, so putting the schedule id and date in it
                // keeps finish intents for different sessions or dates apart.
                data = Uri.parse("evdavia://finish-session/${session.scheduleId}/${session.sessionDate}")
                putExtra("schedule_id", session.scheduleId)
                putExtra("group_id", session.groupId)
                putExtra("group_name", session.groupName)
                putExtra("session_date", session.sessionDate)
                // Carries the same id this notification is posted under at the end of this method.
                putExtra("notification_id", LessonReminderScheduler.notificationId(session.scheduleId))
            }

            // The request code is 420000 plus the schedule id modulo 500000, e.g. 17 gives 420017.
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent
            // instead of keeping stale ones, and FLAG_IMMUTABLE is required on Android 12+.
            val finishPendingIntent = PendingIntent.getBroadcast(
                context,
                (420_000 + (session.scheduleId % 500_000L).toInt()).coerceAtLeast(1),
                finishIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val builder = newNotificationBuilder(context, LESSON_SESSION_CHANNEL_ID)
                .setContentTitle("موعد المجموعة الآن: ${session.groupName}")
                .setContentText(detailText)
                .setStyle(Notification.BigTextStyle().bigText(detailText))
                .setContentIntent(createOpenDashboardIntent(context, session))
                .setAutoCancel(false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setWhen(session.startAt)
                .setUsesChronometer(true)
                .setCategory(Notification.CATEGORY_EVENT)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setColor(notificationColor)
                .addAction(
                    R.drawable.ic_notification,
                    "إنهاء الحصة",
                    finishPendingIntent
                )

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Removes the notification at the session end. For example, endAt 90 seconds from
                // now gives 90000 ms; a session that already ended is clamped to 1000 ms, so it
                // still disappears shortly after.
                val timeoutAfterMillis = (session.endAt - System.currentTimeMillis())
                    .coerceAtLeast(1_000L)
                builder.setTimeoutAfter(timeoutAfterMillis)
            } else {
                // Before API 26 there are no channels, so priority and sound/vibration defaults
                // must be set on the notification itself.
                builder
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
            }

            // Posting under the scheduler's id for this schedule replaces any earlier notification
            // with that id.
            context.getSystemService(NotificationManager::class.java)
                .notify(LessonReminderScheduler.notificationId(session.scheduleId), builder.build())
        }

        @JvmStatic
        fun showReminderNotification(
            context: Context,
            session: LessonSession,
            reminderType: Int,
            isTest: Boolean
        ) {
            ensureReminderChannel(context)
            if (!canPostNotifications(context)) return

            // The test flag changes only the two title strings; content, channel and intent stay
            // the same.
            val title = if (isTest) {
                "تجربة جرس المدرس ناجحة"
            } else {
                "بعد 15 دقيقة: ${session.groupName}"
            }

            val contentTitle = if (isTest) {
                "موعد المجموعة القادم"
            } else {
                "استعد للحصة"
            }

            // Example body: the title word, a bullet, then the subtitle from buildSessionSubtitle,
            // such as grade, time range, student count and room.
            val bodyContent = "$contentTitle • ${buildSessionSubtitle(session)}"

            val notification = newNotificationBuilder(context, LESSON_REMINDER_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(bodyContent)
                .setStyle(Notification.BigTextStyle().bigText(bodyContent))
                .setContentIntent(createOpenDashboardIntent(context, session))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setColor(NOTIFICATION_COLOR)

            // Only pre-O builds need per-notification priority and defaults, because from API 26
            // the channel's IMPORTANCE_HIGH applies.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notification
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
            }

            // reminderType is used directly as the notification id, so two reminders with the same
            // type replace each other.
            context.getSystemService(NotificationManager::class.java)
                .notify(reminderType, notification.build())
        }

        @JvmStatic
        fun skipField(parcel: Parcel, header: Int) {
            // Moves the position past the field body without reading it; the header must already
            // have been read.
            val size = readSize(parcel, header)
            parcel.setDataPosition(parcel.dataPosition() + size)
        }

        /**
         * Runs [block] directly in the current thread and completes [coroutine] with its result,
         * returning [COROUTINE_SUSPENDED] when the block or the completion has to wait.
         */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun runUndispatched(
            coroutine: ScopedCoroutine,
            receiver: ScopedCoroutine,
            block: suspend ScopedCoroutine.() -> Any?
        ): Any? {
            // The suspend lambda is called as a plain two-argument function: the receiver, then
            // the coroutine itself as continuation. Any thrown error is wrapped instead of
            // escaping, so it goes through completeOnce like a normal result.
            val result: Any? = try {
                (block as Function2<ScopedCoroutine, ScopedCoroutine, Any?>).invoke(receiver, coroutine)
            } catch (e: Throwable) {
                FailedResult(e, false)
            }
            if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            // completeOnce turns the result into the job's state; a state that is still waiting
            // for children means the caller must suspend.
            val state = coroutine.completeOnce(result)
            if (state === JobStates.WAITING_CHILDREN) return COROUTINE_SUSPENDED
            if (state is FailedResult) throw state.cause
            return JobStates.unboxState(state)
        }

        /** Reads the object header and returns the position where the object ends. */
        @JvmStatic
        fun validateObjectHeader(parcel: Parcel): Int {
            // The header is read first, and readSize may read one more int, so the start position
            // is taken only after both reads.
            val header = parcel.readInt()
            val size = readSize(parcel, header)
            val start = parcel.dataPosition()
            // The low 16 bits must equal the fixed object marker; any other value means the parcel
            // is not at an object start.
            if ((header and 0xffff) != 0x4f45) {
                throw ParcelParseException("Expected object header. Got 0x" + Integer.toHexString(header), parcel)
            }
            val end = size + start
            // end < start catches int overflow when size is huge; end beyond dataSize catches a
            // size larger than the parcel.
            if (end < start || end > parcel.dataSize()) {
                throw ParcelParseException("Size read is invalid start=$start end=$end", parcel)
            }
            return end
        }

        /**
         * Fills %s placeholders in order with lenientToString of each argument. For example ("a %s
         * b %s", 1) gives "a 1 b %s", and ("x %s", 1, 2, 3) gives "x 1 [2, 3]".
         */
        @JvmStatic
        fun lenientFormat(template: String, vararg args: Any?): String {
            // The extra 16 characters per argument is only an initial capacity guess;
            // StringBuilder grows if needed.
            val builder = StringBuilder(template.length + args.size * 16)
            var argIndex = 0
            var templateStart = 0
            while (argIndex < args.size) {
                val placeholderStart = template.indexOf("%s", templateStart)
                if (placeholderStart == -1) break
                builder.append(template, templateStart, placeholderStart)
                builder.append(lenientToString(args[argIndex]))
                // Skips the two characters of %s, so the next search starts after the filled
                // placeholder.
                templateStart = placeholderStart + 2
                argIndex++
            }
            builder.append(template, templateStart, template.length)
            // Arguments without a placeholder are appended in brackets.
            if (argIndex < args.size) {
                var separator = " ["
                while (argIndex < args.size) {
                    builder.append(separator)
                    builder.append(lenientToString(args[argIndex]))
                    argIndex++
                    separator = ", "
                }
                builder.append(']')
            }
            return builder.toString()
        }

        @JvmStatic
        fun checkFieldSize(parcel: Parcel, header: Int, expectedSize: Int) {
            val size = readSize(parcel, header)
            // Used by fixed-width readers such as readBoolean and readInt, which expect 4.
            if (size == expectedSize) return
            val hexSize = Integer.toHexString(size)
            throw ParcelParseException("Expected size $expectedSize got $size (0x$hexSize)", parcel)
        }

        @JvmStatic
        fun lenientToString(value: Any?): String {
            // toString is called inside try, so an argument whose toString throws still gives
            // formatted text instead of breaking the message.
            if (value == null) return "null"
            return try {
                value.toString()
            } catch (e: Exception) {
                // Builds the default Object.toString form by hand, because toString itself just
                // failed.
                val objectName = value.javaClass.name + "@" + Integer.toHexString(System.identityHashCode(value))
                Logger.getLogger("com.google.common.base.Strings")
                    .logp(
                        Level.WARNING,
                        "com.google.common.base.Strings",
                        "lenientToString",
                        "Exception during lenientFormat for $objectName",
                        e
                    )
                "<" + objectName + " threw " + e.javaClass.name + ">"
            }
        }

        /**
         * Runs the update, then every cleanup it collected. Cleanup failures are gathered and
         * the first one is thrown with the others suppressed.
         */
        @JvmStatic
        suspend fun runUpdateWithCleanups(actions: List<*>, updater: DataUpdater) {
            // The block passed to update adds entries to this list while the update runs; the loop
            // below starts only after update returns. If update throws, no cleanup runs.
            val cleanups = ArrayList<suspend () -> Unit>()
            updater.update(CollectCleanupsBlock(actions, cleanups, null))
            var failure: Throwable? = null
            // Every cleanup runs even after earlier ones fail, so one failure does not skip the
            // rest.
            for (cleanup in cleanups) {
                try {
                    cleanup()
                } catch (e: Throwable) {
                    if (failure == null) {
                        failure = e
                    } else {
                        failure.addSuppressed(e)
                    }
                }
            }
            failure?.let { throw it }
        }

        @JvmStatic
        fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
            // Bounds errors and a reversed range throw different exception types; for example (2,
            // 5, 4) gives IndexOutOfBoundsException and (3, 1, 4) gives IllegalArgumentException.
            if (fromIndex < 0 || toIndex > size) {
                throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
            }
            if (fromIndex > toIndex) {
                throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
            }
        }

        @JvmStatic
        fun createVersionComponent(name: String, version: String): Component {
            // The component publishes only LibraryVersion, with no dependencies, and its factory
            // returns this fixed instance.
            val libraryVersion = LibraryVersion(name, version)
            val providedInterfaces = HashSet<Qualified>()
            val dependencies = HashSet<Dependency>()
            val publishedEvents = HashSet<Class<*>>()
            providedInterfaces.add(Qualified.of(LibraryVersion::class.java))
            val factory = InstanceFactory(9, libraryVersion)
            // The sets are copied, so later changes to the local sets do not reach the component.
            return Component(null, HashSet(providedInterfaces), HashSet(dependencies), 0, 1, factory, publishedEvents)
        }

        @JvmStatic
        fun readBundle(parcel: Parcel, header: Int): Bundle? {
            val size = readSize(parcel, header)
            val start = parcel.dataPosition()
            // A zero size means null was written, and nothing is read.
            if (size == 0) return null
            val bundle = parcel.readBundle()
            // Moving to start + size skips whatever the bundle reader left unread, so the next
            // field is read from the right place.
            parcel.setDataPosition(start + size)
            return bundle
        }

        @JvmStatic
        fun ensureChannels(context: Context) {
            // Channels exist only from API 26, so older devices need nothing here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

            val manager = context.getSystemService(NotificationManager::class.java)
            val sessionChannel = NotificationChannel(
                LESSON_SESSION_CHANNEL_ID,
                "تنبيهات الحصة",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "إشعارات بداية الحصة والمؤقت وإنهاء الحصة"
                enableLights(true)
                lightColor = SESSION_ACCENT_COLOR
                enableVibration(true)
                setShowBadge(true)
            }

            // Creating a channel that already exists does not reset settings the user changed, so
            // this can run before every post.
            manager.createNotificationChannel(sessionChannel)
            ensureReminderChannel(context)
        }

        @JvmStatic
        fun ensureReminderChannel(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

            val manager = context.getSystemService(NotificationManager::class.java)
            val reminderChannel = NotificationChannel(
                LESSON_REMINDER_CHANNEL_ID,
                "تحديثات قبل الحصة",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "تذكيرات قبل الحصة ورسائل التجربة"
                enableLights(true)
                lightColor = NOTIFICATION_COLOR
                enableVibration(true)
                setShowBadge(true)
                // Lock screens show the private form of reminders.
                lockscreenVisibility = android.app.Notification.VISIBILITY_PRIVATE
            }

            manager.createNotificationChannel(reminderChannel)
        }

        @JvmStatic
        fun <T : Parcelable> readParcelable(parcel: Parcel, header: Int, creator: Parcelable.Creator<T>): T? {
            val size = readSize(parcel, header)
            val start = parcel.dataPosition()
            if (size == 0) return null
            // Each typed reader repeats one pattern: read the size, return null on 0, read the
            // value, then jump to start + size.
            val parcelable = creator.createFromParcel(parcel)
            parcel.setDataPosition(start + size)
            return parcelable
        }

        @JvmStatic
        fun readString(parcel: Parcel, header: Int): String? {
            val size = readSize(parcel, header)
            val start = parcel.dataPosition()
            if (size == 0) return null
            val value = parcel.readString()
            parcel.setDataPosition(start + size)
            return value
        }

        @JvmStatic
        fun <T> readTypedArray(parcel: Parcel, header: Int, creator: Parcelable.Creator<T>): Array<T>? {
            val size = readSize(parcel, header)
            val start = parcel.dataPosition()
            if (size == 0) return null
            val items = parcel.createTypedArray(creator)
            parcel.setDataPosition(start + size)
            return items
        }

        @JvmStatic
        suspend fun editStore(store: Store, transform: suspend (Any?) -> Any?): Any? {
            // Hands the transform to the store wrapped in a TransformBlock and returns whatever
            // the store's update returns.
            return store.update(TransformBlock(transform, null, 1))
        }

        @JvmStatic
        fun ensureAtEnd(parcel: Parcel, end: Int) {
            // Pairs with validateObjectHeader: after all fields are read, the position must equal
            // the end it returned.
            if (parcel.dataPosition() != end) {
                throw ParcelParseException("Overread allowed size end=$end", parcel)
            }
        }

        @JvmStatic
        fun formatTime12h(timestamp: Long): String {
            // A new formatter per call, because a SimpleDateFormat instance is not shared across
            // threads; the fixed zone gives Cairo time whatever the device's zone is.
            val formatter: DateFormat = SimpleDateFormat("h:mm a", Locale("ar", "EG"))
            formatter.timeZone = TimeZone.getTimeZone("Africa/Cairo")
            return formatter.format(Date(timestamp))
        }

        @JvmStatic
        fun createContextVersionComponent(name: String, extractor: VersionExtractor): Component? {
            // The extra-interface array is empty, so only LibraryVersion is provided and the loop
            // adds nothing.
            val extraInterfaces = arrayOf<Class<*>>()
            val providedInterfaces = HashSet<Qualified>()
            val dependencies = HashSet<Dependency>()
            val publishedEvents = HashSet<Class<*>>()
            providedInterfaces.add(Qualified.of(LibraryVersion::class.java))
            for (extraInterface in extraInterfaces) {
                Checks.checkNotNull(extraInterface, "Null interface")
                providedInterfaces.add(Qualified.of(extraInterface))
            }
            val contextDependency = Dependency.required(Context::class.java)
            // A component must not depend on a type it provides itself; only when Context is not
            // provided is the dependency added and the component returned.
            if (!providedInterfaces.contains(contextDependency.type)) {
                dependencies.add(contextDependency)
                val factory = LibraryVersionFactory(2, name, extractor)
                return Component(null, HashSet(providedInterfaces), HashSet(dependencies), 0, 1, factory, publishedEvents)
            }
            // Reached only when the provided set contains Context; the method then returns null.
            VersionExtractor.illegalArgument("Components are not allowed to depend on interfaces they themselves provide.")
            return null
        }

        /** Returns the boxed class for primitive types and the class itself otherwise. */
        @JvmStatic
        fun javaObjectType(kClass: KClass<*>): Class<*> {
            // Reads the underlying Java class; for example Int::class gives the primitive int,
            // which the when below maps to java.lang.Integer.
            val jClass = (kClass as ClassBasedDeclarationContainer).jClass
            if (jClass.isPrimitive) {
                when (jClass.name) {
                    "double" -> return java.lang.Double::class.java
                    "int" -> return java.lang.Integer::class.java
                    "byte" -> return java.lang.Byte::class.java
                    "char" -> return java.lang.Character::class.java
                    "long" -> return java.lang.Long::class.java
                    "void" -> return java.lang.Void::class.java
                    "boolean" -> return java.lang.Boolean::class.java
                    "float" -> return java.lang.Float::class.java
                    "short" -> return java.lang.Short::class.java
                }
            }
            return jClass
        }

        @JvmStatic
        fun newNotificationBuilder(context: Context, channelId: String): Notification.Builder {
            // The channel id is used only from API 26; older builders ignore channels.
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, channelId)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(context)
            }

            // Every notification gets the same small icon here, because a notification without one
            // cannot be posted.
            return builder.setSmallIcon(R.drawable.ic_notification)
        }

        @JvmStatic
        fun createOpenDashboardIntent(context: Context, session: LessonSession): PendingIntent {
            val dashboardUrl = "https://school.example/teacher/group-session" +
                    "?schedule_id=${session.scheduleId}" +
                    "&session_date=${session.sessionDate}"

            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and hands it this
            // intent instead of stacking a new one.
            val intent = Intent(context, MainActivity::class.java).apply {
                action = "OPEN_TEACHER_DASHBOARD"
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("url", dashboardUrl)
            }

            return PendingIntent.getActivity(
                context,
                (520_000 + (session.scheduleId % 400_000L).toInt()).coerceAtLeast(1),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        @JvmStatic
        fun buildSessionSubtitle(session: LessonSession): String {
            val pieces = mutableListOf<String>()

            // A blank grade or room is left out, so no empty part or doubled bullet appears. For
            // example, a blank grade with room 5 gives time range, student count, then the room
            // part.
            session.gradeLabel
                .takeIf { it.isNotBlank() }
                ?.let(pieces::add)

            pieces += "${formatTime12h(session.startAt)}–${formatTime12h(session.endAt)}"
            pieces += "${session.studentsCount} طالب"

            session.room
                .takeIf { it.isNotBlank() }
                ?.let { pieces += "قاعة $it" }

            return pieces.joinToString(" • ")
        }

        /** Capacity for a hash map that holds [expectedSize] entries without resizing. */
        @JvmStatic
        fun mapCapacity(expectedSize: Int): Int {
            // Negative input is returned unchanged, so the range check is left to the map
            // constructor.
            if (expectedSize < 0) return expectedSize
            if (expectedSize < 3) return expectedSize + 1
            // Divides by the default 0.75 load factor, e.g. 12 gives 12 / 0.75 + 1 = 17, so 12
            // entries fit without a resize.
            if (expectedSize < 1073741824) return (expectedSize / 0.75f + 1.0f).toInt()
            // From 2^30 up the division would overflow past Int range, so the maximum is returned.
            return Int.MAX_VALUE
        }

        @JvmStatic
        fun canPostNotifications(context: Context): Boolean {
            // POST_NOTIFICATIONS is a runtime permission only from API 33; below that this is
            // always true.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") ==
                    PackageManager.PERMISSION_GRANTED
        }

        @JvmStatic
        fun readBoolean(parcel: Parcel, header: Int): Boolean {
            checkFieldSize(parcel, header, 4)
            // Any non-zero int reads as true.
            return parcel.readInt() != 0
        }

        @JvmStatic
        fun readInt(parcel: Parcel, header: Int): Int {
            checkFieldSize(parcel, header, 4)
            return parcel.readInt()
        }

        /**
         * The field size sits in the high 16 bits of the header; when those bits are all set,
         * the size follows as a separate int.
         */
        @JvmStatic
        fun readSize(parcel: Parcel, header: Int): Int {
            if ((header and 0xffff.inv()) != -65536) {
                // Example: header 0x00080002 has high bits 0x0008, so the size is 8 with no
                // further read.
                return (header shr 16) and 0xffff
            }
            // The high bits are all set, so the real size is the next int in the parcel, and the
            // position moves past it.
            return parcel.readInt()
        }
    }
}
