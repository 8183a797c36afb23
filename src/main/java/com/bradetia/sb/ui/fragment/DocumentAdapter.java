/*
 * Shows documents in a list grouped under day headers, newest first. setData sorts a copy of the
 * given rows by date and records, in _headerArray, the list positions where a header row goes.
 * getCount, isEnabled, getItem and getViewForItem then treat those positions as headers. Every
 * other position is shifted back by the headers above it to reach the sorted row held by the base
 * adapter.
 */
package com.bradetia.sb.ui.fragment;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradetia.IServiceBridge.data.entity.GenDoc;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.sb.helpers.CalanderHelper;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class DocumentAdapter extends LoadablePageAdapter {
    /**
     * Maps a list position, counting header rows, to the header text shown there.
     */
    private SparseArray<String> _headerArray = new SparseArray<>();

    public DocumentAdapter(LayoutInflater layoutInflater) {
        super(layoutInflater);
    }

    @Override
    public int getCount() {
        return super.getCount() + _headerArray.size();
    }

    @Override
    public boolean isEnabled(int position) {
        return _headerArray.get(position) == null;
    }

    @Override
    public Object getItem(int position) {
        if (_headerArray.get(position) != null) {
            // Header entry
            return null;
        }

        // Counts the headers above this position to turn it into an index into the sorted rows.
        // Example: with headers at 0 and 3, position 4 skips two headers and returns sorted row 2.
        int headerCount = 0;
        for (int i = 0; i < _headerArray.size(); i++) {
            if (_headerArray.keyAt(i) < position) {
                headerCount++;
            }
        }

        return super.getItem(position - headerCount);
    }

    @Override
    public long getIdForItem(Object object, int position) {
        return 0;
    }

    @Override
    public View getViewForItem(LayoutInflater layoutInflater, ViewGroup parent, int pos, Object object) {
        View view;
        String header = _headerArray.get(pos);
        if (header != null) {
            view = layoutInflater.inflate(R.layout.list_item_header, parent, false);
            TextView headerTextView = (TextView) view;
            headerTextView.setText(header);
        } else {
            view = layoutInflater.inflate(R.layout.list_item_document, parent, false);

            // Fill data
            GenDoc doc = (GenDoc) object;
            String type = null;
            // Form types other than 0, 1 and 2 leave the type label null.
            switch (doc.getFormType()) {
                case 0:
                    type = "CF";
                    break;
                case 1:
                    type = "WO";
                    break;
                case 2:
                    type = "EST";
                    break;
            }
            TextView typeTextView = (TextView) view.findViewById(R.id.document_list_item_type_text);
            typeTextView.setText(type);
            TextView nameTextView = (TextView) view.findViewById(R.id.document_list_item_name_text);
            nameTextView.setText(doc.getFormTitle());
            // Falls back to the estimate number when the job number text is empty or only
            // whitespace.
            String number = "#" + (StringUtilis.strIsEmptyOrWhiteSpace(doc.getJobNumText()) ? doc.getEstimateNr() : doc.getJobNumText());
            TextView numberTextView = (TextView) view.findViewById(R.id.document_list_item_number_text);
            numberTextView.setText(number);
        }
        return view;
    }

    /**
     * Kept exactly as passed to setData, in its unsorted order, while the base adapter is given
     * the sorted copy.
     */
    private Vector _data = new Vector();

    @Override
    public Vector getData() {
        return _data;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public void setData(Vector data) {
        _data = data;
        // An empty vector leaves the previous headers and the base adapter's rows unchanged.
        if (_data.size() > 0) {
            // Sorting a clone keeps the caller's vector, which getData returns, in its original
            // order.
            Vector sortedData = (Vector) _data.clone();
            _headerArray.clear();

            // Sort by date decreasing order
            Collections.sort(sortedData, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    GenDoc lsi = (GenDoc) lhs;
                    GenDoc rsi = (GenDoc) rhs;
                    // Negated so that later dates come first.
                    return -lsi.getDate().compareTo(rsi.getDate());
                }
            });

            // Insert date headers
            _headerArray.put(0, CFUtils.fClientDate(((GenDoc) sortedData.get(0)).getDate(), DateFormat.getDateInstance(DateFormat.FULL)));
            for (int i = 1; i < sortedData.size(); i++) {
                GenDoc prevSi = (GenDoc) sortedData.get(i - 1);
                GenDoc curSi = (GenDoc) sortedData.get(i);
                if (!CalanderHelper.isSameDay(prevSi.getDate(), curSi.getDate())) {
                    // Each earlier header pushes later rows down one place, so the key is the row
                    // index plus the headers placed so far. Example: dates A, A, B put a header at
                    // 0, then B at i=2 gets key 2+1=3.
                    _headerArray.put(i + _headerArray.size(), CFUtils.fClientDate(curSi.getDate(), DateFormat.getDateInstance(DateFormat.FULL)));
                }
            }
            super.setData(sortedData);
        }
    }
}
