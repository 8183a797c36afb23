/*
 * A dialog that hosts a customer search fragment with editing turned off. Picking a customer is
 * forwarded to the listener and then closes the dialog. Optional neutral and positive buttons
 * appear only when given a title, and each calls its listener before dismissing. Every setting
 * lives only in fields, not in the arguments bundle. So setters must run before onCreateView for
 * the title and buttons, and before onResume for the time-logging filter.
 */
package com.bradetia.sb.ui.fragment.customer;

import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.ServiceBridge.R;
import com.bradetia.sb.ui.fragment.CustomerSearchFragment;
import com.bradetia.sb.ui.fragment.FragmentFactory;

public class CustomerSearchDialog extends AppCompatDialogFragment {

    /**
     * Receives only selections; edit requests from the hosted search are swallowed below.
     */
    private CustomerSearchFragment.CustomerSearchFragmentListener _listener = null;
    private String _title = null;
    private String _neutralButtonTitle = null;
    private View.OnClickListener _neutralButtonListener = null;
    private String _positiveButtonTitle = null;
    private View.OnClickListener _positiveButtonListener = null;
    private boolean _filterTimeLogging = false;

    @Override
    public int getTheme() {
        return R.style.SBDialogTheme;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstance) {
        final View view = inflater.inflate(R.layout.dialog_customer_search, parent, false);
        // With no title set, the dialog falls back to "Customer Search".
        getDialog().setTitle(_title != null ? _title : "Customer Search");
        // Back presses and outside touches do not close it; a button, a selection or an explicit
        // dismiss does.
        getDialog().setCancelable(false);
        // The button bar is made visible if at least one of the two buttons has a title; otherwise
        // it keeps its layout visibility.
        if (_neutralButtonTitle != null || _positiveButtonTitle != null) {
            view.findViewById(R.id.customer_search_dialog_button_layout).setVisibility(View.VISIBLE);
        }
        if (_neutralButtonTitle != null) {
            final View neutralButton = view.findViewById(R.id.customer_search_dialog_neutral_button);
            neutralButton.setVisibility(View.VISIBLE);
            ((Button) neutralButton).setText(_neutralButtonTitle);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_neutralButtonListener != null) {
                        _neutralButtonListener.onClick(neutralButton);
                    }
                    // Dismisses even when no listener was supplied, so a titled button always
                    // closes the dialog.
                    dismiss();
                }
            });
        }
        if (_positiveButtonTitle != null) {
            final View positiveButton = view.findViewById(R.id.customer_search_dialog_positive_button);
            positiveButton.setVisibility(View.VISIBLE);
            ((Button) positiveButton).setText(_positiveButtonTitle);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_positiveButtonListener != null) {
                        _positiveButtonListener.onClick(positiveButton);
                    }
                    dismiss();
                }
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The search fragment is configured only through these arguments, with editing always
        // disabled and the filter taken from setTimeLoggingFilter.
        final Bundle args = new Bundle();
        args.putBoolean(CustomerSearchFragment.ARG_KEY_DISABLE_EDIT, true);
        args.putBoolean(CustomerSearchFragment.ARG_KEY_FILTER_FOR_TIME_LOGGING, _filterTimeLogging);

        // A new search fragment is created on each resume and replaces whatever sits in the
        // placeholder, so resuming never stacks two searches.
        final CustomerSearchFragment fragment = FragmentFactory.get().create(CustomerSearchFragment.class, null, args);
        fragment.setListener(new CustomerSearchFragment.CustomerSearchFragmentListener() {
            @Override
            public void onCustomerEdit(long customerId) {
                // do nothing, no edit functionality in dialog
            }

            @Override
            public void onCustomerSelected(CeoCustomer customer) {
                if (_listener != null) {
                    _listener.onCustomerSelected(customer);
                }
                // The dialog closes after forwarding, whether or not a listener is set.
                dismiss();
            }
        });
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.customer_search_dialog_fragment_fragment_spot, fragment)
                .commit();
    }

    public void setListener(final CustomerSearchFragment.CustomerSearchFragmentListener listener) {
        _listener = listener;
    }

    public void setNeutralButton(final String title, final View.OnClickListener listener) {
        _neutralButtonTitle = title;
        _neutralButtonListener = listener;
    }

    public void setPositiveButton(final String title, final View.OnClickListener listener) {
        _positiveButtonTitle = title;
        _positiveButtonListener = listener;
    }

    public void setTitle(final String title) {
        _title = title;
    }

    /**
     * Has effect only if called before the dialog resumes, when the flag is copied into the search
     * fragment's arguments.
     */
    public void setTimeLoggingFilter(final boolean filter) {
        _filterTimeLogging = filter;
    }

}
