/*
 * Builds a grid of text tabs, two per row, from the inherited _tabs list, with thin divider views
 * between columns and between rows. Each tab is a TextView inside a CheckableFrameLayout kept in
 * _tabViews, and the click handler, setSelectedTab and setTabsEnabled all walk that list. The
 * click handler and setSelectedTab check only the tab at the chosen index. The selected index and
 * enabled flag live in fields, so tabs built later in onCreateView pick them up.
 * onSaveInstanceState and onCreate carry both values across recreation.
 */
package com.bradetia.sb.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradetia.ServiceBridge.R;
import com.bradetia.apt.ui.widget.CheckableFrameLayout;

import java.util.ArrayList;
import java.util.List;

public class TextTabControlFragment extends TabControlFragment<TabControlFragment.SimpleTabInfo> {

    /**
     * Tabs per row; onCreateView derives the row count and each tab's index from it.
     */
    private static final int ROW_TAB_COUNT = 2;

    /**
     * Bundle keys for the selected index and enabled flag, written in onSaveInstanceState and read
     * back in onCreate.
     */
    private static final String KEY_TAB_INDEX = "com.bradetia.sb.ui.fragment.TabControlFragment.KEY_TAB_INDEX";
    private static final String KEY_ENABLED = "com.bradetia.sb.ui.fragment.TabControlFragment." +
                                              "KEY_ENABLED";

    private int _tabViewPadding = 0;
    private int _dividerHeight = 0;
    private int _currentTabIndex = 0;
    private boolean _enabled = true;
    /**
     * Containers in tab-index order (row * ROW_TAB_COUNT + col), so position i in this list is tab
     * i; the list is rebuilt on each onCreateView.
     */
    private final List<CheckableFrameLayout> _tabViews = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _tabViewPadding = getResources().getDimensionPixelSize(R.dimen.margin_small);
        _dividerHeight = getResources().getDimensionPixelSize(R.dimen.width_divider);

        // Without saved state the defaults stay: the first tab is selected and tabs are enabled.
        if (savedInstanceState != null) {
            _currentTabIndex = savedInstanceState.getInt(KEY_TAB_INDEX);
            _enabled = savedInstanceState.getBoolean(KEY_ENABLED, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_text_tab_control,
                                                            container, false);
        // Cleared so views from an earlier onCreateView do not stay in the list and break the
        // match between list position and tab index.
        _tabViews.clear();

        // With two tabs per row, rounding a half up gives the ceiling. For example, 5 tabs gives
        // 2.5, rounded to 3 rows, and the last row holds one tab; 4 tabs gives exactly 2 rows.
        long rowCount = Math.round(_tabs.size() / (double) ROW_TAB_COUNT);

        for (int row = 0; row < rowCount; row++) {

            LinearLayout rowLayout = new LinearLayout(getActivity());
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            for (int col = 0; col < ROW_TAB_COUNT; col++) {

                final int tabIndex = row * ROW_TAB_COUNT + col;

                // Ends the last row early when the tab count is odd.
                if (tabIndex >= _tabs.size()) {
                    break;
                }

                // A vertical divider goes before every tab except the first in a row, and
                // _dividerHeight serves as its width.
                if (col != 0) {

                    View divider = new View(getActivity());
                    divider.setLayoutParams(new LinearLayout.LayoutParams(_dividerHeight,
                                                                          ViewGroup.LayoutParams.MATCH_PARENT));

                    divider.setBackgroundResource(R.color.divider);

                    rowLayout.addView(divider);
                }

                SimpleTabInfo tab = _tabs.get(tabIndex);

                // Zero width with weight 1 makes the tabs in a row share its width equally.
                LinearLayout.LayoutParams itemLayoutParams = new LinearLayout
                        .LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                itemLayoutParams.weight = 1;

                TextView tabItem = new TextView(getActivity());
                tabItem.setText(tab.title);
                tabItem.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
                tabItem.setGravity(Gravity.CENTER);
                tabItem.setPadding(_tabViewPadding,
                                      _tabViewPadding,
                                      _tabViewPadding,
                                      _tabViewPadding);

                tabItem.setTextColor(Color.BLACK);

                CheckableFrameLayout tabItemContainer = new CheckableFrameLayout(getActivity());
                tabItemContainer.setBackgroundResource(R.drawable.background_toggle_layout);
                tabItemContainer.setLayoutParams(itemLayoutParams);
                tabItemContainer.addView(tabItem);
                // Uses the stored flag, so a setTabsEnabled call made before the view existed
                // still applies.
                tabItemContainer.setEnabled(_enabled);
                tabItemContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The listener is told before the local selection changes; tabIndex is
                        // this tab's captured final copy.
                        if (_listener != null) {
                            _listener.onItemClicked(tabIndex);
                        }

                        _currentTabIndex = tabIndex;

                        for (int i = 0; i < _tabViews.size(); i++) {
                            _tabViews.get(i).setChecked(i == tabIndex);
                        }
                    }
                });

                rowLayout.addView(tabItemContainer);
                _tabViews.add(tabItemContainer);

                // Restores the check for the saved or last set index. If that index is not below
                // the tab count, no tab starts checked.
                if (tabIndex == _currentTabIndex) {
                    tabItemContainer.setChecked(true);
                }
            }

            root.addView(rowLayout);

            // A horizontal divider separates rows but is not added after the last one.
            if (row != rowCount - 1) {
                View horzDivider = new View(getActivity());

                horzDivider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                          _dividerHeight));

                horzDivider.setBackgroundResource(R.color.divider);
                root.addView(horzDivider);
            }
        }

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_TAB_INDEX, _currentTabIndex);
        outState.putBoolean(KEY_ENABLED, _enabled);
    }

    /**
     * Stores the flag as well as applying it, so views built later match.
     */
    @Override
    public void setTabsEnabled(boolean enabled) {
        _enabled = enabled;

        for (CheckableFrameLayout tabView : _tabViews) {
            tabView.setEnabled(enabled);
        }
    }

    /**
     * Changes the check state without calling the listener, unlike a click.
     */
    @Override
    public void setSelectedTab(int tabIndex) {
        _currentTabIndex = tabIndex;

        for (int i = 0; i < _tabViews.size(); i++) {
            _tabViews.get(i).setChecked(i == tabIndex);
        }
    }
}
