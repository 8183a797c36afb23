/*
 * Base for a screen's navigation model: two stacks of FragmentState entries, master and detail,
 * where the detail top, if present, wins over the master top. Subclasses push a root entry in
 * their constructor and supply titles, actions, back handling and bindFragment. Stack edits made
 * between beginTransaction and commitTransaction set change flags, which commit turns into a
 * single set of listener callbacks. Building a top fragment goes through the FragmentFactory and
 * records the fragment–entry pair in two maps, which later lookups, saves and removals consult.
 */
package com.bradetia.sb.ui.state;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.sb.ui.activity.StateActivity;
import com.bradetia.sb.ui.fragment.FragmentFactory;
import com.bradetia.sb.ui.fragment.ScrollFragment;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public abstract class State implements Parcelable {

    /**
     * Rebuilds any subclass: reads the Class written by writeToParcel, creates it with its public
     * no-arg constructor, then lets readFromParcel replace whatever that constructor pushed.
     */
    public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {

        @Override
        public State[] newArray(int size) {
            return new State[size];
        }

        @SuppressWarnings("unchecked")
        @Override
        public State createFromParcel(Parcel source) {
            Class<? extends State> clazz = (Class<? extends State>) source.readSerializable();
            State state = null;
            try {
                state = clazz.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }

            state.readFromParcel(source);
            return state;
        }
    };

    public static class ActivityResult {
        public int requestCode = 0;
        public int resultCode = 0;
        public Intent data = null;
    }

    /**
     * Callbacks to whatever hosts this state; each notify, dialog and finish helper below does
     * nothing while no listener is set.
     */
    public interface StateChangeListener {
        void onMasterTitleChange();

        void onDetailTitleChange();

        void onTitleChange();

        void onMasterChange();

        void onDetailChange();

        void onChange();

        void onActionsChange();

        void showDialog(String title, String message);

        void showDialog(String title, String message, Runnable onPositiveButtonClickedRunnable,
                Runnable onNegativeButtonClickedRunnable);

        void showDateDialog(String title, StateActivity.DatePickerDialogListener listener);

        void showProgressDialog(String message);

        void hideProgressDialog();

        void finish();

        Activity getActivity();
    }

    protected StateChangeListener _listener = null;
    private FragmentFactory _fragmentFactory = FragmentFactory.get();

    /**
     * FragmentState overrides neither equals nor hashCode, so both maps key by object identity,
     * and lookups need the exact entry or fragment instance that was put.
     */
    private Map<Fragment, FragmentState> _fragmentToFragmentStateMap = new HashMap<Fragment, FragmentState>();
    private Map<FragmentState, Fragment> _fragmentStateToFragmentMap = new HashMap<FragmentState, Fragment>();
    /**
     * The top element of each stack is the visible entry; parcelling keeps bottom-to-top order.
     */
    private Stack<FragmentState> _masterFragmentStates = new Stack<FragmentState>();
    private Stack<FragmentState> _detailFragmentStates = new Stack<FragmentState>();

    private boolean _transactionStarted = false;
    /**
     * Set by push, pop and clearDetails, and read by commitTransaction. beginTransaction resets
     * them, so edits made before it, such as a constructor's push, raise no callback.
     */
    private boolean _masterChanged = false;
    private boolean _detailChanged = false;

    public void setStateListener(StateChangeListener listener) {
        _listener = listener;
    }

    /**
     * A master change also reports the detail pane as changed: detail first, then master, then
     * onChange.
     */
    private void notifyMasterChanged() {
        if (_listener != null) {
            _listener.onDetailChange();
            _listener.onMasterChange();
            _listener.onChange();
        }
    }

    private void notifyDetailChanged() {
        if (_listener != null) {
            _listener.onDetailChange();
            _listener.onChange();
        }
    }

    private void notifyBothChanged() {
        if (_listener != null) {
            _listener.onMasterChange();
            _listener.onDetailChange();
            _listener.onChange();
        }
    }

    /**
     * Fires only the detail-title and overall-title callbacks; onMasterTitleChange is not called
     * here.
     */
    public void notifyTitleChanged() {
        if (_listener != null) {
            _listener.onDetailTitleChange();
            _listener.onTitleChange();
        }
    }

    public void notifyActionsChanged() {
        if (_listener != null) {
            _listener.onActionsChange();
        }
    }

    public void showDialog(String title, String message) {
        if (_listener != null) {
            _listener.showDialog(title, message);
        }
    }

    public void showDateDialog(String title, StateActivity.DatePickerDialogListener listener) {
        if (_listener != null) {
            _listener.showDateDialog(title, listener);
        }
    }

    public void showProgressDialog(String message) {
        if (_listener != null) {
            _listener.showProgressDialog(message);
        }
    }

    public void hideProgressDialog() {
        if (_listener != null) {
            _listener.hideProgressDialog();
        }
    }

    public void finish() {
        if (_listener != null) {
            _listener.finish();
        }
    }

    public abstract boolean onBackPressed();

    public abstract List<FragmentBaseAction> getTopFragmentActions();

    public abstract List<FragmentBaseAction> getMasterFragmentActions();

    public abstract List<FragmentBaseAction> getDetailFragmentActions();

    public abstract String getMasterFragmentTitle();

    public abstract String getDetailFragmentTitle();

    public abstract String getMasterFragmentSubtitle();

    public abstract String getDetailFragmentSubtitle();

    public abstract void bindFragment(StateFragment fragment, boolean isMaster);

    /**
     * The default returns false, meaning the result was not consumed.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    };

    public FragmentFactory getFragmentFactory() {
        return _fragmentFactory;
    }

    /**
     * Pushing only marks the stack as changed; callers wrap it in beginTransaction and
     * commitTransaction to have the listener told.
     */
    public void pushMasterState(FragmentState fragmentState) {
        _masterFragmentStates.push(fragmentState);
        _masterChanged = true;
    }

    public void pushDetailsState(FragmentState fragmentState) {
        _detailFragmentStates.push(fragmentState);
        _detailChanged = true;
    }

    /**
     * Prefers the detail pane: if any detail entry exists, the detail top is built and returned,
     * otherwise the master top, or null when both stacks are empty.
     */
    public StateFragment getTopFragment() {
        StateFragment topDetailFragment = getTopDetailFragment();
        if (topDetailFragment != null) {
            return topDetailFragment;
        } else {
            return getTopMasterFragment();
        }
    }

    /**
     * Each call asks the factory for a fragment built from the top entry's class, saved state and
     * arguments. It then maps the fragment both ways and binds it as master, so the
     * state-to-fragment map now points to this latest fragment.
     */
    public StateFragment getTopMasterFragment() {
        if (_masterFragmentStates.size() > 0) {
            FragmentState fragmentState = _masterFragmentStates.peek();
            StateFragment fragment = getFragmentFactory().create(fragmentState.getFragmentClass(), fragmentState.getFragmentState(),
                    fragmentState.getFragmentArguments());
            _fragmentToFragmentStateMap.put(fragment, fragmentState);
            _fragmentStateToFragmentMap.put(fragmentState, fragment);
            bindFragment(fragment, true);
            return fragment;
        }
        return null;
    }

    public StateFragment getTopDetailFragment() {
        if (_detailFragmentStates.size() > 0) {
            FragmentState fragmentState = _detailFragmentStates.peek();
            StateFragment fragment = getFragmentFactory().create(fragmentState.getFragmentClass(), fragmentState.getFragmentState(),
                    fragmentState.getFragmentArguments());
            _fragmentToFragmentStateMap.put(fragment, fragmentState);
            _fragmentStateToFragmentMap.put(fragmentState, fragment);
            bindFragment(fragment, false);
            return fragment;
        }
        return null;
    }

    /**
     * Drops only the state-to-fragment links; the fragment-to-state links for these fragments go
     * when onFragmentRemove is called for them.
     */
    public void clearDetails() {
        for (FragmentState fragmentState : _detailFragmentStates) {
            _fragmentStateToFragmentMap.remove(fragmentState);
        }
        _detailFragmentStates.clear();
        _detailChanged = true;
    }

    /**
     * Returns the class of the removed entry, or null on an empty stack, in which case no change
     * flag is set.
     */
    public Class<? extends StateFragment> popDetail() {
        if (!_detailFragmentStates.empty()) {
            FragmentState fragment = _detailFragmentStates.pop();
            _fragmentStateToFragmentMap.remove(fragment);
            _detailChanged = true;
            return fragment.getFragmentClass();
        }
        return null;
    }

    public Class<? extends StateFragment> popMaster() {
        if (!_masterFragmentStates.isEmpty()) {
            FragmentState fragment = _masterFragmentStates.pop();
            _fragmentStateToFragmentMap.remove(fragment);
            _masterChanged = true;
            return fragment.getFragmentClass();
        }
        return null;
    }

    /**
     * Stores a fragment's saved state into its entry so a later rebuild restores it; the fragment
     * must still be in the fragment-to-state map.
     */
    public void setFragmentState(Fragment fragment, Fragment.SavedState savedState) {
        _fragmentToFragmentStateMap.get(fragment).setFragmentState(savedState);
    }

    public int getDetailHistorySize() {
        return _detailFragmentStates.size();
    }

    public int getMasterHistorySize() {
        return _masterFragmentStates.size();
    }

    public void onRemove() {

    }

    /**
     * Same detail-over-master rule as getTopFragment, but it returns the entry without building a
     * fragment.
     */
    public FragmentState getTopState() {
        FragmentState detailFragmentState = getTopDetailState();
        if (detailFragmentState != null) {
            return detailFragmentState;
        } else {
            return getTopMasterState();
        }
    }

    public FragmentState getTopMasterState() {
        return _masterFragmentStates.empty() ? null : _masterFragmentStates.peek();
    }

    public FragmentState getTopDetailState() {
        return _detailFragmentStates.empty() ? null : _detailFragmentStates.peek();
    }

    /**
     * Returns null until a fragment has been built for this exact entry, and again after the entry
     * is popped or cleared.
     */
    public StateFragment getFragmentForState(FragmentState fragmentState) {
        return (StateFragment) _fragmentStateToFragmentMap.get(fragmentState);
    }

    public void setActivityResult(Long resultId, int requestCode, int resultCode, Intent data) {
        getFragmentFactory().setActivityResult(resultId, requestCode, resultCode, data);
    }

    public void onFragmentRemove(Fragment fragment) {
        // StateActivity passes the fragment it found in the spot; a ScrollFragment wrapper is not
        // mapped, the StateFragment it holds is.
        if (fragment instanceof ScrollFragment) {
            fragment = ((ScrollFragment) fragment).getChildFragment();
        }
        _fragmentToFragmentStateMap.remove(fragment);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The concrete class goes first so CREATOR knows which subclass to instantiate.
        dest.writeSerializable(getClass());

        // toArray lists a Stack bottom to top, and readFromParcel pushes in that order, so the top
        // entry stays on top.
        dest.writeParcelableArray(_masterFragmentStates.toArray(new FragmentState[0]), 0);
        dest.writeParcelableArray(_detailFragmentStates.toArray(new FragmentState[0]), 0);
    }

    public void readFromParcel(Parcel source) {
        // Clearing first discards the root entry the constructor pushed, so it is not duplicated
        // beneath the restored ones.
        _masterFragmentStates.clear();
        // The arrays are read in the order they were written: master, then detail.
        Parcelable[] masterStates = source.readParcelableArray(getClass().getClassLoader());
        for (Parcelable parcelable : masterStates) {
            _masterFragmentStates.push((FragmentState) parcelable);
        }

        _detailFragmentStates.clear();
        Parcelable[] detailStates = source.readParcelableArray(getClass().getClassLoader());
        for (Parcelable parcelable : detailStates) {
            _detailFragmentStates.push((FragmentState) parcelable);
        }
    }

    /**
     * Resets the change flags so only edits made from here on are reported at commit.
     */
    public void beginTransaction() {
        _transactionStarted = true;
        _masterChanged = false;
        _detailChanged = false;
    }

    public void commitTransaction() {
        // One callback group per commit. For example, a pop on each stack gives notifyBothChanged,
        // while a pop on an empty stack sets no flag and sends nothing.
        if (_masterChanged && _detailChanged) {
            notifyBothChanged();
        } else if (_masterChanged) {
            notifyMasterChanged();
        } else if (_detailChanged) {
            notifyDetailChanged();
        }

        _transactionStarted = false;
        _masterChanged = false;
        _detailChanged = false;

        // After notifying, this calls checkSession on AppGlobal's GC member and, when that returns
        // false, calls relogin(-1, false).
        if (!AppGlobal.getInstance().GC.checkSession()) {
            AppGlobal.getInstance().GC.relogin(-1, false);
        }
    }

    /**
     * This method and startActivityForResult call the listener directly, so a listener must be set
     * first.
     */
    public Activity getActivity() {
        return _listener.getActivity();
    }

    public void startActivityForResult(Intent intent, int requstCode) {
        _listener.getActivity().startActivityForResult(intent, requstCode);
    }

    /**
     * Tries the detail title, then the master title, then the empty string. Example:
     * DailyRouteState has a null detail title, so this gives "Daily Route".
     */
    public final String getTitle() {
        String detailTitle = getDetailFragmentTitle();

        if (detailTitle == null) {
            detailTitle = getMasterFragmentTitle();
        }

        if (detailTitle == null) {
            detailTitle = "";
        }

        return detailTitle;
    }

    /**
     * Same fallback as getTitle: detail subtitle, then master subtitle, then the empty string.
     */
    public final String getSubtitle() {
        String detailSubtitle = getDetailFragmentSubtitle();

        if (detailSubtitle == null) {
            detailSubtitle = getMasterFragmentSubtitle();
        }

        if (detailSubtitle == null) {
            detailSubtitle = "";
        }

        return detailSubtitle;
    }
}
