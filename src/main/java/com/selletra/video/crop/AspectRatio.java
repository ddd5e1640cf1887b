/*
 * Describes a crop aspect ratio as a width and height pair with a display label and an optional
 * icon, and keeps the shared lists of ratios the crop screen offers. Both static lists are built
 * once when the class loads, and allRatios is the presets with the free entry put first. The label
 * falls back to a "W:H" string when no title is given. Equality and hashing go by the four
 * constructor values, so isFree and isNoFrame match by value rather than by identity.
 */
package com.selletra.video.crop;

import android.graphics.drawable.Drawable;

import com.selletra.videoking.R;
import com.library.util.ResourceUtilKt;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.Objects;

public final class AspectRatio {
    public static final Companion Companion = new Companion(null);
    /**
     * The free entry uses -1 for both sides and keeps its title; mask 8 only drops the icon.
     */
    private static final AspectRatio FREE = new AspectRatio(-1.0F, -1.0F,
            ResourceUtilKt.getString2(R.string.crop_free), 0, 8, null);
    /**
     * Twelve entries: FREE first, then the same eleven ratios as presets, each built again as a
     * new object; mask 12 clears both title and icon, so those labels come out as "5:4", "3:4" and
     * so on.
     */
    private static final ArrayList<AspectRatio> allRatios = CollectionsKt.arrayListOf(new AspectRatio[]{FREE,
            new AspectRatio(1.0F, 1.0F, "Ins 1:1", R.drawable.ic_aspect_instagram),
            new AspectRatio(4.0F, 5.0F, "Ins 4:5", R.drawable.ic_aspect_instagram),
            new AspectRatio(16.0F, 9.0F, "16:9", R.drawable.ic_aspect_youtube),
            new AspectRatio(9.0F, 16.0F, "9:16", R.drawable.ic_aspect_tiktok),
            new AspectRatio(5.0F, 4.0F, null, 0, 12, null),
            new AspectRatio(3.0F, 4.0F, null, 0, 12, null), new AspectRatio(4.0F, 3.0F, null, 0, 12, null),
            new AspectRatio(3.0F, 2.0F, null, 0, 12, null), new AspectRatio(2.0F, 3.0F, null, 0, 12, null),
            new AspectRatio(2.0F, 1.0F, null, 0, 12, null), new AspectRatio(1.0F, 2.0F, null, 0, 12, null)});
    /**
     * Same -1 by -1 ratio as FREE with a title from another resource; isNoFrame compares against
     * it by value.
     */
    private static AspectRatio noFrame = new AspectRatio(-1.0F, -1.0F,
            ResourceUtilKt.getString2(R.string.no_frame), 0, 8, null);
    private static final ArrayList<AspectRatio> presets = CollectionsKt.arrayListOf(new AspectRatio[]{
            new AspectRatio(1.0F, 1.0F, "Ins 1:1", R.drawable.ic_aspect_instagram),
            new AspectRatio(4.0F, 5.0F, "Ins 4:5", R.drawable.ic_aspect_instagram),
            new AspectRatio(16.0F, 9.0F, "16:9", R.drawable.ic_aspect_youtube),
            new AspectRatio(9.0F, 16.0F, "9:16", R.drawable.ic_aspect_tiktok),
            new AspectRatio(5.0F, 4.0F, null, 0, 12, null),
            new AspectRatio(3.0F, 4.0F, null, 0, 12, null), new AspectRatio(4.0F, 3.0F, null, 0, 12, null),
            new AspectRatio(3.0F, 2.0F, null, 0, 12, null), new AspectRatio(2.0F, 3.0F, null, 0, 12, null),
            new AspectRatio(2.0F, 1.0F, null, 0, 12, null), new AspectRatio(1.0F, 2.0F, null, 0, 12, null)});
    private final float widthRatio;
    private final float heightRatio;
    private final String title;
    private final int innerIconId;
    /**
     * Shown text: the title, or "W:H" from the truncated ratios when the title is null.
     */
    private final String label;
    /**
     * Loaded once in the constructor; null when innerIconId is 0.
     */
    private final Drawable icon;

    public AspectRatio(float widthRatio, float heightRatio, String title, int innerIconId) {
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        this.title = title;
        this.innerIconId = innerIconId;
        if (title == null) {
            // Floats are cut to ints here, e.g. 16.0 and 9.0 give "16:9"; only the local is
            // replaced, so the title field keeps the null.
            title = String.format("%d:%d", (int) widthRatio, (int) heightRatio);
        }
        label = title;
        icon = innerIconId == 0 ? null : ResourceUtilKt.getDrawable(innerIconId);
    }

    /**
     * Default-argument form: bit 4 of mask replaces title with null and bit 8 replaces innerIconId
     * with 0, whatever was passed; the marker is ignored.
     */
    public AspectRatio(float widthRatio, float heightRatio, String title, int innerIconId, int mask,
            DefaultConstructorMarker marker) {
        this(widthRatio, heightRatio, (mask & 4) != 0 ? null : title, (mask & 8) != 0 ? 0 : innerIconId);
    }

    public static final AspectRatio getFree() {
        return FREE;
    }

    /**
     * Returns the shared list itself, so changes made through it are seen by every caller.
     */
    public static final ArrayList<AspectRatio> getPresets() {
        return presets;
    }

    public static final ArrayList<AspectRatio> getAllRatios() {
        return allRatios;
    }

    public final float getHeightRatio() {
        return heightRatio;
    }

    public final Drawable getIcon() {
        return icon;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the raw title, not the label, so a null title and an explicit "5:4" with the
        // same sides are not equal.
        if (this != o) {
            if (o instanceof AspectRatio) {
                AspectRatio other = (AspectRatio) o;
                if (Float.compare(widthRatio, other.widthRatio) == 0
                        && Float.compare(heightRatio, other.heightRatio) == 0
                        && Objects.equals(title, other.title) && innerIconId == other.innerIconId) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final float getAspectValue() {
        // The FREE and no-frame entries give -1 / -1 = 1.0 here.
        return widthRatio / heightRatio;
    }

    public final String getTitle() {
        return label;
    }

    public final float getWidthRatio() {
        return widthRatio;
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields equals uses, so equal objects get equal hashes.
        int result = (Float.floatToIntBits(widthRatio) * 31 + Float.floatToIntBits(heightRatio)) * 31;
        String title = this.title;
        return (result + (title != null ? title.hashCode() : 0)) * 31 + innerIconId;
    }

    public final boolean isFree() {
        // Value equality, so any ratio built with FREE's sides, title and icon counts as free.
        return Objects.equals(this, FREE);
    }

    public final boolean isNoFrame() {
        return Objects.equals(this, noFrame);
    }

    @Override
    public String toString() {
        return "AspectRatio(widthRatio=" + widthRatio + ", heightRatio=" + heightRatio + ", title=" + title
                + ", innerIconId=" + innerIconId + ")";
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final AspectRatio getFree() {
            return AspectRatio.getFree();
        }

        public final ArrayList<AspectRatio> getPresets() {
            return AspectRatio.getPresets();
        }

        public final ArrayList<AspectRatio> getAllRatios() {
            return AspectRatio.getAllRatios();
        }
    }
}
