/*
 * Builds a scrolling, right-to-left screen that shows a teacher card, a weekly group schedule read
 * from a JSONObject, and a reminder panel, or an error card with a retry button in place of the
 * schedule. The constructor creates the faint logo backdrop and the scrollable `content` column
 * once. `renderSchedule` and `showError` each clear `content` and rebuild it from the small view
 * factories (`createTextView`, `createLabel`, `createCard`, `createColumn`, `createHeader`,
 * `roundedBackground`, `cardParams`, `topMarginParams`). Every size goes through `dp`, so the
 * factories depend on the view's resources being available. Clicks on the Wi-Fi badge, the retry
 * button and the reminder button go to one `ButtonClickListener` class, each with its own integer
 * code.
 */
package app.offline;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdavia.evdavia_webview.MainActivity;
import com.evdavia.evdavia_webview.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A FrameLayout that stacks a watermark image under a ScrollView; all rendered rows are children
 * of `content`, never of this view directly.
 */
public final class GroupScheduleView extends FrameLayout {
    /**
     * Shared palette: ink for main text, muted for secondary text and dates, teal and green for
     * accents and the offline badge.
     */
    public static final int colorInk = Color.rgb(23, 32, 51);
    public static final int colorMuted = Color.rgb(105, 119, 140);
    public static final int colorTeal = Color.rgb(35, 167, 131);
    public static final int colorGreen = Color.rgb(20, 119, 93);
    /**
     * The vertical column inside the ScrollView; both render methods empty it first, so only the
     * latest render stays on screen.
     */
    public final LinearLayout content;
    /**
     * Public callback slot with no default value; it stays null until the host sets it.
     */
    public kotlin.jvm.functions.Function0<kotlin.Unit> onRetry;

    public final kotlin.jvm.functions.Function0<kotlin.Unit> getOnRetry() {
        return this.onRetry;
    }

    public final void setOnRetry(kotlin.jvm.functions.Function0<kotlin.Unit> callback) {
        this.onRetry = callback;
    }

    /**
     * Second callback slot, also null until assigned through the setter or the field.
     */
    public kotlin.jvm.functions.Function0<kotlin.Unit> onReminderSettings;

    public final kotlin.jvm.functions.Function0<kotlin.Unit> getOnReminderSettings() {
        return this.onReminderSettings;
    }

    public final void setOnReminderSettings(kotlin.jvm.functions.Function0<kotlin.Unit> callback) {
        this.onReminderSettings = callback;
    }

    public GroupScheduleView(MainActivity activity) {
        super(activity);

        // Fill viewport lets a short column still stretch to the full screen height, and
        // overscroll effects appear only when the content is taller than the screen.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setClipToPadding(false);

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // The column is forced right-to-left so start margins and child order follow RTL text no
        // matter what the device locale is.
        linearLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Bottom padding (30dp) is larger than the top padding (20dp), which leaves room below the
        // last panel when scrolled to the end.
        linearLayout.setPadding(dp(10), dp(20), dp(10), dp(30));
        
        this.content = linearLayout;

        setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{Color.rgb(232, 243, 249), Color.rgb(251, 252, 255), Color.rgb(237, 248, 241)}
        ));
        // The root is also set to RTL so that the ScrollView and its children inherit the same
        // direction.
        setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(R.drawable.evdavia_logo);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // At 3.5% opacity the logo is only a faint watermark, and it is hidden from accessibility
        // services because it carries no information.
        imageView.setAlpha(0.035f);
        imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        
        LayoutParams logoParams = new FrameLayout.LayoutParams(dp(205), dp(205), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        logoParams.topMargin = dp(18);
        // The logo is added before the ScrollView, and a FrameLayout draws later children on top,
        // so the scrolling content covers the watermark.
        addView(imageView, logoParams);

        LayoutParams scrollParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollView.addView(this.content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scrollView, scrollParams);
    }

    /**
     * Base text factory: bold sans-serif, forced RTL direction and 1.14 line spacing; callers
     * adjust gravity, line limits and spacing afterwards.
     */
    public final TextView createTextView(String text, float fontSize, int color) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        // The size goes through setTextSize(float), which reads the value as scaled pixels, so
        // text follows the user's font-size setting.
        textView.setTextSize(fontSize);
        textView.setTextColor(color);
        textView.setLineSpacing(0f, 1.14f);
        textView.setTextDirection(View.TEXT_DIRECTION_RTL);
        textView.setIncludeFontPadding(true);
        textView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        return textView;
    }

    /**
     * Centered text capped at two lines and ending in an ellipsis; used for the corner labels of
     * schedule items.
     */
    public final TextView createLabel(String text, float fontSize, int color) {
        TextView textView = createTextView(text, fontSize, color);
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

    /**
     * Rounded rectangle with an optional 1dp border. The radius is cast to int before dp
     * conversion, so a value like 29.7f is treated as 29dp.
     */
    public final GradientDrawable roundedBackground(int color, float radius, Integer strokeColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(dp((int) radius));
        if (strokeColor != null) {
            gradientDrawable.setStroke(dp(1), strokeColor);
        }
        return gradientDrawable;
    }

    /**
     * White rounded card with a decorative peach circle placed partly outside its top-right
     * corner.
     */
    public final FrameLayout createCard() {
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setBackground(roundedBackground(Color.argb(248, 255, 255, 255), 29f, Color.argb(210, 255, 255, 255)));
        frameLayout.setElevation(dp(2));
        // Clipping to the outline trims the circle to the card's rounded shape, so only a curved
        // slice shows in the corner.
        frameLayout.setClipToOutline(true);

        View view = new View(frameLayout.getContext());
        // A 130dp corner radius on a 220dp square turns the square into a circle.
        view.setBackground(roundedBackground(Color.rgb(255, 241, 215), 130f, null));
        LayoutParams viewParams = new FrameLayout.LayoutParams(dp(220), dp(220), Gravity.TOP | Gravity.RIGHT);
        // Negative margins push the circle 100dp above and 82dp to the right of the card edge, so
        // most of it falls outside the card and is clipped.
        viewParams.topMargin = -dp(100);
        viewParams.rightMargin = -dp(82);
        frameLayout.addView(view, viewParams);

        return frameLayout;
    }

    /**
     * Padded vertical column that goes inside a card and holds the header and the day blocks.
     */
    public final LinearLayout createColumn() {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        linearLayout.setPadding(dp(18), dp(22), dp(18), dp(20));
        return linearLayout;
    }

    /**
     * Full-width, wrap-height params whose top margin is given in dp; topMarginParams(13) gives
     * 13dp of space above the child.
     */
    public final LinearLayout.LayoutParams topMarginParams(int topMargin) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = dp(topMargin);
        return layoutParams;
    }

    // Bits 2, 4, 8 and 16 of the mask zero the top, right, bottom and left margins.
    public static FrameLayout.LayoutParams cardParams(GroupScheduleView groupScheduleView, int gravity, int margin) {
        // Each call site zeroes the two margins on the sides opposite its gravity. Mask 24 (8|16)
        // with TOP|RIGHT gives top 10, right 15, bottom 0, left 0. Mask 18 with BOTTOM|RIGHT gives
        // right 15, bottom 9. Mask 12 with TOP|LEFT gives top 10, left 15. Mask 6 with BOTTOM|LEFT
        // gives bottom 9, left 15.
        int topMargin = (margin & 2) != 0 ? 0 : 10;
        int rightMargin = (margin & 4) != 0 ? 0 : 15;
        int bottomMargin = (margin & 8) != 0 ? 0 : 9;
        int sideMargin = (margin & 16) == 0 ? 15 : 0;
        
        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
        params.topMargin = groupScheduleView.dp(topMargin);
        params.rightMargin = groupScheduleView.dp(rightMargin);
        params.bottomMargin = groupScheduleView.dp(bottomMargin);
        params.leftMargin = groupScheduleView.dp(sideMargin);
        
        return params;
    }

    /**
     * Header row: a calendar icon centered in a 48dp rounded tile, then the title, which takes all
     * the remaining width.
     */
    public final LinearLayout createHeader(String text) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        FrameLayout frameLayout = new FrameLayout(linearLayout.getContext());
        frameLayout.setBackground(roundedBackground(Color.rgb(231, 248, 242), 15f, Color.rgb(190, 231, 218)));
        
        frameLayout.addView(new IconView(
                Objects.requireNonNull(frameLayout.getContext()),
                IconType.CALENDAR
        ), new FrameLayout.LayoutParams(dp(25), dp(25), Gravity.CENTER));
        
        linearLayout.addView(frameLayout, new LinearLayout.LayoutParams(dp(48), dp(48)));

        TextView textView = createTextView(text, 28f, colorInk);
        textView.setGravity(Gravity.CENTER);
        textView.setLineSpacing(0f, 1.12f);
        
        // Zero width with weight 1 makes the title fill whatever space the fixed 48dp tile leaves.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        textParams.setMarginStart(dp(9));
        linearLayout.addView(textView, textParams);

        return linearLayout;
    }

    /**
     * Appends one row to `content`: avatar, teacher name and a tappable offline badge. It does not
     * clear `content`, so callers must clear it first.
     */
    public final void addTeacherCard(String teacherName, JSONObject teacher) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        linearLayout.setPadding(dp(8), dp(3), dp(8), dp(3));

        AvatarView roundedImageView = new AvatarView(Objects.requireNonNull(getContext()));
        roundedImageView.setContentDescription("صورة المدرس ".concat(teacherName));

        Context context = roundedImageView.getContext();
        
        // The avatar is looked up in three steps: the teacher's own cached avatar, then the cached
        // default teacher image, then the bundled logo resource when neither file is cached.
        String avatarPath = teacher.optString("avatar_path");
        
        File imageFile = AssetResolver.getCachedImage(
                context, 
                AssetResolver.resolveTeacherAvatar(Objects.requireNonNull(avatarPath))
        );
        // A null file means the resolved path is not in the local cache, so the generic teacher
        // image is tried next.
        if (imageFile == null) {
            imageFile = AssetResolver.getCachedImage(context, "assets/img/teacher.png");
        }

        if (imageFile != null) {
            roundedImageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
        } else {
            roundedImageView.setImageResource(R.drawable.evdavia_logo);
            // CENTER_INSIDE keeps the bundled logo whole inside the avatar instead of stretching
            // it like a photo.
            roundedImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        linearLayout.addView(roundedImageView, new LinearLayout.LayoutParams(dp(58), dp(58)));

        TextView textView = createTextView(teacherName, 24f, colorInk);
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        textParams.setMarginStart(dp(7));
        textParams.setMarginEnd(dp(7));
        linearLayout.addView(textView, textParams);

        LinearLayout wifiOffLayout = new LinearLayout(getContext());
        wifiOffLayout.setOrientation(LinearLayout.VERTICAL);
        wifiOffLayout.setGravity(Gravity.CENTER);
        // Clickable and focusable, so the badge can be reached with the keyboard and by
        // accessibility services as well as by touch.
        wifiOffLayout.setClickable(true);
        wifiOffLayout.setFocusable(true);
        wifiOffLayout.setContentDescription("الواي فاي غير متصل. اضغط لإعادة المحاولة");
        wifiOffLayout.setPadding(dp(5), dp(5), dp(5), dp(4));
        wifiOffLayout.setBackground(roundedBackground(Color.argb(242, 255, 255, 255), 15f, colorTeal));
        wifiOffLayout.setElevation(dp(2));
        // Code 0 gives the offline badge its own branch in the shared listener, apart from the
        // retry button (1) and the reminder button (2).
        wifiOffLayout.setOnClickListener(new ButtonClickListener(this, 0));

        wifiOffLayout.addView(
                new IconView(
                        Objects.requireNonNull(getContext()),
                        IconType.WIFI_OFF
                ),
                new LinearLayout.LayoutParams(dp(25), dp(22))
        );

        TextView wifiTextView = createTextView("غير متصل", 9.5f, colorGreen);
        wifiTextView.setGravity(Gravity.CENTER);
        wifiTextView.setMaxLines(1);
        
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        textViewParams.topMargin = dp(1);
        wifiOffLayout.addView(wifiTextView, textViewParams);

        // The badge has a fixed size of 70 by 56dp, so the name text between the avatar and the
        // badge is the only part whose width changes.
        linearLayout.addView(wifiOffLayout, new LinearLayout.LayoutParams(dp(70), dp(56)));
        content.addView(linearLayout, topMarginParams(0));
    }

    /**
     * Replaces `content` with the teacher row, a card listing each day and its groups, and a
     * reminder panel whose text depends on the two alarm flags.
     */
    public final void renderSchedule(JSONObject schedule, boolean hasBeforeAlarm, boolean hasStartAlarm) {
        content.removeAllViews();

        JSONObject optJSONObject = schedule.optJSONObject("teacher");
        if (optJSONObject == null) {
            // A missing or non-object "teacher" becomes an empty object, so the name and avatar
            // lookups below fall back to their defaults.
            optJSONObject = new JSONObject();
        }
        
        String optString = optJSONObject.optString("name", "مدرس دار المثال");
        // A present but blank name, such as "   ", also gets the default, because optString only
        // falls back when the key is missing.
        if (kotlin.text.StringsKt.isBlank(optString)) {
            optString = "مدرس دار المثال";
        }
        
        addTeacherCard(optString, optJSONObject);

        FrameLayout createCard = createCard();
        LinearLayout createLinearLayout = createColumn();
        
        String headerTitle = optString.concat(" جدول مجموعاتك الأسبوعي");
        createLinearLayout.addView(createHeader(headerTitle), topMarginParams(0));
        
        JSONArray daysArray = schedule.optJSONArray("days");
        if (daysArray == null) {
            // Without a "days" array the card shows only its header.
            daysArray = new JSONArray();
        }
        
        int dayCount = daysArray.length();
        for (int i = 0; i < dayCount; i++) {
            JSONObject dayObj = daysArray.optJSONObject(i);
            // Entries that are not JSON objects are skipped without leaving a gap in the layout.
            if (dayObj != null) {
                LinearLayout dayContainer = new LinearLayout(getContext());
                dayContainer.setOrientation(LinearLayout.VERTICAL);
                dayContainer.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                dayContainer.setPadding(dp(10), dp(10), dp(10), dp(11));
                
                // Today's block gets a pale teal fill and a teal border; the other days get white
                // with a grey border.
                if (dayObj.optBoolean("is_today")) {
                    dayContainer.setBackground(roundedBackground(Color.rgb(244, 251, 249), 23f, Color.rgb(167, 218, 202)));
                } else {
                    dayContainer.setBackground(roundedBackground(Color.rgb(255, 255, 255), 23f, Color.rgb(220, 230, 237)));
                }
                
                dayContainer.setElevation(dp(1));

                JSONArray itemsArray = dayObj.optJSONArray("items");
                // A missing "items" array counts as an empty day and shows the empty-day message
                // below.
                if (itemsArray == null) {
                    itemsArray = new JSONArray();
                }

                LinearLayout headerLayout = new LinearLayout(getContext());
                headerLayout.setOrientation(LinearLayout.HORIZONTAL);
                headerLayout.setGravity(Gravity.CENTER_VERTICAL);
                headerLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

                LinearLayout dateLayout = new LinearLayout(getContext());
                dateLayout.setOrientation(LinearLayout.HORIZONTAL);
                dateLayout.setGravity(Gravity.CENTER_VERTICAL);
                dateLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

                dateLayout.addView(
                        new IconView(Objects.requireNonNull(getContext()), IconType.CLOCK),
                        new LinearLayout.LayoutParams(dp(22), dp(22))
                );

                String dayLabel = dayObj.optString("label", "");
                
                String dateStr = dayObj.optString("date");
                // When the date splits into exactly three parts, the third and second parts are
                // joined with a slash. Each part is turned into an integer when it can be, which
                // drops leading zeros ("05" becomes 5); a part that cannot be parsed is kept as
                // text. Any other number of parts leaves the raw date string unchanged.
                List<String> dateParts = kotlin.text.StringsKt.split(Objects.requireNonNull(dateStr), new char[]{}, false, 0);
                if (dateParts.size() == 3) {
                    Object year = kotlin.text.StringsKt.toIntOrNull(dateParts.get(2));
                    if (year == null) {
                        year = dateParts.get(2);
                    }
                    
                    Object month = kotlin.text.StringsKt.toIntOrNull(dateParts.get(1));
                    if (month == null) {
                        month = dateParts.get(1);
                    }
                    
                    dateStr = year + "/" + month;
                }

                String combinedStr = dayLabel + "  " + dateStr;
                SpannableString spannableString = new SpannableString(combinedStr);

                // The date is always the tail of the combined string. With a 6-character label and
                // a 4-character date, the combined length is 12, so the smaller muted span covers
                // characters 8 to 12.
                int dateStartIndex = combinedStr.length() - dateStr.length();
                spannableString.setSpan(
                        new RelativeSizeSpan(0.62f),
                        dateStartIndex,
                        combinedStr.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                spannableString.setSpan(
                        new ForegroundColorSpan(colorMuted),
                        dateStartIndex,
                        combinedStr.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                // Bold is applied over the whole string; the date keeps its bold weight but is
                // shown at 62% size in the muted color.
                spannableString.setSpan(
                        new StyleSpan(Typeface.BOLD),
                        0,
                        combinedStr.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                TextView dateTextView = createTextView("", 24f, colorInk);
                dateTextView.setText(spannableString);
                dateTextView.setGravity(Gravity.CENTER_VERTICAL);
                
                LinearLayout.LayoutParams dateTextParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                dateTextParams.setMarginStart(dp(7));
                dateLayout.addView(dateTextView, dateTextParams);

                headerLayout.addView(dateLayout, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

                // Today's badge text is empty; other days show their item count, counting every
                // item entry, including ones skipped later because they are not objects.
                String badgeText = dayObj.optBoolean("is_today") ? "" : (itemsArray.length() + " مجموعة");

                TextView badgeTextView = createTextView(badgeText, 13f, colorGreen);
                badgeTextView.setGravity(Gravity.CENTER);
                badgeTextView.setPadding(dp(10), dp(5), dp(10), dp(5));
                badgeTextView.setBackground(roundedBackground(Color.rgb(231, 248, 242), 30f, null));
                
                headerLayout.addView(badgeTextView);

                dayContainer.addView(headerLayout, topMarginParams(0));

                View view = new View(getContext());
                view.setBackgroundColor(Color.rgb(229, 236, 241));
                
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(1));
                viewParams.topMargin = dp(10);
                viewParams.bottomMargin = dp(8);
                dayContainer.addView(view, viewParams);

                // An empty day shows a single centered message instead of item cards.
                if (itemsArray.length() == 0) {
                    TextView emptyTextView = createTextView("لا توجد مجموعات في هذا اليوم", 14f, colorMuted);
                    emptyTextView.setGravity(Gravity.CENTER);
                    emptyTextView.setPadding(0, dp(12), 0, dp(9));
                    dayContainer.addView(emptyTextView, topMarginParams(0));
                } else {
                    int itemCount = itemsArray.length();
                    for (int j = 0; j < itemCount; j++) {
                        JSONObject itemObj = itemsArray.optJSONObject(j);
                        if (itemObj != null) {
                            String status = itemObj.optString("status", "scheduled");
                            // "completed" and "holiday" both grey the card: muted accent color,
                            // faded image and a status pill at the bottom. A missing status counts
                            // as "scheduled".
                            boolean isCompletedOrHoliday = kotlin.jvm.internal.Intrinsics.areEqual(status, "completed") || kotlin.jvm.internal.Intrinsics.areEqual(status, "holiday");
                            
                            String stage = itemObj.optString("stage");
                            int accentColor;
                            // The accent color follows the stage: one color for "preparatory", one
                            // for "secondary" and a third for any other or missing stage.
                            if (kotlin.jvm.internal.Intrinsics.areEqual(stage, "preparatory")) {
                                accentColor = Color.rgb(25, 66, 119);
                            } else if (kotlin.jvm.internal.Intrinsics.areEqual(stage, "secondary")) {
                                accentColor = Color.rgb(58, 38, 117);
                            } else {
                                accentColor = Color.rgb(107, 62, 2);
                            }
                            
                            if (isCompletedOrHoliday) {
                                accentColor = Color.rgb(92, 100, 110);
                            }

                            String descriptionStr = itemObj.optString("description");
                            descriptionStr = kotlin.text.StringsKt.trim(Objects.requireNonNull(descriptionStr)).toString();

                            boolean useDescriptionAsTitle;
                            // The description is used as a centered title when the item asks for
                            // it, or when a non-empty description equals the trimmed display name;
                            // an empty description never qualifies unless the flag is set.
                            if (itemObj.optBoolean("display_description_as_title")) {
                                useDescriptionAsTitle = true;
                            } else if (descriptionStr.length() > 0) {
                                String displayName = itemObj.optString("display_name");
                                displayName = kotlin.text.StringsKt.trim(Objects.requireNonNull(displayName)).toString();
                                useDescriptionAsTitle = descriptionStr.equals(displayName);
                            } else {
                                useDescriptionAsTitle = false;
                            }

                            String titleStr;
                            if (useDescriptionAsTitle) {
                                // With the flag set but an empty description, the display name is
                                // used as the title.
                                titleStr = descriptionStr.length() > 0 ? descriptionStr : itemObj.optString("display_name", "");
                            } else {
                                Pattern pattern = Pattern.compile("");
                                String groupName = itemObj.optString("group_name");
                                
                                Matcher matcher = pattern.matcher(Objects.requireNonNull(groupName));
                                if (matcher.find(0)) {
                                    titleStr = matcher.group();
                                } else {
                                    titleStr = itemObj.optString("display_name", "");
                                }
                            }

                            FrameLayout itemLayout = new FrameLayout(getContext());
                            itemLayout.setClipChildren(false);
                            
                            ImageView imageView = new ImageView(itemLayout.getContext());
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            // Finished or holiday items show their artwork at 48% opacity.
                            imageView.setAlpha(isCompletedOrHoliday ? 0.48f : 1.0f);

                            Context context = imageView.getContext();
                            
                            String cardImagePath = itemObj.optString("card_image_path");
                            String normalizedPath = AssetResolver.normalizePath(Objects.requireNonNull(cardImagePath));
                            
                            // Only the stage artwork paths are accepted:
                            // "assets/img/secondary3.png" matches, while
                            // "assets/img/secondary7.png" or any other folder does not. A rejected
                            // path is then rebuilt from the item itself.
                            Pattern cardPattern = Pattern.compile("^assets/img/(primary|preparatory|secondary)([1-6])?\\.png$");
                            Matcher cardMatcher = cardPattern.matcher(normalizedPath);
                            if (!cardMatcher.matches()) {
                                normalizedPath = null;
                            }
                             if (normalizedPath == null) {
                                normalizedPath = AssetResolver.resolveCardImagePath(itemObj);
                            }

                            // If the image is not in the local cache, a pale rounded box with an
                            // amber border takes the place of the artwork.
                            File cardImageFile = AssetResolver.getCachedImage(context, normalizedPath);
                            if (cardImageFile != null) {
                                imageView.setImageBitmap(BitmapFactory.decodeFile(cardImageFile.getAbsolutePath()));
                            } else {
                                imageView.setBackground(roundedBackground(Color.rgb(255, 249, 236), 16f, Color.rgb(239, 186, 65)));
                            }

                            itemLayout.addView(imageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                            // Centered-title layout: the title can use up to three lines across
                            // the middle of the card, and a group label goes in the top-right
                            // corner only if a match is found.
                            if (useDescriptionAsTitle) {
                                TextView centeredTextView = createTextView(Objects.requireNonNull(titleStr), 16f, accentColor);
                                centeredTextView.setGravity(Gravity.CENTER);
                                centeredTextView.setMaxLines(3);
                                centeredTextView.setEllipsize(TextUtils.TruncateAt.END);
                                
                                FrameLayout.LayoutParams centeredParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                                centeredParams.leftMargin = dp(18);
                                centeredParams.rightMargin = dp(18);
                                itemLayout.addView(centeredTextView, centeredParams);

                                String groupNameStr = itemObj.optString("group_name");
                                groupNameStr = Objects.requireNonNull(groupNameStr);
                                Pattern pattern2 = Pattern.compile("");
                                
                                Matcher matcher2 = pattern2.matcher(groupNameStr);
                                String groupNameMatch = null;
                                if (matcher2.find(0)) {
                                    groupNameMatch = matcher2.group();
                                }

                                if (groupNameMatch != null) {
                                    TextView groupTextView = createLabel(groupNameMatch, 16f, accentColor);
                                    itemLayout.addView(groupTextView, cardParams(this, Gravity.TOP | Gravity.RIGHT, 24));
                                }
                            } else {
                                // Standard layout: the title sits top-right, and the description,
                                // if there is one, sits bottom-right.
                                TextView titleLabel = createLabel(Objects.requireNonNull(titleStr), 17f, accentColor);
                                itemLayout.addView(titleLabel, cardParams(this, Gravity.TOP | Gravity.RIGHT, 24));

                                if (descriptionStr.length() > 0) {
                                    TextView descLabel = createLabel(descriptionStr, 15f, accentColor);
                                    itemLayout.addView(descLabel, cardParams(this, Gravity.BOTTOM | Gravity.RIGHT, 18));
                                }
                            }

                               String startsAt = itemObj.optString("starts_at");
                              startsAt = Objects.requireNonNull(startsAt);

                            List<String> timeParts = kotlin.text.StringsKt.split(startsAt, new char[]{}, false, 0);
                            
                            // The time is rewritten only when the first part parses as an integer
                            // hour; otherwise the raw "starts_at" text is shown unchanged.
                            String hourStr = timeParts.isEmpty() ? null : timeParts.get(0);
                            if (hourStr != null) {
                                Integer hourVal = kotlin.text.StringsKt.toIntOrNull(hourStr);
                                if (hourVal != null) {
                                    int hour = hourVal;
                                    
                                    String lastPart = timeParts.size() > 1 ? timeParts.get(1) : null;
                                    String minStr;
                                    
                                    if (lastPart != null) {
                                        CharSequence paddedMin;
                                        // Minutes shorter than two characters get leading zeros:
                                        // "5" becomes "05" and "" becomes "00". Longer values are
                                        // kept whole. A missing second part also gives "00".
                                        if (2 <= lastPart.length()) {
                                            paddedMin = lastPart.subSequence(0, lastPart.length());
                                        } else {
                                            StringBuilder sb = new StringBuilder(2);
                                            int padCount = 2 - lastPart.length();
                                            if (1 <= padCount) {
                                                int k = 1;
                                                while (true) {
                                                    sb.append('0');
                                                    if (k == padCount) {
                                                        break;
                                                    }
                                                    k++;
                                                }
                                            }
                                            sb.append(lastPart);
                                            paddedMin = sb;
                                        }
                                        minStr = paddedMin.toString();
                                        minStr = minStr != null ? minStr : "00";
                                    } else {
                                        minStr = "00";
                                    }

                                    // Converts to a 12-hour clock: hour 0 shows as 12, 13 shows as
                                    // 1, and 12 stays 12. For example, "13:5" becomes "1:05"
                                    // followed by a space and the suffix.
                                    int displayHour = (hour == 0) ? 12 : (hour > 12) ? hour - 12 : hour;
                                    String ampm = hour < 12 ? "" : "";
                                    
                                    startsAt = displayHour + ":" + minStr + " " + ampm;
                                }
                            }

                            TextView timeLabel = createLabel(startsAt, 17f, accentColor);
                            itemLayout.addView(timeLabel, cardParams(this, Gravity.TOP | Gravity.LEFT, 12));

                              // A missing or non-numeric "students_count" is shown as 0.
                              String studentsCount = itemObj.optInt("students_count", 0) + "";
                            
                            TextView studentsLabel = createLabel(studentsCount, 15f, accentColor);
                            itemLayout.addView(studentsLabel, cardParams(this, Gravity.BOTTOM | Gravity.LEFT, 6));

                            if (isCompletedOrHoliday) {
                                String overlayText = kotlin.jvm.internal.Intrinsics.areEqual(status, "holiday") ? "الحصة إجازة" : "الحصة انتهت";
                                int overlayColor = kotlin.jvm.internal.Intrinsics.areEqual(status, "holiday") ? Color.argb(240, 38, 117, 94) : Color.argb(240, 89, 99, 110);

                                // -1 is the color int for opaque white, used for the pill text.
                                TextView overlayLabel = createTextView(overlayText, 13f, -1);
                                overlayLabel.setGravity(Gravity.CENTER);
                                overlayLabel.setPadding(dp(12), dp(5), dp(12), dp(5));
                                overlayLabel.setBackground(roundedBackground(overlayColor, 30f, null));
                                overlayLabel.setElevation(dp(2));

                                FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                                overlayParams.bottomMargin = dp(7);
                                itemLayout.addView(overlayLabel, overlayParams);
                            }

                            // Each item card has a fixed height of 114dp, with 8dp of space
                            // between cards; the first card has no top margin because the divider
                            // already sets the gap.
                            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(114));
                            itemParams.topMargin = dp((j == 0) ? 0 : 8);
                            itemParams.bottomMargin = dp(0);
                            dayContainer.addView(itemLayout, itemParams);
                        }
                    }
                }

                // Each day block sits 13dp below the previous block, or below the header for the
                // first day.
                createLinearLayout.addView(dayContainer, topMarginParams(13));
            }
        }

        createCard.addView(createLinearLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        content.addView(createCard, topMarginParams(20));

        ArrayList<String> remindersList = new ArrayList<>();
        // Each enabled alarm adds one phrase; with neither enabled, the panel invites the user to
        // pick a time instead.
        if (hasBeforeAlarm) {
            remindersList.add("قبل الموعد بـ15 دقيقة");
        }
        if (hasStartAlarm) {
            remindersList.add("عند بدء المجموعة");
        }

        String reminderText;
        if (remindersList.isEmpty()) {
            reminderText = "التنبيهات غير مفعلة — اضغط لاختيار الموعد";
        } else {
            // A limit of -1 means joinToString applies no truncation, so every enabled reminder
            // phrase is included.
            reminderText = "".concat(kotlin.collections.CollectionsKt.joinToString(remindersList, "", "", "", -1, "...", null));
        }

        LinearLayout reminderLayout = new LinearLayout(getContext());
        reminderLayout.setOrientation(LinearLayout.VERTICAL);
        reminderLayout.setGravity(Gravity.CENTER);
        reminderLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        reminderLayout.setPadding(dp(13), dp(13), dp(13), dp(13));
        reminderLayout.setBackground(roundedBackground(Color.rgb(234, 247, 253), 20f, Color.rgb(174, 216, 232)));

        Button settingsButton = new Button(getContext());
        settingsButton.setText("🔔  جرس مواعيد المجموعات");
        settingsButton.setTextSize(16f);
        settingsButton.setTextColor(Color.WHITE);
        settingsButton.setTypeface(Typeface.DEFAULT_BOLD);
        settingsButton.setAllCaps(false);
        settingsButton.setMinHeight(dp(50));
        settingsButton.setBackground(roundedBackground(Color.rgb(28, 82, 159), 16f, null));
        // Code 2 marks the reminder-settings button for the shared click listener.
        settingsButton.setOnClickListener(new ButtonClickListener(this, 2));
        reminderLayout.addView(settingsButton, topMarginParams(0));

        TextView reminderTextView = createTextView(reminderText, 12f, colorMuted);
        reminderTextView.setGravity(Gravity.CENTER);
        reminderLayout.addView(reminderTextView, topMarginParams(8));

        content.addView(reminderLayout, topMarginParams(15));
    }
    
    /**
     * Replaces `content` with the default teacher row and a card that explains the schedule must
     * be saved online once before it can be shown offline, plus a retry button.
     */
    public final void showError() {
        content.removeAllViews();
        
        // An empty teacher object has no avatar path, so the avatar falls back to the cached
        // default image or the bundled logo.
        addTeacherCard("مدرس دار المثال", new JSONObject());

        FrameLayout createCard = createCard();
        LinearLayout createLinearLayout = createColumn();
        
        createLinearLayout.addView(createHeader("تعذر فتح جدول المجموعات"), topMarginParams(0));
        
        TextView errorTextView = createTextView(
                "اتصل بالإنترنت مرة واحدة لحفظ جدولك وصور المجموعات على الهاتف، وبعدها سيظهر هنا دون إنترنت.",
                16f,
                colorMuted
        );
        errorTextView.setGravity(Gravity.CENTER);
        createLinearLayout.addView(errorTextView, topMarginParams(22));

        Button retryButton = new Button(getContext());
        retryButton.setText("إعادة الاتصال بدار المثال");
        retryButton.setTextSize(15f);
        retryButton.setTextColor(Color.WHITE);
        retryButton.setTypeface(Typeface.DEFAULT_BOLD);
        retryButton.setAllCaps(false);
        retryButton.setMinHeight(dp(48));
        retryButton.setBackground(roundedBackground(colorTeal, 16f, null));
        // Code 1 marks the retry button for the shared click listener.
        retryButton.setOnClickListener(new ButtonClickListener(this, 1));
        createLinearLayout.addView(retryButton, topMarginParams(20));

        createCard.addView(createLinearLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        content.addView(createCard, topMarginParams(20));
    }

    /**
     * Converts density-independent pixels to pixels and rounds to the nearest pixel: at density
     * 2.75, dp(10) gives 27.5 + 0.5 = 28.
     */
    public final int dp(int dps) {
        return (int) (dps * getResources().getDisplayMetrics().density + 0.5f);
    }
}
