/*
 * Maps bracketed text tokens and a set of Unicode emoji characters to drawable resources, and uses
 * that table to render and edit text. One shared regex finds candidate tokens: applyEmotionSpans
 * puts an image span over each candidate that has a drawable and leaves unknown ones as plain
 * text, while deleteTrailingEmoji uses the same regex to remove a whole trailing token at once
 * rather than one character. Emotion instances are value pairs of token text and drawable id,
 * built from the table by getEmotions for callers that list them. All shared state is static and
 * is set during class initialisation.
 */
package com.selletra.video.emotion;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;

import com.selletra.videoking.R;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.library.util.AndroidUtilsKt.dipToPxRounded;
import static com.library.util.AndroidUtilsKt.logDebug;
import static com.library.util.ResourceUtilKt.getDrawable;

/**
 * Value type pairing a token string with its drawable resource id; equality and hashing use both
 * fields.
 */
public final class Emotion {

    /**
     * Must stay declared before emotionMap: static fields initialise in textual order, and the
     * map's initialiser calls companion.codePointToString, which would throw NullPointerException
     * if companion were still null.
     */
    public static final EmotionCompanion companion = new EmotionCompanion(null);
    /**
     * Matches either a bracketed run of CJK ideographs or word characters, such as [OK], or one
     * character from certain symbol and emoji ranges, where the supplementary ranges are written
     * as surrogate pairs so a match can be two chars long; a bracketed match need not be a key in
     * emotionMap.
     */
    private static final Pattern emojiPattern = Pattern.compile("\\[([\\u4e00-\\u9fa5\\w])+\\]|[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]");
    /**
     * Keys are either bracketed tokens or emoji strings built from code points; mapOf keeps
     * insertion order, so getEmotions returns entries in the order written here.
     */
    private static final Map<String, Integer> emotionMap = MapsKt.mapOf(
            TuplesKt.to("[微笑]", R.drawable.expression_1),
            TuplesKt.to("[撇嘴]", R.drawable.expression_2),
            TuplesKt.to("[色]", R.drawable.expression_3),
            TuplesKt.to("[发呆]", R.drawable.expression_4),
            TuplesKt.to("[得意]", R.drawable.expression_5),
            TuplesKt.to("[流泪]", R.drawable.expression_6),
            TuplesKt.to("[害羞]", R.drawable.expression_7),
            TuplesKt.to("[闭嘴]", R.drawable.expression_8),
            TuplesKt.to("[睡]", R.drawable.expression_9),
            TuplesKt.to("[大哭]", R.drawable.expression_10),
            TuplesKt.to("[尴尬]", R.drawable.expression_11),
            TuplesKt.to("[发怒]", R.drawable.expression_12),
            TuplesKt.to("[调皮]", R.drawable.expression_13),
            TuplesKt.to("[呲牙]", R.drawable.expression_14),
            TuplesKt.to("[惊讶]", R.drawable.expression_15),
            TuplesKt.to("[难过]", R.drawable.expression_16),
            TuplesKt.to("[囧]", R.drawable.expression_18),
            TuplesKt.to("[抓狂]", R.drawable.expression_19),
            TuplesKt.to("[吐]", R.drawable.expression_20),
            TuplesKt.to("[偷笑]", R.drawable.expression_21),
            TuplesKt.to("[愉快]", R.drawable.expression_22),
            TuplesKt.to("[白眼]", R.drawable.expression_23),
            TuplesKt.to("[傲慢]", R.drawable.expression_24),
            TuplesKt.to("[困]", R.drawable.expression_26),
            TuplesKt.to("[惊恐]", R.drawable.expression_27),
            TuplesKt.to("[流汗]", R.drawable.expression_28),
            TuplesKt.to("[憨笑]", R.drawable.expression_29),
            TuplesKt.to("[悠闲]", R.drawable.expression_30),
            TuplesKt.to("[奋斗]", R.drawable.expression_31),
            TuplesKt.to("[咒骂]", R.drawable.expression_32),
            TuplesKt.to("[疑问]", R.drawable.expression_33),
            TuplesKt.to("[嘘]", R.drawable.expression_34),
            TuplesKt.to("[晕]", R.drawable.expression_35),
            TuplesKt.to("[衰]", R.drawable.expression_37),
            TuplesKt.to("[骷髅]", R.drawable.expression_38),
            TuplesKt.to("[敲打]", R.drawable.expression_39),
            TuplesKt.to("[再见]", R.drawable.expression_40),
            TuplesKt.to("[擦汗]", R.drawable.expression_41),
            TuplesKt.to("[抠鼻]", R.drawable.expression_42),
            TuplesKt.to("[鼓掌]", R.drawable.expression_43),
            TuplesKt.to("[坏笑]", R.drawable.expression_45),
            TuplesKt.to("[左哼哼]", R.drawable.expression_46),
            TuplesKt.to("[右哼哼]", R.drawable.expression_47),
            TuplesKt.to("[哈欠]", R.drawable.expression_48),
            TuplesKt.to("[鄙视]", R.drawable.expression_49),
            TuplesKt.to("[委屈]", R.drawable.expression_50),
            TuplesKt.to("[快哭了]", R.drawable.expression_51),
            TuplesKt.to("[阴险]", R.drawable.expression_52),
            TuplesKt.to("[亲亲]", R.drawable.expression_53),
            TuplesKt.to("[可怜]", R.drawable.expression_55),
            TuplesKt.to("[菜刀]", R.drawable.expression_56),
            TuplesKt.to("[西瓜]", R.drawable.expression_57),
            TuplesKt.to("[啤酒]", R.drawable.expression_58),
            TuplesKt.to("[咖啡]", R.drawable.expression_61),
            TuplesKt.to("[猪头]", R.drawable.expression_63),
            TuplesKt.to("[玫瑰]", R.drawable.expression_64),
            TuplesKt.to("[凋谢]", R.drawable.expression_65),
            TuplesKt.to("[嘴唇]", R.drawable.expression_66),
            TuplesKt.to("[爱心]", R.drawable.expression_67),
            TuplesKt.to("[心碎]", R.drawable.expression_68),
            TuplesKt.to("[蛋糕]", R.drawable.expression_69),
            TuplesKt.to("[炸弹]", R.drawable.expression_71),
            TuplesKt.to("[便便]", R.drawable.expression_75),
            TuplesKt.to("[月亮]", R.drawable.expression_76),
            TuplesKt.to("[太阳]", R.drawable.expression_77),
            TuplesKt.to("[拥抱]", R.drawable.expression_79),
            TuplesKt.to("[强]", R.drawable.expression_80),
            TuplesKt.to("[弱]", R.drawable.expression_81),
            TuplesKt.to("[握手]", R.drawable.expression_82),
            TuplesKt.to("[胜利]", R.drawable.expression_83),
            TuplesKt.to("[抱拳]", R.drawable.expression_84),
            TuplesKt.to("[勾引]", R.drawable.expression_85),
            TuplesKt.to("[拳头]", R.drawable.expression_86),
            TuplesKt.to("[OK]", R.drawable.expression_90),
            TuplesKt.to("[跳跳]", R.drawable.expression_93),
            TuplesKt.to("[发抖]", R.drawable.expression_94),
            TuplesKt.to("[怄火]", R.drawable.expression_95),
            TuplesKt.to("[转圈]", R.drawable.expression_96),
            TuplesKt.to(companion.codePointToString(128516), R.drawable.expression_97),
            TuplesKt.to(companion.codePointToString(128567), R.drawable.expression_98),
            TuplesKt.to(companion.codePointToString(128514), R.drawable.expression_99),
            TuplesKt.to(companion.codePointToString(128541), R.drawable.expression_101),
            TuplesKt.to(companion.codePointToString(128563), R.drawable.expression_102),
            TuplesKt.to(companion.codePointToString(128561), R.drawable.expression_103),
            TuplesKt.to(companion.codePointToString(128532), R.drawable.expression_104),
            TuplesKt.to(companion.codePointToString(128530), R.drawable.expression_105),
            TuplesKt.to("[嘿哈]", R.drawable.expression_107),
            TuplesKt.to("[捂脸]", R.drawable.expression_108),
            TuplesKt.to("[奸笑]", R.drawable.expression_106),
            TuplesKt.to("[机智]", R.drawable.expression_109),
            TuplesKt.to("[皱眉]", R.drawable.expression_119),
            TuplesKt.to("[耶]", R.drawable.expression_113),
            TuplesKt.to(companion.codePointToString(128123), R.drawable.expression_114),
            TuplesKt.to(companion.codePointToString(128591), R.drawable.expression_115),
            TuplesKt.to(companion.codePointToString(128170), R.drawable.expression_116),
            TuplesKt.to(companion.codePointToString(127881), R.drawable.expression_117),
            TuplesKt.to(companion.codePointToString(127873), R.drawable.expression_118),
            TuplesKt.to("[红包]", R.drawable.expression_111));

    /**
     * Returns the shared table itself rather than a copy.
     */
    public static final Map getEmotionMap() {
        return emotionMap;
    }

    public static final Pattern getEmojiPattern() {
        return emojiPattern;
    }

    /**
     * Renders text with images sized 20dp; mask 4 makes the defaults helper ignore the 0 size
     * passed here.
     */
    public static final Spannable toSpannable(CharSequence text, int spanAlignment) {
        return EmotionCompanion.applyEmotionSpansWithDefaults(companion, text, spanAlignment, 0, 4, null);
    }

    private final int drawableRes;
    private final String text;

    /**
     * Null text is rejected with an exception before any field is set.
     */
    public Emotion(String text, int drawableRes) {
        Intrinsics.checkNotNullParameter(text, "text");
        this.text = text;
        this.drawableRes = drawableRes;
    }

    public final int getDrawableRes() {
        return this.drawableRes;
    }

    public final String getText() {
        return this.text;
    }

    /**
     * Equal when both token text and drawable id match; the same instance is equal to itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Emotion) {
                Emotion emotion = (Emotion) obj;
                if (Intrinsics.areEqual(this.text, emotion.text) && this.drawableRes == emotion.drawableRes) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Computes 31 * text hash + drawableRes, consistent with equals; the constructor rejects
        // null text, so the zero branch is not reached through it.
        String str = this.text;
        return ((str != null ? str.hashCode() : 0) * 31) + this.drawableRes;
    }

    @Override
    public String toString() {
        return "Emotion(text=" + this.text + ", drawableRes=" + this.drawableRes + ")";
    }

    /**
     * Stateless holder for the static helpers; the shared instance is Emotion.companion.
     */
    public static final class EmotionCompanion {
        private EmotionCompanion() {
        }

        /**
         * Delegates to the private constructor and ignores the marker; the static field passes
         * null.
         */
        public EmotionCompanion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Builds a fresh list with one new Emotion per table entry, in table order, presized to
         * the map size so it never has to grow.
         */
        public final List<Emotion> getEmotions() {
            List<Emotion> emotions = new ArrayList<>(Emotion.getEmotionMap().size());

            for (Map.Entry entry : (Set<Map.Entry>) Emotion.getEmotionMap().entrySet()) {
               emotions.add(new Emotion((String) entry.getKey(), ((Number) entry.getValue()).intValue()));
            }
            return emotions;
        }

        /**
         * Acts as a backspace that removes a whole token when the text ends with one, and one char
         * otherwise.
         */
        public final void deleteTrailingEmoji(Editable editable) {
            Intrinsics.checkNotNullParameter(editable, "text");
            Matcher matcher = Emotion.getEmojiPattern().matcher(editable);
            String emojiText = "";
            int startIndex = -1;
            // Visits every match so that after the loop emojiText and startIndex describe the last
            // match in the text, or stay empty and -1 when nothing matched.
            while (matcher.find()) {
                emojiText = matcher.group();
                Intrinsics.checkNotNullExpressionValue(emojiText, "matcher.group()");
                startIndex = matcher.start();
            }
            int textLength = editable.length();
            // Deletes the token only if the last match ends exactly at the text end; any bracketed
            // run counts, even one not in the table. Example: in hi[微笑] (length 6) the last match
            // starts at 2 with length 4, and 2 + 4 = 6, so four chars go and hi remains; in [微笑]a
            // the sum is 4, not 5, so only a is removed.
            if (startIndex < 0 || StringsKt.isBlank(emojiText) || emojiText.length() + startIndex != textLength) {
                // Empty text is left unchanged.
                if (textLength > 0) {
                    editable.delete(textLength - 1, textLength);
                    logDebug("Emotion", "不需要删除emoji，删除字符");
                    return;
                }
                return;
            }
            logDebug("Emotion", "需要删除emoji：" + emojiText);
            // A supplementary emoji matches as two chars, so both halves of the pair are removed
            // together.
            editable.delete(startIndex, emojiText.length() + startIndex);
        }


        /**
         * Returns a SpannableString built from text, with an image span over each match that has a
         * table entry; unmatched text and unmapped tokens stay as plain characters.
         */
        public final Spannable applyEmotionSpans(CharSequence text, int spanAlignment, int sizePx) {
            Intrinsics.checkNotNullParameter(text, "text");
            Matcher matcher = Emotion.getEmojiPattern().matcher(text);
            Spannable spannable = new SpannableString(text);
            while (matcher.find()) {
                String key = matcher.group();
                Map emotionMap = Emotion.getEmotionMap();
                Intrinsics.checkNotNullExpressionValue(key, "key");
                Integer drawableRes = (Integer) emotionMap.get(key);
                // -1 marks a match with no table entry, and such matches get no span.
                int resId = drawableRes != null ? drawableRes : -1;
                if (resId != -1) {
                    int location = matcher.start();
                    Drawable drawable = getDrawable(resId);
                    // Makes every image a square of sizePx on each side.
                    drawable.setBounds(0, 0, sizePx, sizePx);
                    // Exclusive at both ends, so text typed at either edge does not join the
                    // emoji span.
                    spannable.setSpan(new EmotionSpan(drawable, spanAlignment, 255), location, key.length() + location, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return spannable;
        }

        // Bit 4 of the mask means the size was not given and defaults to 20dp.
        public static Spannable applyEmotionSpansWithDefaults(EmotionCompanion companion, CharSequence text, int spanAlignment, int sizePx, int mask, Object marker) {
            // For example, a call with mask 4 ignores the passed sizePx and uses 20dp converted to
            // pixels.
            if ((mask & 4) != 0) {
                sizePx = dipToPxRounded(20);
            }
            return companion.applyEmotionSpans(text, spanAlignment, sizePx);
        }

        /**
         * Converts a code point to its UTF-16 string: one char up to 0xFFFF and a surrogate pair
         * above it, so each code-point key in the table is two chars long.
         */
        private final String codePointToString(int codePoint) {
            char[] chars = Character.toChars(codePoint);
            Intrinsics.checkNotNullExpressionValue(chars, "Character.toChars(code)");
            return new String(chars);
        }
    }
}
