/*
 * Shows one contact's details, found by an entity id passed in the fragment arguments. onCreate
 * reads the id and onCreateView inflates the layout. onViewCreated then queries the local database
 * and fills in the name, the email and up to three phone rows, hiding any that are empty. It also
 * wires the edit button to whatever listener was given through setListener. That listener is read
 * only at click time, so the host can attach it either before or after the view is built.
 */
package com.bradetia.sb.ui.fragment.contact;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.sb.helpers.PhoneNumberHelper;
import com.bradetia.sb.helpers.StringHelper;

public class ContactFragment extends Fragment {

    /**
     * Receives edit-button clicks; the fragment does nothing else on a click, so the host decides
     * what editing means.
     */
    public interface ContactFragmentListener {
        void onEditClicked();
    }

    /**
     * Argument key for the contact's entity id; onCreate reads it with getLong, so callers must
     * store it with putLong.
     */
    public static final String ARG_KEY_CONTACT_ENTITY_ID = "com.bradetia.sb.ui.fragment.contact.ContactFragment.ARG_KEY_CONTACT_ENTITY_ID";

    /**
     * Boxed, but onCreate assigns it from a primitive long, so it is non-null once the fragment is
     * created.
     */
    private Long _contactEntityId = null;
    private ContactFragmentListener _listener = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here or this throws; a missing key yields 0, which is
        // then used as the lookup id.
        _contactEntityId = getArguments().getLong(ARG_KEY_CONTACT_ENTITY_ID);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstance) {
        return inflater.inflate(R.layout.fragment_contact, parent, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        // Read once per view; when this is false, each visible phone row shows the value from
        // getFullPhoneN instead of the plain phone field.
        final boolean isSB360Backend = AppGlobal.getInstance().GC.IsBackendSB360();
        // Any failure here, including a null contact from the lookup, is printed and reported to
        // the user. The layout then keeps whatever it inflated with, and the edit button below is still wired.
        try {
            // The lookup runs synchronously on the main thread as part of building the view.
            CeoContact contact = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(CeoContact.getSelectByEntityId(_contactEntityId), CeoContact.class);

            ((TextView) view.findViewById(R.id.contact_fragment_name_text)).setText(contact.getContactName());
            TextView tv;
            String email = contact.getEmail();
            tv = ((TextView) view.findViewById(R.id.contact_fragment_email_text));
            // Blank or whitespace-only email hides just its own text view, not a surrounding row.
            if (StringHelper.isEmptyOrWhiteSpace(email)) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setText(email);
            }

            String phone = contact.getPhone1();
            String phoneExt = contact.getPhone1A();
            // The row stays visible if either the number or the extension has text; the whole row
            // layout is hidden only when both are blank.
            if (StringHelper.isEmptyOrWhiteSpace(phone) == true && StringHelper.isEmptyOrWhiteSpace(phoneExt) == true) {
                view.findViewById(R.id.contact_fragment_phone1_layout).setVisibility(View.GONE);
            } else {
                String type = contact.getPhoneType1();
                tv = (TextView) view.findViewById(R.id.contact_fragment_phone1_type_text);
                if (StringHelper.isEmptyOrWhiteSpace(type) == true) {
                    tv.setVisibility(View.GONE);
                } else {
                    // The type label gets a trailing colon, so a type of "Mobile" is shown as
                    // "Mobile:".
                    tv.setText(contact.getPhoneType1() + ":");
                }
                if (!isSB360Backend) {
                    phone = contact.getFullPhone1();
                }

                tv = (TextView) view.findViewById(R.id.contact_fragment_phone1_text);
                PhoneNumberHelper.setPhoneNumber(getActivity(),tv, phone);
            }

           phone = contact.getPhone2();
           phoneExt = contact.getPhone2A();
            if (StringHelper.isEmptyOrWhiteSpace(phone) == true && StringHelper.isEmptyOrWhiteSpace(phoneExt) == true) {
                view.findViewById(R.id.contact_fragment_phone2_layout).setVisibility(View.GONE);
            } else {
                String type = contact.getPhoneType2();
                tv = (TextView) view.findViewById(R.id.contact_fragment_phone2_type_text);
                if (StringHelper.isEmptyOrWhiteSpace(type) == true) {
                    tv.setVisibility(View.GONE);
                } else {
                    tv.setText(contact.getPhoneType2() + ":");
                }
                if (!isSB360Backend) {
                    phone = contact.getFullPhone2();
                }
                tv = (TextView) view.findViewById(R.id.contact_fragment_phone2_text);
                PhoneNumberHelper.setPhoneNumber(getActivity(),tv, phone);
            }

            phone = contact.getPhone3();
            phoneExt = contact.getPhone3A();
            if (StringHelper.isEmptyOrWhiteSpace(phone) == true && StringHelper.isEmptyOrWhiteSpace(phoneExt) == true) {
                view.findViewById(R.id.contact_fragment_phone3_layout).setVisibility(View.GONE);
            } else {
                // Unlike rows 1 and 2, row 3 has no type label to fill.
                if (!isSB360Backend) {
                    phone = contact.getFullPhone3();
                }
                tv = (TextView) view.findViewById(R.id.contact_fragment_phone3_text);
                PhoneNumberHelper.setPhoneNumber(getActivity(),tv, phone);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getActivity(), "Unable to load contact.", Toast.LENGTH_LONG).show();
        }
        // Wired outside the try, so the button still responds after a failed load; a null listener
        // at click time makes the click do nothing.
        view.findViewById(R.id.contact_fragment_edit_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_listener != null) {
                    _listener.onEditClicked();
                }
            }
        });
    }

    /**
     * May be called before or after the view exists, because the click handler reads the field
     * only when clicked.
     */
    public void setListener(final ContactFragmentListener listener) {
        _listener = listener;
    }

}
