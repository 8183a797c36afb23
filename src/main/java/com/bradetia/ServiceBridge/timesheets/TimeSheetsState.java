/*
 * Drives the timesheet screens as a master/detail state: the master stack starts with
 * TimeSheetListFragment and gains a TimeSheetEntryListFragment when a sheet is clicked, while the
 * detail stack holds TimeSheetEntryFragment for one time card. bindFragment attaches listeners to
 * each fragment, and these listeners push or pop stack states inside
 * beginTransaction/commitTransaction pairs. They also call TimeSheetService to create, save,
 * delete and submit data. The selected sheet and entry ids are shared fields that the titles, the
 * back handling and the service change listener all read. The constructor registers that change
 * listener, and onRemove unregisters it. Submitting runs an overlap check, then a signature
 * activity, then finishes in onActivityResult.
 */
package com.bradetia.ServiceBridge.timesheets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.screens.JobDrawSignatureView;
import com.bradetia.ServiceBridge.helper.DateTimeHelper;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.entity.Entity;
import com.bradetia.core.ui.listfragment.ListFragment;
import com.bradetia.sb.ui.activity.StateActivity;
import com.bradetia.sb.ui.fragment.StateFragment;
import com.bradetia.sb.ui.state.FragmentBaseAction;
import com.bradetia.sb.ui.state.FragmentState;
import com.bradetia.sb.ui.state.State;

import java.util.List;
import java.util.UUID;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

@SuppressLint("ParcelCreator")
public class TimeSheetsState extends State {

	/**
	 * onActivityResult matches this code to tell the signature activity's result apart from other
	 * results.
	 */
	private static final int REQUEST_CODE_SIGNATURE = 55;

	// parceled
	private long _selectedTimeSheetLocalId;
	private boolean _showArchived;
	/**
	 * Set just before the signature activity starts, read when its result arrives, then reset to
	 * 0.
	 */
	private long _submitTimeSheetLocalId;

	/**
	 * Zero means no entry is open. It is not written to the parcel with the fields above.
	 */
	private long _selectedTimeSheetEntryLocalId;
	
	/**
	 * Called when the service reports a change. It checks whether the selected sheet or entry
	 * still exists and, if not, pops the screens showing it.
	 */
	private Runnable _timeSheetChangeListener = new Runnable() {
		@Override
		public void run() {
			// With no sheet selected there is nothing on screen that could have been deleted.
			if (_selectedTimeSheetLocalId == 0) {
				return;
			}

			TimeSheetService timeSheetService = CoreApplication.get().requestService(TimeSheetService.class);
			TimeSheet timeSheet = timeSheetService.getTimeSheet(_selectedTimeSheetLocalId);
			boolean popDetail = false, popMaster = false;

			if (timeSheet == null) {
				// the selected time sheet is gone: leave its detail and entry list
				popDetail = getTopDetailState() != null;
				// The master stack is popped when a detail is open or when the entry list is on
				// top. Example: the entry list is on top with no detail, so popDetail is false and
				// popMaster is true.
				popMaster = popDetail || getTopMasterState().getFragmentClass().equals(TimeSheetEntryListFragment.class);
			}
			else if (_selectedTimeSheetEntryLocalId != 0 && timeSheetService.getEntry(_selectedTimeSheetEntryLocalId) == null) {
				// The sheet still exists but the open entry is gone, so only the detail is popped
				// and the entry list stays.
				if (getTopDetailState() != null) popDetail = true;
			}

			if (popDetail || popMaster) {
				// Final copies are needed because the anonymous Runnable captures them, and
				// popDetail and popMaster are reassigned above.
				final boolean finalPopDetail = popDetail;
				final boolean finalPopMaster = popMaster;
				
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Both pops share one transaction so they commit together, detail before
						// master.
						beginTransaction();
						
						if (finalPopDetail) {
							_selectedTimeSheetEntryLocalId = 0;
							popDetail();
						}

						if (finalPopMaster) {
							_selectedTimeSheetLocalId = 0;
							popMaster();
						}

						commitTransaction();
					}
				});
			}
		}
	};

	public TimeSheetsState() {
		// Each instance adds this listener to the service, so onRemove must run to take it off
		// again.
		CoreApplication.get().requestService(TimeSheetService.class).addChangeListener(_timeSheetChangeListener);
	}

	public TimeSheetsState(boolean showArchived) {
		this();
		
		_showArchived = showArchived;

		Bundle bundle = new Bundle();
		// Exactly one of the two flags is set. The archived list gets its show-archived argument,
		// and only the active list gets the add-new-item button.
		if (_showArchived) bundle.putBoolean("com.bradetia.ServiceBridge.timesheets.TimeSheetListFragment.ARG_KEY_SHOW_ARCHIVED", true);
		else bundle.putBoolean("com.bradetia.core.ui.listfragment.ListFragment.ARG_ENABLE_ADD_NEW_ITEM", true);
		
		pushMasterState(new FragmentState(TimeSheetListFragment.class, null, bundle));
	}

	@Override
	public void onRemove() {
		CoreApplication.get().requestService(TimeSheetService.class).removeChangeListener(_timeSheetChangeListener);
	}
	
	@Override
	public boolean onBackPressed() {
		// Back closes the detail first, then pops the master stack while more than one master
		// state remains. It returns false at the root so the caller handles the press.
		if (getDetailHistorySize() > 0) {
			if (getTopDetailState().getFragmentClass().equals(TimeSheetEntryFragment.class)) {
				// Clears the entry id when the entry fragment is popped, so the change listener
				// stops checking it.
				_selectedTimeSheetEntryLocalId = 0;
			}

			beginTransaction();
			popDetail();
			commitTransaction();
			return true;
		}
		else if (getMasterHistorySize() > 1) {
			if (getTopMasterState().getFragmentClass().equals(TimeSheetEntryListFragment.class)) {
				// Clears the sheet id when leaving the entry list, which turns the change listener
				// into a no-op.
				_selectedTimeSheetLocalId = 0;
			}

			beginTransaction();
			popMaster();
			commitTransaction();
			return true;
		}
		return false;
	}

	@Override
	public List<FragmentBaseAction> getTopFragmentActions() {
		return null;
	}

	@Override
	public List<FragmentBaseAction> getMasterFragmentActions() {
		return null;
	}

	@Override
	public List<FragmentBaseAction> getDetailFragmentActions() {
		return null;
	}

	@Override
	public String getMasterFragmentTitle() {
		// While the entry list is on top, _selectedTimeSheetLocalId must name an existing sheet,
		// since its start date is formatted without a null check.
		if (getTopMasterState().getFragmentClass().equals(TimeSheetEntryListFragment.class)) {
			TimeSheet timeSheet = CoreApplication.get().requestService(TimeSheetService.class).getTimeSheet(_selectedTimeSheetLocalId);
			return DateTimeHelper.formatDate(CoreApplication.get(), timeSheet.StartDateTime.get());
		}
		else {
			return _showArchived ? "Archived Timesheets" : "Active Timesheets";
		}
	}

	@Override
	public String getMasterFragmentSubtitle() {
		if (getTopMasterState().getFragmentClass().equals(TimeSheetEntryListFragment.class)) {
			return _showArchived ? "Archived Timesheet" : "Active Timesheet";
		}
		else {
			return null;
		}
	}

	@Override
	public String getDetailFragmentTitle() {
		FragmentState topDetailState = getTopDetailState();
		if (topDetailState != null) {
			// The title is chosen by whether the top detail state has fragment arguments, and by
			// archived mode.
			if (topDetailState.getFragmentArguments() != null) return _showArchived ? "Time Card" : "Edit Time Card";
			else return "New Time Card";
		}
		else {
			return null;
		}
	}

	@Override
	public String getDetailFragmentSubtitle() {
		if (getTopDetailState() != null) {
			// Shows the selected sheet's date, so this needs the same precondition as the master
			// title.
			TimeSheet timeSheet = CoreApplication.get().requestService(TimeSheetService.class).getTimeSheet(_selectedTimeSheetLocalId);
			return DateTimeHelper.formatDate(CoreApplication.get(), timeSheet.StartDateTime.get());
		}
		else {
			return null;
		}
	}

	@Override
	public void bindFragment(StateFragment stateFragment, final boolean isMaster) {

		// When a fragment fails to load, it is popped from whichever stack it was bound for, using
		// isMaster.
		stateFragment.setStateFragmentLsitener(new StateFragment.StateFragmentListener() {
			
			@Override
			public void onDataLoadFailure() {
				beginTransaction();
				if (isMaster) popMaster();
				else popDetail();
				commitTransaction();
			}
			
			@Override
			public void onDataLoaded() {
			}
		});
		
		if (stateFragment instanceof TimeSheetListFragment) {
			TimeSheetListFragment timeSheetListFragment = (TimeSheetListFragment)stateFragment;

			timeSheetListFragment.setListener(new TimeSheetListFragment.TimeSheetListFragmentListener() {
			
				@Override
				public void onTimeSheetClicked(long timeSheetLocalId) {
					// Stored before the push so that the title getters and the change listener see
					// the new sheet.
					_selectedTimeSheetLocalId = timeSheetLocalId;
	
					
					beginTransaction();
					
					// Removes any detail still open from a previously selected sheet.
					clearDetails();
					
					Bundle bundle = new Bundle();
					// Archived sheets get no add button and have delete disabled in their entry
					// list.
					if (!_showArchived) bundle.putBoolean("com.bradetia.core.ui.listfragment.ListFragment.ARG_ENABLE_ADD_NEW_ITEM", true);
					bundle.putLong("com.bradetia.ServiceBridge.timesheets.TimeSheetEntryListFragment.ARG_TIME_SHEET_LOCAL_ID", timeSheetLocalId);
					if (_showArchived) bundle.putBoolean("com.bradetia.ServiceBridge.timesheets.TimeSheetEntryListFragment.ARG_DISABLE_DELETE", true);
	
					pushMasterState(new FragmentState(TimeSheetEntryListFragment.class, null, bundle));
					
					commitTransaction();
				}
				
				@Override
				public void onDeleteTimeSheet(long timeSheetLocalID) {
					CoreApplication.get().requestService(TimeSheetService.class).deleteTimeSheet(timeSheetLocalID);
				}

				@Override
				public void onTimeSheetSubmit(long timeSheetLocalId) {

					// Checks every pair of entries for overlap before asking for a signature. Each
					// pass removes the head of the returned list and compares it with the rest,
					// giving entrySize - 1 passes. For three entries A, B, C this compares A-B,
					// A-C, then B-C.
					final List<TimeSheetEntry> timeSheetEntries = CoreApplication.get().requestService(TimeSheetService.class).getTimeSheetEntries(timeSheetLocalId);

					boolean foundOverlap = false;

					if (timeSheetEntries.size() > 1) {
						for (int z = 0, entrySize = timeSheetEntries.size(); z < entrySize - 1; ++z) {
							TimeSheetEntry entry = timeSheetEntries.remove(0);

							for (TimeSheetEntry otherEntry : timeSheetEntries) {
								boolean intersectsStart = entry.StartDateTime.get().compareTo(otherEntry.StartDateTime.get()) > 0;
								boolean intersectsEnd = entry.StartDateTime.get().compareTo(otherEntry.EndDateTime.get()) < 0;

								boolean endIntersectsStart = entry.EndDateTime.get().compareTo(otherEntry.StartDateTime.get()) > 0;
								boolean endIntersectsEnd = entry.EndDateTime.get().compareTo(otherEntry.EndDateTime.get()) < 0;

								boolean isBefore = entry.StartDateTime.get().compareTo(otherEntry.StartDateTime.get()) < 0;
								boolean isAfter = entry.EndDateTime.get().compareTo(otherEntry.EndDateTime.get()) > 0;

								boolean sameStart = entry.StartDateTime.get().equals(otherEntry.StartDateTime.get());
								boolean sameEnd = entry.EndDateTime.get().equals(otherEntry.EndDateTime.get());

								// Entries that only touch do not count as overlapping. A
								// 9:00-10:00 against B 10:00-11:00 sets only isBefore, so it
								// passes. A 9:00-11:00 against B 10:00-12:00 sets
								// endIntersectsStart and endIntersectsEnd, so it fails.
								if ((intersectsStart && intersectsEnd) || (endIntersectsStart && endIntersectsEnd) || (isBefore && isAfter) || (sameStart && sameEnd) || (sameStart && isAfter) || (sameEnd && isBefore)) {
									foundOverlap = true;
									break;
								}
							}

							if (foundOverlap) {
								break;
							}
						}
					}

					if (foundOverlap) {
						showDialog("Timesheet Could Not Be Submitted", "Timesheet has overlapping time cards");
						return;
					}

					// Kept in a field because the sheet id is needed again only when the signature
					// result comes back in onActivityResult.
					_submitTimeSheetLocalId = timeSheetLocalId;

					Intent intent = new Intent(getActivity(), JobDrawSignatureView.class);

					startActivityForResult(intent, REQUEST_CODE_SIGNATURE);
				}
			});
			
			timeSheetListFragment.setListFragmentListener(new ListFragment.ListFragmentListener() {
				
				@Override
				public void onAddNewItemClicked() {
					showDateDialog("Choose Timesheet Date", new StateActivity.DatePickerDialogListener() {
						@Override
						public void onDatePicked(int year, int monthOfYear, int dayOfMonth) {
							LocalDate timeSheetDate = new LocalDate(year, monthOfYear, dayOfMonth);
							
							List<TimeSheet> timeSheets = CoreApplication.get().requestService(TimeSheetService.class).getTimeSheets();
							
							// Only one sheet is allowed per day, compared on the calendar date of
							// each sheet's start.
							for (TimeSheet timeSheet : timeSheets) {
								if (timeSheet.StartDateTime.get().toLocalDate().equals(timeSheetDate)) {
									showDialog("Could Not Create New Timesheet", "Timesheet for selected date already exists");
									return;
								}
							}
							
							TimeSheet newTimeSheet = new TimeSheet();
							// The new sheet covers the picked day from midnight to 23:59:59. For
							// example, a chosen date of March 3 gives 00:00:00 through 23:59:59 on
							// March 3.
							newTimeSheet.StartDateTime.set(timeSheetDate.toLocalDateTime(LocalTime.MIDNIGHT));
							newTimeSheet.EndDateTime.set(timeSheetDate.toLocalDateTime(LocalTime.MIDNIGHT).plusDays(1).minusSeconds(1));
							newTimeSheet.Status.set(Status.NotSubmitted);
							
							CoreApplication.get().requestService(TimeSheetService.class).saveTimeSheet(newTimeSheet, true);
							CoreApplication.get().requestService(TimeSheetService.class).pushChangeNotification();
						}
					});
				}
			});
		}
		
		if (stateFragment instanceof TimeSheetEntryListFragment) {
			TimeSheetEntryListFragment timeSheetEntryListFragment = (TimeSheetEntryListFragment)stateFragment;
			
			timeSheetEntryListFragment.setListFragmentListener(new ListFragment.ListFragmentListener() {
				
				@Override
				public void onAddNewItemClicked() {
					beginTransaction();
					
					clearDetails();
					
					// The selected sheet's date is handed to the new entry fragment through
					// ARG_TIME_SHEET_DATE.
					TimeSheet timeSheet = CoreApplication.get().requestService(TimeSheetService.class).getTimeSheet(_selectedTimeSheetLocalId);
					
					Bundle bundle = new Bundle();
					bundle.putSerializable("com.bradetia.ServiceBridge.timesheets.TimeSheetEntryFragment.ARG_TIME_SHEET_DATE", timeSheet.StartDateTime.get().toLocalDate());
					
					pushDetailsState(new FragmentState(TimeSheetEntryFragment.class, null, bundle));
					
					commitTransaction();
				}
			});
			
			timeSheetEntryListFragment.setListener(new TimeSheetEntryListFragment.TimeSheetEntryListFragmentListener() {
				
				@Override
				public void onTimeSheetEntryClicked(long timeSheetEntryLocalId) {
					// Recorded so the change listener can pop this detail if the entry is deleted
					// elsewhere.
					_selectedTimeSheetEntryLocalId = timeSheetEntryLocalId;
					
					beginTransaction();
					
					clearDetails();
					
					Bundle bundle = new Bundle();
					bundle.putLong("com.bradetia.ServiceBridge.timesheets.TimeSheetEntryFragment.ARG_TIME_SHEET_ENTRY_LOCAL_ID", timeSheetEntryLocalId);
					// Entries of archived sheets are opened with editing disabled.
					if (_showArchived) bundle.putBoolean("com.bradetia.ServiceBridge.timesheets.TimeSheetEntryFragment.ARG_DISABLE_EDIT", true);
					
					pushDetailsState(new FragmentState(TimeSheetEntryFragment.class, null, bundle));
					
					commitTransaction();
				}
				
				@Override
				public void onTimeSheetEntryDelete(long timeSheetEntryLocalId) {
					CoreApplication.get().requestService(TimeSheetService.class).deleteTimeSheetEntry(timeSheetEntryLocalId);
				}
			});
		}
		
		if (stateFragment instanceof TimeSheetEntryFragment) {
			TimeSheetEntryFragment timeSheetEntryFragment = (TimeSheetEntryFragment)stateFragment;
			
			timeSheetEntryFragment.setListener(new TimeSheetEntryFragment.TimeSheetEntryFragmentListener() {
				
				@Override
				public void onSaveClicked(TimeSheetEntry timeSheetEntry) {
					// Saving checks in this order: entity validity, then whether the entry fits
					// inside the sheet's bounds, then overlap with the sheet's other entries. Only
					// then does it store the entry and close the detail.
					Entity.EntityValidityResponse response = timeSheetEntry.checkValidity();
					
					if (response == Entity.EntityValidityResponse.Valid) {
						TimeSheetService timeSheetService = CoreApplication.get().requestService(TimeSheetService.class);
						
						TimeSheet saveToTimeSheet = timeSheetService.getTimeSheet(_selectedTimeSheetLocalId);
						
						// Both bounds are inclusive. On a sheet spanning 00:00:00-23:59:59, an
						// entry from 22:00 to 23:59:59 fits, but one ending at the next midnight
						// does not.
						if (saveToTimeSheet.StartDateTime.get().compareTo(timeSheetEntry.StartDateTime.get()) <= 0
								&& saveToTimeSheet.EndDateTime.get().compareTo(timeSheetEntry.EndDateTime.get()) >= 0) {
							boolean foundOverlap = false;

							for (TimeSheetEntry otherEntry : timeSheetService.getTimeSheetEntries(_selectedTimeSheetLocalId)) {
								// Skips the stored copy of the entry being edited, matched by
								// LocalEntityId, so the entry is not compared against itself.
								if (timeSheetEntry.LocalEntityId.get() == otherEntry.LocalEntityId.get()) continue;

								boolean intersectsStart = timeSheetEntry.StartDateTime.get().compareTo(otherEntry.StartDateTime.get()) > 0;
								boolean intersectsEnd = timeSheetEntry.StartDateTime.get().compareTo(otherEntry.EndDateTime.get()) < 0;

								boolean endIntersectsStart = timeSheetEntry.EndDateTime.get().compareTo(otherEntry.StartDateTime.get()) > 0;
								boolean endIntersectsEnd = timeSheetEntry.EndDateTime.get().compareTo(otherEntry.EndDateTime.get()) < 0;

								boolean isBefore = timeSheetEntry.StartDateTime.get().compareTo(otherEntry.StartDateTime.get()) < 0;
								boolean isAfter = timeSheetEntry.EndDateTime.get().compareTo(otherEntry.EndDateTime.get()) > 0;

								boolean sameStart = timeSheetEntry.StartDateTime.get().equals(otherEntry.StartDateTime.get());
								boolean sameEnd = timeSheetEntry.EndDateTime.get().equals(otherEntry.EndDateTime.get());

								// Uses the same overlap rule as the submit check, so touching end
								// and start times are allowed.
								if ((intersectsStart && intersectsEnd) || (endIntersectsStart && endIntersectsEnd) || (isBefore && isAfter) || (sameStart && sameEnd) || (sameStart && isAfter) || (sameEnd && isBefore)) {
									foundOverlap = true;
									break;
								}
							}

							if (foundOverlap) {
								showDialog("Time Card Could Not Be Saved", "Time card overlaps with another time card");
								return;
							}
							
							// Links the entry to the selected sheet before it is saved.
							timeSheetEntry.LocalTimeSheetId.set(_selectedTimeSheetLocalId);
							
							timeSheetService.saveTimeSheetEntry(timeSheetEntry, true);

							timeSheetService.pushChangeNotification();
							
							beginTransaction();
							popDetail();
							commitTransaction();
						}
						else {
							final String message = "Time card must fit to timesheet bounds between " + DateTimeHelper.formatDateTime(CoreApplication.get(), saveToTimeSheet.StartDateTime.get()) + " and " + DateTimeHelper.formatDateTime(CoreApplication.get(), saveToTimeSheet.EndDateTime.get());
							showDialog("Time Card Could Not Be Saved", message);
						}
					}
					else {
						String message = "Time card could not be saved";
						
						// Maps known validity codes to messages. Any other code keeps the generic
						// text.
						if (response == TimeSheetEntry.TimeSheetEntryValidityResponse.StartDateTimeNotSet) {
							message = "Start time must be set";
						}
						else if (response == TimeSheetEntry.TimeSheetEntryValidityResponse.EndDateTimeNotSet) {
							message = "End time must be set";
						}
						else if (response == TimeSheetEntry.TimeSheetEntryValidityResponse.CustomerNotSet) {
							message = "Customer must be set";
						}
						else if (response == TimeSheetEntry.TimeSheetEntryValidityResponse.EndDateTimeMustBeGreaterThanStartDateTime) {
							message = "End time must be greater than start time";
						}
						else if (response == TimeSheetEntry.TimeSheetEntryValidityResponse.TimeCodeNotSet) {
							message = "Time code must be set";
						}
						
						showDialog("Time Card Could Not Be Saved", message);
					}
				}
				
				@Override
				public void onCancelClicked() {
					beginTransaction();
					popDetail();
					commitTransaction();
				}
			});
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SIGNATURE) {
			if (resultCode == Activity.RESULT_OK) {
				// The name combines the sheet id with a random UUID, for example
				// TimeSheet_42_signature_ followed by the UUID, so each submission gets its own
				// file name.
				final String fileName = "TimeSheet_" + _submitTimeSheetLocalId + "_signature_" + UUID.randomUUID().toString();
				// Renames the picture file jbSigTmp.jpg to the new name before the sheet is
				// submitted with that name.
				AppGlobal.getInstance().moveFile
						(
								AppGlobal.getInstance().getPictureFile("jbSigTmp.jpg"),
								AppGlobal.getInstance().getPictureFile(fileName)
						);

				CoreApplication.get().requestService(TimeSheetService.class).submitTimeSheet(_submitTimeSheetLocalId, fileName);
				// the submitted sheet moves from the active list to the archived one
				CoreApplication.get().requestService(TimeSheetService.class).pushChangeNotification();
				showDialog("Success", "Timesheet has been submitted");
			}

			// Cleared whether the signature was accepted or cancelled.
			_submitTimeSheetLocalId = 0;
			return true;
		}

		// Other request codes are left for other handlers.
		return false;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match readFromParcel exactly, and the boolean is stored as an int
		// of 1 or 0.
		super.writeToParcel(dest, flags);
		
		dest.writeLong(_selectedTimeSheetLocalId);
		dest.writeInt(_showArchived ? 1 : 0);
		dest.writeLong(_submitTimeSheetLocalId);
	}
	
	@Override
	public void readFromParcel(Parcel source) {
		// Reads the fields back in the same order writeToParcel wrote them, after the superclass's
		// own data.
		super.readFromParcel(source);
		
		_selectedTimeSheetLocalId = source.readLong();
		_showArchived = source.readInt() != 0;
		_submitTimeSheetLocalId = source.readLong();
	}
}
