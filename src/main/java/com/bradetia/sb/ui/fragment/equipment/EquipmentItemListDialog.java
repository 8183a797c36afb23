/*
 * Dialog that hosts an EquipmentListFragment so the user can pick an equipment item or choose
 * none. onCreate copies the caller's arguments into fields. onViewCreated forwards the set ones to
 * the child list and wires up its clicks. A list click or the no-parent button dismisses the
 * dialog and passes an id to the listener, with NO_PARENT_ENTITY_ID meaning none was chosen.
 */
package com.bradetia.sb.ui.fragment.equipment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradetia.ServiceBridge.R;
import com.bradetia.sb.ui.fragment.FragmentFactory;

public class EquipmentItemListDialog extends AppCompatDialogFragment {
    public static final String ARG_KEY_NO_ITEM_TITLE = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog.ARG_KEY_NO_ITEM_TITLE";
    public static final String ARG_KEY_DIALOG_TITLE = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog.ARG_KEY_DIALOG_TITLE";
    public static final String ARG_KEY_LOCATION_ID = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog.ARG_KEY_LOCATION_ID";
    public static final String ARG_KEY_EQUIPMENT_ID_TO_IGNORE = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog.ARG_KEY_EQUIPMENT_ID_TO_IGNORE";
    public static final String ARG_KEY_LOAD_ADDITIONAL_ID = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog.ARG_KEY_LOAD_ADDITIONAL_ID";

    public static final String ARG_KEY_SELECT_PARENT_MODE = "com.bradetia.sb.ui.fragment.equipment.EquipmentItemListDialog.ARG_KEY_SELECT_PARENT_MODE";

    /**
     * Reported when the no-parent button is pressed. It is not final, so assigning it changes what
     * later clicks report.
     */
    public static long NO_PARENT_ENTITY_ID = -1L;

    private String _noItemTitle;
    private String _dialogTitle;
    private long _locationId;
    private long _equipmentIdToIgnore;
    /**
     * Boxed so an absent argument stays null, unlike the primitive ids, where 0 stands for unset.
     */
    private Long _loadAdditionalId;
    private boolean _selectParentMode;
    /**
     * Not kept in saved state, so after the dialog is recreated it is null until setListener is
     * called again. Until then selections only dismiss the dialog.
     */
    private EquipmentItemListDialogListener _listener;

    public EquipmentItemListDialog() {
        // Empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            if (bundle.containsKey(ARG_KEY_LOCATION_ID)) {
                _locationId = bundle.getLong(ARG_KEY_LOCATION_ID);
            }
            if (bundle.containsKey(ARG_KEY_EQUIPMENT_ID_TO_IGNORE)) {
                _equipmentIdToIgnore = bundle.getLong(ARG_KEY_EQUIPMENT_ID_TO_IGNORE);
            }
            if (bundle.containsKey(ARG_KEY_SELECT_PARENT_MODE)) {
                _selectParentMode = bundle.getBoolean(ARG_KEY_SELECT_PARENT_MODE);
            }
            if (bundle.containsKey(ARG_KEY_DIALOG_TITLE)) {
                _dialogTitle = bundle.getString(ARG_KEY_DIALOG_TITLE);
            }
            if(bundle.containsKey(ARG_KEY_NO_ITEM_TITLE)){
                _noItemTitle = bundle.getString(ARG_KEY_NO_ITEM_TITLE);
            }

            if(bundle.containsKey(ARG_KEY_LOAD_ADDITIONAL_ID)){
                _loadAdditionalId = bundle.getLong(ARG_KEY_LOAD_ADDITIONAL_ID);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_equipment_item_list, container, false);

        // Falls back to the literal title "Assets" when no title argument was given.
        this.getDialog().setTitle(_dialogTitle != null ? _dialogTitle : "Assets");

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only non-default values are forwarded. A location or ignored id of 0, or a false mode,
        // sends no key to the child, which then uses its own default.
        Bundle args = new Bundle();
        if (_locationId != 0L) {
            args.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentListFragment.ARG_KEY_LOCATION_ID", _locationId);
        }
        if (_equipmentIdToIgnore != 0L) {
            args.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentListFragment.ARG_KEY_EQUIPMENT_ID_TO_IGNORE", _equipmentIdToIgnore);
        }
        if (_selectParentMode) {
            args.putBoolean("com.bradetia.sb.ui.fragment.equipment.EquipmentListFragment.ARG_KEY_SELECT_PARENT_MODE", true);
        }

        if(_loadAdditionalId != null){
            args.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentListFragment.ARG_KEY_LOAD_ADDITIONAL_ID", _loadAdditionalId);
        }

        // After recreation the child manager already holds the list fragment. Reusing it and
        // skipping the add transaction below avoids a second copy in the same container; the args
        // built above then go unused.
        Fragment restoredFragment = this.getChildFragmentManager().findFragmentById(R.id.equipment_item_list_dialog_fragment_fragment_spot);
        boolean isRestored = restoredFragment instanceof EquipmentListFragment;
        EquipmentListFragment secondLevelFragment = isRestored
                ? (EquipmentListFragment) restoredFragment
                : FragmentFactory.get().create(EquipmentListFragment.class, null, args);
        // Set on restored children too, so their clicks reach this dialog instance.
        secondLevelFragment.setListener(new EquipmentListFragment.EquipmentListFragmentListener() {
            @Override
            public void onItemClicked(long equipmentItemId) {

                // Dismisses before notifying the listener. A null listener simply drops the
                // choice.
                EquipmentItemListDialog.this.dismiss();
                if (_listener != null) {
                    _listener.onEquipmentItemSelected(equipmentItemId);
                }

            }
        });

        TextView noParentButton = (TextView)view.findViewById(R.id.equipment_item_list_no_parent_button);
        noParentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EquipmentItemListDialog.this.dismiss();
                if (_listener != null) {
                    _listener.onEquipmentItemSelected(NO_PARENT_ENTITY_ID);
                }

            }
        });

        // Without this argument the button keeps the text from the layout.
        if(_noItemTitle != null){
            noParentButton.setText(_noItemTitle);
        }


        if (!isRestored) {
            this.getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.equipment_item_list_dialog_fragment_fragment_spot, secondLevelFragment)
                    .commit();
        }
    }


    public void setListener(EquipmentItemListDialogListener listener) {
        _listener = listener;
    }

    public interface EquipmentItemListDialogListener {
        void onEquipmentItemSelected(long equipmentItemId);
    }

    @Override
    public int getTheme() {
        return R.style.SBDialogTheme;
    }
}
