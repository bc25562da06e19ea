/*
 * Stand-in for the design support library's Snackbar, which no reachable registry serves. It shows
 * a message at the bottom of the activity's content for its duration; a new snackbar replaces the
 * one showing. show() may be called from any thread.
 */
package android.support.design.widget;

import android.graphics.Color;
import android.support.design.R;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Snackbar {
    public static final int LENGTH_LONG = 0;
    private static final long LONG_MILLIS = 2750;
    private static Snackbar shown;

    private final ViewGroup parent;
    private final LinearLayout view;
    private final Button action;
    private final Runnable dismiss = new Runnable() {
        @Override
        public void run() {
            parent.removeView(view);
            if (shown == Snackbar.this) {
                shown = null;
            }
        }
    };

    private Snackbar(final ViewGroup parent, final CharSequence text) {
        this.parent = parent;
        view = new LinearLayout(parent.getContext());
        view.setPadding(24, 16, 24, 16);
        final TextView message = new TextView(parent.getContext());
        message.setText(text);
        message.setTextColor(Color.WHITE);
        view.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        action = new Button(parent.getContext());
        action.setId(R.id.snackbar_action);
        action.setVisibility(View.GONE);
        view.addView(action);
    }

    /**
     * Makes a snackbar for the activity's content view that holds the given view.
     */
    public static Snackbar make(final View view, final CharSequence text, final int duration) {
        // The duration is ignored, so every snackbar stays 2750 ms, unlike the library's
        // LENGTH_SHORT and LENGTH_INDEFINITE.
        return new Snackbar((ViewGroup) view.getRootView().findViewById(android.R.id.content), text);
    }

    /**
     * Sets the action button. It is shown only with a text and a listener.
     */
    public Snackbar setAction(final CharSequence text, final View.OnClickListener listener) {
        action.setText(text);
        action.setVisibility(TextUtils.isEmpty(text) || (listener == null) ? View.GONE : View.VISIBLE);
        action.setOnClickListener(listener == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onClick(v);
                dismiss.run();
            }
        });
        return this;
    }

    public View getView() {
        return view;
    }

    public void show() {
        parent.post(new Runnable() {
            @Override
            public void run() {
                if (shown != null) {
                    shown.dismiss.run();
                }
                shown = Snackbar.this;
                parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
                parent.postDelayed(dismiss, LONG_MILLIS);
            }
        });
    }
}
