/*
 * Hosts a stack of State objects and shows the fragments of the top one, in either a master/detail
 * layout or a single-fragment layout chosen once in onCreate. onCreate restores the states from
 * the saved bundle or starts from getInitialState. onPostResume attaches the top state's fragments
 * and registers a listener through which the state asks for fragment swaps, title updates, dialogs
 * and finishing. onSaveInstanceState files each shown fragment's saved state in the state,
 * detaches the fragment and parcels the list. Fragments that report they are not scrollable are
 * wrapped in a ScrollFragment, and the top-bar titles and action icons are rebuilt from the top
 * state after each change.
 */
package com.bradetia.sb.ui.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.fragment.ScrollFragment;
import com.bradetia.sb.ui.fragment.StateFragment;
import com.bradetia.sb.ui.state.FragmentBaseAction;
import com.bradetia.sb.ui.state.FragmentPopUpAction;
import com.bradetia.sb.ui.state.FragmentSimpleAction;
import com.bradetia.sb.ui.state.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

public abstract class StateActivity extends AppCompatActivity {
	/**
	 * Bundle key for the parcelled State list, which is written top first so that element 0 is
	 * restored as the top state.
	 */
	private static final String KEY_STATES = "com.bradetia.sb.ui.activity.CustomersActivity.KEY_STATES";
	/**
	 * Bundle key for _activityResultFragmentId, kept so that a result arriving after the activity
	 * was recreated can still be routed by fragment id.
	 */
	private static final String KEY_ACTIVITY_RESULT_FRAGMENT_ID = "com.bradetia.sb.ui.activity.CustomersActivity.KEY_ACTIVITY_STARTED_FRAGMENT_ID";

	/**
	 * Used only on a fresh start, when there is no saved bundle; its titles are read right after,
	 * so the returned State must not be null.
	 */
	public abstract State getInitialState();

	/**
	 * Set once in onCreate; every later method branches on it to pick between the master/detail
	 * and single-fragment view ids, so it must stay fixed for the life of the activity.
	 */
	boolean _tabletMode = false;

	/**
	 * Stack of states with the top at index 0; every method reads only element 0, so the list must
	 * not be empty after onCreate.
	 */
	private List<State> _states = new ArrayList<>();

	/**
	 * Maps each ScrollFragment wrapper to the StateFragment it holds, so that when a wrapper
	 * leaves a container its saved state can be stored under the inner fragment, which is the one
	 * the State knows.
	 */
	private Map<Fragment, Fragment> _scrollFragmentMap = new HashMap<>();

	/**
	 * _saved is set at the end of onCreate and of onSaveInstanceState, meaning the fragments must
	 * be (re)attached; _resumed is set once they are. onPostResume attaches only when _saved is
	 * true and _resumed is false.
	 */
	private boolean _saved = false;
	boolean _resumed = false;

	/**
	 * Id of the StateFragment that last started an activity or intent sender, or null when none is
	 * pending; onActivityResult uses it to route an unconsumed result.
	 */
	private Long _activityResultFragmentId = null;

	/**
	 * Holds at most one alert dialog; it is dismissed before a new one is shown and before the
	 * state is saved.
	 */
	Dialog _currentDialog = null;
	ProgressDialog _progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created once, not cancelable and indeterminate; it is shown and hidden through the state
		// listener and dismissed in onDestroy.
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setCancelable(false);
		_progressDialog.setIndeterminate(true);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_STATES)) {
				// Each element was written as a State in onSaveInstanceState, so the cast holds
				// for bundles this class produced, and the order is kept so that the top state
				// stays first.
				Parcelable[] parceliabe = savedInstanceState.getParcelableArray(KEY_STATES);
				for (Parcelable pa : parceliabe) {
					_states.add((State) pa);
				}
			}
			if (savedInstanceState.containsKey(KEY_ACTIVITY_RESULT_FRAGMENT_ID)) {
				// The containsKey check keeps the field null when no id was saved, instead of the
				// 0 that getLong returns for a missing key.
				_activityResultFragmentId = savedInstanceState.getLong(KEY_ACTIVITY_RESULT_FRAGMENT_ID);
			}
		} else {
			// Fresh start: the stack holds only the initial state.
			_states.add(0, getInitialState());
		}

		// The mode must be known before setContentView, because the title setters and
		// updateActions below look up views that exist only in the chosen layout.
		_tabletMode = isInTabletMode();

		if (_tabletMode) {
			setContentView(R.layout.master_detail_fragment_layout);
		} else {
			setContentView(R.layout.single_fragment_layout);
		}

		// Only the titles are set here; the fragments themselves are attached later, in
		// onPostResume.
		State topState = _states.get(0);
		if (_tabletMode) {
			setMasterTitle(topState.getMasterFragmentTitle());
			setMasterSubtitle(topState.getMasterFragmentSubtitle());
			setDetailTitle(topState.getDetailFragmentTitle());
			setDetailSubtitle(topState.getDetailFragmentSubtitle());
		} else {
			setTitle(topState.getTitle());
			setSubtitle(topState.getSubtitle());
		}

		// Actions come from the State alone, so the top bars are filled before any fragment
		// exists; setting _saved afterwards lets the first onPostResume attach the fragments.
		updateActions();
		_saved = true;
	}

	/**
	 * Tablet mode is whatever AppGlobal's GC.TM() returns; onCreate reads it once into
	 * _tabletMode.
	 */
	public boolean isInTabletMode() {
		return AppGlobal.getInstance().GC.TM();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Together these guards attach fragments once per create or save cycle: later resumes are
		// skipped while fragments are shown, and so is a resume that follows neither onCreate nor
		// onSaveInstanceState.
		if (_resumed) return;
		if (!_saved) return;
		_saved = false;
		FragmentTransaction tx = getSupportFragmentManager().beginTransaction();

		State topState = _states.get(0);

		if (_tabletMode) {
			Fragment topMasterFragment = topState.getTopMasterFragment();
			Fragment topDetailFragment = topState.getTopDetailFragment();

			// A StateFragment whose isScrollable() is false goes into the container inside a new
			// ScrollFragment, with the wrapper mapped to it; any other fragment is added as it is.
			if (topMasterFragment instanceof StateFragment) {
				StateFragment sf = (StateFragment) topMasterFragment;

				if (!sf.isScrollable()) {
					ScrollFragment scf = new ScrollFragment();
					scf.setFragment(sf);
					topMasterFragment = scf;
					_scrollFragmentMap.put(scf, sf);
				}
			}

			tx.add(R.id.master_detail_fragment_master_fragment_spot, topMasterFragment);

			// The master spot always receives a fragment, but a null top detail fragment leaves
			// the detail spot empty.
			if (topDetailFragment != null) {
				if (topDetailFragment instanceof StateFragment) {
					StateFragment sf = (StateFragment) topDetailFragment;

					if (!sf.isScrollable()) {
						ScrollFragment scf = new ScrollFragment();
						scf.setFragment(sf);
						topDetailFragment = scf;
						_scrollFragmentMap.put(scf, sf);
					}
				}

				tx.add(R.id.master_detail_fragment_detail_fragment_spot, topDetailFragment);
			}
		} else {
			Fragment fragment = topState.getTopFragment();

			if (fragment instanceof StateFragment) {
				StateFragment sf = (StateFragment) fragment;

				if (!sf.isScrollable()) {
					ScrollFragment scf = new ScrollFragment();
					scf.setFragment(sf);
					fragment = scf;
					_scrollFragmentMap.put(scf, sf);
				}
			}

			tx.add(R.id.single_fragment_layout_fragment_spot, fragment);
		}

		// Each callback re-reads _states.get(0) when it runs, rather than relying on the topState
		// captured here.
		topState.setStateListener(new State.StateChangeListener() {
			@Override
			public void onDetailChange() {
				// Detail swaps exist only in the master/detail layout; on a phone this does
				// nothing, and onChange handles the single spot.
				if (!_tabletMode) return;
				hideKeyboard();

				FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
				State topState = _states.get(0);

				// The outgoing fragment's state is saved before it is removed. A wrapper's map
				// entry is taken out and the inner fragment's state, obtained from the wrapper, is
				// stored under the inner fragment; a plain fragment's state comes from the
				// fragment manager.
				Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.master_detail_fragment_detail_fragment_spot);

				if (currentFragment != null) {
					Fragment.SavedState state = null;

					if (currentFragment instanceof ScrollFragment) {
						ScrollFragment scf = (ScrollFragment) currentFragment;
						Fragment child = _scrollFragmentMap.remove(currentFragment);
						state = scf.getChildSavedState();
						topState.setFragmentState(child, state);
					} else {
						state = getSupportFragmentManager().saveFragmentInstanceState(currentFragment);
						topState.setFragmentState(currentFragment, state);
					}

					tx.remove(currentFragment);
					// onFragmentRemove receives the fragment that sat in the container, which is
					// the wrapper when one was used.
					topState.onFragmentRemove(currentFragment);
				}

				Fragment newFragment = topState.getTopDetailFragment();

				// When the state has no detail fragment, the detail spot is simply left empty,
				// unlike the master and single spots, where a missing fragment finishes the
				// activity.
				if (newFragment != null) {
					if (newFragment instanceof StateFragment) {
						StateFragment sf = (StateFragment) newFragment;

						if (!sf.isScrollable()) {
							ScrollFragment scf = new ScrollFragment();
							scf.setFragment(sf);
							newFragment = scf;
							// Only a wrapper is mapped, to the StateFragment it holds.
							_scrollFragmentMap.put(newFragment, sf);
						}
					}

					tx.add(R.id.master_detail_fragment_detail_fragment_spot, newFragment);

				}

				tx.commit();
				// Running the transaction at once means the detail spot already holds the new
				// fragment before the titles and actions are refreshed and before the next swap
				// looks it up.
				getSupportFragmentManager().executePendingTransactions();

				setDetailTitle(topState.getDetailFragmentTitle());
				setDetailSubtitle(topState.getDetailFragmentSubtitle());

				updateActions();
			}

			@Override
			public void onMasterChange() {
				if (!_tabletMode) return;
				hideKeyboard();

				FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
				State topState = _states.get(0);

				Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.master_detail_fragment_master_fragment_spot);

				// Unlike the detail spot, the master spot is expected to hold a fragment here, as
				// onPostResume always adds one there.
				if (currentFragment instanceof ScrollFragment) {
					ScrollFragment scf = (ScrollFragment) currentFragment;
					Fragment child = _scrollFragmentMap.remove(currentFragment);
					Fragment.SavedState state = scf.getChildSavedState();
					topState.setFragmentState(child, state);
				} else {
					Fragment.SavedState state = getSupportFragmentManager().saveFragmentInstanceState(currentFragment);
					topState.setFragmentState(currentFragment, state);
				}

				tx.remove(currentFragment);
				topState.onFragmentRemove(currentFragment);

				Fragment newFragment = topState.getTopMasterFragment();

				if (newFragment instanceof StateFragment) {
					StateFragment sf = (StateFragment) newFragment;

					if (!sf.isScrollable()) {
						ScrollFragment scf = new ScrollFragment();
						scf.setFragment(sf);
						newFragment = scf;
						_scrollFragmentMap.put(newFragment, sf);
					}
				}

				// A null master fragment means the state has nothing left to show, so the activity
				// finishes and the transaction is never committed.
				if (newFragment == null) {
					finish();
					return;
				}

				tx.add(R.id.master_detail_fragment_master_fragment_spot, newFragment);
				tx.commit();

				setMasterTitle(topState.getMasterFragmentTitle());
				setMasterSubtitle(topState.getMasterFragmentSubtitle());

				updateActions();
			}

			@Override
			public void onChange() {
				// Phone-only counterpart of the detail and master swaps for the single fragment
				// spot.
				if (_tabletMode) return;
				hideKeyboard();

				FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
				State topState = _states.get(0);
				Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.single_fragment_layout_fragment_spot);

				if (currentFragment != null) {
					Fragment.SavedState state = null;

					if (currentFragment instanceof ScrollFragment) {
						ScrollFragment scf = (ScrollFragment) currentFragment;
						Fragment child = _scrollFragmentMap.remove(currentFragment);
						state = scf.getChildSavedState();
						topState.setFragmentState(child, state);
					} else {
						state = getSupportFragmentManager().saveFragmentInstanceState(currentFragment);
						topState.setFragmentState(currentFragment, state);
					}

					tx.remove(currentFragment);
					topState.onFragmentRemove(currentFragment);
				}

				Fragment newFragment = topState.getTopFragment();

				if (newFragment instanceof StateFragment) {
					StateFragment sf = (StateFragment) newFragment;

					if (!sf.isScrollable()) {
						ScrollFragment scf = new ScrollFragment();
						scf.setFragment(sf);
						newFragment = scf;
						_scrollFragmentMap.put(newFragment, sf);
					}
				}

				// As in the master swap, a null top fragment finishes the activity instead of
				// leaving the screen empty.
				if (newFragment == null) {
					finish();
					return;
				}

				tx.add(R.id.single_fragment_layout_fragment_spot, newFragment);
				tx.commit();
				getSupportFragmentManager().executePendingTransactions();

				setTitle(topState.getTitle());
				setSubtitle(topState.getSubtitle());
				updateActions();
			}

			@Override
			public void onTitleChange() {
				// Only the title text is refreshed; the subtitle keeps its value until a full
				// swap.
				if (_tabletMode) return;

				State topState = _states.get(0);
				setTitle(topState.getTitle());
			}

			@Override
			public void onMasterTitleChange() {
				if (!_tabletMode) return;

				State topState = _states.get(0);
				setMasterTitle(topState.getMasterFragmentTitle());
			}

			@Override
			public void onDetailTitleChange() {
				if (!_tabletMode) return;

				State topState = _states.get(0);
				setDetailTitle(topState.getDetailFragmentTitle());
			}

			@Override
			public void showDialog(String title, String message) {
				// Keeps at most one alert on screen by dismissing any open one; the OK button has
				// no listener, so it only closes the dialog.
				if (_currentDialog != null) {
					_currentDialog.dismiss();
					_currentDialog = null;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(StateActivity.this);
				builder.setTitle(title);
				builder.setMessage(message);

				builder.setPositiveButton("OK", null);
				_currentDialog = builder.create();
				_currentDialog.show();
			}

			@Override
			public void onActionsChange() {
				updateActions();
			}

			@Override
			public void finish() {
				StateActivity.this.finish();
			}

			@Override
			public void showDateDialog(final String title, final DatePickerDialogListener listener) {
				// The picker opens on today's date. Android's DatePicker counts months from 0 and
				// Joda counts them from 1, so the month is lowered by one here and raised by one
				// in onDateChanged: March, whose getMonthOfYear() is 3, is passed as 2, and
				// picking April reports 3, which is stored as 4.
				final LocalDate today = LocalDate.now();

				DatePickerDialog datePickerDialog = new DatePickerDialog(StateActivity.this, null, today.getYear(), today.getMonthOfYear() - 1, today.getDayOfMonth()) {
					// Tracks the picker's date from today onward, so the OK handler reports it
					// without reading the picker.
					private LocalDate _dateSelected =  today;

					{
						// The positive button reports _dateSelected with a 1-based month. The
						// neutral button carries the cancel label and no listener, so it only
						// closes the dialog, and the negative button is given a null label and no
						// listener.
						setButton(BUTTON_POSITIVE, (CharSequence) StateActivity.this.getString(R.string.dlg_ok)
							, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (listener != null) {
										listener.onDatePicked(_dateSelected.getYear(), _dateSelected.getMonthOfYear(), _dateSelected.getDayOfMonth());
									}
								}
							}
						);

						setButton(BUTTON_NEUTRAL, (CharSequence) StateActivity.this.getString(R.string.dlg_cancel), (OnClickListener)null);
						setButton(BUTTON_NEGATIVE, (CharSequence)null, (OnClickListener)null);
					}

					@Override
					public void onDateChanged(@NonNull DatePicker view, int year, int month, int day) {
						super.onDateChanged(view, year, month, day);
						_dateSelected = _dateSelected.withYear(year).withMonthOfYear(month + 1).withDayOfMonth(day);
					}
				};

				datePickerDialog.setTitle(title);
				// Not cancelable, so a back press does not close it and only the buttons dismiss
				// it.
				datePickerDialog.setCancelable(false);
				datePickerDialog.show();
			}

			@Override
			public Activity getActivity() {
				return StateActivity.this;
			}

			@Override
			public void showProgressDialog(String message) {
				// The one shared progress dialog is reused, and its message is replaced on each
				// show.
				_progressDialog.setMessage(message);
				_progressDialog.show();
			}

			@Override
			public void hideProgressDialog() {
				_progressDialog.dismiss();
			}

			@Override
			public void showDialog(String title, String message, final Runnable posRunnable, final Runnable negRunnable) {
				// Yes runs posRunnable and No runs negRunnable, each then dismissing the dialog,
				// while Cancel only dismisses. Neither runnable is checked for null, so callers
				// must pass both.
				if (_currentDialog != null) {
					_currentDialog.dismiss();
					_currentDialog = null;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(StateActivity.this);
				builder.setTitle(title);
				builder.setMessage(message);

				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						posRunnable.run();
						dialogInterface.dismiss();
					}
				});

				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						negRunnable.run();
						dialogInterface.dismiss();
					}
				});

				builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});

				_currentDialog = builder.create();
				_currentDialog.show();
			}
		});

		// Committing and executing at once puts the fragments in their containers before
		// updateActions runs and before any callback looks them up by container id.
		tx.commit();
		getSupportFragmentManager().executePendingTransactions();

		updateActions();

		// Because of the early returns above, the session check runs only on resumes that attach
		// fragments, not on every resume.
		if(!AppGlobal.getInstance().GC.checkSession())
			AppGlobal.getInstance().GC.relogin(-1, false);

		_resumed = true;
	}
		
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Open dialogs are not saved, so they are dismissed first.
		if (_currentDialog != null) {
			_currentDialog.dismiss();
			_currentDialog = null;
		}

		State topState = _states.get(0);
		// The top state is told it is leaving before its fragments are detached and their states
		// stored in it.
		topState.onRemove();
		if (_tabletMode) {
			FragmentTransaction tx = getSupportFragmentManager().beginTransaction();

			// Fragment states are filed in the same way as in the listener's swaps, so that after
			// the State is parcelled onPostResume can restore the fragments from it; the master
			// spot is expected to be filled.
			Fragment masterFragment = getSupportFragmentManager().findFragmentById(R.id.master_detail_fragment_master_fragment_spot);
			Fragment detailFragment = getSupportFragmentManager().findFragmentById(R.id.master_detail_fragment_detail_fragment_spot);

			if (masterFragment instanceof ScrollFragment) {
				ScrollFragment scf = (ScrollFragment) masterFragment;
				Fragment child = _scrollFragmentMap.remove(masterFragment);
				Fragment.SavedState state = scf.getChildSavedState();
				topState.setFragmentState(child, state);
			} else {
				Fragment.SavedState state = getSupportFragmentManager().saveFragmentInstanceState(masterFragment);
				topState.setFragmentState(masterFragment, state);
			}

			tx.remove(masterFragment);
			topState.onFragmentRemove(masterFragment);

			if (detailFragment != null) {
				if (detailFragment instanceof ScrollFragment) {
					ScrollFragment scf = (ScrollFragment) detailFragment;
					Fragment child = _scrollFragmentMap.remove(detailFragment);
					Fragment.SavedState state = scf.getChildSavedState();
					topState.setFragmentState(child, state);
				} else {
					Fragment.SavedState state = getSupportFragmentManager().saveFragmentInstanceState(detailFragment);
					topState.setFragmentState(detailFragment, state);
				}

				tx.remove(detailFragment);
				topState.onFragmentRemove(detailFragment);
			}

			tx.commit();
		} else {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.single_fragment_layout_fragment_spot);

			if (fragment instanceof ScrollFragment) {
				ScrollFragment scf = (ScrollFragment) fragment;
				Fragment child = _scrollFragmentMap.remove(fragment);
				Fragment.SavedState state = scf.getChildSavedState();
				topState.setFragmentState(child, state);
			} else {
				Fragment.SavedState state = getSupportFragmentManager().saveFragmentInstanceState(fragment);
				topState.setFragmentState(fragment, state);
			}

			FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
			tx.remove(fragment).commitAllowingStateLoss();
			topState.onFragmentRemove(fragment);
		}

		// The whole stack is parcelled top first, together with any pending result-fragment id;
		// onCreate reads both keys back.
		outState.putParcelableArray(KEY_STATES, _states.toArray(new State[]{}));

		if (_activityResultFragmentId != null) {
			outState.putLong(KEY_ACTIVITY_RESULT_FRAGMENT_ID, _activityResultFragmentId);
		}

		super.onSaveInstanceState(outState);

		// The fragments were just removed, so these flags make the next onPostResume attach them
		// again.
		_saved = true;
		_resumed = false;
	}

	@Override
	public void onBackPressed() {
		// The top state gets the back press first, and a true return means it handled it.
		// Otherwise the state is told it is leaving and the default back handling runs; entries
		// below index 0 are never popped here.
		State topState = _states.get(0);
		boolean superIsCalledAlready = topState.onBackPressed();

		if (superIsCalledAlready == false) {
			_states.get(0).onRemove();
			super.onBackPressed();
		}
	}

	/**
	 * Writes to the single-fragment top bar, so it is only valid in phone mode; the master and
	 * detail setters below serve tablet mode.
	 */
	private void setTitle(String value) {
		ViewGroup fragmentTopBar = (ViewGroup) findViewById(R.id.single_fragment_layout_top_bar);
		TextView titleText = (TextView) fragmentTopBar.findViewById(R.id.top_bar_title_text);
		titleText.setText(value);
	}

	private void setSubtitle(String value) {
		ViewGroup fragmentTopBar = (ViewGroup) findViewById(R.id.single_fragment_layout_top_bar);
		TextView subTitleText = (TextView) fragmentTopBar.findViewById(R.id.top_bar_subtitle_text);

		// An empty subtitle hides the view with GONE so that the bar shows only the title; a
		// non-empty one makes it visible and replaces its text.
		if (StringHelper.isNotEmpty(value)) {
			subTitleText.setVisibility(View.VISIBLE);
			subTitleText.setText(value);
		} else {
			subTitleText.setVisibility(View.GONE);
		}
	}

	/**
	 * Tablet-only: writes the title into the master top bar.
	 */
	private void setMasterTitle(String value) {
		ViewGroup fragmentMasterTopBar = (ViewGroup) findViewById(R.id.master_detail_fragment_master_top_bar);
		TextView titleText = (TextView) fragmentMasterTopBar.findViewById(R.id.top_bar_title_text);
		titleText.setText(value);
	}

	private void setMasterSubtitle(String value) {
		ViewGroup fragmentTopBar = (ViewGroup) findViewById(R.id.master_detail_fragment_master_top_bar);
		TextView subTitleText = (TextView) fragmentTopBar.findViewById(R.id.top_bar_subtitle_text);

		if (StringHelper.isNotEmpty(value)) {
			subTitleText.setVisibility(View.VISIBLE);
			subTitleText.setText(value);
		} else {
			subTitleText.setVisibility(View.GONE);
		}
	}

	/**
	 * Tablet-only: writes the title into the detail top bar.
	 */
	private void setDetailTitle(String value) {
		ViewGroup fragmentDetailTopBar = (ViewGroup) findViewById(R.id.master_detail_fragment_detail_top_bar);
		TextView titleText = (TextView) fragmentDetailTopBar.findViewById(R.id.top_bar_title_text);
		titleText.setText(value);
	}

	private void setDetailSubtitle(String value) {
		ViewGroup fragmentTopBar = (ViewGroup) findViewById(R.id.master_detail_fragment_detail_top_bar);

		TextView subTitleText = (TextView) fragmentTopBar.findViewById(R.id.top_bar_subtitle_text);

		if (StringHelper.isNotEmpty(value)) {
			subTitleText.setVisibility(View.VISIBLE);
			subTitleText.setText(value);
		} else {
			subTitleText.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds each top bar's icons from the top state. Every call clears the container and
	 * inflates one ImageView per FragmentBaseAction, so repeated calls never pile up icons. Tablet
	 * mode fills the detail bar from getDetailFragmentActions and the master bar from
	 * getMasterFragmentActions, while phone mode fills the single bar from getTopFragmentActions;
	 * a null list leaves a bar empty.
	 */
	private void updateActions() {
		if (_tabletMode) {
			ViewGroup fragmentDetailTopBar = (ViewGroup) findViewById(R.id.master_detail_fragment_detail_top_bar);
			LinearLayout containerLayout = (LinearLayout) fragmentDetailTopBar.findViewById(R.id.top_bar_action_layout);
			containerLayout.removeAllViews();

			State topState = _states.get(0);

			final List<FragmentBaseAction> actions = topState.getDetailFragmentActions();

			if (actions != null) {
				for (FragmentBaseAction a : actions) {
					ImageView icon = (ImageView) getLayoutInflater().inflate(R.layout.top_bar_action_item, containerLayout, false);
					icon.setImageResource(a.iconRecouceId);

					// A simple action hides the keyboard and then calls its listener; when the
					// listener is null, the icon is shown but does nothing on click.
					if (a instanceof FragmentSimpleAction) {
						final FragmentSimpleAction.OnFragmentSimpleActionClickedListener actionListener = ((FragmentSimpleAction) a).listener;

						if (actionListener != null) {
							icon.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									hideKeyboard();
									actionListener.onClicked();
								}
							});
						}
					}

					// A pop-up action anchors a PopupMenu to its icon with one item per
					// PopUpActionItem. The map ties each created MenuItem to its listener, and a
					// click on the icon opens the menu.
					if (a instanceof FragmentPopUpAction) {
						final FragmentPopUpAction fpa = (FragmentPopUpAction) a;

						final Map<MenuItem, FragmentPopUpAction.FragmentPopUpActionItemListener> menuItemListenerMap = new HashMap<>();

						final PopupMenu popup = new PopupMenu(this, icon);
						Menu menu = popup.getMenu();

						for (FragmentPopUpAction.PopUpActionItem item : fpa.items) {
							MenuItem mi = menu.add(item.title);
							menuItemListenerMap.put(mi, item.listener);
						}

						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem menuItem) {
								// The lookup uses the MenuItem objects that were created and
								// mapped in the loop above.
								menuItemListenerMap.get(menuItem).onItemClicked();
								return false;
							}
						});

						icon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								popup.show();
							}
						});
					}

					containerLayout.addView(icon);
				}
			}

			// The same building steps fill the master bar from the master fragment's actions.
			ViewGroup fragmentMasterTopBar = (ViewGroup) findViewById(R.id.master_detail_fragment_master_top_bar);
			containerLayout = (LinearLayout) fragmentMasterTopBar.findViewById(R.id.top_bar_action_layout);
			containerLayout.removeAllViews();

			final List<FragmentBaseAction> actions1 = topState.getMasterFragmentActions();

			if (actions1 != null) {
				for (FragmentBaseAction a : actions1) {
					ImageView icon = (ImageView) getLayoutInflater().inflate(R.layout.top_bar_action_item, containerLayout, false);
					icon.setImageResource(a.iconRecouceId);

					if (a instanceof FragmentSimpleAction) {
						final FragmentSimpleAction.OnFragmentSimpleActionClickedListener actionListener = ((FragmentSimpleAction) a).listener;

						if (actionListener != null) {
							icon.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									hideKeyboard();
									actionListener.onClicked();
								}
							});
						}
					}

					if (a instanceof FragmentPopUpAction) {
						final FragmentPopUpAction fpa = (FragmentPopUpAction) a;

						final Map<MenuItem, FragmentPopUpAction.FragmentPopUpActionItemListener> menuItemListenerMap = new HashMap<>();

						final PopupMenu popup = new PopupMenu(this, icon);
						Menu menu = popup.getMenu();

						for (FragmentPopUpAction.PopUpActionItem item : fpa.items) {
							MenuItem mi = menu.add(item.title);
							menuItemListenerMap.put(mi, item.listener);
						}

						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem menuItem) {
								menuItemListenerMap.get(menuItem).onItemClicked();
								return false;
							}
						});

						icon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								popup.show();
							}
						});
					}

					containerLayout.addView(icon);
				}
			}
		} else {
			// Phone mode has a single bar, filled from the top fragment's actions.
			ViewGroup fragmentTopBar = (ViewGroup) findViewById(R.id.single_fragment_layout_top_bar);
			LinearLayout containerLayout = (LinearLayout) fragmentTopBar.findViewById(R.id.top_bar_action_layout);
			containerLayout.removeAllViews();

			State topState = _states.get(0);

			final List<FragmentBaseAction> actions = topState.getTopFragmentActions();

			if (actions != null) {
				for (FragmentBaseAction a : actions) {
					ImageView icon = (ImageView) getLayoutInflater().inflate(R.layout.top_bar_action_item, containerLayout, false);
					icon.setImageResource(a.iconRecouceId);

					if (a instanceof FragmentSimpleAction) {
						final FragmentSimpleAction.OnFragmentSimpleActionClickedListener actionListener = ((FragmentSimpleAction) a).listener;

						if (actionListener != null) {
							icon.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									hideKeyboard();
									actionListener.onClicked();
								}
							});
						}
					}

					if (a instanceof FragmentPopUpAction) {
						final FragmentPopUpAction fpa = (FragmentPopUpAction) a;

						final Map<MenuItem, FragmentPopUpAction.FragmentPopUpActionItemListener> menuItemListenerMap = new HashMap<>();

						final PopupMenu popup = new PopupMenu(this, icon);
						Menu menu = popup.getMenu();

						for (FragmentPopUpAction.PopUpActionItem item : fpa.items) {
							MenuItem mi = menu.add(item.title);
							menuItemListenerMap.put(mi, item.listener);
						}

						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem menuItem) {
								menuItemListenerMap.get(menuItem).onItemClicked();
								return false;
							}
						});

						icon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								popup.show();
							}
						});
					}

					containerLayout.addView(icon);
				}
			}
		}
	}

	/**
	 * Hides the soft keyboard using the window token of the content view; it is called before each
	 * fragment swap and each simple action.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
	}

	@Override
	public void startActivityFromFragment(@NonNull Fragment fragment, Intent intent, int requestCode) {
		StateFragment stateFragment = (StateFragment) fragment;
		_activityResultFragmentId = stateFragment.getStateFragmentId();

		startActivityForResult(intent, requestCode);
	}

	@Override
	public void startIntentSenderFromFragment(Fragment fragment, IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException {
		StateFragment stateFragment = (StateFragment) fragment;
		_activityResultFragmentId = stateFragment.getStateFragmentId();

		super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		State topstate = _states.get(0);

		if (topstate.onActivityResult(requestCode, resultCode, data)) {
			// Nothing to do here, activity result consumed by a state
		} else {
			topstate.setActivityResult(_activityResultFragmentId, requestCode, resultCode, data);
			_activityResultFragmentId = null;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (_progressDialog != null) {
			_progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Receives the picked date from showDateDialog, with a 1-based month, for example 4 for April.
	 */
	public interface DatePickerDialogListener {
		void onDatePicked(int year, int month, int day);
	}
}
