/*
 * Stand-in for the design support library's TabLayout, which no reachable registry serves: a row
 * of tabs, one for each page of a ViewPager, titled with the adapter's page titles.
 */
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends LinearLayout {
    private final List<Tab> tabs = new ArrayList<Tab>();

    public TabLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBaselineAligned(false);
    }

    /**
     * Makes one tab per page of the pager. Tapping a tab shows its page, and the tab of the page
     * shown is highlighted.
     * @param viewPager pager with its adapter set
     */
    public void setupWithViewPager(final ViewPager viewPager) {
        removeAllViews();
        tabs.clear();
        final PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            final TextView view = new TextView(getContext());
            view.setText(adapter.getPageTitle(i));
            view.setGravity(Gravity.CENTER);
            view.setPadding(8, 16, 8, 16);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Tabs are direct children here; in the library they sit in an inner strip of a
            // HorizontalScrollView.
            addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            tabs.add(new Tab(view));
        }
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                select(position);
            }
        });
        select(viewPager.getCurrentItem());
    }

    private void select(final int position) {
        for (int i = 0; i < tabs.size(); i++) {
            final TextView view = tabs.get(i).view;
            view.setBackgroundColor(i == position ? Color.rgb(0x3F, 0x51, 0xB5) : Color.rgb(0xE8, 0xEA, 0xF6));
            view.setTextColor(i == position ? Color.WHITE : Color.DKGRAY);
        }
    }

    public Tab getTabAt(final int index) {
        return (index >= 0) && (index < tabs.size()) ? tabs.get(index) : null;
    }

    /**
     * One tab: its title with an optional icon above it.
     */
    public static final class Tab {
        private final TextView view;

        Tab(final TextView view) {
            this.view = view;
        }

        public Tab setIcon(final int resId) {
            view.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            // The app sets icons while the pager builds its pages in a layout pass, so the tab is
            // measured again after that pass.
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.requestLayout();
                }
            });
            return this;
        }
    }
}
