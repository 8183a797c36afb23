/*
 * Shows a two-state screen: a flipper whose child 0 is shown until the content is ready and whose
 * child 1 holds the content a subclass builds. On the first onResume of each view, stuff() either
 * runs the subclass's data runnable on a new thread and then builds the content on the UI thread,
 * or builds the content at once when there is no runnable. onResume, onDestroyView and both loader
 * steps take the fragment's monitor around the _isViewDestroyed flag, so a finished load does not
 * touch a destroyed view. An activity result stored with setActivityResult is replayed into
 * onActivityResult after the content exists, and a listener hears of load success or failure.
 */
package com.bradetia.sb.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.SysLog;

public abstract class StateFragment extends Fragment {

	/**
	 * Bundle key under which onSaveInstanceState stores the id, written only when an id has been
	 * set.
	 */
	public static final String							   KEY_STATE_FRAGMENT_ID = "com.bradetia.sb.ui.fragment.StateFragment.KEY_STATE_FRAGMENT_ID";

	public GlobalController								   GC					 = AppGlobal.getInstance().GC;
	/**
	 * Makes stuff() run once per view. onDestroyView resets it so that a new view is filled again.
	 */
	boolean												   _resumed;

	private Long										   _id                   = null;
	/**
	 * Pending activity result. A null request code means none is pending. The three fields are set
	 * together and cleared together after the content is built.
	 */
	private Integer										   _activityResultRequestCode = null;
	private Integer										   _activityResultCode    = null;
	private Intent										   _activityResultData    = null;

	private FragmentFactory								   _fragmentFactory       = null;
	private StateFragmentListener						   _stateFragmentListener = null;

	private boolean										   _isDataLoaded          = false;
	private AsyncTask<Void, Void, Void>					   _dataLoader            = null;
	/**
	 * Read under the fragment's monitor by the loader thread and by its UI-thread callback, so a
	 * load that ends after onDestroyView is dropped.
	 */
	public boolean										   _isViewDestroyed       = false;

	/** Used in {@link #stuff()} to restore the content view state */
	private Bundle                   _savedInstanceState;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		SysLog.print(getClass().getSimpleName() + "@" + hashCode() + "::onCreate()::savedInstanceState|" + (savedInstanceState != null));

		super.onCreate(savedInstanceState);

		// Kept so that the content view, which is built later, can restore the hierarchy saved
		// under "android:view_state".
		_savedInstanceState = savedInstanceState;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		SysLog.print(getClass().getSimpleName() + "@" + hashCode() + "::onCreateView()");
		// The fragment_state layout must hold the content flipper or be one, plus the content spot
		// that stuff() and reload() look up.
		View root = inflater.inflate(R.layout.fragment_state, container, false);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
        SysLog.print(getClass().getSimpleName() + "@" + hashCode() + "::onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// _id is a Long that stays null until setStateFragmentId is called. Unboxing null for
		// putLong would throw, so the key is skipped.
		if(_id != null)
			outState.putLong(KEY_STATE_FRAGMENT_ID, _id);
	}

	public void setFragmentFactory(FragmentFactory fragmentFactory)
    {
        _fragmentFactory = fragmentFactory;
    }

    public FragmentFactory getFragmentFactory()
    {
        // With no factory set, falls back to the shared one from FragmentFactory.get().
        return _fragmentFactory != null ? _fragmentFactory : FragmentFactory.get();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        // Sends the call through the activity with this fragment attached, so the result comes
        // back to this fragment.
        getActivity().startActivityFromFragment(this, intent, requestCode);
    }

	public void setStateFragmentId(long id)
	{
		_id = id;
	}

	public Long getStateFragmentId()
	{
		return _id;
	}

	@Override
    public synchronized void onResume()
    {
        SysLog.print(getClass().getSimpleName() + "@"+hashCode() + "::onResume()");
		// Cleared on every resume, before the guard, so a view that survived a pause is again seen
		// as live.
		_isViewDestroyed = false;
		super.onResume();
        // A later resume of the same view, for example after onPause, does not load the content
        // again.
        if(_resumed)
			return;
		stuff();
		_resumed = true;
    }

	@Override
	public void onPause()
	{
        SysLog.print(getClass().getSimpleName() + "@"+hashCode() + "::onPause()");
		super.onPause();
	}

	@Override
	public synchronized void onDestroyView()
	{
		SysLog.print(getClass().getSimpleName() + "@"+hashCode() + "::onDestroyView()");
		super.onDestroyView();
		_isViewDestroyed = true;
		if(_dataLoader != null)
		{
			// Cancels with interrupt, then drops the reference so nothing else cancels it twice.
			_dataLoader.cancel(true);
			_dataLoader = null;
		}
		_resumed = false;
	}

	@Override
	public void onDestroy()
	{
		SysLog.print(getClass().getSimpleName() + "@"+hashCode() + "::onDestroy()");
		super.onDestroy();
	}

    public void setActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Stored rather than dispatched. stuff() delivers it after onContentViewCreated, so the
        // subclass's views exist when it arrives.
        _activityResultRequestCode = requestCode;
        _activityResultCode = resultCode;
        _activityResultData = data;
    }

	public Bundle getBackendOptions(Backend backend)
    {
		// The default gives empty options for every Backend. Subclasses override it to supply
		// their own.
		return new Bundle();
    }

	public Runnable retrieveDataRunnable()
	{
		// Null means there is no background load, and stuff() builds the content straight away on
		// the calling thread.
		return null;
	}

	public boolean isDataLoaded(){
		return _isDataLoaded;
	}

	public View onCreateContentView(LayoutInflater inflater, ViewGroup container){
		// The default content is an empty plain View.
		return new View(getActivity());	
	}

	public void onContentViewCreated(View contentView) {

	}
	
	public interface StateFragmentListener
	{
		public void onDataLoaded();
		public void onDataLoadFailure();
	}

	public void setStateFragmentLsitener(StateFragmentListener listener)
	{
		_stateFragmentListener = listener;
	}

	public void notifyDataLoaded()
	{
		// Set only on success. A failure leaves the flag as it was.
		_isDataLoaded = true;
		if(_stateFragmentListener != null)
			_stateFragmentListener.onDataLoaded();
	}

	public void notifyDataLoadFailure()
	{
		if(_stateFragmentListener != null)
			_stateFragmentListener.onDataLoadFailure();
	}

	public abstract boolean isScrollable();

	public void reload(){
		// After onDestroyView getView() would be null, so a reload is ignored until the view is
		// resumed again.
		if(!_isViewDestroyed){
			ViewFlipper vf = (ViewFlipper) getView().findViewById(R.id.state_fragment_content_flipper);
			/* without a child flipper the root view is the flipper itself */
			if(vf == null)
				vf = (ViewFlipper) getView();
			// Goes back to child 0 and empties the spot first, so that stuff() does not add a
			// second content view next to the old one.
			vf.setDisplayedChild(0);
			FrameLayout contentSpot = (FrameLayout) vf.findViewById(R.id.state_fragment_content_spot);
			contentSpot.removeAllViews();
			stuff();
		}
	}

	/**
	 * Runs the data runnable on a background thread, if there is one, then
	 * creates the content view and shows it.
	 */
	private void stuff()
	{
		final Runnable dataRunnable = retrieveDataRunnable();
		if(dataRunnable != null)
		{
			// The runnable runs on a new plain thread. Only the _isViewDestroyed checks tie its
			// end to the view's lifecycle.
			new Thread(new Runnable()
			{

				@Override public void run()
				{
					try
					{
						dataRunnable.run();
					}
					catch (Exception e)
					{
						// On an exception the failure is posted to the UI thread and the thread
						// returns, so no content is built.
						if(getActivity() != null)
						{
							getActivity().runOnUiThread(new Runnable()
							{
								@Override public void run()
								{

									notifyDataLoadFailure();
								}
							});
							return;
						}
					}

					// The same monitor as onResume and onDestroyView, so the flag cannot change
					// between this check and posting the UI step.
					synchronized (StateFragment.this)
					{
						if(_isViewDestroyed)
						{
							return;
						}
						getActivity().runOnUiThread(new Runnable()
						{
							@Override public void run()
							{
								synchronized (StateFragment.this)
								{
									// Checked again because the view can be destroyed between
									// posting this step and running it.
									if(_isViewDestroyed){
										return;
									}

									FrameLayout contentSpot = (FrameLayout) getView().findViewById(R.id.state_fragment_content_spot);
									View view = onCreateContentView(getActivity().getLayoutInflater(), contentSpot);
									// Restores the saved view state on the new content before
									// adding it to the spot.
									if(_savedInstanceState != null && _savedInstanceState.containsKey("android:view_state")){
										view.restoreHierarchyState(_savedInstanceState.getSparseParcelableArray("android:view_state"));
									}
									contentSpot.addView(view);
									onContentViewCreated(view);

									if(_activityResultRequestCode != null){
										onActivityResult(_activityResultRequestCode, _activityResultCode, _activityResultData);
									}
									// Cleared whether or not a result was delivered, so a later
									// reload() does not replay it.
									_activityResultRequestCode = null;
									_activityResultCode = null;
									_activityResultData = null;

									ViewFlipper flipper = (ViewFlipper) getView().findViewById(R.id.state_fragment_content_flipper);
									if(flipper == null)
										flipper = (ViewFlipper) getView();
									// Child 1 shows the content. The flipper's own animations are
									// kept on this path.
									flipper.setDisplayedChild(1);
									notifyDataLoaded();
								}
							}
						});
					}
				}
			}).start();
		}
		else
		{
			FrameLayout contentSpot = (FrameLayout) getView().findViewById(R.id.state_fragment_content_spot);
			// With no content spot, no content is built, but a pending activity result is still
			// delivered and cleared.
			if (contentSpot != null){
				View view = onCreateContentView(getActivity().getLayoutInflater(), contentSpot);
				contentSpot.addView(view);
				onContentViewCreated(view);
				
				if(_activityResultRequestCode != null)
				{
					onActivityResult(_activityResultRequestCode, _activityResultCode, _activityResultData);
				}
				
				_activityResultRequestCode = null;
				_activityResultCode = null;
				_activityResultData = null;
	
				ViewFlipper flipper = (ViewFlipper) getView().findViewById(R.id.state_fragment_content_flipper);
				if(flipper == null)
				{
					flipper = (ViewFlipper) getView();
				}
				// Animations are cleared so that the synchronous path switches to the content
				// without a transition.
				flipper.setInAnimation(null);
				flipper.setOutAnimation(null);
				flipper.setDisplayedChild(1);
				notifyDataLoaded();
			}else
			{
				if(_activityResultRequestCode != null)
		        {
		            onActivityResult(_activityResultRequestCode, _activityResultCode, _activityResultData);
		        }
				
				_activityResultRequestCode = null;
		        _activityResultCode = null;
		        _activityResultData = null;
			}
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * The backend passed to getBackendOptions to pick which options a subclass supplies.
	 */
	public enum Backend{
		CEO,
		SB360;
	}

}
