/*
 * Variant of the contact form that shows the third phone row and hides all three area code fields
 * once the base class has set up the view.
 */
package com.bradetia.sb.ui.fragment.contact;

import android.os.Bundle;
import android.view.View;

import com.bradetia.ServiceBridge.R;

public class ContactEditFragment360 extends ContactEditFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after super, so the base setup, including restored phone text, is already in place.
        view.findViewById(R.id.contact_edit_fragment_phone3_layout)
                .setVisibility(View.VISIBLE);

        view.findViewById(R.id.contact_edit_fragment_phone1_area_code_edit)
                .setVisibility(View.GONE);
        view.findViewById(R.id.contact_edit_fragment_phone2_area_code_edit)
                .setVisibility(View.GONE);
        view.findViewById(R.id.contact_edit_fragment_phone3_area_code_edit)
                .setVisibility(View.GONE);
    }
}
