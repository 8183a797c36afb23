/*
 * Supplies the work-order and private notes of one customer location to the notes screen built by
 * NotesFragment. retrieveDataRunnable looks for the notes in the local database and, if they are
 * absent, asks the web service by the location's ID and stores the result locally. When nothing
 * comes back, it builds an empty notes object with both categories marked not available. A static
 * _instance lets other code rewrite the held notes' location ID through updateLocationId while
 * this fragment is active.
 */
package com.bradetia.sb.ui.fragment;

import android.os.Bundle;

import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.CeoLocationNotes;
import com.bradetia.IServiceBridge.data.entity.IEntityNotes;
import com.bradetia.IServiceBridge.data.object.CeoLocationNotesWSParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CustomerLocationNotesFragment extends NotesFragment {
	public static final String ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID = "com.bradetia.sb.ui.fragment.CustomerLocationNotesFragment.ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID";

	private Long _customerLocationEntityId = null;

	private CeoLocationNotes _locationNotes = null;

	@Override
	public Runnable retrieveDataRunnable() {
		return new Runnable() {

			@Override
			public void run() {
				_locationNotes = GC.getDBHelper().dbService().getEntityDB(CeoLocationNotes.getSelectByLocationEntityId(_customerLocationEntityId), CeoLocationNotes.class);
				if (_locationNotes == null) {
					// notes are not stored locally yet, so fetch them from the server
					CeoLocation customerLocation = GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_customerLocationEntityId), CeoLocation.class);
                    // The location must exist in the local database here; the service is queried
                    // with its location ID, not the entity id.
                    long locationID = customerLocation.getLocationID();
                    CeoLocationNotesWSParam object = new CeoLocationNotesWSParam(GC.getSBAPIURL(), String.valueOf(locationID));
					Vector notes = null;
                    try {
                        // If the call throws, notes stays null and the placeholder branch below is
                        // taken.
                        notes = GC.getWSP().getEntities(object, GC, CeoLocationNotes.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


					if (notes == null || notes.size() <= 0) {
						// The placeholder gets the location's ID and has both categories flagged
						// NA, which isNoteAvailable then reports as unavailable.
						_locationNotes = new CeoLocationNotes(true);
						_locationNotes.setLocationID(customerLocation.getLocationID());
						_locationNotes.setMainNotesNA(true);
						_locationNotes.setPrivateNotesNA(true);
					} else {
                        try {
                            // Only the first returned entry is kept in memory, and it is assigned
                            // before saving, so it stays set even if saving the whole list throws.
                            _locationNotes = (CeoLocationNotes)notes.get(0);

                            GC.getDBHelper().dbService().saveLocationNotesItems(notes, GC, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
				}
			}
		};
	}

	/**
	 * Set in onCreate and onResume, cleared in onPause. While it is null, updateLocationId does nothing.
	 */
	public static CustomerLocationNotesFragment _instance;

	public static void updateLocationId(long prevLocationID, long newLocationID) {
		if (null != _instance) {
			_instance.updateInstanceLocationId(prevLocationID, newLocationID);
		}
	}

	/**
	 * Only notes still holding prevLocationID are changed; for example, prev 7 and new 42 rewrite
	 * a 7 to 42, while notes for location 8 stay untouched.
	 */
	private void updateInstanceLocationId(long prevLocationID, long newLocationID) {
		if (null != _locationNotes && _locationNotes.getLocationID() == prevLocationID) {
			_locationNotes.setLocationID(newLocationID);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		_instance = this;

		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		_customerLocationEntityId = args.getLong(ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID);
	}

	@Override
	public void onResume() {
		super.onResume();
		_instance = this;
	}

	@Override
	public void onPause() {
		_instance = null;
		super.onPause();
	}

	@Override
	public void onAddCategories() {
		addCategory("Work Order");
		addCategory("Private");
	}

	@Override
	public String getCategoryNotes(long categoryId) {
		// Id 0 returns the main notes and every other id the private notes; before any notes are
		// loaded, both read as an empty string.
		if (_locationNotes != null)	{
			if (categoryId == 0){
				return _locationNotes.getMainNotes();
			}
			else {
				return _locationNotes.getPrivateNotes();
			}
		} else {
			return "";
		}
	}

	@Override
	public IEntityNotes getNotes() {
		// Writes only the edited categories back into the held notes object and returns that same
		// object; _locationNotes must be non-null by then.
		if(isNoteChanged(0)) {
			_locationNotes.setMainNotes(getUpdatedNote(0), false);
		}

		if(isNoteChanged(1)) {
			_locationNotes.setPrivateNotes(getUpdatedNote(1), false);
		}

		return _locationNotes;
	}

	@Override
	public boolean isNoteAvailable(long categoryId) {
		if (categoryId == 0) {
			return !_locationNotes.isMainNotesNA();
		}
		return !_locationNotes.isPrivateNotesNA();
	}

	@Override
	public String getNoteTemplate(long templateId) {
		return null;
	}

	/**
	 * Location notes offer no templates, so this list is empty and getNoteTemplate returns null.
	 */
	@Override
	public List<NoteTemplateInfo> getTemplateInfos() {
		return new ArrayList<NoteTemplateInfo>();
	}
}
