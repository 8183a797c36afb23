/*
 * Abstract notes editor that shows one tab per category above a single note area, whose switcher
 * shows one of three children: 0 when a category has no note, 1 for read-only text and 2 for the
 * editable field. Subclasses register categories from onAddCategories through addCategory, and
 * they supply note text, templates and availability. The fragment keeps working copies of notes
 * and edit flags in lists indexed by category. Tapping the read-only text enters edit mode, and
 * typing flags the current category; while any category is flagged, every tab is disabled. The
 * listener hears of each change, and the lists go through the instance-state bundle once loaded.
 */
package com.bradetia.sb.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bradetia.IServiceBridge.data.entity.IEntityNotes;
import com.bradetia.ServiceBridge.R;
import com.bradetia.apt.ui.widget.CheckableFrameLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class NotesFragment extends StateFragment {
    /**
     * Keys used to keep fragment's state
     */
    private static final String KEY_CURRENT_NOTE_INDEX = "com.bradetia.sb.ui.fragment.NotesFragment.KEY_CURRENT_NOTE_INDEX";
    /**
     * All these keys are written together in onSaveInstanceState only when isDataLoaded() is true,
     * and onCreate reads them back only when KEY_LOADED is true.
     */
    private static final String KEY_CATEGORY_NOTES = "com.bradetia.sb.ui.fragment.NotesFragment.KEY_CATEGORY_NOTES";
    private static final String KEY_CATEGORIES = "com.bradetia.sb.ui.fragment.NotesFragment.KEY_CATEGORIES";
    private static final String KEY_LOADED = "com.bradetia.sb.ui.fragment.NotesFragment.KEY_LOADED";
    private static final String KEY_CATEGORY_NOTE_EDIT_STATES = "com.bradetia.sb.ui.fragment.NotesFragment.KEY_CATEGORY_NOTE_EDIT_STATES";
    private static final String KEY_EDIT_MODE = "com.bradetia.sb.ui.fragment.NotesFragment.KEY_EDIT_MODE";

    /**
     * List of categories in notes module
     */
    private List<String> _categories = new ArrayList<String>();

    /**
     * List of category notes
     */
    private List<String> _categoryNotes = new ArrayList<String>();

    /**
     * List of category layouts
     */
    private List<CheckableFrameLayout> _categoryViews = new ArrayList<CheckableFrameLayout>();

    /**
     * List of category note edit states
     */
    private List<Boolean> _categoryNoteEditStates = new ArrayList<Boolean>();

    /**
     * Index of current note
     */
    private long _currentNoteIndex = 0;

    /**
     * Boolean indicating if notes have been loaded
     */
    private boolean _loaded = false;

    /**
     * Told of the current note's edit flag after every edit and every tab switch; while null,
     * nobody is told.
     */
    private NotesFragmentListener _listener = null;
    /**
     * Read while the tabs are built, so hideCategoryView must run before onCreateContentView to
     * hide the tab row.
     */
    private boolean _hideCategoryView = false;

    /**
     * Set when the read-only text is tapped; it keeps the editable child shown on later tab
     * switches and makes isCurrentNoteEdited and isNoteChanged true for any index until
     * undoCurrentNote clears it.
     */
    private boolean _editMode = false;

    /**
     * Copy of the latest touch on the read-only text, replayed on the edit field after switching
     * so the tap also lands inside the editor.
     */
    private MotionEvent _lastTouchEvent;

    public interface NotesFragmentListener {
        void onNoteChange(boolean isChanged);
    }

    /**
     * Plain holder for the values returned by getTemplateInfos; as a non-static inner class, each
     * instance belongs to a fragment instance.
     */
    public class NoteTemplateInfo {
        public long id = 0;
        public String Name = "";
    }

    /**
     * Restores the lists only if they were saved after loading; otherwise the subclass adds
     * categories again, and note texts are fetched later when the view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            _loaded = savedInstanceState.getBoolean(KEY_LOADED, false);

            if (_loaded) {
                _currentNoteIndex = savedInstanceState.getLong(KEY_CURRENT_NOTE_INDEX);
                _categoryNotes = savedInstanceState.getStringArrayList(KEY_CATEGORY_NOTES);
                _categories = savedInstanceState.getStringArrayList(KEY_CATEGORIES);

                // Cleared first so the restored flags line up one-to-one with the restored
                // categories.
                _categoryNoteEditStates.clear();
                boolean[] editStates = savedInstanceState.getBooleanArray(KEY_CATEGORY_NOTE_EDIT_STATES);

                // The array is present whenever KEY_LOADED was true, because onSaveInstanceState
                // writes both in the same block.
                for (boolean state: editStates) {
                    _categoryNoteEditStates.add(state);
                }

                _editMode = savedInstanceState.getBoolean(KEY_EDIT_MODE);
            }
        }

        // Each addCategory call made here also seeds a false edit flag, so the flags and
        // categories start the same length.
        if (!_loaded) {
            onAddCategories();
        }
    }

    /**
     * Builds one tab per category with width 0 and weight 1, so tabs share the row equally; with
     * three categories, each gets a third.
     */
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_notes, container, false);

        /**
         * Creating category tabs
         */
        LinearLayout categoryLayout = (LinearLayout) view.findViewById(R.id.notes_fragment_category_layout);
        // Cleared because the view can be rebuilt while the fragment lives, and tab i must keep
        // matching category i.
        _categoryViews.clear();

        for (int i = 0; i < _categories.size(); ++i) {
            // Final copy captured by the click listener, so each tab opens its own index rather
            // than the loop's last value.
            final int index = i;
            String category = _categories.get(i);
            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            viewParams.weight = 1;

            int margin = getResources().getDimensionPixelSize(R.dimen.margin_small);

            TextView categoryTextView = new TextView(getActivity());
            categoryTextView.setText(category);
            categoryTextView.setTextAppearance(getActivity(),  android.R.style.TextAppearance_Medium);
            categoryTextView.setPadding(margin, margin, margin, margin);
            categoryTextView.setGravity(Gravity.CENTER);

            CheckableFrameLayout categoryLayoutItem = new CheckableFrameLayout(getActivity());
            categoryLayoutItem.setLayoutParams(viewParams);
            categoryLayoutItem.addView(categoryTextView);
            categoryLayoutItem.setBackgroundResource(R.drawable.background_toggle_layout);

            categoryLayoutItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToNotes(index);
                }
            });

            _categoryViews.add(categoryLayoutItem);
            categoryLayout.addView(categoryLayoutItem);
            // Set inside the loop, so with no categories the row keeps the visibility from the
            // layout.
            categoryLayout.setVisibility(_hideCategoryView ? View.GONE : View.VISIBLE);

            // Only on first build are notes fetched from the subclass, in category order. After a
            // restore this is skipped, so unsaved edits survive.
            if (!_loaded) {
                _categoryNotes.add(getCategoryNotes(i));
            }
        }
        //end of loop through categories

        _loaded = true;

        return view;
    }

    @Override
    public void onContentViewCreated(View view) {
        super.onContentViewCreated(view);

        // goToNotes needs the view, so it runs here once the content exists; it reopens the saved
        // current tab, or tab 0 on first load.
        goToNotes(_currentNoteIndex);
    }

    @Override
    public boolean isScrollable() {
        return true;
    }

    /**
     * Pulls the edit field's text into the current note first, so the saved note matches what the
     * field shows. Edit flags are converted to a primitive array because the bundle stores
     * boolean[].
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (isDataLoaded()) {
            EditText currentNoteEditText = (EditText) getView().findViewById(R.id.notes_fragment_note_text);

            // The index is kept as a long, but the lists are int-indexed, hence the casts
            // throughout.
            _categoryNotes.set((int) _currentNoteIndex, currentNoteEditText.getText().toString());
            outState.putLong(KEY_CURRENT_NOTE_INDEX, _currentNoteIndex);
            outState.putBoolean(KEY_LOADED, _loaded);

            outState.putStringArrayList(KEY_CATEGORY_NOTES, (ArrayList<String>) _categoryNotes);
            outState.putStringArrayList(KEY_CATEGORIES, (ArrayList<String>) _categories);

            boolean[] editStates = new boolean[_categoryNoteEditStates.size()];

            for (int i = 0; i < _categoryNoteEditStates.size(); i++) {
                editStates[i] = _categoryNoteEditStates.get(i);
            }
            outState.putBooleanArray(KEY_CATEGORY_NOTE_EDIT_STATES, editStates);
            outState.putBoolean(KEY_EDIT_MODE, _editMode);
        }
    }

    /**
     * Returns the new category's index, the list size before the add: the first call returns 0,
     * the second 1. A false flag is added alongside so the lists stay parallel.
     */
    public long addCategory(String category) {
        long index = _categories.size();
        _categories.add(category);
        _categoryNoteEditStates.add(false);
        return index;
    }

    /**
     * Called from onCreate when no saved state was loaded; implementations are expected to call
     * addCategory once per tab.
     */
    public abstract void onAddCategories();
    /**
     * Source text for a category, read when tabs are first built and again by undoCurrentNote to
     * discard edits.
     */
    public abstract String getCategoryNotes(long categoryIndex);
    public abstract String getNoteTemplate(long categoryIndex);
    /**
     * Chooses in goToNotes between the "no note" child and the text children.
     */
    public abstract boolean isNoteAvailable(long categoryIndex);
    public abstract List<NoteTemplateInfo> getTemplateInfos();

    public abstract IEntityNotes getNotes();

    public boolean isCurrentNoteEdited() {
        return _editMode || _categoryNoteEditStates.get((int)_currentNoteIndex);
    }

    public void setListener(NotesFragmentListener listener) {
        _listener = listener;
    }

    /**
     * Refetches the source text, clears this category's flag and edit mode, then goToNotes
     * redraws. It shows the read-only child, re-enables tabs if no other category is flagged, and
     * tells the listener false.
     */
    public void undoCurrentNote() {
        _categoryNotes.set((int)_currentNoteIndex, getCategoryNotes(_currentNoteIndex));
        _categoryNoteEditStates.set((int)_currentNoteIndex, false);
        _editMode = false;
        goToNotes(_currentNoteIndex);
    }

    /**
     * Returns the working copy, which may hold unsaved edits.
     */
    public String getUpdatedNote(long index) {
        return _categoryNotes.get((int) index);
    }

    public boolean isNoteChanged(long index) {
        return _editMode || _categoryNoteEditStates.get((int) index);
    }

    /**
     * The template comes from the given index but replaces the whole text of the current note's
     * field. When the watcher is attached, this setText marks the current note edited and stores
     * the template.
     */
    public void insertTemplate(long index) {
        String template = getNoteTemplate(index);

        EditText currentNoteEditText = (EditText) getView().findViewById(R.id.notes_fragment_note_text);

        currentNoteEditText.setText(template);
    }

    protected void hideCategoryView() {
        _hideCategoryView = true;
    }

    public String getCurrentNote() {
        return _categoryNotes.get((int) _currentNoteIndex);
    }

    /**
     * Checks only the tab at index, rewires the note views and picks the switcher child before
     * storing the new current index.
     */
    private void goToNotes(long index) {
        //set state for category tabs
        for (int i = 0; i < _categories.size(); ++i) {
            CheckableFrameLayout categoryLayoutItem = _categoryViews.get(i);

            if (i == index) {
                categoryLayoutItem.setChecked(true);
            } else {
                categoryLayoutItem.setChecked(false);
            }
        }
        //end of loop through tabs

        final ViewFlipper noteSwitcher = (ViewFlipper) getView().findViewById(R.id.notes_fragment_note_switcher);
        final EditText noteEdit = (EditText) getView().findViewById(R.id.notes_fragment_note_text);
        // Detached before the text below is set, so loading a note is not mistaken for an edit; it
        // is reattached afterwards.
        noteEdit.removeTextChangedListener(_currentNoteTextWatcher);

        TextView readOnlyText = (TextView) getView().findViewById(R.id.notes_fragment_note_text_read_only);

        readOnlyText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                _lastTouchEvent = MotionEvent.obtain(event);
                // Returning false lets the click listener still fire after the touch is recorded.
                return false;
            }
        });

        readOnlyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("Notes", "readOnlyText.setOnClickListener");
                noteSwitcher.setDisplayedChild(2);

                // Two copies of the recorded touch are replayed as a down at about 20 ms and an up
                // about 20 ms later, so the cursor lands where the user tapped.
                final MotionEvent event1 = _lastTouchEvent != null ? MotionEvent.obtain(_lastTouchEvent) : null;
                final MotionEvent event2 = _lastTouchEvent != null ? MotionEvent.obtain(_lastTouchEvent) : null;

                if (event1 != null) {
                    event1.setAction(MotionEvent.ACTION_DOWN);
                    event2.setAction(MotionEvent.ACTION_UP);
                }

                _editMode = true;

                // The note is flagged as soon as editing starts, before any text changes, so tabs
                // lock at once.
                _categoryNoteEditStates.set((int) _currentNoteIndex, true);
                _categoryNotes.set((int) _currentNoteIndex, _categoryNotes.get((int) _currentNoteIndex));
                notifyNoteChanged(true);

                updateTabs();

                // With no recorded touch there is nothing to replay, so the field just takes
                // focus.
                if (event1 == null) {
                    noteEdit.requestFocus();
                    return;
                }

                noteEdit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        noteEdit.dispatchTouchEvent(event1);
                        noteEdit.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                noteEdit.dispatchTouchEvent(event2);
                            }
                        }, 20);
                    }
                }, 20);


            }
        });

        if (isNoteAvailable(index)) {
            //setting edit text for category notes
            noteEdit.setText(_categoryNotes.get((int) index));
            // The trailing newline is added only to the read-only copy, not to the stored note.
            readOnlyText.setText(_categoryNotes.get((int) index) + "\n");

            noteEdit.addTextChangedListener(_currentNoteTextWatcher);
            // isEditable returns true here; subclasses can override it to disable typing.
            noteEdit.setEnabled(isEditable());

            if (_editMode) {
                noteSwitcher.setDisplayedChild(2);
            } else {
                noteSwitcher.setDisplayedChild(1);
            }

        } else {
            //notes for the category are not available
            noteSwitcher.setDisplayedChild(0);
        }

        // Listeners read _currentNoteIndex when they fire, so from here on they act on this note.
        _currentNoteIndex = index;

        updateTabs();
        // Reports the new tab's flag; for example, switching to an unedited tab sends false.
        notifyNoteChanged(_categoryNoteEditStates.get((int) _currentNoteIndex));
    }

    private TextWatcher _currentNoteTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every text change overwrites the working copy and flags the current category.
            _categoryNoteEditStates.set((int) _currentNoteIndex, true);
            _categoryNotes.set((int) _currentNoteIndex, s.toString());
            notifyNoteChanged(true);

            updateTabs();
        }
    };

    private void notifyNoteChanged(boolean isChanged) {
        if (_listener != null) {
            _listener.onNoteChange(isChanged);
        }
    }

    private void updateTabs() {
        // Tabs stay enabled only while no category is flagged; one flagged note anywhere blocks
        // switching. Edit mode alone does not disable tabs.
        boolean enableTabs = !_categoryNoteEditStates.contains(true);

        //set enable state for category tabs

        for (CheckableFrameLayout item : _categoryViews) {
            item.setEnabled(enableTabs);
        }
    }

    public boolean isEditable() {
        return true;
    }
}
