/*
 * Abstract base for the tab control that TabFragment adds to its tab control spot. It holds the
 * tab descriptions and a click listener, and subclasses show the tabs, mark the selected one and
 * enable or disable them.
 */
package com.bradetia.sb.ui.fragment;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class TabControlFragment<T extends TabControlFragment.SimpleTabInfo> extends Fragment {

    protected List<T> _tabs = new ArrayList<T>();
    protected TabControlFragmentListener _listener = null;
    
    public static class SimpleTabInfo {
        public String title = null;
        
        public SimpleTabInfo(String title){
            this.title = title;
        }
    }
    
    public interface TabControlFragmentListener{
        /**
         * TabFragment returns the result of goToTab here: true only when the content switched to
         * another tab.
         */
        public boolean onItemClicked(int index);
    }
    
    public void setTabs(List<T> tabs){
        _tabs = tabs;
    }
    
    public void setListener(TabControlFragmentListener listener){
        _listener = listener;
    }
    
    public abstract void setSelectedTab(int index);
    public abstract void setTabsEnabled(boolean enabled);
}
