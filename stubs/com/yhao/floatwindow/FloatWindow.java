// Replacement for the FloatWindow library (not served by the registries): builds overlay windows
// through the WindowManager and keeps them by tag. Windows do not follow the finger.
package com.yhao.floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public class FloatWindow {
    private static final Map<String, IFloatWindow> windows = new HashMap<>();

    public static B with(Context context) {
        return new B(context.getApplicationContext());
    }

    /** The window with this tag, or null. */
    public static IFloatWindow get(String tag) {
        return windows.get(tag);
    }

    public static void destroy(String tag) {
        IFloatWindow window = windows.remove(tag);
        if (window != null) window.dismiss();
    }

    public static class B {
        private final Context context;
        private View view;
        private int width = WindowManager.LayoutParams.WRAP_CONTENT;
        private int height = WindowManager.LayoutParams.WRAP_CONTENT;
        private int x;
        private int y;
        private String tag = "default_float_window_tag";
        private ViewStateListener listener;

        B(Context context) {
            this.context = context;
        }

        public B setView(View view) {
            this.view = view;
            return this;
        }

        public B setWidth(int width) {
            this.width = width;
            return this;
        }

        public B setHeight(int height) {
            this.height = height;
            return this;
        }

        public B setX(int x) {
            this.x = x;
            return this;
        }

        /** type 0: a ratio of the screen width, 1: of its height. */
        public B setX(int type, float ratio) {
            this.x = (int) (screen(type) * ratio);
            return this;
        }

        public B setY(int y) {
            this.y = y;
            return this;
        }

        public B setY(int type, float ratio) {
            this.y = (int) (screen(type) * ratio);
            return this;
        }

        public B setDesktopShow(boolean show) {
            return this;
        }

        public B setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public B setMoveType(int moveType) {
            return this;
        }

        public B setViewStateListener(ViewStateListener listener) {
            this.listener = listener;
            return this;
        }

        /** Registers the window under its tag, replacing one with the same tag. */
        public void build() {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = x;
            params.y = y;
            destroy(tag);
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windows.put(tag, new IFloatWindow(wm, view, params, listener));
        }

        private int screen(int type) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return type == 0 ? metrics.widthPixels : metrics.heightPixels;
        }
    }
}
