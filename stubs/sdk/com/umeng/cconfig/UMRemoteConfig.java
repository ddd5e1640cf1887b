// Stand-in for UMeng analytics and remote config (com.umeng.*), which no registry serves:
// analytics events go to the log (android.util.Log), remote config serves the defaults the app
// sets, and nothing is sent to or fetched from a server.
package com.umeng.cconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.umeng.cconfig.listener.OnConfigStatusChangedListener;
import com.umeng.commonsdk.UMConfigure;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Remote config without a server: every value is the default that the app set from its XML
 * resource. Nothing is ever fetched, so the listener's onFetchComplete is never called.
 *
 * <p>The defaults resource ({@code <defaultsMap><entry><key>k</key><value>v</value></entry>…}) is
 * read with the context given to {@link UMConfigure#init} or {@link UMConfigure#preInit}. The app
 * sets the defaults before that call, so the resource is read when the first value is asked for.
 */
public class UMRemoteConfig {

    private static final String TAG = "UMRemoteConfig";

    private static final UMRemoteConfig instance = new UMRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();

    /** Resource id of defaults set but not read yet, or 0. */
    private int unreadDefaults;

    private volatile OnConfigStatusChangedListener listener;

    private UMRemoteConfig() {
    }

    public static UMRemoteConfig getInstance() {
        return instance;
    }

    public void setConfigSettings(RemoteConfigSettings settings) {
        Log.d(TAG, "settings: autoUpdateMode=" + (settings != null && settings.isAutoUpdateModeEnabled()));
    }

    /** Sets the defaults from an XML resource in UMeng's defaults format; they replace earlier ones. */
    public synchronized void setDefaults(int xmlResId) {
        unreadDefaults = xmlResId;
        readDefaults();
    }

    /** The default for the key, or null when there is none. */
    public synchronized String getConfigValue(String key) {
        readDefaults();
        return defaults.get(key);
    }

    public void setOnNewConfigfecthed(OnConfigStatusChangedListener listener) {
        this.listener = listener;
    }

    /** Makes the fetched values active. None are ever fetched, so the defaults stay in force. */
    public void activeFetchConfig() {
        OnConfigStatusChangedListener current = listener;
        if (current != null) {
            current.onActiveComplete();
        }
    }

    private void readDefaults() {
        if (unreadDefaults == 0) {
            return;
        }
        Context context = UMConfigure.getContext();
        if (context == null) {
            Log.w(TAG, "defaults not read yet: UMConfigure.init/preInit has not given a context");
            return;
        }
        int resId = unreadDefaults;
        unreadDefaults = 0;
        defaults.clear();
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            readEntries(parser, defaults);
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "cannot read defaults resource 0x" + Integer.toHexString(resId), e);
        } finally {
            parser.close();
        }
        Log.d(TAG, "defaults: " + defaults.keySet());
    }

    private static void readEntries(XmlPullParser parser, Map<String, String> into)
            throws XmlPullParserException, IOException {
        String element = null;
        StringBuilder key = null;
        StringBuilder value = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                element = parser.getName();
                if ("entry".equals(element)) {
                    key = null;
                    value = null;
                } else if ("key".equals(element)) {
                    key = new StringBuilder();
                } else if ("value".equals(element)) {
                    value = new StringBuilder();
                }
            } else if (event == XmlPullParser.TEXT) {
                if ("key".equals(element) && key != null) {
                    key.append(parser.getText());
                } else if ("value".equals(element) && value != null) {
                    value.append(parser.getText());
                }
            } else if (event == XmlPullParser.END_TAG) {
                if ("entry".equals(parser.getName()) && key != null) {
                    into.put(key.toString().trim(), value == null ? "" : value.toString().trim());
                }
                element = null;
            }
        }
    }
}
