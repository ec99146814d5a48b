/*
 * Shows a plain full-screen coloured text layer that a tap removes, whereas the Cast library
 * spotlights the given menu item.
 */
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for Google Cast's IntroductoryOverlay: a coloured layer over the activity with the
 * title text, which a tap dismisses; a single-time overlay shows once for the app.
 */
public class IntroductoryOverlay {
    static final String PREFERENCES = "googlecast-introOverlayShown";

    public interface OnOverlayDismissedListener {
        void onOverlayDismissed();
    }

    private final Builder builder;
    private TextView view;

    private IntroductoryOverlay(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        SharedPreferences shown = builder.activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
        if (builder.singleTime && shown.getBoolean(PREFERENCES, false)) return;
        shown.edit().putBoolean(PREFERENCES, true).apply();
        view = new TextView(builder.activity);
        view.setText(builder.title);
        view.setBackgroundColor(builder.activity.getResources().getColor(builder.color, null));
        view.setOnClickListener(v -> {
            remove();
            if (builder.dismissed != null) builder.dismissed.onOverlayDismissed();
        });
        ((ViewGroup) builder.activity.getWindow().getDecorView()).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void remove() {
        if (view != null && view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        view = null;
    }

    public static class Builder {
        private final Activity activity;
        private String title;
        private int color;
        private boolean singleTime;
        private OnOverlayDismissedListener dismissed;

        /**
         * The menu item is ignored in this stub, unlike the Cast library, which anchors the
         * highlight on it.
         */
        public Builder(Activity activity, MenuItem menuItem) {
            this.activity = activity;
        }

        public Builder setTitleText(String title) {
            this.title = title;
            return this;
        }

        public Builder setOverlayColor(int colorResId) {
            this.color = colorResId;
            return this;
        }

        public Builder setSingleTime() {
            this.singleTime = true;
            return this;
        }

        public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
            this.dismissed = listener;
            return this;
        }

        public IntroductoryOverlay build() {
            return new IntroductoryOverlay(this);
        }
    }
}
