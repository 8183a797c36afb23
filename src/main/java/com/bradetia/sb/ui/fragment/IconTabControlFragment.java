/*
 * Draws a horizontally scrolling row of tabs, each an icon over a title, from the tab list of its
 * TabControlFragment base. The selected index and the enabled flag are kept across restores.
 * onCreateView builds one view per tab and keeps parallel lists of their icons, titles and roots
 * so later calls can update them. Selecting a tab marks only its icon as selected, which drives
 * the tinted icon color. A posted scroll keeps the selected tab in view after layout.
 */
package com.bradetia.sb.ui.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradetia.ServiceBridge.R;

import java.util.ArrayList;
import java.util.List;

public class IconTabControlFragment extends TabControlFragment<IconTabControlFragment.IconTabInfo> {
    public static class IconTabInfo extends SimpleTabInfo {
        public int iconResourceId;

        public IconTabInfo(String title, int iconResourceId) {
            super(title);
            this.iconResourceId = iconResourceId;
        }
    }

    /**
     * Alpha, out of 255, of the white wash laid over the tab strip while it is disabled.
     */
    private static final int DISABLED_BACKGROUND_OPACITY = 96;

    private static final String KEY_SELECTED_TAB_INDEX = "com.bradetia.sb.ui.fragment.IconTabControlFragment.KEY_SELECTED_TAB_INDEX";
    private static final String KEY_ENABLED = "com.bradetia.sb.ui.fragment.IconTabControlFragment.KEY_ENABLED";

    private HorizontalScrollView _scrollView;
    private int _selectedTabIndex = 0;
    private boolean _enabled = true;
    private List<ImageView> _tabImages = new ArrayList<>();
    private List<TextView> _tabTitles = new ArrayList<>();
    private List<View> _tabViews = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            _selectedTabIndex = savedInstanceState.getInt(KEY_SELECTED_TAB_INDEX, 0);
            _enabled = savedInstanceState.getBoolean(KEY_ENABLED, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_control, container, false);
        view.setBackgroundColor(_enabled ? Color.TRANSPARENT : Color.argb(DISABLED_BACKGROUND_OPACITY, 255, 255, 255));

        _scrollView = (HorizontalScrollView) view.findViewById(R.id.icon_tab_control_fragment_scroll_view);
        LinearLayout layout = (LinearLayout) _scrollView.findViewById(R.id.tab_control_fragment_tab_layout);

        // The lists are refilled for the new view, and entries from an earlier view are dropped,
        // so list indexes match _tabs.
        _tabImages.clear();
        _tabTitles.clear();
        _tabViews.clear();

        for (int i = 0; i < _tabs.size(); i++) {
            IconTabInfo tab = _tabs.get(i);
            View tabLayout = inflater.inflate(R.layout.layout_tab, _scrollView, false);
            TextView textView = (TextView) tabLayout.findViewById(R.id.tab_layout_title_text);
            _tabTitles.add(textView);
            textView.setText(tab.title);

            // mutate gives this icon its own drawable state, so tinting it does not change other
            // uses of the same resource.
            Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(getActivity(), tab.iconResourceId).mutate());
            // The tint comes from a color state list, so the icon color follows the selected state
            // that updateTabImageStates sets on the ImageView.
            DrawableCompat.setTintList(drawable, getResources().getColorStateList(R.color.color_tab_icon));
            DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);

            ImageView imageView = (ImageView) tabLayout.findViewById(R.id.tab_layout_icon_image);
            _tabImages.add(imageView);
            imageView.setImageDrawable(drawable);

            // Run for each tab so that every icon added so far shows whether it is selected.
            updateTabImageStates();

            final int index = i;
            tabLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the current tab does nothing.
                    if (index == _selectedTabIndex) {
                        return;
                    }

                    if (_listener != null) {
                        // The listener can refuse the change by returning false, which leaves the
                        // selection where it was.
                        if (!_listener.onItemClicked(index)) {
                            return;
                        }
                    }

                    _selectedTabIndex = index;
                    updateTabImageStates();
                }
            });

            tabLayout.setEnabled(_enabled);

            _tabViews.add(tabLayout);
            layout.addView(tabLayout);
        }

        // Posted so it runs after layout, when the selected tab has its real size and can be
        // scrolled into view.
        _scrollView.post(new Runnable() {
            @Override
            public void run() {
                View selectedView = _tabViews.get(_selectedTabIndex);
                Rect location = new Rect(0, 0, selectedView.getWidth(), selectedView.getHeight());
                _scrollView.requestChildRectangleOnScreen(selectedView, location, true);
            }
        });

        final IconTabControlFragment fragment = this;
        // Repeats the scroll after every layout change of the scroll view, so the selected tab
        // stays visible.
        _scrollView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fragment._scrollView.post(() -> {
            View selectedView = fragment._tabViews.get(fragment._selectedTabIndex);
            Rect location = new Rect(0, 0, selectedView.getWidth(), selectedView.getHeight());
            fragment._scrollView.requestChildRectangleOnScreen(selectedView, location, true);
        }));

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_TAB_INDEX, _selectedTabIndex);
        outState.putBoolean(KEY_ENABLED, _enabled);
    }

    @Override
    public void setTabsEnabled(boolean enabled) {
        _enabled = enabled;
        // Needs the fragment's view, so it must be called after onCreateView.
        getView().setBackgroundColor(enabled ? Color.TRANSPARENT : Color.argb(DISABLED_BACKGROUND_OPACITY, 255, 255, 255));

        for (View view : _tabViews) {
            view.setEnabled(enabled);
        }
    }

    @Override
    public void setSelectedTab(int index) {
        // An index at or past the tab count falls back to the first tab; with 4 tabs, 6 becomes 0.
        _selectedTabIndex = index >= _tabs.size() ? 0 : index;
        updateTabImageStates();

        // Before onCreateView there is no scroll view; the stored index is then applied when the
        // view is built.
        if (_scrollView != null) {
            final IconTabControlFragment fragment = this;
            _scrollView.post(() -> {
                View selectedView = fragment._tabViews.get(fragment._selectedTabIndex);
                Rect location = new Rect(0, 0, selectedView.getWidth(), selectedView.getHeight());
                fragment._scrollView.requestChildRectangleOnScreen(selectedView, location, true);
            });
        }
    }

    private void updateTabImageStates() {
        for (int i = 0; i < _tabImages.size(); i++) {
            _tabImages.get(i).setSelected(i == _selectedTabIndex);
        }
    }

    public void changeTabTitle(int index, String title) {
        // The index must fall within the titles built by onCreateView.
        _tabTitles.get(index).setText(title);
    }
}
