/*
 * Stand-in for the cardview-v7 support library's CardView, which no reachable registry serves:
 * a plain FrameLayout.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    public CardView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
