// Replacement for the FloatWindow library (not served by the registries): one overlay window.
package com.yhao.floatwindow;

import android.view.View;
import android.view.WindowManager;

public class IFloatWindow {
    private final WindowManager windowManager;
    private final View view;
    private final WindowManager.LayoutParams params;
    private final ViewStateListener listener;
    private boolean added;

    IFloatWindow(WindowManager windowManager, View view, WindowManager.LayoutParams params, ViewStateListener listener) {
        this.windowManager = windowManager;
        this.view = view;
        this.params = params;
        this.listener = listener;
    }

    /** Adds the view as an overlay window the first time, shows it afterwards. */
    public void show() {
        if (!added) {
            windowManager.addView(view, params);
            added = true;
        } else {
            view.setVisibility(View.VISIBLE);
        }
        if (listener != null) listener.onShow();
    }

    public void hide() {
        view.setVisibility(View.GONE);
        if (listener != null) listener.onHide();
    }

    public int getX() {
        return params.x;
    }

    public int getY() {
        return params.y;
    }

    void dismiss() {
        if (added) windowManager.removeViewImmediate(view);
        added = false;
        if (listener != null) listener.onDismiss();
    }
}
