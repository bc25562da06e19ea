/*
 * Stand-in for the design support library's FloatingActionButton, which no reachable registry
 * serves: a plain ImageButton.
 */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    /**
     * Unlike the library's, this button has no constructor taking only a Context.
     */
    public FloatingActionButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
