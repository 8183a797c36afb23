/*
 * Drives a master/detail screen pair for finding a customer, choosing one of its locations and
 * then working on that location's tabs: customer and location edits, contacts, notes, attachments,
 * jobs, assets and the service-schedule items of an asset. The constructors seed the master and
 * detail stacks, and bindFragment attaches listeners to each fragment as it is bound. Those
 * listeners update the selection fields below and push or pop FragmentState entries, each change
 * wrapped in a beginTransaction/commitTransaction pair. The title and action methods then inspect
 * the top fragment class and the selected ids to build the toolbar text and buttons. The selection
 * fields are carried across recreation by writeToParcel and readFromParcel, which must read in
 * exactly the order they write.
 */
package com.bradetia.sb.ui.state;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerCustomFields;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerNotes;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.CeoLocationNotes;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.data.entity.Product;
import com.bradetia.IServiceBridge.data.entity.Service;
import com.bradetia.IServiceBridge.data.entity.TaxCode;
import com.bradetia.IServiceBridge.data.entity.ZipCodeZone;
import com.bradetia.IServiceBridge.data.entity.Zone;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.contact.ContactListFragment;
import com.bradetia.ServiceBridge.devicesetting.DeviceSettingService;
import com.bradetia.ServiceBridge.equipment.EquipmentSearchFragment;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceScheduleItem;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceScheduleKitInstance;
import com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleDetailsFragment;
import com.bradetia.ServiceBridge.jobpartpricinggroup.JobPartPricingGroupService;
import com.bradetia.ServiceBridge.lineitem.KitInstanceFragment;
import com.bradetia.ServiceBridge.lineitem.LineItemFragment;
import com.bradetia.ServiceBridge.lineitem.LineItemSearchFragment;
import com.bradetia.ServiceBridge.location.LocationCustomFieldsFragment;
import com.bradetia.ServiceBridge.location.LocationKnowledgeBaseItemsFragment;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.fragment.CustomerCustomFieldsFragment;
import com.bradetia.sb.ui.fragment.CustomerEditFragment;
import com.bradetia.sb.ui.fragment.CustomerLocationContactCreateFragment;
import com.bradetia.sb.ui.fragment.CustomerLocationEditFragment;
import com.bradetia.sb.ui.fragment.CustomerLocationListFragment;
import com.bradetia.sb.ui.fragment.CustomerLocationNotesFragment;
import com.bradetia.sb.ui.fragment.CustomerNotesFragment;
import com.bradetia.sb.ui.fragment.CustomerSearchFragment;
import com.bradetia.sb.ui.fragment.CustomerTabFragment;
import com.bradetia.sb.ui.fragment.DocumentListFragment;
import com.bradetia.sb.ui.fragment.JobListFragment;
import com.bradetia.sb.ui.fragment.NotesFragment;
import com.bradetia.sb.ui.fragment.StateFragment;
import com.bradetia.sb.ui.fragment.TabFragment;
import com.bradetia.sb.ui.fragment.contact.ContactEditFragment;
import com.bradetia.sb.ui.fragment.customer.CustomerKnowledgeBaseItemsFragment;
import com.bradetia.sb.ui.fragment.equipment.EquipmentItemGeneralFragment;
import com.bradetia.sb.ui.fragment.equipment.EquipmentItemTabFragment;
import com.bradetia.sb.ui.fragment.equipment.EquipmentListFragment;
import com.bradetia.sb.ui.fragment.job.LocationOnlineJobListFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The ParcelCreator lint check flags a Parcelable that declares no CREATOR field; this class
 * declares none and instead carries its own fields through the writeToParcel and readFromParcel
 * overrides, which chain to State first.
 */
@SuppressLint("ParcelCreator")
public class CustomerSelection extends State {

    /**
     * Set together with _selectLocationForEquipment when the asset screen asks to pick a new
     * customer. While it is true, the location and contact listeners take the customer ID from
     * _selectedCustomerIdForEquipmentItem and pop the customer search screen as well. It is
     * cleared once a location or contact is chosen, or when the user backs out of the customer
     * search.
     */
    private boolean _selectCustomerForEquipment;
    /**
     * True while a location is being picked for an asset, either alone (onLocationSelectClicked)
     * or as part of the customer flow. The contact listener reads it to decide whether to override
     * the asset's location and to pop the location list as well.
     */
    private boolean _selectLocationForEquipment;
    /**
     * Set when the asset screen opens the contact list. It is cleared after a contact is chosen,
     * and this class never reads it.
     */
    private boolean _selectContactForEquipment;
    /**
     * Entity id of the asset opened from the customer tab. Later line-item, kit and
     * location-selection screens look up the asset through it, and saving the general tab
     * re-pushes the asset screen with this id.
     */
    private long _selectedEquipmentItemEntityId;
    /**
     * A customer ID, not an entity id: the one picked in the detail-side customer search during
     * asset reassignment. It feeds the contact list argument and
     * EquipmentItemGeneralFragment.OverrideCustomerId.
     */
    private long _selectedCustomerIdForEquipmentItem;
    /**
     * Entity id of the location picked in the detail-side location list during asset reassignment.
     * The contact list listener reads it to find the location whose ID overrides the asset's
     * location.
     */
    private long _selectedLocationEntityIdForEquipmentItem;

    /**
     * Index picked in the Add Item dialog, in that dialog's item order: 0 Product, 1 Service, 2
     * Bundle. getDetailFragmentTitle reads it to name the search screen.
     */
    private int _lineItemSearchMode;
    /**
     * Nonzero means the kit-instance screen is creating a new instance from this kit; zero means
     * it is editing the existing instance in _selectedKitInstanceEntityId. onKitSelected and
     * onEditKitInstance each set one of the pair and reset the other.
     */
    private long _newKitId;
    private long _selectedKitInstanceEntityId;
    /**
     * Null means no customer has been chosen yet. It is set when a customer is picked in the
     * master search or created, and reset to null when the location list is popped off the master
     * stack.
     */
    private Long _selectedCustomerEntityId = null;
    /**
     * Null means no location is selected. It is set when a location is chosen or created, and
     * reset to null when the customer tab is popped off the detail stack. Many database lookups
     * below pass it straight into a select, so they expect a value here.
     */
    private Long _selectedCustomerLocationEntityId = null;

    /**
     * Starts with only the customer search on the master stack and nothing in the detail pane.
     */
    public CustomerSelection() {
        pushMasterState(new FragmentState(CustomerSearchFragment.class));
    }

    /**
     * Opens straight onto a known customer and location: the customer's location list goes on the
     * master stack and the customer tab on the detail stack. The same entity ids are stored in the
     * selection fields, so titles and actions resolve against them at once. The argument keys are
     * the fully qualified strings those fragments read.
     */
    public CustomerSelection(long customerEntityId, long locationEntityId) {
        _selectedCustomerEntityId = customerEntityId;
        _selectedCustomerLocationEntityId = locationEntityId;
        Bundle args = new Bundle();
        args.putLong("com.bradetia.sb.ui.fragment.CustomerLocationListFragment.ARG_KEY_CUSTOMER_ENTITY_ID", _selectedCustomerEntityId);
        pushMasterState(new FragmentState(CustomerLocationListFragment.class, null, args));
        Bundle args1 = new Bundle();
        args1.putLong("com.bradetia.sb.ui.fragment.CustomerTabFragment.ARG_KEY_CUSTOMER_ENTITY_ID", _selectedCustomerEntityId);
        args1.putLong("com.bradetia.sb.ui.fragment.CustomerTabFragment.ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID", _selectedCustomerLocationEntityId);
        pushDetailsState(new FragmentState(CustomerTabFragment.class, null, args1));
    }

    /**
     * Writes the nullable selection ids first, then the three flags as single bytes, then the
     * primitive ids and counters. readFromParcel consumes the values in this same order, so any
     * new field must be added at the same position in both methods. For example, customer 42 with
     * no location writes byte 1, long 42, byte 0, and then the flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // State's own data is written first, so readFromParcel must let super read before this
        // class reads its part.
        super.writeToParcel(dest, flags);
        // Nullable ids are written as a presence flag followed by the value
        if (_selectedCustomerEntityId != null) {
            dest.writeByte((byte) 1);
            dest.writeLong(_selectedCustomerEntityId);
            // The location's presence flag sits inside the customer branch, so a location id is
            // written only when a customer id exists. With no customer, a single 0 byte covers
            // both ids.
            if (_selectedCustomerLocationEntityId != null) {
                dest.writeByte((byte) 1);
                dest.writeLong(_selectedCustomerLocationEntityId);
            } else {
                dest.writeByte((byte) 0);
            }
        } else {
            dest.writeByte((byte) 0);
        }
        // Each boolean is written as one byte, 1 or 0; readFromParcel treats exactly 1 as true.
        dest.writeByte(_selectCustomerForEquipment ? (byte) 1 : (byte) 0);
        dest.writeByte(_selectLocationForEquipment ? (byte) 1 : (byte) 0);
        dest.writeByte(_selectContactForEquipment ? (byte) 1 : (byte) 0);
        // These primitive fields are written without presence flags; an unset id is written as 0.
        dest.writeLong(_selectedEquipmentItemEntityId);
        dest.writeLong(_selectedCustomerIdForEquipmentItem);
        dest.writeLong(_selectedLocationEntityIdForEquipmentItem);
        dest.writeInt(_lineItemSearchMode);
        dest.writeLong(_newKitId);
        dest.writeLong(_selectedKitInstanceEntityId);
    }

    /**
     * Mirrors writeToParcel step by step. A mismatch in count or order would shift every later
     * value and leave the flags and ids scrambled.
     */
    @Override
    public void readFromParcel(Parcel src) {
        super.readFromParcel(src);
        // When a presence byte is 0, the matching id is not assigned, so it keeps its current
        // value (null on a newly built instance).
        if (src.readByte() != 0) {
            _selectedCustomerEntityId = src.readLong();
            if (src.readByte() != 0) {
                _selectedCustomerLocationEntityId = src.readLong();
            }
        }

        _selectCustomerForEquipment = src.readByte() == 1;
        _selectLocationForEquipment = src.readByte() == 1;
        _selectContactForEquipment = src.readByte() == 1;
        _selectedEquipmentItemEntityId = src.readLong();
        _selectedCustomerIdForEquipmentItem = src.readLong();
        _selectedLocationEntityIdForEquipmentItem = src.readLong();
        _lineItemSearchMode = src.readInt();
        _newKitId = src.readLong();
        _selectedKitInstanceEntityId = src.readLong();
    }

    /**
     * Pushes no fragment state, unlike the two public constructors, and leaves every field at its
     * Java default: null ids, false flags and zero counters.
     */
    private CustomerSelection(boolean __) {

    }

    /**
     * Titles only two master screens: the customer search and a customer's location list. Any
     * other top master fragment gets null.
     */
    @Override
    public String getMasterFragmentTitle() {
        FragmentState topState = getTopMasterState();
        if (topState.getFragmentClass().equals(CustomerSearchFragment.class)) {
            return "Customer Search";
        }

        if (topState.getFragmentClass().equals(CustomerLocationListFragment.class)) {
            return "Select Address";
        }
        return null;
    }

    /**
     * Neither pane shows a subtitle on these screens, so both subtitle getters return null.
     */
    @Override
    public String getMasterFragmentSubtitle() {
        return null;
    }

    @Override
    public String getDetailFragmentSubtitle() {
        return null;
    }

    /**
     * Checks the top detail fragment's class against each screen in turn, and the first match
     * wins. The edit-customer and custom-fields checks use isAssignableFrom, so subclasses of
     * those fragments get the same title. With an empty detail stack, no match, or a database
     * lookup that finds nothing, the result is null.
     */
    @Override
    public String getDetailFragmentTitle() {
        if (getDetailHistorySize() > 0) {
            FragmentState topState = getTopDetailState();
            Class fragmentClass = topState.getFragmentClass();
            if (fragmentClass.equals(EquipmentSearchFragment.class)) {
                return "Asset Search";
            }

            if (fragmentClass.equals(CustomerSearchFragment.class)) {
                return "Customer Search";
            }

            if (fragmentClass.equals(CustomerLocationListFragment.class)) {
                return "Select Address";
            }

            if (fragmentClass.equals(ContactListFragment.class)) {
                return "Select Contact";
            }

            if (CustomerEditFragment.class.isAssignableFrom(fragmentClass)) {
                return "Edit Customer";
            }

            if (CustomerLocationEditFragment.class.equals(fragmentClass)) {
                return "Edit Location";
            }

            // The customer tab is titled by its visible tab. The equipment, document and
            // online-job tabs belong to the location, so they show the location name; every other
            // tab shows the customer's full name. If the tab fragment has not been created yet, no
            // later check matches this class either, so null is returned.
            if (CustomerTabFragment.class.equals(fragmentClass)) {
                CustomerTabFragment tabFragment = (CustomerTabFragment) getFragmentForState(topState);
                if (tabFragment != null) {
                    Class tabClass = tabFragment.getCurrentTabFragment().getClass();
                    if (tabClass.equals(EquipmentListFragment.class) || tabClass.equals(DocumentListFragment.class) || tabClass.equals(
                            LocationOnlineJobListFragment.class)) {
                        CeoLocation currentLocation =
                                AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_selectedCustomerLocationEntityId), CeoLocation.class);
                        if (currentLocation != null) {
                            return currentLocation.getLocationName();
                        }
                    } else {
                        CeoCustomer currentCustomer = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSqlByEntityId(_selectedCustomerEntityId), CeoCustomer.class);
                        if (currentCustomer != null) {
                            return currentCustomer.getCustomerFullName();
                        }
                    }
                }
            }

            // Notes and custom-field screens show the name of the entity they edit, looked up
            // fresh from the database on each call through the selected entity ids.
            if (CustomerNotesFragment.class.equals(fragmentClass)) {
                CeoCustomer currentCustomer =
                        AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSqlByEntityId(_selectedCustomerEntityId), CeoCustomer.class);
                if (currentCustomer != null) {
                    return currentCustomer.getCustomerFullName();
                }
            }

            if (CustomerLocationNotesFragment.class.equals(fragmentClass)) {
                CeoLocation currentLocation =
                        AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_selectedCustomerLocationEntityId), CeoLocation.class);
                if (currentLocation != null) {
                    return currentLocation.getLocationName();
                }
            }

            if (LocationCustomFieldsFragment.class
                    .equals(fragmentClass)) {
                CeoLocation currentLocation =
                        AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_selectedCustomerLocationEntityId), CeoLocation.class);
                if (currentLocation != null) {
                    return currentLocation.getLocationName();
                }
            }

            if (CustomerLocationContactCreateFragment.class.equals(fragmentClass)) {
                return "New Customer";
            }

            if (ContactEditFragment.class.equals(fragmentClass)) {
                return "Edit Contact";
            }

            if (CustomerCustomFieldsFragment.class.isAssignableFrom(fragmentClass)) {
                CeoCustomer currentCustomer = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSqlByEntityId(_selectedCustomerEntityId), CeoCustomer.class);
                if (currentCustomer != null) {
                    return currentCustomer.getCustomerFullName();
                }
            }

            if (EquipmentItemTabFragment.class.equals(fragmentClass)) {
                return "Asset";
            }

            if (CustomerKnowledgeBaseItemsFragment.class.equals(fragmentClass)) {
                return "Customer Attachments";
            }

            // The mode comes from the Add Item dialog: 0 gives "Product Search", 1 gives "Service
            // Search", and any other value, including 2, gives "Bundle Search".
            if (LineItemSearchFragment.class.equals(fragmentClass)) {
                if (_lineItemSearchMode == 0) {
                    return "Product Search";
                } else if (_lineItemSearchMode == 1) {
                    return "Service Search";
                } else {
                    return "Bundle Search";
                }
            }

            if (LineItemFragment.class.equals(fragmentClass)) {
                return "Edit Item";
            }

            if (KitInstanceFragment.class.equals(fragmentClass)) {
                return "Edit Bundle";
            }

            if (LocationKnowledgeBaseItemsFragment.class.equals(fragmentClass)) {
                return "Location Attachments";
            }
        }
        return null;
    }

    /**
     * The detail pane takes priority. Master actions appear only when the detail stack is empty.
     */
    @Override
    public List<FragmentBaseAction> getTopFragmentActions() {
        if (getDetailHistorySize() > 0) {
            return getDetailFragmentActions();
        }
        return getMasterFragmentActions();
    }

    /**
     * Gives the customer search an add-customer button and the location list an add-location
     * button. Any other master screen gets null rather than an empty list.
     */
    @Override
    public List<FragmentBaseAction> getMasterFragmentActions() {

        if (getTopMasterState().getFragmentClass().equals(CustomerSearchFragment.class)) {
            List<FragmentBaseAction> actions = new ArrayList<>();
            FragmentSimpleAction addCustomerAction = new FragmentSimpleAction();
            addCustomerAction.iconRecouceId = R.drawable.icon_action_add_white;
            // Clears whatever the detail pane showed and opens the combined
            // customer/location/contact create screen, with its contact part in the "Primary"
            // state. Both steps run in one transaction so the pane switches in a single change.
            addCustomerAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                @Override
                public void onClicked() {
                    beginTransaction();

                    Bundle args = new Bundle();
                    args.putString("com.bradetia.sb.ui.fragment.CustomerLocationContactCreateFragment.KEY_CONTACT_FRAGMENT_STATE", "Primary");
                    clearDetails();
                    pushDetailsState(new FragmentState(CustomerLocationContactCreateFragment.class, null, args));

                    commitTransaction();
                }
            };
            actions.add(addCustomerAction);
            return actions;
        }

        if (getTopMasterState().getFragmentClass().equals(CustomerLocationListFragment.class)) {
            List<FragmentBaseAction> actions = new ArrayList<>();

            // A national account may not get new locations from here. The flag is computed only on
            // the SB360 backend, and any exception during the lookup leaves it false. For example,
            // a customer lookup that returns null throws, is caught, and the add button is still
            // shown.
            boolean isNational = false;
            try {
                if (AppGlobal.getInstance().GC.IsBackendSB360()) {
                    CeoCustomer currentCustomer = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSqlByEntityId(_selectedCustomerEntityId), CeoCustomer.class);
                    isNational = currentCustomer.isNationalAccount();
                } else {
                    isNational = false;
                }

            } catch (Exception e) {
            }

            if (!isNational) {

                FragmentSimpleAction addLocationAction = new FragmentSimpleAction();
                addLocationAction.iconRecouceId = R.drawable.icon_action_add_white;
                // Opens an empty location editor after clearing the detail pane. On SB360 with a
                // taxable customer, the editor gets the tax-enable flag and, when the customer's
                // default tax id is above 0, that id as well. Otherwise args stays null and the
                // editor gets no arguments.
                addLocationAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                    @Override
                    public void onClicked() {
                        beginTransaction();

                        clearDetails();
                        Bundle args = null;

                        if (AppGlobal.getInstance().GC.IsBackendSB360()) {
                            CeoCustomer currentCustomer = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSqlByEntityId(_selectedCustomerEntityId), CeoCustomer.class);
                            if (currentCustomer.isTaxable()) {
                                args = new Bundle();
                                args.putBoolean("com.bradetia.sb.ui.fragment.CustomerLocationEditFragment.ARG_KEY_ENABLE_SB360_TAX", true);
                                // For example, a taxable customer with default tax id 0 passes
                                // only the enable flag, while one with id 15 passes both values.
                                if (currentCustomer.getDefaultTaxId() > 0) {
                                    args.putLong("com.bradetia.sb.ui.fragment.CustomerLocationEditFragment.ARG_KEY_DEFAULT_SB360_TAX_ID", currentCustomer.getDefaultTaxId());
                                }
                            }
                        }
                        pushDetailsState(new FragmentState(CustomerLocationEditFragment.class, null, args));

                        commitTransaction();
                    }
                };

                actions.add(addLocationAction);
            }

            return actions;
        }

        return null;
    }

    /**
     * Builds toolbar actions for the screen on top of the detail stack. Most editors get a cancel
     * that pops the screen and an accept that saves and then pops it. Each accept captures
     * detailState when the list is built, so a later click resolves the fragment for that same
     * state. Screens without a matching branch fall through to the final null.
     */
    @Override
    public List<FragmentBaseAction> getDetailFragmentActions() {

        if (getDetailHistorySize() > 0) {
            Class fragmentClass = getTopDetailState().getFragmentClass();

            // The customer editor matches by isAssignableFrom, so its subclasses get the same
            // cancel/accept pair.
            if (CustomerEditFragment.class.isAssignableFrom(fragmentClass)) {
                final FragmentState detailState = getTopDetailState();

                List<FragmentBaseAction> actions = new ArrayList<>();

                FragmentSimpleAction cancelAction = new FragmentSimpleAction();
                cancelAction.iconRecouceId = R.drawable.icon_action_cancel_white;
                cancelAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                    @Override
                    public void onClicked() {
                        beginTransaction();
                        popDetail();
                        commitTransaction();
                    }
                };
                actions.add(cancelAction);

                FragmentSimpleAction acceptAction = new FragmentSimpleAction();
                acceptAction.iconRecouceId = R.drawable.icon_action_accept_white;
                acceptAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                    @Override
                    public void onClicked() {
                        // getEditedCustomer throws CustomerEditException when the input does not
                        // validate. In that case nothing is saved or popped and the message is
                        // shown in a dialog, so the user stays on the editor.
                        try {
                            beginTransaction();
                            CeoCustomer customer = ((CustomerEditFragment) getFragmentForState(detailState)).getEditedCustomer();
                            AppGlobal.getInstance().GC.getDBHelper().saveCustomer(customer);
                            popDetail();
                            commitTransaction();
                        } catch (CustomerEditFragment.CustomerEditException e) {
                            showDialog("Customer Could Not Be Saved", e.getMessage());
                        }
                    }
                };
                actions.add(acceptAction);

                return actions;
            }

            // Saves the edited location under the selected customer. It first finds out whether
            // the location already exists, so that a new one also gets its companion rows.
            if (CustomerLocationEditFragment.class.equals(fragmentClass)) {
                final FragmentState detailState = getTopDetailState();

                List<FragmentBaseAction> actions = new ArrayList<>();

                FragmentSimpleAction cancelAction = new FragmentSimpleAction();
                cancelAction.iconRecouceId = R.drawable.icon_action_cancel_white;
                cancelAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                    @Override
                    public void onClicked() {
                        beginTransaction();
                        popDetail();
                        commitTransaction();
                    }
                };
                actions.add(cancelAction);

                FragmentSimpleAction acceptAction = new FragmentSimpleAction();
                acceptAction.iconRecouceId = R.drawable.icon_action_accept_white;
                acceptAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                    @Override
                    public void onClicked() {
                        try {
                            CeoLocation location = ((CustomerLocationEditFragment) getFragmentForState(detailState)).getLocation();
                            // The location is always attached to the currently selected customer's
                            // ID, looked up from _selectedCustomerEntityId.
                            location.setCustomerID(
                                    AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSqlByEntityId(_selectedCustomerEntityId), CeoCustomer.class).getCustomerID());
                            // isInsert is true only when the lookup by location ID finds nothing.
                            // If the lookup throws, the location is treated as an existing one and
                            // no companion rows are created.
                            boolean isInsert = false;
                            try {
                                CeoLocation currentLoc =
                                        AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectById(location.getLocationID()), CeoLocation.class);
                                if (currentLoc == null) {
                                    isInsert = true;
                                }
                            } catch (Exception e) {
                                isInsert = false;
                            }
                            AppGlobal.getInstance().GC.getDBHelper().saveLocation(location);

                            // A newly inserted location gets an empty notes row and an empty
                            // custom-field row (ID "-1", empty value), the same kind the
                            // customer-create flow adds. Each insert has its own try block, so a
                            // failure in one skips only that row and the navigation below still
                            // runs.
                            if (isInsert) {
                                try {
                                    CeoLocationNotes notes = new CeoLocationNotes(true);
                                    notes.setLocationID(location.getLocationID());
                                    IStatement statement = AppGlobal.getInstance().GC.getDBHelper().dbService().createStatement(CeoLocationNotes.getPrepareInsertSQL());
                                    statement.prepare();
                                    notes.bindInsertStatement(statement);
                                    statement.execute();
                                } catch (Exception e) {
                                }


                                try {
                                    CustomField locationField = new CustomField(true);
                                    locationField.setID("-1");
                                    locationField.setParentType(-9);
                                    locationField.setParentId(location.getLocationID());
                                    locationField.setValue("");
                                    AppGlobal.getInstance().GC.getDBHelper().dbService().executePreparedSQL(CustomField.getPrepareSB360UpdateSQL(),
                                            locationField.getPrepareSB360UpdateBinders(-9));
                                } catch (Exception e) {
                                }
                            }
                            // The location list in the master pane is reloaded only when TM()
                            // returns true and that list is the top master fragment; otherwise it
                            // keeps what it showed before the save.
                            FragmentState masterState = getTopMasterState();
                            StateFragment masterFragment =
                                    getFragmentForState(masterState);
                            if (GlobalController.GCPublic().TM()) {
                                if (masterFragment instanceof CustomerLocationListFragment) {
                                    masterFragment.reload();
                                }
                            }
                            beginTransaction();
                            popDetail();
                            commitTransaction();
                        } catch (CustomerLocationEditFragment.CustomerLocationEditException e) {
                            showDialog("Location Could Not Be Saved", e.getMessage());
                        }
                    }
                };
                actions.add(acceptAction);

                return actions;
            }

            // Saves a new customer, its first location and a contact in one call. The IDs are
            // linked before saving: the location gets the customer ID, and the contact gets both
            // the location ID and the customer ID.
            if (CustomerLocationContactCreateFragment.class.equals(fragmentClass)) {
                final FragmentState detailState = getTopDetailState();

                List<FragmentBaseAction> actions = new ArrayList<>();

                FragmentSimpleAction cancelAction = new FragmentSimpleAction();
                cancelAction.iconRecouceId = R.drawable.icon_action_cancel_white;
                cancelAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                    @Override
                    public void onClicked() {
                        beginTransaction();
                        popDetail();
                        commitTransaction();
                    }
                };
                actions.add(cancelAction);

                FragmentSimpleAction acceptAction = new FragmentSimpleAction();
                acceptAction.iconRecouceId = R.drawable.icon_action_accept_white;
                acceptAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                    @Override
                    public void onClicked() {
                        try {
                            CustomerLocationContactCreateFragment stateFragment = (CustomerLocationContactCreateFragment) getFragmentForState(detailState);
                            CeoCustomer customer = stateFragment.getCustomer();
                            CeoLocation location = stateFragment.getLocation();
                            location.setCustomerID(customer.getCustomerID());
                            CeoContact contact = stateFragment.getContact();

                            contact.setLocationID(location.getLocationID());
                            contact.setCustomerID(customer.getCustomerID());
                            AppGlobal.getInstance().GC.getDBHelper().saveCustomerAndLocation(customer,
                                    location, contact);


                            // A new customer and location each get an empty notes row. Both are
                            // prepared and executed in order inside the shared try block below.
                            CeoCustomerNotes notes = new CeoCustomerNotes(true);
                            notes.setCustomerID(customer.GetId());

                            CeoLocationNotes locationNotes = new CeoLocationNotes(true);
                            locationNotes.setLocationID(location.getLocationID());
                            try {
                                IStatement st = AppGlobal.getInstance()
                                        .GC.getDBHelper().dbService().createStatement(CeoCustomerNotes.getPrepareInsertSQL());
                                st.prepare();
                                notes.bindInsertStatement(st);


                                st.execute();

                                IStatement stLoc = AppGlobal.getInstance()
                                        .GC.getDBHelper().dbService().createStatement(CeoLocationNotes.getPrepareInsertSQL());
                                stLoc.prepare();
                                locationNotes.bindInsertStatement(stLoc);

                                stLoc.execute();

                                // Each backend gets its own custom-field storage. On SB360, empty
                                // custom-field values are written for both the customer and the
                                // location through the prepared update, each with its own parent
                                // type. Otherwise a single empty customer custom-fields row is
                                // inserted. Everything from the notes inserts on shares one try,
                                // so the first failure skips the remaining inserts, is printed,
                                // and navigation still continues.
                                if (AppGlobal.getInstance().GC.IsBackendSB360()) {
                                    CustomField customerField = new CustomField(true);
                                    customerField.setID("-1");
                                    customerField.setParentType(-2);
                                    customerField.setParentId(customer.getCustomerID());
                                    customerField.setValue("");
                                    AppGlobal.getInstance().GC.getDBHelper().dbService().executePreparedSQL(CustomField.getPrepareSB360UpdateSQL(),
                                            customerField.getPrepareSB360UpdateBinders(-2));

                                    CustomField locationField = new CustomField(true);
                                    locationField.setID("-1");
                                    locationField.setParentType(-9);
                                    locationField.setParentId(location.getLocationID());
                                    locationField.setValue("");
                                    AppGlobal.getInstance().GC.getDBHelper().dbService().executePreparedSQL(CustomField.getPrepareSB360UpdateSQL(),
                                            locationField.getPrepareSB360UpdateBinders(-9));
                                } else {
                                    CeoCustomerCustomFields customFields = new CeoCustomerCustomFields(true);
                                    customFields.setCustomerID(customer.getCustomerID());
                                    IStatement stCustomFields = AppGlobal.getInstance()
                                            .GC.getDBHelper().dbService().createStatement(CeoCustomerCustomFields.getPrepareInsertSQL());
                                    stCustomFields.prepare();
                                    customFields.bindInsertStatement(stCustomFields);


                                    stCustomFields.execute();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The new customer and location become the current selection.
                            // getDBEntityId is unboxed here, so it must be non-null after the
                            // save. The create screen is then replaced by the customer tab in the
                            // detail pane and the customer's location list is pushed on the master
                            // stack, all in one transaction so both panes change together.
                            _selectedCustomerEntityId = customer.getDBEntityId().longValue();
                            _selectedCustomerLocationEntityId = location.getDBEntityId().longValue();

                            beginTransaction();
                            popDetail();

                            Bundle args = new Bundle();
                            args.putLong("com.bradetia.sb.ui.fragment.CustomerTabFragment.ARG_KEY_CUSTOMER_ENTITY_ID", _selectedCustomerEntityId);
                            args.putLong("com.bradetia.sb.ui.fragment.CustomerTabFragment.ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID", _selectedCustomerLocationEntityId);
                            pushDetailsState(new FragmentState(CustomerTabFragment.class, null, args));

                            Bundle args1 = new Bundle();
                            args1.putLong("com.bradetia.sb.ui.fragment.CustomerLocationListFragment.ARG_KEY_CUSTOMER_ENTITY_ID", customer.getDBEntityId());
                            pushMasterState(new FragmentState(CustomerLocationListFragment.class, null, args1));

                            commitTransaction();
                        } catch (CustomerEditFragment.CustomerEditException e) {
                            showDialog("Customer Could Not Be saved", e.getMessage());
                        } catch (CustomerLocationEditFragment.CustomerLocationEditException e) {
                            showDialog("Location Could Not Be saved", e.getMessage());
                        } catch (ContactEditFragment.ContactEditException e) {
                            showDialog("Contact Could Not Be saved", e.getMessage());
                        }
                    }
                };
                actions.add(acceptAction);

                return actions;
            }

            // Saves an edited or new contact. A contact whose location ID or customer ID is 0
            // takes the ID of the currently selected location or customer. For example, a contact
            // opened with no arguments from the tab's add button is filled in this way.
            if (ContactEditFragment.class.equals(fragmentClass)) {
                final FragmentState detailState = getTopDetailState();

                List<FragmentBaseAction> actions = new ArrayList<>();

                FragmentSimpleAction cancelAction = new FragmentSimpleAction();
                cancelAction.iconRecouceId = R.drawable.icon_action_cancel_white;
                cancelAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                    @Override
                    public void onClicked() {
                        beginTransaction();
                        popDetail();
                        commitTransaction();
                    }
                };
                actions.add(cancelAction);

                FragmentSimpleAction acceptAction = new FragmentSimpleAction();
                acceptAction.iconRecouceId = R.drawable.icon_action_accept_white;
                acceptAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                    @Override
                    public void onClicked() {
                        try {
                            CeoContact contact = ((ContactEditFragment) getFragmentForState(detailState)).getContact();
                            if (contact.getLocationID() == 0) {
                                contact.setLocationID(AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_selectedCustomerLocationEntityId),
                                        CeoLocation.class).getLocationID());
                            }

                            if (contact.getCustomerID() == 0) {
                                contact.setCustomerID(AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSqlByEntityId(_selectedCustomerEntityId), CeoCustomer.class).getCustomerID());
                            }

                            AppGlobal.getInstance().GC.getDBHelper().saveContact(contact);
                            beginTransaction();
                            popDetail();
                            commitTransaction();
                        } catch (ContactEditFragment.ContactEditException e) {
                            showDialog("Contact Could Not Be Saved", e.getMessage());
                        }
                    }
                };
                actions.add(acceptAction);

                return actions;
            }

            // Notes actions appear only once the fragment exists and has loaded its data. A
            // templates popup is added when templates exist, and the undo and accept buttons only
            // while the current note has unsaved edits. The NotesFragment listener in bindFragment
            // calls notifyActionsChanged on each note change, which rebuilds this list so the
            // buttons appear and disappear with the edits.
            if (NotesFragment.class.isAssignableFrom(fragmentClass)) {
                final FragmentState detailState = getTopDetailState();
                List<FragmentBaseAction> actions = new ArrayList<>();
                final NotesFragment fragment =
                        (NotesFragment) getFragmentForState(detailState);

                if (fragment != null && fragment.isDataLoaded()) {

                    List<NotesFragment.NoteTemplateInfo> infos = fragment.getTemplateInfos();
                    if (infos.size() > 0) {
                        FragmentPopUpAction popupAction = new FragmentPopUpAction();
                        popupAction.iconRecouceId = R.drawable.action_show_templates;

                        for (NotesFragment.NoteTemplateInfo info : infos) {
                            // The id is copied into a final local on each pass, so each popup item
                            // inserts its own template rather than the last one in the loop.
                            final long templateId = info.id;
                            FragmentPopUpAction.PopUpActionItem item = new FragmentPopUpAction.PopUpActionItem();
                            item.title = info.Name;
                            item.listener = new FragmentPopUpAction.FragmentPopUpActionItemListener() {
                                @Override
                                public void onItemClicked() {
                                    fragment.insertTemplate(templateId);
                                }
                            };
                            popupAction.items.add(item);
                        }

                        actions.add(popupAction);
                    }

                    if (fragment.isCurrentNoteEdited()) {
                        FragmentSimpleAction undoAction = new FragmentSimpleAction();
                        undoAction.iconRecouceId = R.drawable.action_undo;
                        undoAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                            @Override
                            public void onClicked() {
                                fragment.undoCurrentNote();
                            }
                        };
                        actions.add(undoAction);
                        FragmentSimpleAction acceptAction = new FragmentSimpleAction();
                        acceptAction.iconRecouceId = R.drawable.icon_action_accept_white;
                        acceptAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                            @Override
                            public void onClicked() {
                                // The save steps are the same as in onBackPressed's save-and-leave
                                // dialog and must be kept in step with it. The notes are saved,
                                // the fragment's edit is reset with undoCurrentNote, the saved
                                // main and private text is re-applied to the same notes object
                                // with the second argument true, and the matching notes cache is
                                // refreshed.
                                if (fragment instanceof CustomerNotesFragment) {
                                    CeoCustomerNotes notes = (CeoCustomerNotes) fragment.getNotes();
                                    AppGlobal.getInstance().GC.getDBHelper().saveJobCustomerNotes(notes);

                                    fragment.undoCurrentNote();
                                    notes.setMainNotes(notes.getMainNotes(), true);
                                    notes.setPrivateNotes(notes.getPrivateNotes(), true);
                                    AppGlobal.getInstance().GC.recash_CustomerNotesCash();
                                }
                                if (fragment instanceof CustomerLocationNotesFragment) {
                                    CeoLocationNotes notes = (CeoLocationNotes) fragment.getNotes();
                                    AppGlobal.getInstance().GC.getDBHelper().saveJobLocationNotes(notes);

                                    fragment.undoCurrentNote();
                                    notes.setMainNotes(notes.getMainNotes(), true);
                                    notes.setPrivateNotes(notes.getPrivateNotes(), true);
                                    AppGlobal.getInstance().GC.recash_LocationNotesCash();
                                }

                            }
                        };
                        actions.add(acceptAction);
                    }
                }
                return actions;
            }

            // Actions for the customer tab depend on which tab is visible. The equipment tab gets
            // an add button, and the job list gets an add button when creating is allowed. Other
            // tabs fall through to later checks that cannot match this class, so the method
            // returns null.
            if (CustomerTabFragment.class.equals(fragmentClass)) {
                CustomerTabFragment tabFragment = (CustomerTabFragment) getFragmentForState(getTopDetailState());
                if (tabFragment != null) {
                    Class tabClass = tabFragment.getCurrentTabFragment().getClass();

                    if (tabClass.equals(EquipmentListFragment.class)) {
                        List<FragmentBaseAction> actions = new ArrayList<>();

                        // On SB360 the add button opens a popup with Search (reassign an existing
                        // asset to this location) and Create. On other backends it goes straight
                        // to Create.
                        if (AppGlobal.getInstance().GC.IsBackendSB360()) {
                            List<FragmentPopUpAction.PopUpActionItem> popups = new ArrayList<>();
                            // Double-brace initialisation: each popup item is an anonymous
                            // subclass whose instance initialiser sets the title and listener.
                            popups.add(new FragmentPopUpAction.PopUpActionItem() {{
                                title = "Search";
                                listener = new FragmentPopUpAction.FragmentPopUpActionItemListener() {
                                    @Override
                                    public void onItemClicked() {
                                        beginTransaction();
                                        pushDetailsState(new FragmentState(EquipmentSearchFragment.class));
                                        commitTransaction();
                                    }
                                };
                            }});
                            popups.add(new FragmentPopUpAction.PopUpActionItem() {{
                                title = "Create";
                                listener = new FragmentPopUpAction.FragmentPopUpActionItemListener() {
                                    @Override
                                    public void onItemClicked() {
                                        // Asset creation receives the location's customer ID and
                                        // location ID, which are database IDs rather than entity
                                        // ids, looked up from the selected location entity.
                                        CeoLocation location = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_selectedCustomerLocationEntityId),
                                                CeoLocation.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemTabFragment.ARG_KEY_CUSTOMER_ID", location.getCustomerID());
                                        bundle.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemTabFragment.ARG_KEY_LOCATION_ID", location.getLocationID());
                                        beginTransaction();
                                        pushDetailsState(new FragmentState(EquipmentItemTabFragment.class, null, bundle));
                                        commitTransaction();
                                    }
                                };
                            }});
                            FragmentPopUpAction addAction = new FragmentPopUpAction();
                            addAction.iconRecouceId = R.drawable.icon_action_add_white;
                            addAction.items = popups;
                            actions.add(addAction);
                        } else {

                            FragmentSimpleAction addAction = new FragmentSimpleAction();
                            addAction.iconRecouceId = R.drawable.icon_action_add_white;
                            addAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                                @Override
                                public void onClicked() {
                                    CeoLocation location = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_selectedCustomerLocationEntityId),
                                            CeoLocation.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemTabFragment.ARG_KEY_CUSTOMER_ID", location.getCustomerID());
                                    bundle.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemTabFragment.ARG_KEY_LOCATION_ID", location.getLocationID());
                                    beginTransaction();
                                    pushDetailsState(new FragmentState(EquipmentItemTabFragment.class, null, bundle));
                                    commitTransaction();
                                }
                            };
                            actions.add(addAction);
                        }
                        return actions;
                    } else if (tabClass.equals(JobListFragment.class)) {
                        // Whether the list shows estimates decides both which permission is
                        // checked and what kind of job initiateBlank creates. When the permission
                        // is missing, no add button is offered.
                        final boolean createEstimate = ((JobListFragment) tabFragment.getCurrentTabFragment()).isShowingEstimates();
                        if (createEstimate ? AppGlobal.getInstance().GC.allowNewEstimate() : AppGlobal.getInstance().GC.AllowNewJob()) {
                            List<FragmentBaseAction> actions = new ArrayList<>();
                            FragmentSimpleAction addAction = new FragmentSimpleAction();
                            addAction.iconRecouceId = R.drawable.icon_action_add_white;
                            addAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                                @Override
                                public void onClicked() {
                                    // The new job is stored in the global tempCreatedJob and
                                    // newJob refers to that same object, so the later setters
                                    // reach the job that the job screens open. Customer and
                                    // location fields are copied onto it before the asynchronous
                                    // step.
                                    Job j = new Job(true);
                                    AppGlobal.getInstance().GC.tempCreatedJob = j;

                                    final Job newJob = AppGlobal.getInstance().GC.tempCreatedJob;
                                    // 7 = estimate, 5 = regular job
                                    newJob.initiateBlank(createEstimate ? 7 : 5);
                                    CeoCustomer customer =
                                            AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSqlByEntityId(_selectedCustomerEntityId), CeoCustomer.class);
                                    newJob.setCustomerID(customer.getCustomerID());
                                    newJob.setCustomerName(customer.getCustomerName());
                                    newJob.setCompanyName(customer.getCompanyName());
                                    newJob.setCampaing(customer.getMarketingCode());
                                    newJob.setMarketingCodeId(customer.getMarketingCodeId());
                                    newJob.setCustomerSubType("");
                                    final CeoLocation location =
                                            AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_selectedCustomerLocationEntityId), CeoLocation.class);
                                    newJob.setLocationId(location.getLocationID());
                                    newJob.setLocationName(location.getLocationName());
                                    newJob.setAddress1(location.getAddress1());
                                    newJob.setAddress2(location.getAddress2());
                                    newJob.setAddress3(location.getAddress3());
                                    newJob.setCity(location.getCity());
                                    newJob.setPostalCode(location.getPostalCode());
                                    newJob.setStateOrProvince(location.getStateOrProvince());
                                    newJob.setLatitude(location.getLatitude());
                                    newJob.setLongitude(location.getLongitude());
                                    newJob.setMapCode(location.getMapCode());
                                    newJob.setAccess(location.getAccess());
                                    newJob.setZoneActive(location.isZoneActive());
                                    newJob.setZoneId(location.getZoneId());
                                    newJob.setZonePricingID(location.getZonePricingID());
                                    // Tax rates are copied from the location unless the backend is
                                    // SB360 and the customer is not taxable. For example, an SB360
                                    // non-taxable customer leaves the job's rates as initiateBlank
                                    // set them, while on other backends the rates are copied
                                    // whatever the taxable flag says.
                                    if (!AppGlobal.getInstance().GC.IsBackendSB360() || customer.isTaxable()) {
                                        newJob.setTaxRate1(location.getTaxRate1());
                                        newJob.setTaxRate2(location.getTaxRate2());
                                        newJob.setTaxRate3(location.getTaxRate3());
                                    }
                                    newJob.setPriceLevelID(location.getPriceLevelID());
                                    // The location's first contact, if any, supplies the job's
                                    // contact details. With no contacts, those fields stay blank.
                                    if (location.Contacts.size() > 0) {
                                        CeoContact contact = location.Contacts.get(0);
                                        newJob.setContactId(contact.getContactID());
                                        newJob.setPhone1(contact.getPhone1());
                                        newJob.setPhoneType1(contact.getPhoneType1());
                                        newJob.setPhone2(contact.getPhone2());
                                        newJob.setPhoneType2(contact.getPhoneType2());
                                        newJob.setEmail(contact.getEmail());
                                        newJob.setContactName(contact.getContactName());
                                    }
                                    // The location's summary template is fetched on the thread
                                    // pool while a progress dialog is shown. The completion
                                    // listener is added without an executor, so the Play Services
                                    // task runs it on the main thread, where it hides the dialog
                                    // and continues with the job setup.
                                    showProgressDialog("Retrieving location information");
                                    Task<String>
                                            task =
                                            Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR,
                                                       new Job.SummaryTemplateCallable(AppGlobal.getInstance().GC.tempCreatedJob.getLocationId()));
                                    task.addOnCompleteListener(new OnCompleteListener<String>() {
                                        @Override
                                        public void onComplete(Task<String> completedTask) {
                                            hideProgressDialog();
                                            String summaryTemplate = completedTask.getResult();
                                            // An empty or null template leaves the job's summary
                                            // as it was. A non-empty one replaces it and is marked
                                            // as not edited by the user.
                                            if (StringHelper.isNotEmpty(summaryTemplate)) {
                                                AppGlobal.getInstance().GC.tempCreatedJob.setSummary(summaryTemplate);
                                                AppGlobal.getInstance().GC.tempCreatedJob.setSummaryEditedByUser(false);
                                            }

                                            try {
                                                JobPartPricingGroupService service = CoreApplication.get().requestService(JobPartPricingGroupService.class);
                                                // When price groups are enabled, the job's price
                                                // group comes first from the location, then from the
                                                // customer, then from the zone mapped to the
                                                // location's postal code, each used only when it is
                                                // above 0 or found. For example, location 0 and
                                                // customer 12 gives 12. Any exception is printed and
                                                // the job still opens.
                                                if (service.isPriceGroupsEnabled()) {

                                                    if (location.getPriceGroupId() > 0) {
                                                        newJob.setPriceGroupId(location.getPriceGroupId());
                                                    } else {
                                                        if (customer.getPriceGroupId() > 0) {
                                                            newJob.setPriceGroupId(customer.getPriceGroupId());
                                                        } else {
                                                            String locationZipCode = location.getPostalCode();
                                                            ZipCodeZone zipCodeZone = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(ZipCodeZone.getByZipCodeSQL(locationZipCode), ZipCodeZone.class);
                                                            if (zipCodeZone != null) {
                                                                long zoneID = zipCodeZone.getZoneID();
                                                                Zone zone = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(Zone.getZoneByIdSQL(zoneID), Zone.class);
                                                                if (zone != null) {
                                                                    newJob.setPriceGroupId(zone.getPriceGroupId());
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // These preferences and the cleared document cache and
                                            // selected job id are written before either navigation
                                            // branch below, so both paths open the job screens
                                            // with the same settings.
                                            AppGlobal.getInstance().GC.putPrfBoolean("VS_JOB_SHOW_NEW", true);
                                            AppGlobal.getInstance().GC.putPrfBoolean("VS_JOB_SHOW_NEW_ESTIMATE", createEstimate);
                                            AppGlobal.getInstance().GC.putPrfBoolean("VS_JOB_SHOW_SUPERVISOR", false);
                                            AppGlobal.getInstance().GC.putPrfBoolean("VS_JOB_SHOW_REPRESENTED", false);
                                            AppGlobal.getInstance().GC.putPrfInteger("PRF_VS_GD_LIST_FILTER_PAGE", 0);
                                            AppGlobal.getInstance().GC.clearJobLocationGenDocsCache();
                                            AppGlobal.getInstance().GC.putSelectedJobId(0);

                                            // Which path opens the new job depends on TM(). Either
                                            // the job views are shown directly, or openNewJob is
                                            // set and this state finishes.
                                            if (!AppGlobal.getInstance().GC.TM()) {
                                                AppGlobal.getInstance().controlJobViews();
                                                AppGlobal.getInstance().GC.showState(GlobalController.STATE_JOB_J);
                                            } else {
                                                GlobalController.openNewJob = true;
                                                finish();
                                            }
                                        }
                                    });
                                }
                            };
                            actions.add(addAction);
                            return actions;
                        }
                    }
                }
            }

            // Asset creation takes the place of the search screen: the search is popped and the
            // create screen pushed in one transaction, so backing out of creation returns to the
            // customer tab rather than to the search.
            if (EquipmentSearchFragment.class.equals(fragmentClass)) {
                List<FragmentBaseAction> actions = new ArrayList<>();
                FragmentSimpleAction action = new FragmentSimpleAction();
                action.iconRecouceId = R.drawable.icon_action_add_white;
                action.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                    @Override
                    public void onClicked() {
                        CeoLocation location = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_selectedCustomerLocationEntityId),
                                CeoLocation.class);
                        Bundle bundle = new Bundle();
                        bundle.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemTabFragment.ARG_KEY_CUSTOMER_ID", location.getCustomerID());
                        bundle.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemTabFragment.ARG_KEY_LOCATION_ID", location.getLocationID());
                        beginTransaction();
                        popDetail();
                        pushDetailsState(new FragmentState(EquipmentItemTabFragment.class, null, bundle));
                        commitTransaction();
                    }
                };
                actions.add(action);
                return actions;
            }

            // On the asset screen, the general tab gets cancel/accept only once data is loaded and
            // changed; otherwise it gets an empty list. The service schedule tab gets an add-item
            // button, and any other tab falls through to null.
            if (EquipmentItemTabFragment.class.equals(fragmentClass)) {
                final FragmentState detailState = getTopDetailState();
                EquipmentItemTabFragment fragment = (EquipmentItemTabFragment) getFragmentForState(detailState);
                Fragment tabFragment = fragment.getCurrentTabFragment();
                if (EquipmentItemGeneralFragment.class.equals(tabFragment.getClass())) {
                    final EquipmentItemGeneralFragment equipmentitemGeneralFragment = (EquipmentItemGeneralFragment) tabFragment;
                    List<FragmentBaseAction> actions = new ArrayList<>();
                    if (equipmentitemGeneralFragment.isDataLoaded() && equipmentitemGeneralFragment.isChanged()) {
                        FragmentSimpleAction cancelAction = new FragmentSimpleAction();
                        cancelAction.iconRecouceId = R.drawable.icon_action_cancel_white;
                        cancelAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                            @Override
                            public void onClicked() {
                                // Cancelling an existing asset just discards the edits and stays
                                // on the screen. Cancelling a new asset leaves the screen, since
                                // there is nothing to return to.
                                if (!equipmentitemGeneralFragment.isCreatingNewItem()) {
                                    equipmentitemGeneralFragment.clearChanges();
                                } else {
                                    beginTransaction();
                                    popDetail();
                                    commitTransaction();
                                }
                            }
                        };
                        actions.add(cancelAction);
                        FragmentSimpleAction acceptAction = new FragmentSimpleAction();
                        acceptAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                            @Override
                            public void onClicked() {
                                try {
                                    // isTotallyNew and the stored copy of the item are read before
                                    // saving, so the previous location and customer are still
                                    // available afterwards. For an existing asset, its children at
                                    // the previous location are re-levelled under it, and its
                                    // service schedule is moved to the new location and
                                    // recalculated. Any failure in that block is silently dropped
                                    // after the item itself has been saved.
                                    EquipmentItem equipmentItem = equipmentitemGeneralFragment.getEquipmentItem();
                                    boolean newItem = equipmentItem.isTotallyNew();
                                    EquipmentItem oldItem =
                                            AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByIdSQL(equipmentItem.getOSEquipID()), EquipmentItem.class);
                                    AppGlobal.getInstance().GC.getDBHelper().saveEquipmentItem(equipmentItem, null);
                                    if (!newItem) {
                                        try {
                                            long lastLoctionId = oldItem.getLocationID();
                                            adjustRowLevels(AppGlobal.getInstance().GC.getDBHelper().dbService()
                                                    .getEnityList(EquipmentItem.class, EquipmentItem.getSelectByLocationId(lastLoctionId)), equipmentItem, equipmentItem.getRowLevel());
                                            AppGlobal.getInstance()
                                                    .GC.getDBHelper()
                                                    .updateServiceScheduleItemAfterLocationChange(equipmentItem.getOSEquipID(), oldItem.getLocationID(), oldItem.getCustomerID(),
                                                            equipmentItem.ServiceSchedule.getTaxCalculationType());
                                            AppGlobal.getInstance()
                                                    .GC.getDBHelper()
                                                    .recalculateServiceSchedule(equipmentItem.getOSEquipID());
                                        } catch (Exception e) {
                                        }
                                    }
                                    // A new asset just leaves the screen. An existing one is
                                    // popped and pushed again for _selectedEquipmentItemEntityId
                                    // in the same transaction, which rebuilds the asset screen
                                    // from the saved data.
                                    if (newItem) {
                                        beginTransaction();
                                        popDetail();
                                        commitTransaction();
                                    } else {
                                        beginTransaction();
                                        popDetail();
                                        Bundle b = new Bundle();
                                        b.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemTabFragment.ARG_KEY_EQUIPMENT_ITEM_ENTITY_ID", _selectedEquipmentItemEntityId);
                                        b.putBoolean("com.bradetia.sb.ui.fragment.equipment.EquipmentItemTabFragment.ARG_DETAILS_SHOW_ADD_INSIDE", false);
                                        pushDetailsState(new FragmentState(EquipmentItemTabFragment.class, null, b));
                                        commitTransaction();
                                    }
                                } catch (EquipmentItemGeneralFragment.EquipmentItemGeneralException e) {
                                    // getEquipmentItem throws when the input does not validate.
                                    // The message is shown with an empty title and the screen
                                    // stays as it is.
                                    showDialog("", e.getMessage());
                                }
                            }
                        };
                        acceptAction.iconRecouceId = R.drawable.icon_action_accept_white;
                        actions.add(acceptAction);
                    }
                    return actions;
                } else if (ServiceScheduleDetailsFragment.class.equals(tabFragment.getClass())) {
                    List<FragmentBaseAction> actions = new ArrayList<>();
                    FragmentSimpleAction action = new FragmentSimpleAction();
                    action.iconRecouceId = R.drawable.icon_action_add_white;
                    action.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                        @Override
                        public void onClicked() {

                            // The dialog's item position (0 Product, 1 Service, 2 Bundle) is
                            // stored as the search mode for the title and passed to the search
                            // screen as its mode argument.
                            String[] items = {"Product", "Service", "Bundle"};
                            new AlertDialog.Builder(getActivity()).setTitle("Add Item").setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    _lineItemSearchMode = which;
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("com.bradetia.ServiceBridge.lineitem.LineItemSearchFragment.ARG_MODE", which);
                                    beginTransaction();
                                    pushDetailsState(new FragmentState(LineItemSearchFragment.class, null, bundle));
                                    commitTransaction();
                                }
                            }).show();
                        }
                    };
                    actions.add(action);
                    return actions;
                }
            }

            // The line item being edited lives in the static LineItemFragment._item, set before
            // this screen opens by onEditLineItem, onProductSelected or onServiceSelected. The
            // accept action copies the edited price, quantity and description into it before
            // saving.
            if (LineItemFragment.class.equals(fragmentClass)) {
                final FragmentState detailState = getTopDetailState();
                List<FragmentBaseAction> actions = new ArrayList<>();
                FragmentSimpleAction cancelAction = new FragmentSimpleAction();
                cancelAction.iconRecouceId = R.drawable.icon_action_cancel_white;
                cancelAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                    @Override
                    public void onClicked() {
                        beginTransaction();
                        popDetail();
                        commitTransaction();
                    }
                };
                actions.add(cancelAction);
                FragmentSimpleAction acceptAction = new FragmentSimpleAction();
                acceptAction.iconRecouceId = R.drawable.icon_action_accept_white;
                acceptAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                    @Override
                    public void onClicked() {
                        LineItemFragment itemFragment = (LineItemFragment) getFragmentForState(detailState);
                        LineItemFragment._item.setPrice(itemFragment.getPrice());
                        LineItemFragment._item.setQuantity(itemFragment.getQuantity());
                        LineItemFragment._item.setDescription(itemFragment.getDescription());

                        TaxCode taxCode = itemFragment.getGlobalTaxCode();

                        DeviceSettingService service = CoreApplication.get().requestService(DeviceSettingService.class);
                        int taxModelType = service.getTaxModelType();
                        // When the device's tax model type is 1, an item whose asset schedule has
                        // a tax calculation type other than 2 must have a tax code. Without one,
                        // an alert is shown and nothing is saved or popped.
                        if (taxModelType == 1) {
                            EquipmentItem equipmentItem = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByIdSQL(LineItemFragment._item.getEquipmentItemId()),
                                    EquipmentItem.class);
                            if (equipmentItem.ServiceSchedule.getTaxCalculationType() != 2 && taxCode == null) {
                                new AlertDialog.Builder(getActivity()).setMessage("Item must have a tax selected").setPositiveButton("ok", null).show();
                                return;
                            }
                        }

                        // The tax rate reaches the item through a double, and is set only when a
                        // tax code was chosen.
                        if (taxCode != null) {
                            LineItemFragment._item.setTaxCodeId(taxCode.getTaxCodeId());
                            LineItemFragment._item.setTaxRate(BigDecimal.valueOf(taxCode.getTaxRate().doubleValue()));
                        }

                        // A null entity id means the item has not been stored yet, so it is added;
                        // otherwise it is updated. The check is repeated after the save: when the
                        // id is still null, two detail screens are popped (also the search screen
                        // under a newly created item), otherwise one.
                        if (LineItemFragment._item.getDBEntityId() == null) {
                            AppGlobal.getInstance().GC.getDBHelper().addServiceScheduleLine(LineItemFragment._item, null);

                        } else {
                            AppGlobal.getInstance().GC.getDBHelper().updateServiceScheduleLine(LineItemFragment._item);
                        }
                        beginTransaction();
                        if (LineItemFragment._item.getDBEntityId() == null) {
                            popDetail();
                        }
                        popDetail();
                        commitTransaction();
                    }
                };
                actions.add(acceptAction);
                return actions;
            }

            // Kit instances are either built from the kit chosen in the search (_newKitId nonzero,
            // bound to the selected asset's equipment ID) or loaded by
            // _selectedKitInstanceEntityId. The quantity before this edit is kept and passed to
            // the save alongside the new values.
            if (KitInstanceFragment.class.equals(fragmentClass)) {
                final FragmentState detailState = getTopDetailState();
                List<FragmentBaseAction> actions = new ArrayList<>();
                FragmentSimpleAction cancelAction = new FragmentSimpleAction();
                cancelAction.iconRecouceId = R.drawable.icon_action_cancel_white;
                cancelAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                    @Override
                    public void onClicked() {
                        beginTransaction();
                        popDetail();
                        commitTransaction();
                    }
                };
                actions.add(cancelAction);
                FragmentSimpleAction acceptAction = new FragmentSimpleAction();
                acceptAction.iconRecouceId = R.drawable.icon_action_accept_white;
                acceptAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
                    @Override
                    public void onClicked() {
                        KitInstanceFragment kitInstanceFragment = (KitInstanceFragment) getFragmentForState(detailState);
                        ServiceScheduleKitInstance kitInstance;
                        if (_newKitId != 0) {
                            kitInstance =
                                    ServiceScheduleKitInstance.fromKit(AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(Kit.getSelectSQL(_newKitId), Kit.class));
                            kitInstance
                                    .setEquipmentItemId(AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByEntityId(_selectedEquipmentItemEntityId),
                                            EquipmentItem.class
                                    ).getOSEquipID());
                        } else {
                            kitInstance =
                                    AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(ServiceScheduleKitInstance.getSelectByEntityId(_selectedKitInstanceEntityId),
                                            ServiceScheduleKitInstance.class);
                        }
                        BigDecimal oldQuantity = kitInstance.getQuantity();

                        // A quantity equal to the fragment's INVALID_QUANTITY sentinel blocks the
                        // save with a prompt. Every entry in the kit-link-to-tax map must also
                        // hold a tax, so a single null entry stops the save.
                        if (kitInstanceFragment.getQuantity() == KitInstanceFragment.INVALID_QUANTITY) {
                            new AlertDialog.Builder(getActivity()).setMessage("Please enter quantity").setPositiveButton("ok", null).show();
                            return;
                        }
                        kitInstance.setQuantity(kitInstanceFragment.getQuantity());
                        kitInstance.setDescription(kitInstanceFragment.getDescription());

                        for (TaxCode tax : kitInstanceFragment.getKitLinkIdToTaxMap().values()) {
                            if (tax == null) {
                                new AlertDialog.Builder(getActivity()).setMessage("All items must have a tax selected").setPositiveButton("ok", null).show();
                                return;
                            }
                        }

                        AppGlobal.getInstance().GC.getDBHelper().saveServiceScheduleKitInstance(kitInstance, oldQuantity, kitInstanceFragment.getKitLinkIdToTaxMap());
                        beginTransaction();

                        // As with line items, the entity id is checked after the save: while it is
                        // still null, two screens are popped, otherwise one.
                        if (kitInstance.getDBEntityId() == null) {
                            popDetail();
                        }
                        popDetail();
                        commitTransaction();
                    }
                };
                actions.add(acceptAction);
                return actions;
            }
        }
        return null;
    }

    /**
     * Recursively moves the descendants of parent under it. Each item in the list whose parent ID
     * equals the parent's equipment ID gets row level parentRowLevel + 1, takes the parent's
     * customer and location, is saved, and then has its own children handled. For example, a
     * parent at level 0 puts its children at 1 and their children at 2. The full list is scanned
     * again at every level.
     */
    public static void adjustRowLevels(List<EquipmentItem> eqlist, EquipmentItem parent, int parentRowLevel) {
        for (int i = 0; i < eqlist.size(); i++) {
            EquipmentItem eq = eqlist.get(i);
            if (eq.getParentID() == parent.getOSEquipID()) {
                eq.initTempValues();
                eq.setRowLevel(parentRowLevel + 1);
                eq.setCustomerID(parent.getCustomerID());
                eq.setLocationID(parent.getLocationID());
                SysLog.print("EQ.P: Child Item " + eq.toDebugString() + " new row level = " + eq.getRowLevel());
                AppGlobal.getInstance().GC.getDBHelper().saveEquipmentItem(eq, null);
                adjustRowLevels(eqlist, eq, eq.getRowLevel());
            }
        }
    }

    /**
     * Returns true whenever a detail screen is on top, even when nothing is popped because an
     * unsaved-notes dialog was shown or the notes fragment is missing. A master screen is popped
     * only while more than one remains, so the bottom master screen stays. false tells the caller
     * this state did not handle the press.
     */
    @Override
    public boolean onBackPressed() {
        if (getDetailHistorySize() > 0) {
            boolean removeView = true;
            Class fragmentToRemoveClass = getTopDetailState().getFragmentClass();
            // A notes screen with unsaved edits is not popped right away; the user is asked
            // whether to save. If no _listener is attached, nothing happens and the screen stays.
            // A notes state whose fragment cannot be found is also left in place.
            if (NotesFragment.class.isAssignableFrom(fragmentToRemoveClass)) {
                final NotesFragment fragment = (NotesFragment) getFragmentForState(getTopDetailState());
                if (fragment != null) {
                    removeView = !fragment.isCurrentNoteEdited();
                    if (!removeView && _listener != null) {
                        _listener.showDialog("Notes Not Saved", "Save edited notes?", new Runnable() {
                            @Override
                            public void run() {
                                // Yes saves exactly as the notes accept action does and then pops.
                                // No pops without saving. Both runnables run later, on the
                                // dialog's answer, inside their own transaction.
                                if (fragment instanceof CustomerNotesFragment) {
                                    CeoCustomerNotes notes = (CeoCustomerNotes) fragment.getNotes();
                                    AppGlobal.getInstance().GC.getDBHelper().saveJobCustomerNotes(notes);

                                    fragment.undoCurrentNote();
                                    notes.setMainNotes(notes.getMainNotes(), true);
                                    notes.setPrivateNotes(notes.getPrivateNotes(), true);
                                    AppGlobal.getInstance().GC.recash_CustomerNotesCash();
                                }

                                if (fragment instanceof CustomerLocationNotesFragment) {
                                    CeoLocationNotes notes = (CeoLocationNotes) fragment.getNotes();
                                    AppGlobal.getInstance().GC.getDBHelper().saveJobLocationNotes(notes);

                                    fragment.undoCurrentNote();
                                    notes.setMainNotes(notes.getMainNotes(), true);
                                    notes.setPrivateNotes(notes.getPrivateNotes(), true);
                                    AppGlobal.getInstance().GC.recash_LocationNotesCash();
                                }
                                beginTransaction();
                                popDetail();
                                if (CustomerTabFragment.class.equals(fragmentToRemoveClass)) {
                                    _selectedCustomerLocationEntityId = null;
                                }
                                commitTransaction();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                beginTransaction();
                                popDetail();
                                if (CustomerTabFragment.class.equals(fragmentToRemoveClass)) {
                                    _selectedCustomerLocationEntityId = null;
                                }
                                commitTransaction();
                            }
                        });
                    }
                } else {
                    removeView = false;
                }
            }
            // Backing out of the customer search during equipment reassignment ends the customer
            // and location parts of that flow.
            if (_selectCustomerForEquipment && fragmentToRemoveClass.equals(CustomerSearchFragment.class)) {
                _selectCustomerForEquipment = false;
                _selectLocationForEquipment = false;
            }
            // Backing out of the location list opened for an asset's location ends that flow.
            if (_selectLocationForEquipment && !_selectCustomerForEquipment && fragmentToRemoveClass.equals(CustomerLocationListFragment.class)) {
                _selectLocationForEquipment = false;
            }

            // Leaving the customer tab clears the selected location, so location-based titles and
            // lookups stop referring to it.
            if (removeView) {
                beginTransaction();
                popDetail();
                if (CustomerTabFragment.class.equals(fragmentToRemoveClass)) {
                    _selectedCustomerLocationEntityId = null;
                }
                commitTransaction();
            }

            return true;
        } else if (getMasterHistorySize() > 1) {
            beginTransaction();

            // popMaster returns the class of the screen it removed. Leaving a customer's location
            // list clears the selected customer.
            Class poppedClass = popMaster();
            if (CustomerLocationListFragment.class.equals(poppedClass)) {
                _selectedCustomerEntityId = null;
            }
            commitTransaction();
            return true;
        }
        return false;
    }

    /**
     * Called for each fragment as it is bound, with inMaster telling which pane holds it. The
     * checks are separate ifs, so one fragment can receive several listeners, and every fragment
     * also gets the data-load listener at the end. The same fragment class can behave differently
     * in each pane: the search and location list drive normal navigation in the master pane and
     * asset reassignment in the detail pane.
     */
    @Override
    public void bindFragment(StateFragment fragment, final boolean inMaster) {
        // Clicking an asset in the search moves it to the selected customer and location, but only
        // when its location differs. The moved asset becomes top level (row level 0, no parent),
        // its service schedule is updated for the change, and its former children at the old
        // location are re-levelled under it. Any error is printed, and the search is popped either
        // way.
        if (fragment instanceof EquipmentSearchFragment) {
            ((EquipmentSearchFragment) fragment).setListener(new EquipmentSearchFragment.EquipmentSearchFragmentListener() {
                @Override
                public void onEquipmentClicked(long id) {
                    try {
                        CeoCustomer existingCustomer = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSqlByEntityId(_selectedCustomerEntityId), CeoCustomer.class);
                        CeoLocation existingLocation = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_selectedCustomerLocationEntityId), CeoLocation.class);
                        EquipmentItem equipmentItem = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByEntityId(id),
                                EquipmentItem.class
                        );
                        long oldLocationId = equipmentItem.getLocationID();
                        long oldCustomerId = equipmentItem.getCustomerID();

                        if (oldLocationId != existingLocation.getLocationID()) {
                            equipmentItem.setCustomerID(existingCustomer.getCustomerID());
                            equipmentItem.setLocationID(existingLocation.getLocationID());
                            equipmentItem.setRowLevel(0);
                            equipmentItem.setParentID(0);

                            AppGlobal.getInstance().GC.getDBHelper().saveEquipmentItem(equipmentItem, null);
                            AppGlobal.getInstance()
                                    .GC.getDBHelper()
                                    .updateServiceScheduleItemAfterLocationChange(equipmentItem.getOSEquipID(),
                                            oldLocationId, oldCustomerId,
                                            equipmentItem.ServiceSchedule.getTaxCalculationType());
                            List<EquipmentItem> existingEquipments = AppGlobal.getInstance().GC.getDBHelper().dbService()
                                    .getEnityList(EquipmentItem.class, EquipmentItem.getSelectByLocationId(oldLocationId));
                            CustomerSelection.adjustRowLevels(existingEquipments, equipmentItem, equipmentItem.getRowLevel());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    beginTransaction();
                    popDetail();
                    commitTransaction();
                }
            });
        }
        if (fragment instanceof CustomerSearchFragment) {
            CustomerSearchFragment searchFragment = (CustomerSearchFragment) fragment;

            // In the detail pane, the search belongs to asset reassignment. The picked customer's
            // ID is remembered and its locations are listed with editing disabled, and the edit
            // callback does nothing.
            if (!inMaster) {
                searchFragment.setListener(new CustomerSearchFragment.CustomerSearchFragmentListener() {
                    @Override
                    public void onCustomerSelected(CeoCustomer customer) {
                        _selectedCustomerIdForEquipmentItem = customer.getCustomerID();
                        beginTransaction();

                        Bundle args = new Bundle();
                        args.putLong("com.bradetia.sb.ui.fragment.CustomerLocationListFragment.ARG_KEY_CUSTOMER_ENTITY_ID", customer.getDBEntityId());
                        args.putBoolean("com.bradetia.sb.ui.fragment.CustomerLocationListFragment.ARG_DISABLE_EDIT", true);
                        pushDetailsState(new FragmentState(CustomerLocationListFragment.class, null, args));

                        commitTransaction();
                    }

                    @Override
                    public void onCustomerEdit(long customerEntityId) {

                    }

                });
            } else {
                // In the master pane, picking a customer makes it the selection, clears the detail
                // pane and pushes its location list. Editing opens the customer editor in the
                // detail pane.
                searchFragment.setListener(new CustomerSearchFragment.CustomerSearchFragmentListener() {
                    @Override
                    public void onCustomerSelected(CeoCustomer customer) {
                        beginTransaction();

                        _selectedCustomerEntityId = customer.getDBEntityId();
                        clearDetails();
                        Bundle args = new Bundle();
                        args.putLong("com.bradetia.sb.ui.fragment.CustomerLocationListFragment.ARG_KEY_CUSTOMER_ENTITY_ID", _selectedCustomerEntityId);
                        pushMasterState(new FragmentState(CustomerLocationListFragment.class, null, args));

                        commitTransaction();
                    }

                    @Override
                    public void onCustomerEdit(long customerEntityId) {
                        beginTransaction();

                        clearDetails();

                        Bundle args = new Bundle();
                        args.putLong("com.bradetia.sb.ui.fragment.CustomerEditFragment.ARG_KEY_CUSTOMER_ENTITY_ID", customerEntityId);
                        pushDetailsState(new FragmentState(CustomerEditFragment.class, null, args));

                        commitTransaction();
                    }
                });
            }
        }

        if (fragment instanceof CustomerLocationListFragment) {
            CustomerLocationListFragment locationListFragment = (CustomerLocationListFragment) fragment;

            // In the detail pane, picking a location belongs to asset reassignment. If the asset
            // has an enabled service schedule and frequency management is allowed, a contact must
            // be picked next, so the contact list opens for the relevant customer. Otherwise the
            // new IDs go into EquipmentItemGeneralFragment's static overrides, and the location
            // list (plus the customer search in the customer flow) is popped. Any exception, such
            // as a missing location, is silently dropped and nothing changes.
            if (!inMaster) {
                locationListFragment.setListener(new CustomerLocationListFragment.CustomerLocationListFragmentListener() {
                    @Override
                    public void onCustomerLocationSelected(long locationEntityId) {

                        _selectedLocationEntityIdForEquipmentItem = locationEntityId;

                        try {

                            EquipmentItem equipmentItem = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByEntityId(_selectedEquipmentItemEntityId),
                                    EquipmentItem.class);
                            CeoLocation currentLocation =
                                    AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_selectedLocationEntityIdForEquipmentItem), CeoLocation.class);
                            if (equipmentItem != null && AppGlobal.getInstance().GC.allowEquipmentFrequencyManagement() && equipmentItem.ServiceSchedule.isEnabled()) {
                                beginTransaction();

                                Bundle args = new Bundle();
                                // The contact list's customer is the newly picked customer in the
                                // customer flow, or the picked location's own customer in the
                                // location-only flow. If neither flag is set, the list gets no
                                // customer ID.
                                if (_selectCustomerForEquipment) {
                                    args.putLong("com.bradetia.ServiceBridge.contact.ContactListFragment.ARG_KEY_CUSTOMER_ID", _selectedCustomerIdForEquipmentItem);
                                } else if (_selectLocationForEquipment) {
                                    args.putLong("com.bradetia.ServiceBridge.contact.ContactListFragment.ARG_KEY_CUSTOMER_ID", currentLocation.getCustomerID());
                                }

                                pushDetailsState(new FragmentState(ContactListFragment.class, null, args));

                                commitTransaction();
                            } else {
                                if (_selectCustomerForEquipment) {
                                    EquipmentItemGeneralFragment.OverrideCustomerId = _selectedCustomerIdForEquipmentItem;
                                }
                                EquipmentItemGeneralFragment.OverrideLocationId = currentLocation.getLocationID();
                                beginTransaction();
                                popDetail();
                                if (_selectCustomerForEquipment) {
                                    popDetail();
                                }
                                commitTransaction();
                                _selectCustomerForEquipment = false;
                                _selectLocationForEquipment = false;
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onCustomerLocationEdit(long locationEntityId) {

                    }
                });
            } else {
                // In the master pane, picking a location opens the customer tab for it after
                // clearing the detail pane. Editing opens the location editor, with the SB360 tax
                // flag when the selected customer is taxable.
                locationListFragment.setListener(new CustomerLocationListFragment.CustomerLocationListFragmentListener() {
                    @Override
                    public void onCustomerLocationSelected(long locationEntityId) {
                        beginTransaction();

                        _selectedCustomerLocationEntityId = locationEntityId;
                        clearDetails();

                        Bundle args = new Bundle();
                        args.putLong("com.bradetia.sb.ui.fragment.CustomerTabFragment.ARG_KEY_CUSTOMER_ENTITY_ID", _selectedCustomerEntityId);
                        args.putLong("com.bradetia.sb.ui.fragment.CustomerTabFragment.ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID", _selectedCustomerLocationEntityId);
                        pushDetailsState(new FragmentState(CustomerTabFragment.class, null, args));

                        commitTransaction();
                    }

                    @Override
                    public void onCustomerLocationEdit(long locationEntityId) {
                        beginTransaction();

                        clearDetails();

                        Bundle args = new Bundle();
                        args.putLong("com.bradetia.sb.ui.fragment.CustomerLocationEditFragment.ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID", locationEntityId);

                        if (AppGlobal.getInstance().GC.IsBackendSB360()) {
                            CeoCustomer currentCustomer =
                                    AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSqlByEntityId(_selectedCustomerEntityId), CeoCustomer.class);
                            if (currentCustomer.isTaxable()) {
                                args.putBoolean("com.bradetia.sb.ui.fragment.CustomerLocationEditFragment.ARG_KEY_ENABLE_SB360_TAX", true);
                            }
                        }

                        pushDetailsState(new FragmentState(CustomerLocationEditFragment.class, null, args));

                        commitTransaction();
                    }
                });
            }


        }

        // Finishes any asset reassignment step by writing the chosen IDs into
        // EquipmentItemGeneralFragment's static overrides. It then pops the contact list plus one
        // screen for each active flow. For example, the customer flow sets both flags and pops
        // three screens: contact list, location list and customer search. A location-only flow
        // pops two, and a contact-only pick pops one. All three flags are then cleared.
        if (fragment instanceof ContactListFragment) {
            ContactListFragment contactFragment = (ContactListFragment) fragment;
            contactFragment.setListener(new ContactListFragment.ContactListFragmentListener() {

                @Override
                public void onContactClicked(long contactEntityId) {

                    CeoLocation currentLocation =
                            AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_selectedLocationEntityIdForEquipmentItem), CeoLocation.class);

                    if (_selectCustomerForEquipment) {
                        EquipmentItemGeneralFragment.OverrideCustomerId = _selectedCustomerIdForEquipmentItem;
                    }

                    if (_selectLocationForEquipment) {
                        EquipmentItemGeneralFragment.OverrideLocationId = currentLocation.getLocationID();
                    }

                    EquipmentItemGeneralFragment.OverrideContactId = contactEntityId;
                    beginTransaction();
                    popDetail();
                    if (_selectCustomerForEquipment) {
                        popDetail();
                    }
                    if (_selectLocationForEquipment) {
                        popDetail();
                    }
                    commitTransaction();

                    _selectCustomerForEquipment = false;
                    _selectLocationForEquipment = false;
                    _selectContactForEquipment = false;

                }
            });
        }

        // Each tab callback pushes the matching detail screen on top of the customer tab, so
        // backing out returns to the tab. The attachment callbacks use the selected entity ids
        // rather than a passed id.
        if (fragment instanceof CustomerTabFragment) {
            CustomerTabFragment fragment1 = (CustomerTabFragment) fragment;
            fragment1.setListener(new CustomerTabFragment.CustomerTabFragmentListener() {
                @Override
                public void onCustomerEditClicked(long customerEntityId) {
                    Bundle args = new Bundle();
                    args.putLong("com.bradetia.sb.ui.fragment.CustomerEditFragment.ARG_KEY_CUSTOMER_ENTITY_ID", customerEntityId);

                    beginTransaction();
                    pushDetailsState(new FragmentState(CustomerEditFragment.class, null, args));
                    commitTransaction();
                }

                @Override
                public void onCustomerLocationEditClicked(long customerLocationEntityId) {
                    Bundle args = new Bundle();
                    args.putLong("com.bradetia.sb.ui.fragment.CustomerLocationEditFragment.ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID", customerLocationEntityId);

                    if (AppGlobal.getInstance().GC.IsBackendSB360()) {
                        CeoCustomer currentCustomer =
                                AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSqlByEntityId(_selectedCustomerEntityId), CeoCustomer.class);
                        if (currentCustomer.isTaxable()) {
                            args.putBoolean("com.bradetia.sb.ui.fragment.CustomerLocationEditFragment.ARG_KEY_ENABLE_SB360_TAX", true);
                        }
                    }

                    beginTransaction();
                    pushDetailsState(new FragmentState(CustomerLocationEditFragment.class, null, args));
                    commitTransaction();
                }

                @Override
                public void onLocationCustomFieldsClicked(long customerLocationEntityId) {
                    Bundle args = new Bundle();
                    args.putLong("com.bradetia.ServiceBridge.location.LocationCustomFieldsFragment.LocationCustomFieldsFragment.ARG_LOCATION_ENTITY_ID", customerLocationEntityId);

                    beginTransaction();
                    pushDetailsState(new FragmentState(LocationCustomFieldsFragment.class, null, args));
                    commitTransaction();
                }

                @Override
                public void onContactEditClicked(long contactEntityId) {
                    Bundle args = new Bundle();
                    args.putLong("com.bradetia.sb.ui.fragment.contact.ContactEditFragment.ARG_KEY_CONTACT_ENTITY_ID", contactEntityId);

                    beginTransaction();
                    pushDetailsState(new FragmentState(ContactEditFragment.class, null, args));
                    commitTransaction();
                }

                @Override
                public void onCustomerNotesClicked(long customerEntityId) {
                    Bundle args = new Bundle();
                    args.putLong("com.bradetia.sb.ui.fragment.CustomerNotesFragment.ARG_KEY_CUSTOMER_ENTITY_ID", customerEntityId);

                    beginTransaction();
                    pushDetailsState(new FragmentState(CustomerNotesFragment.class, null, args));
                    commitTransaction();
                }

                @Override
                public void onCustomerLocationNotesClicked(long customerLocationEntityId) {
                    Bundle args = new Bundle();
                    args.putLong("com.bradetia.sb.ui.fragment.CustomerLocationNotesFragment.ARG_KEY_CUSTOMER_LOCATION_ENTITY_ID", customerLocationEntityId);

                    beginTransaction();
                    pushDetailsState(new FragmentState(CustomerLocationNotesFragment.class, null, args));
                    commitTransaction();
                }

                @Override
                public void onCustomerLocationKnowledgeBaseClicked(long customerLocationEntityId) {
                    beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putLong("com.bradetia.sb.ui.fragment.customer.CustomerKnowledgeBaseItemsFragment.ARG_LOCATION_ENTITY_ID", _selectedCustomerLocationEntityId);
                    pushDetailsState(new FragmentState(LocationKnowledgeBaseItemsFragment.class, null, bundle));
                    commitTransaction();
                }

                @Override
                public void onCustomerAttachmentsClicked() {
                    beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putLong("com.bradetia.sb.ui.fragment.customer.CustomerKnowledgeBaseItemsFragment.ARG_CUSTOMER_ENTITY_ID", _selectedCustomerEntityId);
                    pushDetailsState(new FragmentState(CustomerKnowledgeBaseItemsFragment.class, null, bundle));
                    commitTransaction();
                }

                // The title and actions of the customer tab depend on the visible tab, so both are
                // refreshed on every tab change. The TabFragmentListener set below does the same.
                @Override
                public void onTabChanged() {
                    notifyTitleChanged();
                    notifyActionsChanged();
                }

                @Override
                public void onAddContact() {
                    beginTransaction();
                    pushDetailsState(new FragmentState(ContactEditFragment.class, null, null));
                    commitTransaction();
                }

                @Override
                public void onCustomerCustomFieldsClicked(long customerEntityId) {
                    Bundle args = new Bundle();
                    args.putLong("com.bradetia.sb.ui.fragment.CustomerCustomFieldsFragment.CustomerCustomFieldsFragment", _selectedCustomerEntityId);

                    beginTransaction();
                    pushDetailsState(new FragmentState(CustomerCustomFieldsFragment.class, null, args));
                    commitTransaction();
                }

                @Override
                public void onEquipmentItemClicked(long equipmentItemEntityId) {
                    // Remembered so that later line-item, kit and location-selection screens, and
                    // the re-push after saving, can find this asset.
                    _selectedEquipmentItemEntityId = equipmentItemEntityId;
                    Bundle bundle = new Bundle();
                    bundle.putLong("com.bradetia.sb.ui.fragment.equipment.EquipmentItemTabFragment.ARG_KEY_EQUIPMENT_ITEM_ENTITY_ID", equipmentItemEntityId);
                    bundle.putBoolean("com.bradetia.sb.ui.fragment.equipment.EquipmentItemTabFragment.ARG_DETAILS_SHOW_ADD_INSIDE", false);
                    beginTransaction();
                    pushDetailsState(new FragmentState(EquipmentItemTabFragment.class, null, bundle));
                    commitTransaction();
                }
            });
            fragment1.setTabFragmentListener(new TabFragment.TabFragmentListener() {
                @Override
                public void onTabChanged() {
                    notifyActionsChanged();
                    notifyTitleChanged();
                }
            });
        }

        // Every note edit rebuilds the toolbar so the undo and accept buttons follow the
        // fragment's edited state.
        if (NotesFragment.class.isAssignableFrom(fragment.getClass())) {
            ((NotesFragment) fragment).setListener(new NotesFragment.NotesFragmentListener() {
                @Override
                public void onNoteChange(boolean changed) {
                    notifyActionsChanged();
                }
            });
        }

        if (EquipmentItemTabFragment.class.equals(fragment.getClass())) {
            final EquipmentItemTabFragment equipmentTabFragment = (EquipmentItemTabFragment) fragment;
            equipmentTabFragment.setTabFragmentListener(new TabFragment.TabFragmentListener() {
                @Override
                public void onTabChanged() {
                    notifyActionsChanged();
                    notifyTitleChanged();
                }
            });

            equipmentTabFragment.setListener(new EquipmentItemTabFragment.EquipmentItemTabFragmentListener() {
                @Override
                public void onCustomerSelectClicked() {
                    // Starts the customer part of asset reassignment. The search is pushed in the
                    // detail pane, so bindFragment gives it the detail-side listener, which
                    // continues to the location list.
                    _selectCustomerForEquipment = true;
                    _selectLocationForEquipment = true;

                    Bundle args = new Bundle();
                    args.putBoolean(CustomerSearchFragment.ARG_KEY_DISABLE_EDIT, true);
                    beginTransaction();
                    pushDetailsState(new FragmentState(CustomerSearchFragment.class, null, args));
                    commitTransaction();
                }

                @Override
                public void onLocationSelectClicked(long locationEntityId) {
                    _selectLocationForEquipment = true;
                    // The location list takes a customer entity id, so the location's customer ID
                    // is turned into its customer's entity id through two lookups.
                    CeoLocation currentLocation = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(locationEntityId), CeoLocation.class);
                    CeoCustomer associatedCustomer = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSql(currentLocation.getCustomerID()), CeoCustomer.class);
                    Bundle args = new Bundle();
                    args.putLong("com.bradetia.sb.ui.fragment.CustomerLocationListFragment.ARG_KEY_CUSTOMER_ENTITY_ID", associatedCustomer.getDBEntityId());
                    args.putBoolean("com.bradetia.sb.ui.fragment.CustomerLocationListFragment.ARG_DISABLE_EDIT", true);
                    beginTransaction();
                    pushDetailsState(new FragmentState(CustomerLocationListFragment.class, null, args));
                    commitTransaction();
                }

                @Override
                public void onContactSelectClicked(long locationEntityId) {
                    _selectContactForEquipment = true;
                    beginTransaction();

                    Bundle args = new Bundle();

                    // In the customer flow the contacts come from the newly picked customer;
                    // otherwise they come from the given location's customer. When that location
                    // is not found, the list opens with no customer argument.
                    if (_selectCustomerForEquipment) {
                        args.putLong("com.bradetia.ServiceBridge.contact.ContactListFragment.ARG_KEY_CUSTOMER_ID", _selectedCustomerIdForEquipmentItem);
                    } else {
                        CeoLocation associatedLocation = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(locationEntityId), CeoLocation.class);
                        if (associatedLocation != null) {
                            args.putLong("com.bradetia.ServiceBridge.contact.ContactListFragment.ARG_KEY_CUSTOMER_ID", associatedLocation.getCustomerID());
                        }
                    }

                    pushDetailsState(new FragmentState(ContactListFragment.class, null, args));
                    commitTransaction();
                }

                @Override
                public void onEditLineItem(long lineItemId) {
                    beginTransaction();
                    // The item is placed in LineItemFragment's static _item before the screen is
                    // pushed, which is where the line-item accept action reads it from.
                    LineItemFragment._item = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(ServiceScheduleItem.getSelectByLineId(lineItemId),
                            ServiceScheduleItem.class);
                    pushDetailsState(new FragmentState(LineItemFragment.class));
                    commitTransaction();
                }

                @Override
                public void onEditKitInstance(long kitInstanceId) {
                    ServiceScheduleKitInstance instance =
                            AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(ServiceScheduleKitInstance.getSelectById(kitInstanceId),
                                    ServiceScheduleKitInstance.class
                            );
                    // Editing an existing kit instance: _newKitId is reset to 0 so the kit accept
                    // action loads the instance by its entity id instead of building a new one.
                    _newKitId = 0;
                    _selectedKitInstanceEntityId = instance.getDBEntityId();
                    Bundle args = new Bundle();
                    args.putLong("package com.bradetia.ServiceBridge.lineitem.KitInstanceFragment.ARG_KIT_INSTANCE_ENTITY_ID", _selectedKitInstanceEntityId);
                    beginTransaction();
                    pushDetailsState(new FragmentState(KitInstanceFragment.class, null, args));
                    commitTransaction();
                }

                @Override
                public void onAddLineItem() {
                    beginTransaction();
                    pushDetailsState(new FragmentState(LineItemSearchFragment.class));
                    commitTransaction();
                }

                @Override
                public void onGeneralCancelClicked() {

                }

                @Override
                public void onGeneralSaveClicked() {

                }
            });
        }

        // Products and services become a new schedule item for the selected asset, placed in
        // LineItemFragment._item before the editor opens. A kit instead records _newKitId and
        // clears the instance id, so the kit editor builds a new instance. Barcode handling is
        // declined by returning false.
        if (LineItemSearchFragment.class.equals(fragment.getClass())) {
            ((LineItemSearchFragment) fragment).setListener(new LineItemSearchFragment.LineItemSearchFragmentListener() {
                @Override
                public boolean onBarcodeClicked() {
                    return false;
                }

                @Override
                public void onProductSelected(long id) {
                    Product product = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(Product.getSelectSQL(id), Product.class);
                    long equipmentItemId = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByEntityId(_selectedEquipmentItemEntityId),
                            EquipmentItem.class
                    ).getOSEquipID();
                    LineItemFragment._item = ServiceScheduleItem.fromProduct(product, equipmentItemId, false);

                    beginTransaction();
                    pushDetailsState(new FragmentState(LineItemFragment.class));
                    commitTransaction();
                }

                @Override
                public void onServiceSelected(long id) {
                    Service service = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(Service.getSelectSQL(id), Service.class);
                    long equipmentItemId = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByEntityId(_selectedEquipmentItemEntityId),
                            EquipmentItem.class
                    ).getOSEquipID();
                    LineItemFragment._item = ServiceScheduleItem.fromService(service, equipmentItemId, false);

                    beginTransaction();
                    pushDetailsState(new FragmentState(LineItemFragment.class));
                    commitTransaction();
                }

                @Override
                public void onKitSelected(long id) {
                    _newKitId = id;
                    _selectedKitInstanceEntityId = 0;
                    EquipmentItem eqItem = AppGlobal.getInstance().GC.getDBHelper()
                            .dbService().getEntityDB(
                                    EquipmentItem.getSelectByEntityId(_selectedEquipmentItemEntityId), EquipmentItem.class);
                    Bundle bundle = new Bundle();
                    bundle.putLong("package com.bradetia.ServiceBridge.lineitem.KitInstanceFragment.ARG_KIT_ID", id);
                    bundle.putLong("package com.bradetia.ServiceBridge.lineitem.KitInstanceFragment.ARG_EQUIPMENT_ITEM_ID", eqItem.getOSEquipID());
                    beginTransaction();
                    pushDetailsState(new FragmentState(KitInstanceFragment.class, null, bundle));
                    commitTransaction();
                }
            });
        }

        // Every bound fragment rebuilds the toolbar once its data loads, because many actions
        // depend on isDataLoaded. A fragment whose load fails is popped from whichever stack holds
        // it, chosen by the inMaster flag captured at bind time.
        fragment.setStateFragmentLsitener(new StateFragment.StateFragmentListener() {
            @Override
            public void onDataLoaded() {
                notifyActionsChanged();
            }

            @Override
            public void onDataLoadFailure() {
                beginTransaction();
                if (inMaster) {
                    popMaster();
                } else {
                    popDetail();
                }
                commitTransaction();
            }
        });
    }
}
