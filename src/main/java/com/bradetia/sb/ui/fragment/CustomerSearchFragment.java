/*
 * Lets the user search customers by typing and pick one from the results. Each edit of three or
 * more characters cancels any pending search and starts a background task. That task waits 750 ms,
 * shows the result flipper on its first child, and queries through the app's database helper. It
 * then posts the matches to the adapter on the UI thread. An AtomicBoolean token is passed into
 * the query so a superseded search can stop early. onPause cancels the search and sets _destroyed
 * under the fragment lock, and the posting runnable checks that flag under the same lock before
 * touching views.
 */
package com.bradetia.sb.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CustomerSearchFragment extends StateFragment {

	
	// <editor-fold defaultstate="collapsed" desc="Listener interface">

	public interface CustomerSearchFragmentListener {
		public void onCustomerSelected(CeoCustomer selectedCustomer);
		public void onCustomerEdit(long customerEntityId);
	}
	
	// </editor-fold>
	
	
	// <editor-fold defaultstate="collapsed" desc="Fields">
	
	public static String ARG_KEY_DISABLE_EDIT = "com.bradetia.sb.ui.fragment.CustomerSearchFragment.ARG_KEY_DISABLE_EDIT";
	public static String ARG_KEY_FILTER_FOR_TIME_LOGGING = "com.bradetia.sb.ui.fragment.CustomerSearchFragment.ARG_KEY_FILTER_FOR_TIME_LOGGING";

	/**
	 * May be null; row taps and edit-button taps are then dropped silently.
	 */
	private CustomerSearchFragmentListener _listener = null;
	private AsyncTask<String, Void, Void> _searchTask = null;
	/**
	 * A new token is made for each search, and the old one is set to true so its running query
	 * sees the cancellation; onPause sets it to null.
	 */
	private AtomicBoolean _cancellationToken;
	private CustomerAdapter _adapter = new CustomerAdapter();
	private ListView _listView = null;
	private ViewFlipper _resultFlipper = null;
	private boolean _isEditEnabled = true;
	private boolean _filterForTimeLogging = false;
	
	/**
	 * Set in onPause and cleared in onResume, both synchronized on the fragment, so results that
	 * arrive after a pause never reach the views.
	 */
	private boolean _destroyed = false;
	
	// </editor-fold>
	
	
	// <editor-fold defaultstate="collapsed" desc="Methods">

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if(b != null) {
			// The argument is inverted: true hides the edit button, and an absent key leaves
			// editing enabled.
			_isEditEnabled = !b.getBoolean(ARG_KEY_DISABLE_EDIT, false);
			_filterForTimeLogging = b.getBoolean(ARG_KEY_FILTER_FOR_TIME_LOGGING, false);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_search, container, false);
		
		final EditText searchEdit = (EditText)rootView.findViewById(R.id.search_fragment_search_edit);
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Text of two characters or fewer does nothing, so for "ab" no search starts and
				// any earlier search keeps running and still shows its results.
				if(s.toString().length() > 2) {
					
					if(_searchTask != null) {
						// cancel(true) interrupts the task's sleep, and setting the old token
						// tells a query already inside the database call to stop.
						_searchTask.cancel(true);
						_cancellationToken.set(true);
					}
					_cancellationToken = new AtomicBoolean();
					
					_searchTask = new AsyncTask<String, Void, Void>() {

						@Override
						protected Void doInBackground(String... params) {
							// short delay so that fast typing does not start a search per keystroke
							try {
                                // Debounce: if another edit arrives within 750 ms, the interrupt
                                // lands here, the trace is printed, and the isCancelled check
                                // below ends the task.
                                Thread.sleep(750);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

							if (isCancelled()) {
								return null;
							}

							// doInBackground runs off the UI thread, so the flipper can only be
							// changed through runOnUiThread.
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									_resultFlipper.setDisplayedChild(0);
									_resultFlipper.setVisibility(View.VISIBLE);
								}
							});
							
							if (!isCancelled()) {
								final Vector<CeoCustomer> customers = new Vector<CeoCustomer>();
								try {
									// Any exception from the query is printed and swallowed, so a
									// failed search shows an empty result instead of crashing.
									customers.addAll(AppGlobal.getInstance().GC.getDBHelper().dbService()
											.getEnitiesDB(CeoCustomer.getSearchSelectSql(params[0], _filterForTimeLogging),
											CeoCustomer.class, _cancellationToken));
								} catch (Exception ex) {
									ex.printStackTrace();
								}

								if (!isCancelled()) {
									getActivity().runOnUiThread(new Runnable() {
	
										public void run() {
											// Locks on the same monitor as onPause and onResume,
											// so _destroyed cannot change between the check and
											// the view updates.
											synchronized (CustomerSearchFragment.this) {
												if (_destroyed)
												{
													return;
												}
												
												showResult(customers);
												// Zero matches hide the list entirely, for example
												// customers.size() == 0 gives GONE.
												_listView.setVisibility(customers.size() > 0 ? View.VISIBLE : View.GONE);

												// Posted so the switch to the second child runs
												// after the list has handled the adapter change
												// queued above.
												_listView.post(new Runnable() {

													@Override
													public void run() {
														_resultFlipper.setDisplayedChild(1);
													}
												});
											}
										}
									});
								}

								return null;
							}
							return null;
						}
					};
					_searchTask.execute(s.toString());
				}
			}
		});
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // The search key only hides the keyboard, because searching is already driven by
		        // text changes.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	hideKeyboard(v);
		        	return true;
		        }
		        return false;
		    }
		});
		
		_listView = (ListView)rootView.findViewById(R.id.search_fragment_result_list);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(_listener != null) {
					// Positions map directly onto the adapter's current result vector.
					_listener.onCustomerSelected((CeoCustomer)_adapter.getItem(position));
				}
			}
		});
		_listView.setAdapter(_adapter);
		
		_resultFlipper = (ViewFlipper)rootView.findViewById(R.id.search_fragment_result_flipper);

		return rootView;
	}

	@Override
	public synchronized void onPause() {
		super.onPause();

		if(_searchTask != null) {
			_searchTask.cancel(true);
			_cancellationToken.set(true);
		}

		_searchTask = null;
		_cancellationToken = null;
		
		_destroyed = true;
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		_destroyed = false;
	}



	public void setListener(CustomerSearchFragmentListener listener) {
		_listener = listener;
	}

	private void showResult(Vector<CeoCustomer> customers) {
		// The adapter takes the vector reference itself and refreshes the list.
		_adapter.setData(customers);
	}

	private void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public boolean isScrollable() {
		return true;
	}

    // </editor-fold>
	
	
	// <editor-fold defaultstate="collapsed" desc="Classes">
	
	private class CustomerAdapter extends BaseAdapter {
		/**
		 * Starts empty so getCount returns 0 before the first search completes.
		 */
		private Vector<CeoCustomer> _data = new Vector<CeoCustomer>();
		
		void setData(Vector<CeoCustomer> data) {
			_data = data;
			notifyDataSetChanged();
		}
		
		public int getCount() {
			return _data.size();
		}
	
		public Object getItem(int position) {
			return _data.get(position);
		}
	
		public long getItemId(int position) {
			// Uses the customer's database entity id as the row id.
			return _data.get(position).getDBEntityId();
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			CeoCustomer customer = _data.get(position);
			final long customerEntityId = customer.getDBEntityId();
			View rv;
			if(convertView != null) {
				rv = convertView;
			}
			else {
				rv = getActivity().getLayoutInflater().inflate(R.layout.list_item_editable_search, parent, false);
			}
			
			View pastDueTag = rv.findViewById(R.id.editable_search_item_tag);
			// The past-due tag shows only when the customer is past due and GC.getPastDuePolicy()
			// is not 2.
			pastDueTag.setVisibility(GC.getPastDuePolicy() != 2 && customer.isPastDue() ? View.VISIBLE : View.GONE);

			View editButton = rv.findViewById(R.id.editable_search_item_edit_button);
			editButton.setVisibility(_isEditEnabled ? View.VISIBLE : View.GONE);
			
			TextView subtitleText = (TextView)rv.findViewById(R.id.editable_search_item_subtitle_text);
			TextView titleText = (TextView)rv.findViewById(R.id.editable_search_item_title_text);
			CeoLocation primaryLocation = null;

			// A recycled row still holds the previous customer's click listener and subtitle, so
			// both are cleared before the row is reused.
			if(convertView != null) {
				editButton.setOnClickListener(null);
				subtitleText.setText("");
			}
			
			editButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(_listener != null) {
						_listener.onCustomerEdit(customerEntityId);
					}			
				}
			});			
						
			String customerName = customer.getCustomerFullName();
			
			// load our first location as default
			if(customer.Locations.size() > 0) {
				// The first location is the fallback, and a location flagged primary in the loop
				// below replaces it.
				primaryLocation = (CeoLocation) customer.Locations.get(0);
			}
			
			// get our primary location
			for (CeoLocation testLocation : (Vector<CeoLocation>) customer.Locations) {
				if(testLocation.isPrimary()) {
					primaryLocation = testLocation;
					break;
				}
			}
			
			if(primaryLocation != null) {
				// The subtitle is the location name, then ": ", then the non-empty address parts
				// joined by ", ". For example, name "Main", an empty address1, address2 "5 Elm"
				// and city "Reno" give "Main: 5 Elm, Reno".
				StringBuilder sb = new StringBuilder(primaryLocation.getLocationName());
				sb.append(": ");

				if(primaryLocation.getAddress1().length() > 0) {
					sb.append(primaryLocation.getAddress1());
				}
				
				if(primaryLocation.getAddress2().length() > 0) {
					if(primaryLocation.getAddress1().length() > 0) {
						sb.append(", ");
					}
					sb.append(primaryLocation.getAddress2());
				}
				
				if(primaryLocation.getAddress3().length() > 0) {
					// A separator goes in only if some earlier part was non-empty, so no leading
					// comma appears when the first fields are blank.
					if(primaryLocation.getAddress1().length() > 0 || primaryLocation.getAddress2().length() > 0) {
						sb.append(", ");
					}
					sb.append(primaryLocation.getAddress3());
				}
				
				if(primaryLocation.getCity().length() > 0) {
					if(primaryLocation.getAddress1().length() > 0 || primaryLocation.getAddress2().length() > 0 || primaryLocation.getAddress3().length() > 0) {
						sb.append(", ");
					}
					sb.append(primaryLocation.getCity());
				}
				
				if(primaryLocation.getStateOrProvince().length() > 0) {
					if(primaryLocation.getAddress1().length() > 0 || primaryLocation.getAddress2().length() > 0 || primaryLocation.getAddress3().length() > 0 ||
							primaryLocation.getCity().length() > 0) {
						sb.append(", ");
					}
					sb.append(primaryLocation.getStateOrProvince());
				}
				
				if(primaryLocation.getPostalCode().length() > 0) {
					if(primaryLocation.getAddress1().length() > 0 || primaryLocation.getAddress2().length() > 0 || primaryLocation.getAddress3().length() > 0 ||
							primaryLocation.getCity().length() > 0 || primaryLocation.getStateOrProvince().length() > 0) {
						sb.append(", ");
					}
					sb.append(primaryLocation.getPostalCode());
				}
				
				subtitleText.setText(sb.toString());
			}
						
			titleText.setText(customerName);
			
			return(rv);
		}
	}
	
	// </editor-fold>
}
