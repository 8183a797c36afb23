/*
 * Shows a titled dialog that hosts a job list. The title, job ids, order numbers and hide-actions
 * flag arrive as arguments and are read into fields in onCreate. They are passed on under the list
 * fragment's own keys each time the dialog resumes. onCreateView only builds an empty padded
 * container with a fixed id, which onResume then fills with a newly created list fragment.
 */
package com.bradetia.sb.ui.fragment.routejobinfo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bradetia.ServiceBridge.R;
import com.bradetia.sb.ui.fragment.FragmentFactory;

public class RouteJobInfoListDialog extends AppCompatDialogFragment {
    public final static String ARG_KEY_TITLE = "com.bradetia.sb.ui.fragment.routejobinfo.RouteJobInfoListDialog.ARG_TITLE";
    /**
     * Alias of ARG_KEY_TITLE; both name the same argument entry.
     */
    public final static String ARG_TITLE = ARG_KEY_TITLE;
    public final static String ARG_KEY_JOB_IDS = "com.bradetia.sb.ui.fragment.routejobinfo.RouteJobInfoListDialog.ARG_KEY_JOB_IDS";
    public final static String ARG_KEY_JOB_ORDER_NUMBERS = "com.bradetia.sb.ui.fragment.routejobinfo.RouteJobInfoListDialog.ARG_KEY_JOB_ORDER_NUMBERS";
    public final static String ARG_KEY_HIDE_ACTIONS = "com.bradetia.sb.ui.fragment.routejobinfo.RouteJobInfoListDialog.ARG_KEY_HIDE_ACTIONS";


    private String _title;
    private long[] _jobIds;
    private int[] _jobOrderNumbers;
    /**
     * Defaults to false when the argument is absent, so actions are shown unless a caller asks
     * otherwise.
     */
    private boolean _hideActions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {

            if (args.containsKey(ARG_KEY_TITLE))
                _title = args.getString(ARG_KEY_TITLE);

            if (args.containsKey(ARG_KEY_JOB_IDS))
                _jobIds = args.getLongArray(ARG_KEY_JOB_IDS);

            if (args.containsKey(ARG_KEY_JOB_ORDER_NUMBERS))
                _jobOrderNumbers = args.getIntArray(ARG_KEY_JOB_ORDER_NUMBERS);

            if (args.containsKey(ARG_KEY_HIDE_ACTIONS))
                _hideActions = args.getBoolean(ARG_KEY_HIDE_ACTIONS);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Uses the title read in onCreate, which the fragment lifecycle runs before this method.
        getDialog().setTitle(_title);

        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setPadding(0,getResources().getDimensionPixelSize(R.dimen.margin_small),0,0);
        // onResume's replace transaction targets this id, so both must keep using the same
        // resource.
        frameLayout.setId(R.id.route_job_info_list_dialog_fragment_fragment_spot);

        return frameLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle args = new Bundle();

        // Values are re-keyed because the dialog and the list fragment use different argument key
        // strings.
        args.putLongArray(RouteJobInfoListFragment.ARG_KEY_JOB_IDS, _jobIds);
        args.putIntArray(RouteJobInfoListFragment.ARG_KEY_JOB_ORDER_NUMBERS, _jobOrderNumbers);
        args.putBoolean(RouteJobInfoListFragment.ARG_KEY_HIDE_ACTIONS, _hideActions);

        RouteJobInfoListFragment fragment = FragmentFactory.get().create(RouteJobInfoListFragment.class, null, args);
        // Replacing rather than adding means each resume swaps in a fresh list instead of stacking
        // another one in the container.
        getChildFragmentManager().beginTransaction().replace(R.id.route_job_info_list_dialog_fragment_fragment_spot, fragment).commit();
    }
}
