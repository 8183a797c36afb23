/*
 * A StateFragment whose content is a layout with two child slots: one for a tab control fragment,
 * one for the fragment of the selected tab. Each tab is a TabInfo naming a StateFragment class,
 * its arguments, an icon and the last saved state of its fragment. Switching tabs saves the
 * outgoing fragment's state into its TabInfo, removes it, and creates the new one through the
 * FragmentFactory from its own saved state, wrapping it in a ScrollFragment when it is not
 * scrollable. The listener gets onTabChanged after each build or switch and after every child load
 * or failure.
 */
package com.bradetia.sb.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradetia.ServiceBridge.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class TabFragment extends StateFragment {

    /**
     * Keys for the state written in onSaveInstanceState and read back in onCreate. The layout id
     * and control class are saved because the no-argument constructor leaves them unset after
     * recreation.
     */
    private final static String KEY_TAB_INFOS = "com.bradetia.sb.ui.fragment.TabFragment.KEY_TAB_INFOS";
    private final static String KEY_CURRENT_FRAGMENT_INDEX = "com.bradetia.sb.ui.fragment.TabFragment.KEY_CURRENT_FRAGMENT_INDEX";
    private final static String KEY_TAB_CONTROL_FRAGMENT_STATE = "com.bradetia.sb.ui.fragment.TabFragment.KEY_TAB_CONTROL_FRAGMENT_STATE";
    private final static String KEY_LAYOUT_ID = "com.bradetia.sb.ui.fragment.TabFragment.KEY_LAYOUT_ID";
    private final static String KEY_TAB_CONTROL_FRAGMENT_CLASS = "com.bradetia.sb.ui.fragment.TabFragment.KEY_TAB_CONTROL_FRAGMENT_CLASS";
    
    private List<TabInfo> _tabInfos = new ArrayList<TabInfo>();
    /**
     * Index into _tabInfos of the tab shown. It defaults to 0, so the first tab shows first.
     */
    private int _currentFragmentIndex = 0;
    /**
     * Saved state of the tab control, given as initial state to the next control instance created
     * in onContentViewCreated.
     */
    private SavedState _tabControllSavesState = null;
    /**
     * The unwrapped fragment passed to onShowFragment. The ScrollFragment wrapper is never stored
     * here.
     */
    private Fragment _currentFragment = null;
    
    /**
     * Inflated as the content. It must contain both the tab_fragment_fragment_spot and the
     * tab_fragment_tab_control_fragment_spot ids.
     */
    private int _layoutId = 0;
    private Class<? extends TabControlFragment> _tabControlFragmentClass = null;
    private TabControlFragment _tabControlFragment = null;

    private TabFragmentListener _listener = null;
    
    public static class TabInfo implements Parcelable {
        public String title = null;
        public Class<? extends StateFragment> fragmentClass = null;
        public Bundle fragmentArguments = null;
        public int iconResourceId = 0;
        /**
         * Null until this tab's fragment has been replaced or saved once. It is then used to
         * recreate that fragment in the same state.
         */
        public SavedState fragmentSavedState = null;
        
        public TabInfo(String title, Class<? extends StateFragment> fragmentClass, Bundle arguments, int iconResourceId){
            this.title = title;
            this.fragmentClass = fragmentClass;
            this.fragmentArguments = arguments;
            this.iconResourceId = iconResourceId;
        }

        @Override
        public int describeContents(){
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags){
            dest.writeString(title);
            // The Class is written as a Serializable. createFromParcel reads the fields back in
            // the same order.
            dest.writeSerializable(fragmentClass);
            dest.writeBundle(fragmentArguments);
            dest.writeInt(iconResourceId);
            dest.writeParcelable(fragmentSavedState, 0);
        }
        
        public static final Parcelable.Creator<TabInfo> CREATOR = new Creator<TabFragment.TabInfo>() {
            @Override
            public TabInfo[] newArray(int size) {
                return new TabInfo[size];
            }
            
            @SuppressWarnings("unchecked")
            @Override
            public TabInfo createFromParcel(Parcel source) {
                String title = source.readString();
                Class<? extends StateFragment> fragmentClass = (Class<? extends StateFragment>) source.readSerializable();
                Bundle fragmentArguments = source.readBundle();
                int iconResourceId = source.readInt();
                TabInfo info = new TabInfo(title, fragmentClass, fragmentArguments, iconResourceId);
                // The SavedState is unmarshalled with TabFragment's class loader.
                info.fragmentSavedState = source.readParcelable(TabFragment.class.getClassLoader());
                return  info;
            }
        };
    }
    
    public interface TabFragmentListener{
        public void onTabChanged();
    }
    
    /**
     * Used when the system recreates the fragment. The layout and control class then come from the
     * saved state in onCreate.
     */
    public TabFragment(){
        
    }
    
    @SuppressWarnings({ "rawtypes" })
    public TabFragment(int layout, Class<? extends TabControlFragment> tabControlFragmentClass){
        _layoutId = layout;
        _tabControlFragmentClass = tabControlFragmentClass; 
    }
    
    @SuppressWarnings({ "unchecked" })
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null){
            if(savedInstanceState.containsKey(KEY_LAYOUT_ID))
                _layoutId = savedInstanceState.getInt(KEY_LAYOUT_ID);
            if(savedInstanceState.containsKey(KEY_TAB_CONTROL_FRAGMENT_CLASS)){
                _tabControlFragmentClass = (Class<? extends TabControlFragment>) savedInstanceState.getSerializable(KEY_TAB_CONTROL_FRAGMENT_CLASS);
            }
            // Bundle.getInt gives 0 when the key is missing, which selects the first tab.
            _currentFragmentIndex = savedInstanceState.getInt(KEY_CURRENT_FRAGMENT_INDEX);
            if(savedInstanceState.containsKey(KEY_TAB_CONTROL_FRAGMENT_STATE))
                _tabControllSavesState = savedInstanceState.getParcelable(KEY_TAB_CONTROL_FRAGMENT_STATE);
            // Replaces any tabs added before, so the restored tabs keep the fragment states saved
            // with them.
            if(savedInstanceState.containsKey(KEY_TAB_INFOS)){
                Parcelable[] infos = savedInstanceState.getParcelableArray(KEY_TAB_INFOS);
                _tabInfos = new ArrayList<TabFragment.TabInfo>();
                for(Parcelable tabInfoParcelable : infos){
                    _tabInfos.add((TabInfo)tabInfoParcelable);
                }
            }
        }
    }
    
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container){
        return inflater.inflate(_layoutId, container, false);
    }
    
    @Override
    public void onContentViewCreated(View contentView){
        super.onContentViewCreated(contentView);
        // Both children go through the child manager, so they live under this fragment.
        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();

        try {
            // The current tab's fragment is rebuilt from its stored state. An exception here, such
            // as an empty tab list, is caught and leaves the content slot empty, while the tab
            // control is still added below.
            TabInfo tabInfo = _tabInfos.get(_currentFragmentIndex);
            Fragment childFragment = getFragmentFactory().create(tabInfo.fragmentClass, tabInfo.fragmentSavedState, tabInfo.fragmentArguments);
            // onShowFragment gets the tab's own fragment, before any wrapping.
            onShowFragment(childFragment);
            
            if(childFragment instanceof StateFragment){
                StateFragment sf = (StateFragment) childFragment;
                // Each load or failure of the child tells the listener again, so the host can
                // refresh after the content arrives.
                sf.setStateFragmentLsitener(new StateFragment.StateFragmentListener() {
                    
                    @Override
                    public void onDataLoadFailure() {
                        notifyTabChanged();
                    }
                    
                    @Override
                    public void onDataLoaded() {
                        notifyTabChanged();
                    }
                });
                // A non-scrollable fragment goes into the slot inside a ScrollFragment. The
                // wrapper, not the fragment, is added.
                if(!sf.isScrollable()){
                    ScrollFragment scrollFragment = new ScrollFragment();
                    scrollFragment.setFragment(sf);
                    childFragment = scrollFragment;
                }
            }
            ft.add(R.id.tab_fragment_fragment_spot, childFragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            // A new control is created on each build. Its earlier state comes back through
            // setInitialSavedState.
            _tabControlFragment = _tabControlFragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        _tabControlFragment.setInitialSavedState(_tabControllSavesState);
        // The control gets only each tab's title and icon, in the same order as _tabInfos, so
        // click indexes match tab indexes.
        List<IconTabControlFragment.IconTabInfo> ti = new ArrayList<IconTabControlFragment.IconTabInfo>();
        for(TabInfo tf : _tabInfos){
            ti.add(new IconTabControlFragment.IconTabInfo(tf.title, tf.iconResourceId));
        }
        _tabControlFragment.setTabs(ti);
        _tabControlFragment.setListener(new TabControlFragment.TabControlFragmentListener() {
            @Override
            public boolean onItemClicked(int index) {
                // The control's click goes to goToTab, and its result goes back to the control.
                return goToTab(index);
            }
        });
        ft.add(R.id.tab_fragment_tab_control_fragment_spot, _tabControlFragment);
        ft.commit();
        // Notifies at once, before the child has loaded. The child's listener notifies again
        // later.
        notifyTabChanged();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState){
        // Both child fragments are saved by hand and removed, so the child manager does not
        // restore them itself. onContentViewCreated rebuilds them from _tabInfos and the tab
        // control state: after recreation, or from onResume when this view was kept. Removal
        // uses commitAllowingStateLoss because state saving is already under way.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        
        // Tab control fragment state save
        Fragment tabControlFragment =  getChildFragmentManager().findFragmentById(R.id.tab_fragment_tab_control_fragment_spot);
        @SuppressWarnings("deprecation")
        SavedState tcstate = getChildFragmentManager().saveFragmentInstanceState(tabControlFragment);
        _tabControllSavesState = tcstate;
        ft.remove(tabControlFragment);
        
        // Content fragment state save
        Fragment contentFragment = getChildFragmentManager().findFragmentById(R.id.tab_fragment_fragment_spot);
        SavedState cfstate = null;
        // For a wrapper, the state of the wrapped fragment is taken, because the factory later
        // recreates the tab's own class, not the ScrollFragment.
        if(contentFragment instanceof ScrollFragment){
            ScrollFragment scrollFragment = (ScrollFragment) contentFragment;
            @SuppressWarnings("deprecation")
            SavedState stateFragmentState = scrollFragment.getChildSavedState();
            cfstate = stateFragmentState;
        }else{
            @SuppressWarnings("deprecation")
            SavedState contentFragmentState = getChildFragmentManager().saveFragmentInstanceState(contentFragment);
            cfstate = contentFragmentState;
        }
        // Stored in the current TabInfo, which is parcelled with the list below, so this tab comes
        // back in the same state after recreation.
        TabInfo tabInfo = _tabInfos.get(_currentFragmentIndex);
        tabInfo.fragmentSavedState = cfstate;
        
        ft.remove(contentFragment);
        
        ft.commitAllowingStateLoss();
        
        // The superclass adds the StateFragment id to outState.
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_FRAGMENT_INDEX, _currentFragmentIndex);
        outState.putParcelable(KEY_TAB_CONTROL_FRAGMENT_STATE, tcstate);
        outState.putParcelableArray(KEY_TAB_INFOS, _tabInfos.toArray(new TabInfo[0]));
        outState.putInt(KEY_LAYOUT_ID, _layoutId);
        outState.putSerializable(KEY_TAB_CONTROL_FRAGMENT_CLASS, _tabControlFragmentClass);
    }
    
    @Override
    public synchronized void onResume(){
        // A view kept through onSaveInstanceState (the activity only stopped) lost both children.
        boolean childrenRemoved = _resumed && !_tabControlFragment.isAdded();
        super.onResume();
        if(childrenRemoved)
            onContentViewCreated(getView());
    }

    public TabInfo addTab(String title, Class<? extends StateFragment> fragmentClass, Bundle arguments, int iconResourceId){
        // Appends the tab. Its position in this list is the index used by goToTab and the tab
        // control.
        _tabInfos.add(new TabInfo(title, fragmentClass, arguments, iconResourceId));
        return _tabInfos.get(_tabInfos.size() - 1);
    }

    public boolean goToTab(int index)
    {
        // A subclass can veto the switch. Selection and content then stay as they are.
        if(!onBeforeGoToTab(index)){
            return false;
        }
        
        // Put tab control on right selection
        _tabControlFragment.setSelectedTab(index);
        // The selection is set before this check, so clicking the current tab marks it again but
        // returns false without rebuilding.
        if(index == _currentFragmentIndex)
            return false;
        
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        
        // Save Old Fragment state and destroy it
        Fragment childFragment = getChildFragmentManager().findFragmentById(R.id.tab_fragment_fragment_spot);
        // Null when the slot is empty, for example after a failed creation. Nothing is saved then.
        if(childFragment != null)
        {
            SavedState savedState = null;
            if(childFragment instanceof ScrollFragment)
            {
                ScrollFragment scrollFragment = (ScrollFragment) childFragment;
                @SuppressWarnings("deprecation")
                SavedState stateFragmentState = scrollFragment.getChildSavedState();
                savedState = stateFragmentState;
            }
            else
            {
                @SuppressWarnings("deprecation")
                SavedState currentSavedState = getChildFragmentManager().saveFragmentInstanceState(childFragment);
                savedState = currentSavedState;
            }

            // Stored under the old index before _currentFragmentIndex moves to the new tab.
            TabInfo oldTabInfo = _tabInfos.get(_currentFragmentIndex);
            oldTabInfo.fragmentSavedState = savedState;
            
            ft.remove(childFragment);
        }
        
        // Load New Fragment with its saved state
        try {
            // On a first visit the saved state is null and the fragment starts from its arguments
            // alone.
            TabInfo tabInfo = _tabInfos.get(index);
            childFragment = getFragmentFactory().create(tabInfo.fragmentClass, tabInfo.fragmentSavedState, tabInfo.fragmentArguments);
            onShowFragment(childFragment);

            if(childFragment instanceof StateFragment){
                StateFragment sf = (StateFragment) childFragment;
                sf.setStateFragmentLsitener(new StateFragment.StateFragmentListener() {
                    
                    @Override
                    public void onDataLoadFailure() {
                        notifyTabChanged();
                    }
                    
                    @Override
                    public void onDataLoaded() {
                        notifyTabChanged();
                    }
                });
                
                if(!sf.isScrollable()){
                    ScrollFragment scrollFragment = new ScrollFragment();
                    scrollFragment.setFragment(sf);
                    childFragment = scrollFragment;
                }

            }
            ft.add(R.id.tab_fragment_fragment_spot, childFragment);
        } catch (Exception e) {
            // If creation fails, the removal still commits and the index still moves to the new
            // tab.
            e.printStackTrace();
        }
        
        ft.commit();
        // Runs the commit now, so the new child is attached before the index changes and the
        // listener is told.
        getChildFragmentManager().executePendingTransactions();
        _currentFragmentIndex = index;
        
        notifyTabChanged();
        return true;
    }
    
    /**
     * Gets current active fragment.
     * @return Never returns ScrollFragment.
     */
    public Fragment getCurrentTabFragment(){
        // Null before any tab has been shown.
        return _currentFragment;
    }
    
    public Class<? extends StateFragment> getCurrentTabFragmentClass(){
        // The tab's own class, even when its fragment is wrapped in a ScrollFragment.
        return _tabInfos.get(_currentFragmentIndex).fragmentClass;
    }

    /**
     * @param fragment Never a ScrollFragment.
     */
    public void onShowFragment(Fragment fragment){
        // A subclass that overrides this must call super, or getCurrentTabFragment stops following
        // the shown tab.
        _currentFragment = fragment;
    }
    
    public void setTabsEnabled(boolean enabled){
        // Null before the content is built. Calls made then are ignored.
        if(_tabControlFragment != null)
            _tabControlFragment.setTabsEnabled(enabled);
    }
    
    public void setTabFragmentListener(TabFragmentListener listener){
        _listener = listener;
    }
    
    protected void notifyTabChanged(){
        if(_listener != null)
            _listener.onTabChanged();
    }

    @Override
    public boolean isScrollable()
    {
        // True so that a TabFragment used as a tab is not wrapped in a ScrollFragment.
        return true;
    }
    
    public boolean onBeforeGoToTab(int index){
        // The default allows every switch. Return false to keep the current tab.
        return true;
    }
}
