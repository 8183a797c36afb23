/*
 * Hosts a job's screens as a bottom icon tab bar with one content fragment above it. The tab list
 * and a parallel list of fragment classes are built from the GC visibility flags, so a tab's
 * position changes with the flags in effect. Tab clicks and openTab both go through showFragment,
 * which swaps the content fragment and saves the chosen position as a preference so the next
 * creation reopens it. While resumed, the screen is registered with AppGlobal and updates the
 * Notes tab title through a GC handler; onPause removes both registrations. The tab bar is hidden
 * while the soft keyboard is shown.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.annotation.SuppressLint;
import android.arch.lifecycle.Lifecycle;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.SBSoftKeyboardLayout;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.SysLog;
import com.bradetia.sb.ui.fragment.IconTabControlFragment;
import com.bradetia.sb.ui.fragment.IconTabControlFragment.IconTabInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class FragmentScreenJobView extends ImageProcessorListeningAndGeoTrackingSettingsScreen {
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({JobTabDetails, JobTabSignature, JobTabCustomFields, JobTabNotes, JobTabPics})
    @interface JobTab {
    }

    /**
     * These are logical tab ids, not positions; openTab turns them into positions with indexOf on
     * _fragmentClases. JobTabDetails is also used as position 0, and position 0 holds the General
     * tab.
     */
    public static final int JobTabDetails = 0;
    public static final int JobTabSignature = 1;
    public static final int JobTabCustomFields = 2;
    public static final int JobTabNotes = 3;
    public static final int JobTabPics = 4;

    /**
     * The value stored under this key is a position in _fragmentClases, not a JobTab id.
     */
    public static final String PREFERENCE_CURRENT_TAB_INDEX = "SELECTED_JOB_TAB";

    private IconTabControlFragment _tabFragment;
    private int _currentTabIndex;
    /**
     * Kept parallel to the tabs list built in onCreate, so index i of each refers to the same tab.
     */
    private List<Class<? extends Fragment>> _fragmentClases = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Passing null keeps the fragment manager from restoring saved fragments, so the check
        // below normally finds no tab fragment and the tabs are rebuilt on every creation.
        super.onCreate(null);

        SysLog.print(getClass().getSimpleName() + "@" + hashCode() + "::onCreate()::savedInstanceState|" + (savedInstanceState != null));
        _currentTabIndex = AppGlobal.getInstance().GC.getPrfInteger(PREFERENCE_CURRENT_TAB_INDEX, JobTabDetails);
        setContentView(R.layout.activity_fragment_screen_job_view);

        if (getSupportFragmentManager().findFragmentById(R.id.fragment_screen_job_view_bottom_fragment_spot) == null) {
            _tabFragment = new IconTabControlFragment();

            // Each tabs.add must be paired with its _fragmentClases.add in the same order, or tab
            // clicks open the wrong fragment.
            List<IconTabInfo> tabs = new ArrayList<>();
            tabs.add(new IconTabInfo("General", R.drawable.icon_tab_general));
            _fragmentClases.add(FragmentJobClient.class);            // always used for Job
            tabs.add(new IconTabInfo("Details", R.drawable.icon_tab_details));
            _fragmentClases.add(FragmentJobDetail.class);            // always used for Job
            if (AppGlobal.getInstance().GC.JobEquipmentVisibleNow) {
                tabs.add(new IconTabInfo("Assets", R.drawable.icon_tab_equipment));
                _fragmentClases.add(FragmentEquipmentItemsList.class);
            }
            tabs.add(new IconTabInfo("Notes", R.drawable.icon_tab_notes));
            _fragmentClases.add(FragmentJobNotes.class);            // always used for Job
            tabs.add(new IconTabInfo("Photos", R.drawable.icon_tab_pictures));
            _fragmentClases.add(FragmentJobPics.class);            // always used for Job
            if (AppGlobal.getInstance().GC.JobDrawingVisibleNow) {
                tabs.add(new IconTabInfo("Sketch", R.drawable.icon_tab_sketch));
                _fragmentClases.add(FragmentJobSketch.class);
            }
            if (AppGlobal.getInstance().GC.JobSignatureVisibleNow) {
                tabs.add(new IconTabInfo("Signature", R.drawable.icon_tab_signature));
                _fragmentClases.add(FragmentJobSignature.class);
            }
            if (AppGlobal.getInstance().GC.JobCustomFieldsVisibleNow) {
                tabs.add(new IconTabInfo("Job Fields", R.drawable.icon_tab_custom_fields));
                _fragmentClases.add(FragmentJobCustomFields.class);
            }
            if (AppGlobal.getInstance().GC.JobGenDocVisibleNow) {
                tabs.add(new IconTabInfo("Documents", R.drawable.icon_tab_documents));
                _fragmentClases.add(FragmentJobGenDoc.class);
            }
            if (AppGlobal.getInstance().GC.showJobToDos()) {
                tabs.add(new IconTabInfo("To-Do", R.drawable.icon_tab_to_do));
                _fragmentClases.add(FragmentJobToDo.class);
            }

            // A saved position past the end falls back to 0. For example, 7 saved with 6 tabs
            // built gives 0. A position that is in range but was saved under other flags opens
            // whatever tab now sits there.
            _currentTabIndex = _currentTabIndex < _fragmentClases.size() ? _currentTabIndex : JobTabDetails;

            _tabFragment.setTabs(tabs);
            // The listener reports the click as handled only when the screen is at least RESUMED;
            // in any other state it returns false and shows nothing.
            _tabFragment.setListener(index -> {
                SysLog.print(FragmentScreenJobView.this.getClass().getSimpleName() + "@" + FragmentScreenJobView.this.hashCode() + "::onItemClicked()" +
                        "::index|" + index + "::state|" + getLifecycle().getCurrentState().name());
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    showFragment(index);
                    return true;
                }

                return false;
            });

            _tabFragment.setSelectedTab(_currentTabIndex);

            // Each fragment class is created through its no-argument constructor by reflection.
            Fragment currentMainFragment = null;
            try {
                currentMainFragment = _fragmentClases.get(_currentTabIndex).newInstance();
            } catch (Exception e) {
            }

            // commitNow attaches both fragments before onCreate returns, so _tabFragment is
            // already attached when later lifecycle code uses it.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_screen_job_view_main_fragment_spot, currentMainFragment)
                    .add(R.id.fragment_screen_job_view_bottom_fragment_spot, _tabFragment)
                    .commitNow();
        }

        // The tab bar is set to GONE while the keyboard is up and back to VISIBLE when it closes.
        final SBSoftKeyboardLayout rootLayout = findViewById(R.id.fragment_screen_job_view_root_layout);
        rootLayout.setSBSoftKeyboardHandler(nowIsShown -> findViewById(R.id.fragment_screen_job_view_bottom_fragment_spot)
                .setVisibility(nowIsShown ? View.GONE : View.VISIBLE));

    }

    @Override
    public void onResume() {
        super.onResume();

        SysLog.print(getClass().getSimpleName() + "@" + hashCode() + "::onResume()");
        AppGlobal.getInstance().setContextNotNull(this);
        AppGlobal.getInstance().setJobTabsView(this);
        // The Notes position is looked up by class because it moves: it is 2 without the Assets
        // tab and 3 with it. The title gets a check mark when showChecked is true.
        AppGlobal.getInstance().GC.setJobNotesIndicatorHandler(showChecked -> {
            final int jobNotesFragmentIndex = _fragmentClases.indexOf(FragmentJobNotes.class);
            if (jobNotesFragmentIndex != -1 && _tabFragment != null)
                _tabFragment.changeTabTitle(jobNotesFragmentIndex, showChecked ? "\u2713 Notes" : "Notes");
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        SysLog.print(getClass().getSimpleName() + "@" + hashCode() + "::onPause()");
        // Clearing these in onPause means GC and AppGlobal call back into this screen only while
        // it is resumed.
        AppGlobal.getInstance().setJobTabsView(null);
        AppGlobal.getInstance().GC.setJobNotesIndicatorHandler(null);
        // Records this class's name as the screen that was last paused.
        AppGlobal.getInstance().GC.setLastScreenOnPause(StringUtilis.getClassName(this.getClass()));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SysLog.print(getClass().getSimpleName() + "@" + hashCode() + "::onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        SysLog.print(getClass().getSimpleName() + "@" + hashCode() + "::onDestroy()");
        super.onDestroy();
    }

    /**
     * Maps a JobTab id to that tab's current position. For example, JobTabNotes gives 3 when
     * Assets is visible and 2 when it is not. A tab whose flag left it out has indexOf -1, and an
     * unknown id keeps -1, so neither does anything.
     */
    @SuppressLint("WrongConstant")
    public void openTab(@JobTab int tab) {
        SysLog.print(getClass().getSimpleName() + "@" + hashCode() + "::openTab()::tab|" + tab);
        int fragmentIndex = -1;
        switch (tab) {
            case JobTabDetails:
                fragmentIndex = _fragmentClases.indexOf(FragmentJobDetail.class);
                break;

            case JobTabNotes:
                fragmentIndex = _fragmentClases.indexOf(FragmentJobNotes.class);
                break;

            case JobTabSignature:
                fragmentIndex = _fragmentClases.indexOf(FragmentJobSignature.class);
                break;

            case JobTabCustomFields:
                fragmentIndex = _fragmentClases.indexOf(FragmentJobCustomFields.class);
                break;

            case JobTabPics:
                fragmentIndex = _fragmentClases.indexOf(FragmentJobPics.class);
                break;

            default:
                break;
        }

        if (fragmentIndex != -1)
            showFragment(fragmentIndex);
    }

    /**
     * Saves the position first, then removes the current content fragment and adds a new instance,
     * each in its own synchronous commit. It then selects the tab in the bar so the bar matches
     * when the call comes from openTab rather than a click.
     */
    @SuppressLint("WrongConstant")
    private void showFragment(int index) {
        SysLog.print(getClass().getSimpleName() + "@" + hashCode() + "::showFragment()::index|" + index);
        _currentTabIndex = index;
        AppGlobal.getInstance().GC.putPrfInteger(PREFERENCE_CURRENT_TAB_INDEX, _currentTabIndex);

        Fragment newMainFragment = null;
        try {
            newMainFragment = _fragmentClases.get(index).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The old fragment is looked up in the content container instead of being tracked in a
        // field, so whatever fragment is there now gets replaced.
        Fragment currentMainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_screen_job_view_main_fragment_spot);
        if (currentMainFragment != null)
            getSupportFragmentManager().beginTransaction().remove(currentMainFragment).commitNow();

        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_screen_job_view_main_fragment_spot, newMainFragment)
                .commitNow();

        _tabFragment.setSelectedTab(index);
    }
}
