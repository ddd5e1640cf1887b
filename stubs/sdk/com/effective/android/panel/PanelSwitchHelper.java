// Stands in for PanelSwitchHelper (com.effective.android.panel.PanelSwitchHelper), which no registry
// serves. A small working replacement with only the members this project calls.
package com.effective.android.panel;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.effective.android.panel.interfaces.ContentScrollMeasurerBuilder;
import com.effective.android.panel.interfaces.PanelHeightMeasurerBuilder;
import com.effective.android.panel.interfaces.listener.OnEditFocusChangeListenerBuilder;
import com.effective.android.panel.interfaces.listener.OnKeyboardStateListenerBuilder;
import com.effective.android.panel.interfaces.listener.OnPanelChangeListenerBuilder;
import com.effective.android.panel.interfaces.listener.OnViewClickListenerBuilder;
import com.effective.android.panel.view.panel.IPanelView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Switches an activity's input area between three states: nothing open, the soft keyboard, or one
 * panel (for example an emoji panel) in place of the keyboard.
 *
 * <p>What it works on is found in the activity's content view when the helper is built: every
 * View implementing {@link IPanelView} is a panel (hidden at first; a click on the view with its
 * {@code getBindingTriggerViewId()} shows it), and the first EditText outside the panels is the
 * input. The input gaining focus, or a click on it, opens the keyboard. Panels keep the height
 * their layout gives them; the window's adjustResize makes room for the keyboard.
 */
public final class PanelSwitchHelper {
    private static final String TAG = "PanelSwitchHelper";
    private static final int STATE_NONE = 0;
    private static final int STATE_KEYBOARD = 1;
    private static final int STATE_PANEL = 2;

    private final Activity activity;
    private final List<OnKeyboardStateListenerBuilder> keyboardListeners;
    private final List<OnEditFocusChangeListenerBuilder> focusListeners;
    private final List<OnViewClickListenerBuilder> clickListeners;
    private final List<OnPanelChangeListenerBuilder> panelListeners;
    private final boolean logTrack;
    private final List<IPanelView> panels = new ArrayList<>();
    private EditText editText;
    private int state = STATE_NONE;
    private IPanelView currentPanel;
    /** Set while the helper moves focus itself, so that focus change does not switch states. */
    private boolean switching;

    private PanelSwitchHelper(Builder builder) {
        activity = builder.activity;
        keyboardListeners = builder.keyboardListeners;
        focusListeners = builder.focusListeners;
        clickListeners = builder.clickListeners;
        panelListeners = builder.panelListeners;
        logTrack = builder.logTrack;
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content != null) {
            // Where the window hands focus to the first focusable view by itself (outside touch
            // mode, or for apps targeting API < 28), the content root takes it, so the input does
            // not get focus (and open the keyboard) on its own.
            content.setFocusableInTouchMode(true);
            if (Build.VERSION.SDK_INT >= 26) {
                content.setDefaultFocusHighlightEnabled(false);
            }
            collectViews(content);
        }
        for (IPanelView panel : panels) {
            bindPanel(panel);
        }
        if (editText != null) {
            // Start with nothing open: the input must gain focus later to open the keyboard.
            editText.clearFocus();
            bindEditText(editText);
        }
        log("built with " + panels.size() + " panel(s), input " + (editText != null));
    }

    private void collectViews(View view) {
        if (view instanceof IPanelView) {
            panels.add((IPanelView) view);
            return;
        }
        if (view instanceof EditText && editText == null) {
            editText = (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectViews(group.getChildAt(i));
            }
        }
    }

    private void bindPanel(final IPanelView panel) {
        View panelView = (View) panel;
        panelView.setVisibility(View.GONE);
        int triggerId = panel.getBindingTriggerViewId();
        View trigger = triggerId == 0 || triggerId == View.NO_ID ? null : activity.findViewById(triggerId);
        if (trigger != null) {
            trigger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTriggerClick(v, panel);
                }
            });
        }
        panelView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int width = right - left;
                int height = bottom - top;
                int oldWidth = oldRight - oldLeft;
                int oldHeight = oldBottom - oldTop;
                if (panel == currentPanel && (width != oldWidth || height != oldHeight)) {
                    boolean portrait = activity.getResources().getConfiguration().orientation
                            != Configuration.ORIENTATION_LANDSCAPE;
                    for (OnPanelChangeListenerBuilder listener : panelListeners) {
                        listener.onPanelSizeChange(panel, portrait, oldWidth, oldHeight, width, height);
                    }
                }
            }
        });
    }

    private void bindEditText(EditText input) {
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                for (OnEditFocusChangeListenerBuilder listener : focusListeners) {
                    listener.onFocusChange(v, hasFocus);
                }
                if (hasFocus && !switching && state != STATE_KEYBOARD) {
                    toKeyboardState(false);
                }
            }
        });
        // A tap on the input while a panel shows (the input keeps its focus then).
        input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state != STATE_KEYBOARD) {
                    toKeyboardState(false);
                }
            }
        });
    }

    private void onTriggerClick(View trigger, IPanelView panel) {
        for (OnViewClickListenerBuilder listener : clickListeners) {
            listener.onClickBefore(trigger);
        }
        if (state == STATE_PANEL && currentPanel == panel && panel.isShowing()) {
            if (panel.isTriggerViewCanToggle()) {
                toKeyboardState(false);
            }
            return;
        }
        hideKeyboard();
        for (IPanelView each : panels) {
            ((View) each).setVisibility(each == panel ? View.VISIBLE : View.GONE);
        }
        changeState(STATE_PANEL, panel);
    }

    /**
     * Handles a back press: when the keyboard or a panel is open it closes it and returns true;
     * otherwise returns false and the caller handles back itself.
     */
    public boolean hookSystemBackByPanelSwitcher() {
        if (state == STATE_NONE) {
            return false;
        }
        resetState();
        return true;
    }

    /** True when neither the keyboard nor a panel is open. */
    public boolean isResetState() {
        return state == STATE_NONE;
    }

    /** Closes the keyboard and any panel and takes the focus off the input. */
    public void resetState() {
        if (state == STATE_NONE) {
            return;
        }
        hideKeyboard();
        hidePanels();
        if (editText != null) {
            switching = true;
            editText.clearFocus();
            switching = false;
        }
        changeState(STATE_NONE, null);
    }

    /**
     * Accepted for the caller. The stand-in never moves the content itself (the window's
     * adjustResize does), so the flag only goes to the log.
     */
    public void setContentScrollOutsideEnable(boolean enable) {
        log("contentScrollOutsideEnable=" + enable);
    }

    public void toKeyboardState() {
        toKeyboardState(false);
    }

    /** Hides any panel, focuses the input and shows the soft keyboard (posted when {@code async}). */
    public void toKeyboardState(boolean async) {
        if (editText == null) {
            return;
        }
        hidePanels();
        switching = true;
        editText.requestFocus();
        switching = false;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                inputMethodManager().showSoftInput(editText, 0);
            }
        };
        if (async) {
            editText.post(show);
        } else {
            show.run();
        }
        changeState(STATE_KEYBOARD, null);
    }

    private void hidePanels() {
        for (IPanelView panel : panels) {
            ((View) panel).setVisibility(View.GONE);
        }
    }

    private void hideKeyboard() {
        View view = editText != null ? editText : activity.getWindow().getDecorView();
        inputMethodManager().hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** The keyboard height the window reports, 0 when unknown. */
    private int keyboardHeight() {
        // Below API 30 this gives 0; the library measures the keyboard height on every version.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (insets != null) {
                return insets.getInsets(WindowInsets.Type.ime()).bottom;
            }
        }
        return 0;
    }

    /**
     * The state changes only through the helper's own calls. The library also watches the window
     * to notice the keyboard opening or closing by itself. Here, a keyboard the user dismisses
     * without the helper leaves the state at keyboard.
     */
    private void changeState(int newState, IPanelView panel) {
        if (state == newState && currentPanel == panel) {
            return;
        }
        boolean keyboardBefore = state == STATE_KEYBOARD;
        boolean keyboardNow = newState == STATE_KEYBOARD;
        state = newState;
        currentPanel = panel;
        log("state " + (keyboardNow ? "keyboard" : newState == STATE_PANEL ? "panel " + panel : "none"));
        if (keyboardBefore != keyboardNow) {
            int height = keyboardNow ? keyboardHeight() : 0;
            for (OnKeyboardStateListenerBuilder listener : keyboardListeners) {
                listener.onKeyboardChange(keyboardNow, height);
            }
        }
        for (OnPanelChangeListenerBuilder listener : panelListeners) {
            if (keyboardNow) {
                listener.onKeyboard();
            } else if (newState == STATE_PANEL) {
                listener.onPanel(panel);
            } else {
                listener.onNone();
            }
        }
    }

    private void log(String message) {
        if (logTrack) {
            Log.d(TAG, message);
        }
    }

    /** Collects the listeners and options, then builds the helper for the activity's content. */
    public static final class Builder {
        private final Activity activity;
        private final List<OnKeyboardStateListenerBuilder> keyboardListeners = new ArrayList<>();
        private final List<OnEditFocusChangeListenerBuilder> focusListeners = new ArrayList<>();
        private final List<OnViewClickListenerBuilder> clickListeners = new ArrayList<>();
        private final List<OnPanelChangeListenerBuilder> panelListeners = new ArrayList<>();
        private boolean logTrack;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder addKeyboardStateListener(Function1<? super OnKeyboardStateListenerBuilder, Unit> init) {
            OnKeyboardStateListenerBuilder listener = new OnKeyboardStateListenerBuilder();
            init.invoke(listener);
            keyboardListeners.add(listener);
            return this;
        }

        public Builder addEditTextFocusChangeListener(Function1<? super OnEditFocusChangeListenerBuilder, Unit> init) {
            OnEditFocusChangeListenerBuilder listener = new OnEditFocusChangeListenerBuilder();
            init.invoke(listener);
            focusListeners.add(listener);
            return this;
        }

        public Builder addViewClickListener(Function1<? super OnViewClickListenerBuilder, Unit> init) {
            OnViewClickListenerBuilder listener = new OnViewClickListenerBuilder();
            init.invoke(listener);
            clickListeners.add(listener);
            return this;
        }

        public Builder addPanelChangeListener(Function1<? super OnPanelChangeListenerBuilder, Unit> init) {
            OnPanelChangeListenerBuilder listener = new OnPanelChangeListenerBuilder();
            init.invoke(listener);
            panelListeners.add(listener);
            return this;
        }

        /** Runs the caller's block; the stand-in does not scroll content, so nothing is kept. */
        public Builder addContentScrollMeasurer(Function1<? super ContentScrollMeasurerBuilder, Unit> init) {
            init.invoke(new ContentScrollMeasurerBuilder());
            return this;
        }

        /** Runs the caller's block; the stand-in does not size panels, so nothing is kept. */
        public Builder addPanelHeightMeasurer(Function1<? super PanelHeightMeasurerBuilder, Unit> init) {
            init.invoke(new PanelHeightMeasurerBuilder());
            return this;
        }

        /** When true, state changes are written to the log (tag PanelSwitchHelper). */
        public Builder logTrack(boolean logTrack) {
            this.logTrack = logTrack;
            return this;
        }

        /** Builds the helper; call after setContentView. With {@code showKeyboard} the keyboard opens. */
        public PanelSwitchHelper build(boolean showKeyboard) {
            // The library throws when the window holds no PanelSwitchLayout; this stub builds with
            // whatever panels and input it finds, even none.
            PanelSwitchHelper helper = new PanelSwitchHelper(this);
            if (showKeyboard) {
                helper.toKeyboardState(false);
            }
            return helper;
        }
    }
}
