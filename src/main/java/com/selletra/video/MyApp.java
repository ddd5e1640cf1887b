/*
 * Application class that wires stored settings and process-wide startup work. Settings exposes two
 * stored values, an entry count and an agreement flag. It passes the shared settings instance and
 * a KProperty reference to one of two PreferenceDelegate objects, which do the actual reading and
 * writing. On creation, only the main process enables AppCompat vector resources and runs
 * AppInitializer. onUpdate clears the agreement flag, and the memory callbacks pass memory
 * pressure on to Glide.
 */
package com.selletra.video;

import android.content.ComponentCallbacks2;

import androidx.appcompat.app.AppCompatDelegate;

import com.selletra.video.analytics.AnalyticsKt;
import com.selletra.video.startup.AppInitializer;
import com.bumptech.glide.Glide;
import com.library.util.AndroidUtilsKt;
import com.library.util.PreferenceDelegate;

import com.library.common.base.BaseApplication;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class MyApp extends BaseApplication {

    public static final Settings settings = new Settings(null);
    private static final PreferenceDelegate intPref = new PreferenceDelegate(0, "com.selletra.videoking");
    private static final PreferenceDelegate boolPref = new PreferenceDelegate(false, "com.selletra.videoking");

    public static final PreferenceDelegate getIntPref() {
        return intPref;
    }

    public static final PreferenceDelegate getBoolPref() {
        return boolPref;
    }

    public static final class Settings {
        static final KProperty[] properties;

        static {
            MutablePropertyReference1Impl p1 = new MutablePropertyReference1Impl(Settings.class, "enterAppTimes", "getEnterAppTimes()I", 0);
            Reflection.mutableProperty1(p1);
            MutablePropertyReference1Impl p2 = new MutablePropertyReference1Impl(Settings.class, "protocolAgree", "getProtocolAgree()Z", 0);
            Reflection.mutableProperty1(p2);
            // Index 0 names enterAppTimes and index 1 protocolAgree. The accessors read these
            // slots by position, so reordering the array would pair each delegate with the wrong
            // property.
            properties = new KProperty[]{p1, p2};
        }

        private Settings() {
        }

        public Settings(DefaultConstructorMarker marker) {
            this();
        }

        public final int getEnterAppTimes() {
            return ((Number) intPref.getValue(settings, properties[0])).intValue();
        }

        public final boolean isProtocolAgree() {
            return (Boolean) boolPref.getValue(settings, properties[1]);
        }

        public final void setEnterAppTimes(int times) {
            intPref.setValue(settings, properties[0], times);
        }

        public final void setProtocolAgree(boolean agree) {
            boolPref.setValue(settings, properties[1], agree);
        }
    }

    @Override
    public void initModules(String event) {
        AnalyticsKt.logEventDefault(event);
    }

    @Override
    protected void onUpdate() {
        super.onUpdate();
        // Runs after the base update handling and resets the stored agreement to false.
        settings.setProtocolAgree(false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // super.onCreate still runs in every process; other processes skip the vector flag and
        // AppInitializer.
        if (AndroidUtilsKt.isMainProcess()) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            AppInitializer.Companion.initialize(this);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops Glide's in-memory image cache as a whole; disk caching is not touched.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Once the UI is hidden the whole image memory cache is dropped first; every level is then
        // passed on to Glide's own trim.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Glide.get(this).clearMemory();
        }
        Glide.get(this).trimMemory(level);
    }
}
