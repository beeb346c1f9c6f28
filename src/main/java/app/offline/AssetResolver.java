/*
 * Keeps an on-device cache of lesson images for offline use. cacheLessonImages walks a lesson
 * JSON, turns the teacher avatar and each day item into a relative asset path through
 * resolveTeacherAvatar and resolveCardImagePath, and hands each path to downloadImage. Paths are
 * cleaned by normalizePath and then limited to fixed patterns, so only known asset names are
 * requested. downloadImage and getCachedImage share one files-dir subfolder and find entries
 * through cacheFileFor, whose name is a digest of the path, so the same path always maps to the
 * same file. A cached file counts only if it decodes as a bitmap.
 */
package app.offline;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import format.ByteFormatter;
import matching.MatcherResult;
import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import text.MatchGroupList;
import kotlin.text.StringsKt;

public abstract class AssetResolver {
    /**
     * Permits one path segment after the folder that starts with a letter or digit and holds only
     * letters, digits, underscore, dot or hyphen, so a slash or a leading dot such as ../x.png
     * cannot match.
     */
    public static final Regex teacherAvatarPattern =
            new Regex("^assets/img-teacher/[A-Za-z0-9][A-Za-z0-9_.-]*\\.(png|jpe?g|webp)$");

    /**
     * Builds the cache name by hashing the UTF-8 path with SHA-256, joining each byte through
     * ByteFormatter with no separator or truncation, and adding .image; any checked exception from
     * the digest is rethrown unchecked.
     */
    public static File cacheFileFor(File dir, String path) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = path.getBytes(Charsets.UTF_8);
            byte[] hash = digest.digest(bytes);
            String hex = ArraysKt.joinToString(hash, "", "", "", -1, "...", new ByteFormatter(1)).concat(".image");
            return new File(dir, hex);
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Invalid JSON makes the whole call a silent no-op. Downloads run one after another inside
     * this call, so it blocks for the network time of every image not already cached.
     */
    public static void cacheLessonImages(Context context, String lessonJson) {
        JSONObject lesson;
        try {
            lesson = new JSONObject(lessonJson);
        } catch (Exception e) {
            return;
        }
        JSONObject teacher = lesson.optJSONObject("teacher");
        // A missing teacher object falls back to an empty one, so avatar_path reads as blank and
        // the default avatar is still fetched.
        if (teacher == null) {
            teacher = new JSONObject();
        }
        downloadImage(context, resolveTeacherAvatar(teacher.optString("avatar_path")));
        JSONArray days = lesson.optJSONArray("days");
        if (days == null) {
            return;
        }
        int daysLength = days.length();
        // Entries in days or items that are not objects, and days without an items array, are
        // skipped instead of stopping the loop.
        for (int dayIndex = 0; dayIndex < daysLength; dayIndex++) {
            JSONObject day = days.optJSONObject(dayIndex);
            if (day != null) {
                JSONArray items = day.optJSONArray("items");
                if (items == null) {
                    continue;
                } else {
                    int itemsLength = items.length();
                    for (int itemIndex = 0; itemIndex < itemsLength; itemIndex++) {
                        JSONObject item = items.optJSONObject(itemIndex);
                        if (item != null) downloadImage(context, resolveCardImagePath(item));
                    }
                }
            }
        }
    }

    /**
     * Skips work when a decodable cached copy exists. Otherwise it fetches the path from the CDN,
     * writes it to a .part file beside the target and renames it into place, so the final name
     * never holds a half-written file. Every failure, network and I/O errors included, ends
     * quietly with the temp file removed and nothing cached.
     */
    public static void downloadImage(Context context, String imagePath) {
        if (getCachedImage(context, imagePath) != null) {
            return;
        }
        File cacheDir = new File(context.getFilesDir(), "offline_dashboard_images");
        cacheDir.mkdirs();
        File output = cacheFileFor(cacheDir, imagePath);
        File temp = new File(cacheDir, output.getName() + ".part");
        HttpURLConnection connection = null;
        try {
            URLConnection openConnection = new URL("https://cdn.example/" + imagePath).openConnection();
            connection = (HttpURLConnection) openConnection;
            connection.setConnectTimeout(7_000);
            connection.setReadTimeout(12_000);
            // Redirects are not followed, so a 3xx reply falls into the non-2xx return below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(true);
            connection.setRequestProperty("Accept", "image/avif,image/webp,image/png,image/jpeg");
            connection.setRequestProperty("User-Agent", "SchoolApp-Android-OfflineAssets");
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                return;
            }
            // A declared length over 4 MiB (4,194,304 bytes) is rejected early; an unknown length
            // reports -1 and passes, which is why the read loop also checks the running size.
            if (connection.getContentLength() > 4 * 1024 * 1024) {
                return;
            }
            byte[] bytes;
            try (InputStream inputStream = connection.getInputStream()) {
                byte[] buffer = new byte[16_384];
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                while (true) {
                    int count = inputStream.read(buffer);
                    if (count < 0) {
                        bytes = data.toByteArray();
                        break;
                    }
                    // Stops once the next chunk would push the total past 4 MiB, for example
                    // 4,190,000 bytes held plus a 16,384-byte chunk; try-with-resources still
                    // closes the stream.
                    if (data.size() + count > 4 * 1024 * 1024) {
                        return;
                    }
                    data.write(buffer, 0, count);
                }
            }
            // Only keep data that decodes as an image.
            if (bytes.length == 0 || BitmapFactory.decodeByteArray(bytes, 0, bytes.length) == null) {
                return;
            }
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(bytes);
            }
            // If the rename fails, the bytes are written straight to the target and the temp file
            // is dropped.
            if (!temp.renameTo(output)) {
                try (FileOutputStream out = new FileOutputStream(output)) {
                    out.write(bytes);
                }
                temp.delete();
            }
        } catch (Exception e) {
            temp.delete();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Also creates the cache folder as a side effect. An empty file is ignored, and a non-empty
     * one that does not decode is deleted so the next downloadImage fetches it again.
     */
    public static File getCachedImage(Context context, String imagePath) {
        File cacheDir = new File(context.getFilesDir(), "offline_dashboard_images");
        cacheDir.mkdirs();
        File cached = cacheFileFor(cacheDir, imagePath);
        if (cached.isFile() && cached.length() > 0L) {
            if (BitmapFactory.decodeFile(cached.getAbsolutePath()) != null) {
                return cached;
            }
            cached.delete();
        }
        return null;
    }

    /**
     * Only the default avatar, or a path under assets/img-teacher/ that also matches teacherAvatarPattern,
     * is kept. Anything else, including a blank path, becomes the default.
     */
    public static String resolveTeacherAvatar(String avatarPath) {
        String normalized = normalizePath(avatarPath);
        // For example " /assets/img-teacher/a1.png?v=3" normalizes to assets/img-teacher/a1.png
        // and is kept, while assets/img-teacher/sub/a.png fails the pattern and becomes the
        // default.
        if (!normalized.equals("assets/img/teacher.png")
                && (!normalized.startsWith("assets/img-teacher/") || !teacherAvatarPattern.matches(normalized))) {
            return "assets/img/teacher.png";
        }
        return normalized;
    }

    /**
     * Returns card_image_path when, once normalized, it names one of the fixed stage images;
     * otherwise builds a name from stage and grade. Stage preparatory or secondary is used as is,
     * and any other value, blank included, means primary.
     */
    public static String resolveCardImagePath(JSONObject item) {
        String configured = normalizePath(item.optString("card_image_path"));
        Pattern cardPattern = Pattern.compile("^assets/img/(primary|preparatory|secondary)([1-6])?\\.png$");
        if (cardPattern.matcher(configured).matches()) return configured;
        String stage = item.optString("stage");
        String stageImageName = "preparatory";
        if (!Intrinsics.areEqual(stage, "preparatory")) {
            stageImageName = "secondary";
            if (!Intrinsics.areEqual(stage, "secondary")) {
                stageImageName = "primary";
            }
        }
        String description = StringsKt.trim(item.optString("description")).toString();
        // When the description is not shown as the title and is blank or differs from
        // display_name, the image gets a number from the trailing digits of grade; otherwise the
        // plain stage image is used.
        if (!item.optBoolean("display_description_as_title")) {
            String displayName = StringsKt.trim(item.optString("display_name")).toString();
            if (description.length() == 0 || !description.equals(displayName)) {
                Pattern gradePattern = Pattern.compile("(\\d+)$");
                String grade = item.optString("grade");
                Matcher matcher = gradePattern.matcher(grade);
                MatcherResult match = matcher.find(0) ? new MatcherResult(matcher, grade) : null;
                String digits;
                if (match != null) {
                    if (match.groupValues == null) {
                        match.groupValues = new MatchGroupList(match);
                    }
                    // The pattern has one group, so the last group value is the trailing digit run
                    // itself.
                    digits = CollectionsKt.lastOrNull(match.groupValues);
                } else {
                    digits = null;
                }
                Integer imageNumber = null;
                if (digits != null) {
                    Integer parsed = StringsKt.toIntOrNull(digits);
                    if (parsed != null) {
                        int value = parsed.intValue();
                        // Primary accepts 1 to 6 and the other stages 1 to 3; anything else,
                        // digits too long for an int, or no trailing digits fall back to 1. For
                        // example stage secondary with grade G2 gives secondary2.png, while grade
                        // G5 gives secondary1.png.
                        if (stageImageName.equals("primary") ? 1 <= value && value < 7 : 1 <= value && value < 4) {
                            imageNumber = parsed;
                        }
                    }
                }
                return "assets/img/" + stageImageName + (imageNumber != null ? imageNumber.intValue() : 1) + ".png";
            }
        }
        // Reached when display_description_as_title is true, or when a non-empty description
        // equals display_name.
        return "assets/img/" + stageImageName + ".png";
    }

    /**
     * Trims, turns backslashes into slashes and strips the CDN prefix, whose length is the 20
     * passed to substring. For example \assets\img\a.png?v=2 becomes assets/img/a.png, and blank
     * input becomes an empty string.
     */
    public static String normalizePath(String value) {
        String path = StringsKt.trim(value).toString().replace('\\', '/');
        if (path.startsWith("https://cdn.example/")) {
            path = path.substring(20);
        }
        // Drop leading slashes, then anything from the query string on.
        int start = 0;
        while (start < path.length() && path.charAt(start) == '/') {
            start++;
        }
        String trimmed = path.substring(start);
        int queryIndex = trimmed.indexOf('?');
        if (queryIndex == -1) {
            return trimmed;
        }
        return trimmed.substring(0, queryIndex);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the inferred type lets the compiler accept the throw without a checked
        // declaration, and the RuntimeException return type lets callers write throw
        // rethrowUnchecked(th) as a statement.
        throw (T) thrown;
    }
}
