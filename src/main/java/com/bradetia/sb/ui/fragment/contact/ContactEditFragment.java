/*
 * Form for creating or editing a CeoContact. It inflates one layout, fills it from the database
 * when an entity id is given, and turns the fields back into a contact in getContact. Behaviour
 * splits on the backend: when GC.IsBackendSB360() is true, the phone edits get a locale mask,
 * their text is normalized on read, and the first/last name fields are shown instead of the single
 * name field. Arguments read in onCreate can force the types of phones 1 and 2 into fixed,
 * disabled spinners, and phone 3's type spinner always shows one fixed, disabled entry. getContact
 * and onSaveInstanceState read fields through getView().
 */
package com.bradetia.sb.ui.fragment.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.helpers.WidgetHelper;
import com.bradetia.sb.ui.fragment.SBSpinnerAdapter;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class ContactEditFragment extends StateFragment {

    /**
     * Optional argument keys read in onCreate; a missing key leaves its field null.
     */
    public static final String ARG_KEY_CONTACT_ENTITY_ID =
            "com.bradetia.sb.ui.fragment.contact.ContactEditFragment.ARG_KEY_CONTACT_ENTITY_ID";
    public static final String ARG_KEY_FORCE_PHONE1_TYPE =
            "com.bradetia.sb.ui.fragment.contact.ContactEditFragment.ARG_KEY_FORCE_PHONE1_TYPE_ID";
    public static final String ARG_KEY_FORCE_PHONE2_TYPE =
            "com.bradetia.sb.ui.fragment.contact.ContactEditFragment.ARG_KEY_FORCE_PHONE2_TYPE_ID";

    /**
     * Keys for the phone text kept across recreation; they are written in onSaveInstanceState and
     * read at the end of onViewCreated.
     */
    public static final String KEY_PHONE_1 = "com.bradetia.sb.ui.fragment.contact.ContactEditFragment.KEY_PHONE_1";
    public static final String KEY_PHONE_2 = "com.bradetia.sb.ui.fragment.contact.ContactEditFragment.KEY_PHONE_2";
    public static final String KEY_PHONE_3 = "com.bradetia.sb.ui.fragment.contact.ContactEditFragment.KEY_PHONE_3";

    /**
     * Null means a new contact is being created; otherwise onViewCreated and getContact load this
     * entity from the database.
     */
    private Long _contactEntityId = null;
    /**
     * When set, the matching phone type spinner shows only this value, and getContact uses it
     * instead of the spinner selection.
     */
    private String _forcePhone1Type = null;
    private String _forcePhone2Type = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            if (args.containsKey(ARG_KEY_CONTACT_ENTITY_ID)) {
                _contactEntityId = args.getLong(ARG_KEY_CONTACT_ENTITY_ID);
            }

            if (args.containsKey(ARG_KEY_FORCE_PHONE1_TYPE)) {
                _forcePhone1Type = args.getString(ARG_KEY_FORCE_PHONE1_TYPE);
            }

            if (args.containsKey(ARG_KEY_FORCE_PHONE2_TYPE)) {
                _forcePhone2Type = args.getString(ARG_KEY_FORCE_PHONE2_TYPE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_contact_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Spinner phone1TypeSpinner = (Spinner) view.findViewById(R.id.contact_edit_fragment_phone1_type_spinner);
        Spinner phone2TypeSpinner = (Spinner) view.findViewById(R.id.contact_edit_fragment_phone2_type_spinner);
        Spinner phone3TypeSpinner = (Spinner) view.findViewById(R.id.contact_edit_fragment_phone3_type_spinner);

        MaskedEditText phone1Edit = (MaskedEditText) view.findViewById(R.id.contact_edit_fragment_phone1_edit);
        MaskedEditText phone2Edit = (MaskedEditText) view.findViewById(R.id.contact_edit_fragment_phone2_edit);
        MaskedEditText phone3Edit = (MaskedEditText) view.findViewById(R.id.contact_edit_fragment_phone3_edit);

        // The fill character and mask are set only for the SB360 backend; other backends keep the
        // layout's own setup.
        if (GC.IsBackendSB360()) {
            phone1Edit.setFillMask('_');
            phone2Edit.setFillMask('_');
            phone3Edit.setFillMask('_');

            String locale = Locale.getDefault().toString();
            phone1Edit.setMask(StringHelper.getContactEditMaskForLocale(locale));
            phone2Edit.setMask(StringHelper.getContactEditMaskForLocale(locale));
            phone3Edit.setMask(StringHelper.getContactEditMaskForLocale(locale));
        }

        // Only one of the two name layouts stays visible. getContact reads the single name field
        // when GC.IsBackendServiceCEO() is true and the first/last fields otherwise.
        if (GC.IsBackendSB360()) {
            view.findViewById(R.id.contact_edit_fragment_single_name_layout).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.contact_edit_fragment_multi_name_layout).setVisibility(View.GONE);
        }

        // Fields are filled from the stored contact before the saved phone text is applied further
        // down, so text kept across recreation wins over the database values.
        if (_contactEntityId != null) {

            CeoContact contact = AppGlobal.getInstance().GC.getDBHelper().dbService()
                    .getEntityDB(CeoContact.getSelectByEntityId(_contactEntityId),
                                 CeoContact.class);

            String[] phoneTypes = getResources()
                    .getStringArray(R.array.contact_edit_fragment_phone_type_entries);

            // Finds the entry that matches the stored type, ignoring case. The last match wins,
            // and no match leaves index 0. For example, with entries {Home, Work} and stored type
            // "work", the index is 1.
            long phone1TypeSpinnerSelectedIndex = 0;
            for (int i = 0; i < phoneTypes.length; i++) {
                if (phoneTypes[i].toLowerCase().equals(contact.getPhoneType1().toLowerCase())) {
                    phone1TypeSpinnerSelectedIndex = i;
                }
            }

            // The array index is passed as the item id. getContact later uses getSelectedItemId as
            // an index into the same array, so spinner ids must equal array positions.
            WidgetHelper.selectSpinnerItemById(phone1TypeSpinner, phone1TypeSpinnerSelectedIndex);

            long phone2TypeSpinnerSelectedIndex = 0;
            for (int i = 0; i < phoneTypes.length; i++) {
                if (phoneTypes[i].toLowerCase().equals(contact.getPhoneType2().toLowerCase())) {
                    phone2TypeSpinnerSelectedIndex = i;
                }
            }

            WidgetHelper.selectSpinnerItemById(phone2TypeSpinner, phone2TypeSpinnerSelectedIndex);

            // Fills whichever name fields the layout choice above left visible.
            if (GC.IsBackendSB360()) {
                ((EditText) view.findViewById(R.id.contact_edit_fragment_first_name_edit))
                        .setText(contact.getFirstName());

                ((EditText) view.findViewById(R.id.contact_edit_fragment_last_name_edit))
                        .setText(contact.getLastName());
            } else {
                ((EditText) view.findViewById(R.id.contact_edit_fragment_name_edit))
                        .setText(contact.getContactName());
            }

            ((EditText) view.findViewById(R.id.contact_edit_fragment_email_edit))
                    .setText(contact.getEmail());

            ((EditText) view.findViewById(R.id.contact_edit_fragment_phone1_area_code_edit))
                    .setText(contact.getPhone1A());

            ((EditText) view.findViewById(R.id.contact_edit_fragment_phone2_area_code_edit))
                    .setText(contact.getPhone2A());

            ((EditText) view.findViewById(R.id.contact_edit_fragment_phone3_area_code_edit))
                    .setText(contact.getPhone3A());

            ((EditText) view.findViewById(R.id.contact_edit_fragment_phone1_edit))
                    .setText(contact.getPhone1());

            ((EditText) view.findViewById(R.id.contact_edit_fragment_phone2_edit))
                    .setText(contact.getPhone2());

            ((EditText) view.findViewById(R.id.contact_edit_fragment_phone3_edit))
                    .setText(contact.getPhone3());
        }

        // Replaces the spinner's adapter with a single-entry list holding the forced type.
        // getIdForItem returns 0 and isEnabled returns false, so the one entry cannot be picked,
        // and the spinner itself is disabled. This runs after the selection taken from the stored
        // contact, so the forced type overrides it.
        if (_forcePhone1Type != null) {
            SBSpinnerAdapter<String> phone1SpinnerAdapter =
                    new SBSpinnerAdapter<String>(getActivity().getLayoutInflater()) {
                        @Override
                        public String getTitleForItem(String item) {
                            return item;
                        }

                        @Override
                        public long getIdForItem(String item) {
                            return 0;
                        }

                        @Override
                        public boolean isEnabled(int position) {
                            return false;
                        }
                    };

            List<String> adapterData = new ArrayList<>();
            adapterData.add(_forcePhone1Type);
            phone1SpinnerAdapter.setData(adapterData);

            phone1TypeSpinner.setAdapter(phone1SpinnerAdapter);
            phone1TypeSpinner.setEnabled(false);
        }

        // Same handling as phone 1, for the forced phone 2 type.
        if (_forcePhone2Type != null) {
            SBSpinnerAdapter<String> phone2SpinnerAdapter =
                    new SBSpinnerAdapter<String>(getActivity().getLayoutInflater()) {
                        @Override
                        public String getTitleForItem(String item) {
                            return item;
                        }

                        @Override
                        public long getIdForItem(String item) {
                            return 0;
                        }

                        @Override
                        public boolean isEnabled(int position) {
                            return false;
                        }
                    };

            List<String> adapterData = new ArrayList<>();
            adapterData.add(_forcePhone2Type);
            phone2SpinnerAdapter.setData(adapterData);

            phone2TypeSpinner.setAdapter(phone2SpinnerAdapter);
            phone2TypeSpinner.setEnabled(false);
        }

        // Phone 3's type is always one fixed, disabled entry; getContact sets no type for phone 3.
        SBSpinnerAdapter<String> phone3SpinnerAdapter =
                new SBSpinnerAdapter<String>(getActivity().getLayoutInflater()) {
                    @Override
                    public String getTitleForItem(String item) {
                        return item;
                    }

                    @Override
                    public long getIdForItem(String item) {
                        return 0;
                    }

                    @Override
                    public boolean isEnabled(int position) {
                        return false;
                    }
                };

        List<String> adapterData = new ArrayList<>();
        adapterData.add("Cell Phone");
        phone3SpinnerAdapter.setData(adapterData);

        phone3TypeSpinner.setAdapter(phone3SpinnerAdapter);
        phone3TypeSpinner.setEnabled(false);

        // Restores the phone text saved in onSaveInstanceState; on SB360 that text was normalized
        // before saving and is put back into the masked edit.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_PHONE_1)) {
                phone1Edit.setText(savedInstanceState.getString(KEY_PHONE_1));
            }

            if (savedInstanceState.containsKey(KEY_PHONE_2)) {
                phone2Edit.setText(savedInstanceState.getString(KEY_PHONE_2));
            }

            if (savedInstanceState.containsKey(KEY_PHONE_3)) {
                phone3Edit.setText(savedInstanceState.getString(KEY_PHONE_3));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // getView() must be non-null here, because the fields are read directly from the current
        // view.
        EditText phone1Edit = (EditText) getView()
                .findViewById(R.id.contact_edit_fragment_phone1_edit);
        EditText phone2Edit = (EditText) getView()
                .findViewById(R.id.contact_edit_fragment_phone2_edit);
        EditText phone3Edit = (EditText) getView()
                .findViewById(R.id.contact_edit_fragment_phone3_edit);

        String phone1;
        String phone2;
        String phone3;

        // Saves the text in the same form getContact produces, normalized only on SB360.
        if (GC.IsBackendSB360()) {
            String locale = Locale.getDefault().toString();
            phone1 = StringHelper.normalizePhone(phone1Edit.getText().toString(), locale);
            phone2 = StringHelper.normalizePhone(phone2Edit.getText().toString(), locale);
            phone3 = StringHelper.normalizePhone(phone3Edit.getText().toString(), locale);
        } else {
            phone1 = phone1Edit.getText().toString();
            phone2 = phone2Edit.getText().toString();
            phone3 = phone3Edit.getText().toString();
        }

        outState.putString(KEY_PHONE_1, phone1);
        outState.putString(KEY_PHONE_2, phone2);
        outState.putString(KEY_PHONE_3, phone3);
    }

    /**
     * Builds a contact from the form: the stored entity when an id was given, otherwise a new one.
     * Checks run in order, name and then email, and the first failure throws ContactEditException
     * with a message for the user. Nothing is written to the database here.
     */
    public CeoContact getContact() throws ContactEditException {
        CeoContact newContact;

        if (_contactEntityId != null) {
            newContact = GC.getDBHelper().dbService()
                    .getEntityDB(CeoContact.getSelectByEntityId(_contactEntityId),
                                 CeoContact.class);

            // Mark as being edited
            newContact.isInEditMode = true;
        } else {
            newContact = new CeoContact(true);

            // Gives unsaved contacts a negative id derived from the time value; if
            // DateUtils.getTimeAsInt() returned 1000, the id would be -1045.
            newContact.setContactID(-DateUtils.getTimeAsInt() - 45);
        }

        // Only the single name is required on this branch, and only the first name on the other;
        // the last name may be empty.
        if (GC.IsBackendServiceCEO()) {

            String name = ((EditText) getView().findViewById(R.id.contact_edit_fragment_name_edit))
                    .getText().toString();

            if (StringHelper.isEmptyOrWhiteSpace(name)) {
                throw new ContactEditException("Please enter contact name");
            }

            newContact.setContactName(name);
        } else {

            String firstName = ((EditText) getView().findViewById(R.id.contact_edit_fragment_first_name_edit))
                    .getText().toString();

            if(StringHelper.isEmptyOrWhiteSpace(firstName)) {
                throw new ContactEditException("Please enter contact first name");
            }

            String lastName = ((EditText) getView().findViewById(R.id.contact_edit_fragment_last_name_edit))
                    .getText().toString();

            newContact.setFirstName(firstName);
            newContact.setLastName(lastName);
        }

        String email = ((EditText) getView().findViewById(R.id.contact_edit_fragment_email_edit))
                .getText().toString();

        // A blank email is allowed, but a non-blank one must pass the check for the current
        // backend.
        if (!StringHelper.isEmptyOrWhiteSpace(email) &&
                !StringHelper.isEmailAddress(email, GC.IsBackendSB360() ? Backend.SB360 : Backend.CEO)) {
            throw new ContactEditException("Please enter valid email address");
        }

        newContact.setEmail(email);

        String[] phoneTypes = getResources()
                .getStringArray(R.array.contact_edit_fragment_phone_type_entries);

        // Without a forced type, the spinner's selected id indexes phoneTypes, relying on ids
        // equal to array positions as set in onViewCreated.
        if (_forcePhone1Type == null) {
            int selectedPhone1TypeIndex = (int) ((Spinner) getView()
                    .findViewById(R.id.contact_edit_fragment_phone1_type_spinner))
                    .getSelectedItemId();
            newContact.setPhoneType1(phoneTypes[selectedPhone1TypeIndex]);
        } else {
            newContact.setPhoneType1(_forcePhone1Type);
        }

        if (_forcePhone2Type == null) {
            int selectedPhone2TypeIndex = (int) ((Spinner) getView()
                    .findViewById(R.id.contact_edit_fragment_phone2_type_spinner))
                    .getSelectedItemId();
            newContact.setPhoneType2(phoneTypes[selectedPhone2TypeIndex]);
        } else {
            newContact.setPhoneType2(_forcePhone2Type);
        }

        // Area codes are read even when a subclass hides those fields, so hidden fields still
        // contribute whatever text they hold.
        newContact.setPhone1A(((EditText) getView()
                .findViewById(R.id.contact_edit_fragment_phone1_area_code_edit))
                .getText().toString());

        newContact.setPhone2A(((EditText) getView()
                .findViewById(R.id.contact_edit_fragment_phone2_area_code_edit))
                .getText().toString());

        newContact.setPhone3A(((EditText) getView()
                .findViewById(R.id.contact_edit_fragment_phone3_area_code_edit))
                .getText().toString());

        EditText phone1Edit = (EditText) getView()
                .findViewById(R.id.contact_edit_fragment_phone1_edit);
        EditText phone2Edit = (EditText) getView()
                .findViewById(R.id.contact_edit_fragment_phone2_edit);
        EditText phone3Edit = (EditText) getView()
                .findViewById(R.id.contact_edit_fragment_phone3_edit);

        // Phone numbers get the same backend-dependent normalization as in onSaveInstanceState.
        if (GC.IsBackendSB360()) {
            String locale = Locale.getDefault().toString();
            newContact.setPhone1(StringHelper.normalizePhone(phone1Edit.getText().toString(), locale));
            newContact.setPhone2(StringHelper.normalizePhone(phone2Edit.getText().toString(), locale));
            newContact.setPhone3(StringHelper.normalizePhone(phone3Edit.getText().toString(), locale));
        } else {
            newContact.setPhone1(phone1Edit.getText().toString());
            newContact.setPhone2(phone2Edit.getText().toString());
            newContact.setPhone3(phone3Edit.getText().toString());
        }

        return newContact;
    }

    @Override
    public boolean isScrollable() {
        return false;
    }

    /**
     * For SB360, adds the forced phone types under the same keys onCreate reads from the
     * arguments. Other backends add nothing beyond the superclass options.
     */
    @Override
    public Bundle getBackendOptions(Backend backend) {
        Bundle options = super.getBackendOptions(backend);

        switch (backend) {
            case CEO:
                break;
            case SB360:
                options.putString(ARG_KEY_FORCE_PHONE1_TYPE, "Phone");
                options.putString(ARG_KEY_FORCE_PHONE2_TYPE, "Fax");

                break;
            default:
                break;
        }

        return options;
    }

    /**
     * Inner, non-static class, so each instance is tied to a fragment instance; it carries the
     * validation message meant for the user.
     */
    public class ContactEditException extends Exception {
        private static final long serialVersionUID = -5229523464831456126L;

        public ContactEditException(String message) {
            super(message);
        }
    }
}
