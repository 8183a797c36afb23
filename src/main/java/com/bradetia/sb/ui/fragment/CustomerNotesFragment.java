/*
 * Supplies a customer's work-order and private notes, plus notes templates, to the notes screen
 * built by NotesFragment. retrieveDataRunnable first reads the notes from the local database,
 * otherwise fetches them from the web service by customer ID and saves them locally. If that
 * returns nothing, it falls back to an empty notes object with both categories marked not
 * available. It then loads the type-2 templates from the database. A static _instance lets
 * updateCustomerId rewrite the held notes' customer ID while the fragment exists and has not been
 * paused.
 */
package com.bradetia.sb.ui.fragment;

import android.os.Bundle;

import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerNotes;
import com.bradetia.IServiceBridge.data.entity.IEntityNotes;
import com.bradetia.IServiceBridge.data.entity.NotesTemplate;
import com.bradetia.IServiceBridge.data.object.CeoCustomerNotesWSParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CustomerNotesFragment extends NotesFragment {
	public static final String ARG_KEY_CUSTOMER_ENTITY_ID = "com.bradetia.sb.ui.fragment.CustomerNotesFragment.ARG_KEY_CUSTOMER_ENTITY_ID";

	private Long _customerEntityId = null;

	private CeoCustomerNotes _customerNotes = null;

	/**
	 * Refilled by the runnable only when the template query returns rows; an empty or failing
	 * query keeps the previous list.
	 */
	private List<NotesTemplate> _noteTemplates = new ArrayList<NotesTemplate>();

	@Override
	public Runnable retrieveDataRunnable() {
		return new Runnable() {

			@Override
			public void run() {
				_customerNotes = GC.getDBHelper().dbService().getEntityDB(CeoCustomerNotes.getSelectByCustomerEntityId(_customerEntityId), CeoCustomerNotes.class);
				if (_customerNotes == null) {
					// notes are not stored locally yet, so fetch them from the server
					CeoCustomer customer = GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSqlByEntityId(_customerEntityId), CeoCustomer.class);
                    // The customer must exist locally; its customer ID is the service filter and
                    // is reused for the placeholder.
                    long customerID = customer.getCustomerID();
					CeoCustomerNotesWSParam object = new CeoCustomerNotesWSParam(GC.getSBAPIURL());
                    object.setCustomerIds(String.valueOf(customerID));
                    Vector notes = null;
                    try {
                    // A thrown exception leaves notes null, which leads to the placeholder branch.
                    notes = GC.getWSP().getEntities(object, GC, CeoCustomerNotes.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
					if (notes == null || notes.size() <= 0) {
						_customerNotes = new CeoCustomerNotes(true);
                        _customerNotes.setCustomerID(customerID);
						_customerNotes.setMainNotesNA(true);
						_customerNotes.setPrivateNotesNA(true);
					} else {
                        try {
                            // Saving comes before taking the first entry, so if saving throws,
                            // _customerNotes remains null and getCategoryNotes returns empty
                            // strings.
                            GC.getDBHelper().dbService().saveCustomerNotesItems(notes, GC, false);
                            _customerNotes = (CeoCustomerNotes) notes.get(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
					Vector templates = GC.getDBHelper().dbService().getEnitiesDB(NotesTemplate.getSelectByType(2), NotesTemplate.class, null);
					if (templates.size() > 0) {
						_noteTemplates.clear();
						for (Object template : templates) {
							_noteTemplates.add((NotesTemplate)template);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Set in onCreate and cleared in onPause; with no onResume override here, it stays null after
	 * a pause and updateCustomerId does nothing until a new instance is created.
	 */
	public static CustomerNotesFragment _instance;

	public static void updateCustomerId(long prevCustomerID, long newCustomerID) {
		if (null != _instance) {
			_instance.updateInstanceCustomerId(prevCustomerID, newCustomerID);
		}
	}

	private void updateInstanceCustomerId(long prevCustomerID, long newCustomerID) {
		// Only notes still holding prevCustomerID are renumbered; for example, prev 7 and new 42
		// change a 7 to 42 and leave other IDs alone.
		if (null != _customerNotes && _customerNotes.getCustomerID() == prevCustomerID) {
			_customerNotes.setCustomerID(newCustomerID);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		_instance = this;

		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		_customerEntityId = args.getLong(ARG_KEY_CUSTOMER_ENTITY_ID);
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
		if (_customerNotes != null)	{
			if (categoryId == 0){
				return _customerNotes.getMainNotes();
			}
			else {
				return _customerNotes.getPrivateNotes();
			}
		} else {
			return "";
		}
	}

	@Override
	public IEntityNotes getNotes() {
		// Edited categories are written back into the held object, which is itself returned;
		// category 0 is the main notes and 1 the private notes.
		if(isNoteChanged(0)) {
			_customerNotes.setMainNotes(getUpdatedNote(0), false);
		}

		if(isNoteChanged(1)) {
			_customerNotes.setPrivateNotes(getUpdatedNote(1), false);
		}

		return _customerNotes;
	}

	@Override
	public boolean isNoteAvailable(long categoryId) {
		if (categoryId == 0) {
			return !_customerNotes.isMainNotesNA();
		}
		return !_customerNotes.isPrivateNotesNA();
	}

	@Override
	public List<NoteTemplateInfo> getTemplateInfos() {
		List<NoteTemplateInfo> infos = new ArrayList<NoteTemplateInfo>();
		// Each info's id is the template's database entity id, the same key getNoteTemplate
		// matches on.
		for (NotesTemplate notesTemplate : _noteTemplates) {
			NoteTemplateInfo info = new NoteTemplateInfo();
			info.id = notesTemplate.getDBEntityId();
			info.Name = notesTemplate.getDescription();
			infos.add(info);
		}
		return infos;
	}

	@Override
	public String getNoteTemplate(long templateId) {
		for (NotesTemplate template : _noteTemplates) {
			if (template.getDBEntityId() == templateId) {
				return template.getTemplate();
			}
		}
		// An id not among the loaded templates throws instead of returning null.
		throw new RuntimeException("No template for EntityId: " + templateId + " found");
	}

}
