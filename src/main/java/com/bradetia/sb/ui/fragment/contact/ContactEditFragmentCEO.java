/*
 * Variant of the contact form whose getContact adds one rule after the base checks: at least one
 * of email, phone 1, phone 2 or their area codes must be non-blank.
 */
package com.bradetia.sb.ui.fragment.contact;

import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.sb.helpers.StringHelper;

public class ContactEditFragmentCEO extends ContactEditFragment {

    @Override
    public CeoContact getContact() throws ContactEditException {
        CeoContact contact = super.getContact();

        String email = contact.getEmail();
        String phone1 = contact.getPhone1();
        String phone1A = contact.getPhone1A();
        String phone2 = contact.getPhone2();
        String phone2A = contact.getPhone2A();

        // Phone 3 does not count toward this rule, and because the base checks run first, their
        // errors are reported before this one.
        if (StringHelper.isEmptyOrWhiteSpace(email) && StringHelper.isEmptyOrWhiteSpace(phone1)
                && StringHelper.isEmptyOrWhiteSpace(phone1A)
                && StringHelper.isEmptyOrWhiteSpace(phone2)
                && StringHelper.isEmptyOrWhiteSpace(phone2A)) {
            throw new ContactEditException(
                    "Please enter a valid email address or one of the phone numbers");
        }

        return contact;
    }
}
