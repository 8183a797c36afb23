package com.bradetia.sb.ui.fragment.contact;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.design.R;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.ServiceBridge.client.AppGlobal;

import java.util.List;
import java.util.Vector;

/**
 * Builds a dialog that lists a customer's contacts and reports the one the user picks.
 */
public class ContactListDialog {

    public static interface ContactListDialogListener {

        /**
         * Called when contact item is selected.
         *
         * @param id contact id
         * @param name contact name
         */
        void onContactSelected(final long id, final String name);
    }

    /**
     * Until setContacts is called, the list has exactly one row, a progress bar. Each row handles
     * its own clicks, so getItem and getItemId carry no data.
     */
    private static class ContactListDialogAdapter extends BaseAdapter {

        private Context _context = null;
        private List<CeoContact> _contacts = null;
        private ContactListDialogListener _listener = null;
        private AlertDialog _dialog = null;

        public ContactListDialogAdapter(final Context context, final ContactListDialogListener listener) {
            _context = context;
            _listener = listener;
        }

        @Override
        public Object getItem(final int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public int getCount() {
            // Null means not loaded yet. If loading failed, it stays null and the dialog is dismissed.
            // An empty list gives no rows at all.
            return _contacts == null ? 1 : _contacts.size(); // 1 - progress bar
        }

        @Override
        public View getView(final int position, final View recycled, final ViewGroup container) {
            // The recycled view is never reused; every call builds a new view.
            if (_contacts == null) {
                // show loading status
                return new ProgressBar(_context);
            }
            final CeoContact contact = _contacts.get(position);
            final LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final TextView textView = (TextView) inflater.inflate(R.layout.select_dialog_item_material, null, false);
            textView.setText(contact.getContactName());
            textView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Needs setDialog to have been called first, or this throws; create sets it
                    // before the dialog is returned.
                    _dialog.dismiss();
                    if (_listener != null) {
                        _listener.onContactSelected(contact.getContactID(), contact.getContactName());
                    }
                }
            });
            return textView;
        }

        /**
         * Sets contacts data to display.
         *
         * @param contacts contacts to display.
         */
        public void setContacts(final List<CeoContact> contacts) {
            _contacts = contacts;
        }

        /**
         * Sets dialog to be closed when item is selected.
         *
         * @param dialog dialog to be closed when item is selected.
         */
        public void setDialog(final AlertDialog dialog) {
            _dialog = dialog;
        }
    }

    /**
     * Creates, initializes (loads contact data) and returns instance of {@link Dialog}.
     *
     * @param context activity context.
     * @param customerId customer id which contact list should be loaded.
     * @param listener listener which receives notification about selected contact.
     * @return {@link Dialog} instance.
     */
    @SuppressLint("StaticFieldLeak")
    public static Dialog create(final Context context, final long customerId, final ContactListDialogListener listener) {
        // The adapter is built first because the dialog takes it, and it needs the dialog back to
        // dismiss on selection.
        final ContactListDialogAdapter _adapter = new ContactListDialogAdapter(context, listener);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Contacts")
                .setAdapter(_adapter, null)
                .create();
        _adapter.setDialog(dialog);
        // Loading starts in onShow, so every show runs a new query.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface languageDialog) {
                // Runs on the thread pool rather than the default serial executor, so it is not
                // queued behind other AsyncTasks.
                new AsyncTask<Object, Object, Object>() {

                    @Override
                    protected Object doInBackground(Object... params) {
                        Vector<CeoContact> contacts = null;
                        try {
                            contacts = AppGlobal.getInstance().GC.getDBHelper().dbService().getEnitiesDB(CeoContact.getSelectSQLByCustomerId(customerId), CeoContact.class, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        final Vector<CeoContact> finalContacts = contacts;
                        // The adapter's data and the change notice are updated on the main thread,
                        // as the list view requires. A failed load posts null.
                        AppGlobal.getInstance().GC.getAppController().postMainRunnable(new Runnable() {

                            @Override
                            public void run() {
                                if (finalContacts == null) {
                                    dialog.dismiss();
                                    Toast.makeText(context, "Contacts could not be loaded", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                _adapter.setContacts(finalContacts);
                                _adapter.notifyDataSetChanged();
                            }
                        });
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object) null);

            }
        });
        return dialog;
    }

}
