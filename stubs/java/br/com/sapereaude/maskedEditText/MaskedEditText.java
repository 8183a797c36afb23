/*
 * Stand-in for br.com.sapereaude.maskedEditText.MaskedEditText (the MaskedEditText library, not
 * served here): an EditText that lays the characters typed into it over a mask. Each '#' of the
 * mask takes one letter or digit, the other mask characters are shown as they are, and the '#'
 * places not yet filled show the fill character. getText() is the masked text, getRawText() the
 * typed characters alone. Without a mask it is a plain EditText; an empty field stays empty.
 */
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class MaskedEditText extends AppCompatEditText {

    private static final char MASK_PLACE = '#';

    private String _mask;
    private char _fillMask = ' ';
    private String _rawText = "";
    private boolean _formatting;
    // set in beforeTextChanged for the edit under way
    private int _rawBeforeEdit;
    private int _rawRemoved;

    public MaskedEditText(Context context) {
        super(context);
        addTextChangedListener(_maskWatcher);
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(_maskWatcher);
    }

    public MaskedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addTextChangedListener(_maskWatcher);
    }

    /**
     * The text already in the field is laid over the new mask.
     */
    public void setMask(String mask) {
        _mask = mask;
        _rawText = keepRaw(getText() != null ? getText().toString() : "");
        reformat(getText(), _rawText.length());
    }

    public String getMask() {
        return _mask;
    }

    public void setFillMask(char fillMask) {
        _fillMask = fillMask;
        if (_mask != null) {
            reformat(getText(), _rawText.length());
        }
    }

    public char getFillMask() {
        return _fillMask;
    }

    public String getRawText() {
        return _mask != null ? _rawText : (getText() != null ? getText().toString() : "");
    }

    // a field, not the view itself: TextView has an onTextChanged hook of its own with the same signature
    private final TextWatcher _maskWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (_formatting || _mask == null) {
                return;
            }
            _rawBeforeEdit = rawCountBefore(start);
            _rawRemoved = rawCountBefore(start + count) - _rawBeforeEdit;
            // deleting only mask characters removes the typed character in front of them
            if (count > 0 && after == 0 && _rawRemoved == 0 && _rawBeforeEdit > 0) {
                _rawBeforeEdit--;
                _rawRemoved = 1;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (_formatting || _mask == null) {
                return;
            }
            String inserted = keepRaw(s.subSequence(start, start + count).toString());
            String raw = _rawText.substring(0, Math.min(_rawBeforeEdit, _rawText.length()))
                    + inserted
                    + _rawText.substring(Math.min(_rawBeforeEdit + _rawRemoved, _rawText.length()));
            int places = placeCount();
            _rawText = raw.length() > places ? raw.substring(0, places) : raw;
            _rawBeforeEdit = Math.min(_rawBeforeEdit + inserted.length(), _rawText.length());
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (_formatting || _mask == null) {
                return;
            }
            reformat(s, _rawBeforeEdit);
        }
    };

    // writes the masked text and puts the cursor after the given number of typed characters
    private void reformat(Editable editable, int rawCursor) {
        if (editable == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        int cursor = 0;
        if (_rawText.length() > 0) {
            int used = 0;
            for (int i = 0; i < _mask.length(); i++) {
                char m = _mask.charAt(i);
                if (m == MASK_PLACE) {
                    text.append(used < _rawText.length() ? _rawText.charAt(used) : _fillMask);
                    used++;
                    if (used == rawCursor) {
                        cursor = text.length();
                    }
                } else {
                    text.append(m);
                }
            }
        }
        _formatting = true;
        try {
            editable.replace(0, editable.length(), text);
        } finally {
            _formatting = false;
        }
        Selection.setSelection(editable, Math.min(cursor, editable.length()));
    }

    // number of typed characters shown before the given text position
    private int rawCountBefore(int position) {
        if (_rawText.length() == 0) {
            return 0;
        }
        int used = 0;
        for (int i = 0; i < Math.min(position, _mask.length()); i++) {
            if (_mask.charAt(i) == MASK_PLACE) {
                used++;
            }
        }
        return Math.min(used, _rawText.length());
    }

    private int placeCount() {
        int places = 0;
        for (int i = 0; i < _mask.length(); i++) {
            if (_mask.charAt(i) == MASK_PLACE) {
                places++;
            }
        }
        return places;
    }

    private static String keepRaw(String text) {
        StringBuilder raw = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) {
                raw.append(text.charAt(i));
            }
        }
        return raw.toString();
    }
}
