package com.selletra.video.emotion;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;

import com.selletra.videoking.R;

import e.c0.d.h;
import e.c0.d.l;
import e.r;
import e.x.z;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.library.util.AndroidUtilsKt.dipToPxRounded;
import static com.library.util.AndroidUtilsKt.logDebug;
import static com.library.util.ResourceUtilKt.getDrawable;

public final class Emotion {

    public static final EmotionCompanion companion = new EmotionCompanion(null);
    /**
     * The pattern matches a bracketed tag of CJK ideographs or word characters, a single
     * surrogate-pair symbol from the two listed high-surrogate ranges, or one BMP symbol in the
     * U+2600 to U+27FF range; only matches that are keys of emotionMap get an image.
     */
    private static final Pattern emojiPattern = Pattern.compile("\\[([\\u4e00-\\u9fa5\\w])+\\]|[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]");
    /**
     * Keys must be exactly what emojiPattern matches, brackets included, or applyEmotionSpans
     * never finds them; the entry order here is the order getEmotions returns.
     */
    private static final Map<String, Integer> emotionMap = z.f(
            r.a("[微笑]", R.drawable.expression_1),
            r.a("[撇嘴]", R.drawable.expression_2),
            r.a("[色]", R.drawable.expression_3),
            r.a("[发呆]", R.drawable.expression_4),
            r.a("[得意]", R.drawable.expression_5),
            r.a("[流泪]", R.drawable.expression_6),
            r.a("[害羞]", R.drawable.expression_7),
            r.a("[闭嘴]", R.drawable.expression_8),
            r.a("[睡]", R.drawable.expression_9),
            r.a("[大哭]", R.drawable.expression_10),
            r.a("[尴尬]", R.drawable.expression_11),
            r.a("[发怒]", R.drawable.expression_12),
            r.a("[调皮]", R.drawable.expression_13),
            r.a("[呲牙]", R.drawable.expression_14),
            r.a("[惊讶]", R.drawable.expression_15),
            r.a("[难过]", R.drawable.expression_16),
            r.a("[囧]", R.drawable.expression_18),
            r.a("[抓狂]", R.drawable.expression_19),
            r.a("[吐]", R.drawable.expression_20),
            r.a("[偷笑]", R.drawable.expression_21),
            r.a("[愉快]", R.drawable.expression_22),
            r.a("[白眼]", R.drawable.expression_23),
            r.a("[傲慢]", R.drawable.expression_24),
            r.a("[困]", R.drawable.expression_26),
            r.a("[惊恐]", R.drawable.expression_27),
            r.a("[流汗]", R.drawable.expression_28),
            r.a("[憨笑]", R.drawable.expression_29),
            r.a("[悠闲]", R.drawable.expression_30),
            r.a("[奋斗]", R.drawable.expression_31),
            r.a("[咒骂]", R.drawable.expression_32),
            r.a("[疑问]", R.drawable.expression_33),
            r.a("[嘘]", R.drawable.expression_34),
            r.a("[晕]", R.drawable.expression_35),
            r.a("[衰]", R.drawable.expression_37),
            r.a("[骷髅]", R.drawable.expression_38),
            r.a("[敲打]", R.drawable.expression_39),
            r.a("[再见]", R.drawable.expression_40),
            r.a("[擦汗]", R.drawable.expression_41),
            r.a("[抠鼻]", R.drawable.expression_42),
            r.a("[鼓掌]", R.drawable.expression_43),
            r.a("[坏笑]", R.drawable.expression_45),
            r.a("[左哼哼]", R.drawable.expression_46),
            r.a("[右哼哼]", R.drawable.expression_47),
            r.a("[哈欠]", R.drawable.expression_48),
            r.a("[鄙视]", R.drawable.expression_49),
            r.a("[委屈]", R.drawable.expression_50),
            r.a("[快哭了]", R.drawable.expression_51),
            r.a("[阴险]", R.drawable.expression_52),
            r.a("[亲亲]", R.drawable.expression_53),
            r.a("[可怜]", R.drawable.expression_55),
            r.a("[菜刀]", R.drawable.expression_56),
            r.a("[西瓜]", R.drawable.expression_57),
            r.a("[啤酒]", R.drawable.expression_58),
            r.a("[咖啡]", R.drawable.expression_61),
            r.a("[猪头]", R.drawable.expression_63),
            r.a("[玫瑰]", R.drawable.expression_64),
            r.a("[凋谢]", R.drawable.expression_65),
            r.a("[嘴唇]", R.drawable.expression_66),
            r.a("[爱心]", R.drawable.expression_67),
            r.a("[心碎]", R.drawable.expression_68),
            r.a("[蛋糕]", R.drawable.expression_69),
            r.a("[炸弹]", R.drawable.expression_71),
            r.a("[便便]", R.drawable.expression_75),
            r.a("[月亮]", R.drawable.expression_76),
            r.a("[太阳]", R.drawable.expression_77),
            r.a("[拥抱]", R.drawable.expression_79),
            r.a("[强]", R.drawable.expression_80),
            r.a("[弱]", R.drawable.expression_81),
            r.a("[握手]", R.drawable.expression_82),
            r.a("[胜利]", R.drawable.expression_83),
            r.a("[抱拳]", R.drawable.expression_84),
            r.a("[勾引]", R.drawable.expression_85),
            r.a("[拳头]", R.drawable.expression_86),
            r.a("[OK]", R.drawable.expression_90),
            r.a("[跳跳]", R.drawable.expression_93),
            r.a("[发抖]", R.drawable.expression_94),
            r.a("[怄火]", R.drawable.expression_95),
            r.a("[转圈]", R.drawable.expression_96),
            r.a(EmotionCompanion.access$codePointToString(companion, 128516), R.drawable.expression_97),
            r.a(EmotionCompanion.access$codePointToString(companion, 128567), R.drawable.expression_98),
            r.a(EmotionCompanion.access$codePointToString(companion, 128514), R.drawable.expression_99),
            r.a(EmotionCompanion.access$codePointToString(companion, 128541), R.drawable.expression_101),
            r.a(EmotionCompanion.access$codePointToString(companion, 128563), R.drawable.expression_102),
            r.a(EmotionCompanion.access$codePointToString(companion, 128561), R.drawable.expression_103),
            r.a(EmotionCompanion.access$codePointToString(companion, 128532), R.drawable.expression_104),
            r.a(EmotionCompanion.access$codePointToString(companion, 128530), R.drawable.expression_105),
            r.a("[嘿哈]", R.drawable.expression_107),
            r.a("[捂脸]", R.drawable.expression_108),
            r.a("[奸笑]", R.drawable.expression_106),
            r.a("[机智]", R.drawable.expression_109),
            r.a("[皱眉]", R.drawable.expression_119),
            r.a("[耶]", R.drawable.expression_113),
            r.a(EmotionCompanion.access$codePointToString(companion, 128123), R.drawable.expression_114),
            r.a(EmotionCompanion.access$codePointToString(companion, 128591), R.drawable.expression_115),
            r.a(EmotionCompanion.access$codePointToString(companion, 128170), R.drawable.expression_116),
            r.a(EmotionCompanion.access$codePointToString(companion, 127881), R.drawable.expression_117),
            r.a(EmotionCompanion.access$codePointToString(companion, 127873), R.drawable.expression_118),
            r.a("[红包]", R.drawable.expression_111));

    public static final Map getEmotionMap() {
        return emotionMap;
    }

    public static final Pattern getEmojiPattern() {
        return emojiPattern;
    }

    /**
     * Uses the default 20dp image size.
     */
    public static final Spannable toSpannable(CharSequence text, int spanAlignment) {
        return EmotionCompanion.buildSpannable$default(companion, text, spanAlignment, 0, 4, null);
    }

    private final int drawableRes;
    private final String text;

    public Emotion(String text, int drawableRes) {
        l.e(text, "text");
        this.text = text;
        this.drawableRes = drawableRes;
    }

    public final int getDrawableRes() {
        return this.drawableRes;
    }

    public final String getText() {
        return this.text;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Emotion) {
                Emotion emotion = (Emotion) obj;
                if (l.a(this.text, emotion.text) && this.drawableRes == emotion.drawableRes) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String str = this.text;
        // Same formula as equals fields, so equal emotions hash equally.
        return ((str != null ? str.hashCode() : 0) * 31) + this.drawableRes;
    }

    @Override
    public String toString() {
        return "Emotion(text=" + this.text + ", drawableRes=" + this.drawableRes + ")";
    }

    public static final class EmotionCompanion {
        private EmotionCompanion() {
        }

        public EmotionCompanion(h hVar) {
            this();
        }

        public final List<Emotion> getEmotions() {
            List<Emotion> arrayList = new ArrayList<>(Emotion.getEmotionMap().size());

            // Iteration order of the map decides the order emotions appear in the picker grid.
            for (Map.Entry column : (Set<Map.Entry>) Emotion.getEmotionMap().entrySet()) {
               arrayList.add(new Emotion((String) column.getKey(), ((Number) column.getValue()).intValue()));
            }
            return arrayList;
        }

        public final void deleteTrailingEmoji(Editable editable) {
            l.e(editable, "text");
            Matcher matcher = Emotion.getEmojiPattern().matcher(editable);
            String emojiText = "";
            int startIndex = -1;
            // Only the last match is kept, so the loop leaves the final emoji in the text and its
            // start.
            while (matcher.find()) {
                emojiText = matcher.group();
                l.d(emojiText, "matcher.group()");
                startIndex = matcher.start();
            }
            int textLength = editable.length();
            // The trailing emoji is removed whole only when the last match ends exactly at the
            // text end; otherwise a single char is deleted, which for a surrogate pair outside the
            // pattern ranges removes only half of it. Empty text is left alone.
            if (startIndex < 0 || e.i0.f_2.j(emojiText) || emojiText.length() + startIndex != textLength) {
                if (textLength > 0) {
                    editable.delete(textLength - 1, textLength);
                    logDebug("Emotion", "不需要删除emoji，删除字符");
                    return;
                }
                return;
            }
            logDebug("Emotion", "需要删除emoji：" + emojiText);
            // Deletes the full match, e.g. "[微笑]" at index 3 removes chars 3 to 7.
            editable.delete(startIndex, emojiText.length() + startIndex);
        }


        /**
         * Matches with no map entry, such as an unknown "[abc]" tag, are left as plain text.
         */
        public final Spannable applyEmotionSpans(CharSequence text, int spanAlignment, int sizePx) {
            l.e(text, "text");
            Matcher matcher = Emotion.getEmojiPattern().matcher(text);
            Spannable spannable = new SpannableString(text);
            while (matcher.find()) {
                String key = matcher.group();
                Map emotionMap = Emotion.getEmotionMap();
                l.d(key, "key");
                Integer drawableRes = (Integer) emotionMap.get(key);
                // Minus one marks a missing key, since resource ids are not negative.
                int drawableRes2 = drawableRes != null ? drawableRes : -1;
                if (drawableRes2 != -1) {
                    int location = matcher.start();
                    Drawable drawable = getDrawable(drawableRes2);
                    // Bounds must be set before the span draws, otherwise the drawable has zero
                    // size; the image is square at sizePx.
                    drawable.setBounds(0, 0, sizePx, sizePx);
                    // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at either edge does not
                    // join the emoji span.
                    spannable.setSpan(new EmotionSpan(drawable, spanAlignment), location, key.length() + location, 33);
                }
            }
            return spannable;
        }

        // Bit 4 of the mask means the size was not given and defaults to 20dp.
        public static Spannable buildSpannable$default(EmotionCompanion companion, CharSequence charSequence, int i2, int i3, int i4, Object obj) {
            // For example, a call with mask 4 ignores the passed i3 and uses 20dp converted to
            // pixels.
            if ((i4 & 4) != 0) {
                i3 = dipToPxRounded(20);
            }
            return companion.applyEmotionSpans(charSequence, i2, i3);
        }

        private final String codePointToString(int i2) {
            // Code points above U+FFFF become two chars, so the emoji keys are two-char strings as
            // the pattern expects.
            char[] chars = Character.toChars(i2);
            l.d(chars, "Character.toChars(code)");
            return new String(chars);
        }

        public static final String access$codePointToString(EmotionCompanion companion, int i2) {
            return companion.codePointToString(i2);
        }
    }
}
