/*
 * Builder collects the dialog settings, and build() creates the dialog with the dialog_edit_text
 * layout as its view and adds one click handler per labelled button; each handler calls the
 * caller's callback, the positive one with the field's text, and then hides the keyboard. Settings
 * that need the inflated views or buttons, namely hint, message, input type, error display, button
 * gating and the initial text, are applied in an OnShowListener, because AlertDialog creates its
 * content and buttons only when shown. The listeners read the Builder's fields when they run, not
 * when build() is called.
 */
package com.bradetia.sb.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bradetia.ServiceBridge.R;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.StringHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An AlertDialog holding a single text field, with optional hint, message, validation and up to
 * three buttons. Made by EditTextDialog.Builder.
 */
public class EditTextDialog extends AlertDialog {

    /**
     * Builder.build() calls this with the theme held in the builder.
     */
    protected EditTextDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Values for setInputType; TEXT and any other value leave the layout's own input type in
     * place.
     */
    public static final int INPUT_TYPE_TEXT = 0;
    public static final int INPUT_TYPE_NUMBER = 1;
    public static final int INPUT_TYPE_EMAIL = 2;

    /**
     * Marks setInputType's parameter; kept only in source, it lists no allowed values and has no
     * run-time effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface InputType {
    }

    /**
     * Receives the field's text, untrimmed, when the positive button is clicked.
     */
    public interface OnPositiveButtonClickListener {
        void onClicked(String text);
    }

    /**
     * Run on every text change after the dialog is shown; false disables the positive button and
     * shows the error message.
     */
    public interface TextValidator {
        boolean isValid(String text);
    }

    /**
     * Defaults are text input, SBAlertDialogTheme, cancellable, empty text allowed, no title, no
     * buttons and no validator.
     */
    public static class Builder {

        private Context _context;

        private String _title;
        private String _text;
        private String _inputHint;
        private String _message;
        private int _inputType = INPUT_TYPE_TEXT;
        private String _positiveButtonText;
        private String _negativeButtonText;
        private String _neutralButtonText;
        private OnPositiveButtonClickListener _positiveButtonListener;
        private Runnable _negativeButtonListener;
        private Runnable _neutralButtonListener;
        private int _themeId = R.style.SBAlertDialogTheme;
        private boolean _cancellable = true;
        /**
         * When false, the positive button is enabled only while the trimmed text is non-empty.
         */
        private boolean _saveEmptyText = true;
        private TextValidator _textValidator;
        private String _textValidatorErrorMessage;

        public Builder(Context context) {
            _context = context;
        }

        public Builder setTitle(String title) {
            _title = title;
            return this;
        }

        /**
         * String resource ids are resolved at once through the builder's context, here and in the
         * other resource-id setters.
         */
        public Builder setTitle(int resId) {
            _title = _context.getString(resId);
            return this;
        }

        public Builder setInitialText(String text) {
            _text = text;
            return this;
        }

        public Builder setSaveEmptyText(boolean saveEmptyText) {
            _saveEmptyText = saveEmptyText;
            return this;
        }

        public Builder setInputType(@InputType int inputType) {
            _inputType = inputType;
            return this;
        }

        public Builder setTheme(int themeId) {
            _themeId = themeId;
            return this;
        }

        public Builder setInputHint(int resId) {
            _inputHint = _context.getString(resId);
            return this;
        }

        public Builder setMessage(int resId) {
            _message = _context.getString(resId);
            return this;
        }

        public Builder setPositiveButton(int resId, OnPositiveButtonClickListener onPositiveButtonClickListener) {
            _positiveButtonText = _context.getString(resId);
            _positiveButtonListener = onPositiveButtonClickListener;
            return this;
        }

        /**
         * Sets the negative button's label and the callback it runs on click, before the keyboard
         * is hidden.
         */
        public Builder setNegativeButton(int resId, Runnable neutralButtonListener) {
            _negativeButtonText = _context.getString(resId);
            _negativeButtonListener = neutralButtonListener;
            return this;
        }

        public Builder setNeutralButton(int resId, Runnable onNeutralButtonClickListener) {
            _neutralButtonText = _context.getString(resId);
            _neutralButtonListener = onNeutralButtonClickListener;
            return this;
        }

        /**
         * Governs both back-key cancel and touches outside the dialog.
         */
        public Builder setCancellable(boolean cancellable) {
            _cancellable = cancellable;
            return this;
        }

        /**
         * The message resource is resolved now, while the validator itself runs only once the
         * dialog is shown.
         */
        public Builder setTextValidator(TextValidator textValidator, int textValidatorErrorMessageResId) {
            _textValidator = textValidator;
            _textValidatorErrorMessage = _context.getString(textValidatorErrorMessageResId);
            return this;
        }

        /**
         * Each call makes a new dialog, but the handlers read this builder's fields at click or
         * show time, so setting another listener, hint or text on the same builder after build()
         * changes what an already built dialog does; buttons, title and cancel behaviour are fixed
         * here.
         */
        public EditTextDialog build() {
            final EditTextDialog alertDialogBuilder = new EditTextDialog(_context, _themeId);
            alertDialogBuilder.setView(LayoutInflater.from(alertDialogBuilder.getContext()).inflate(R.layout.dialog_edit_text, null));
            alertDialogBuilder.setCancelable(_cancellable);
            alertDialogBuilder.setCanceledOnTouchOutside(_cancellable);
            // A button is added only when its label is non-empty, so a builder with no button
            // setters yields a dialog without buttons.
            if (StringHelper.isNotEmpty(_positiveButtonText)) {
                alertDialogBuilder.setButton(DialogInterface.BUTTON_POSITIVE, _positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        // The text is read inside the handler, before AlertDialog's default
                        // dismissal after a button click.
                        EditText editText = (EditText) alertDialog.findViewById(R.id.edit_text_dialog_edit_text);
                        if (_positiveButtonListener != null) {
                            String enteredText = editText.getText().toString();
                            _positiveButtonListener.onClicked(enteredText);
                        }
                        // The keyboard is hidden on every click, whether or not a listener was
                        // set.
                        hideKeyboard(editText);
                    }
                });
            }
            if (StringHelper.isNotEmpty(_negativeButtonText)) {
                alertDialogBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, _negativeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        EditText editText = (EditText) alertDialog.findViewById(R.id.edit_text_dialog_edit_text);
                        if (_negativeButtonListener != null) {
                            _negativeButtonListener.run();
                        }
                        hideKeyboard(editText);
                    }
                });
            }
            if (StringHelper.isNotEmpty(_neutralButtonText)) {
                alertDialogBuilder.setButton(DialogInterface.BUTTON_NEUTRAL, _neutralButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        EditText editText = (EditText) alertDialog.findViewById(R.id.edit_text_dialog_edit_text);
                        if (_neutralButtonListener != null) {
                            _neutralButtonListener.run();
                        }
                        hideKeyboard(editText);
                    }
                });
            }
            if (_title != null) {
                alertDialogBuilder.setTitle(_title);
            }
            EditTextDialog alertDialog = alertDialogBuilder;
            // Runs on every show, so showing the same dialog again adds another set of text
            // watchers and resets the field to the initial text.
            alertDialog.setOnShowListener(new AlertDialog.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    final AlertDialog alertDialog = (AlertDialog) dialog;
                    final EditText editText = (EditText) alertDialog.findViewById(R.id.edit_text_dialog_edit_text);
                    // Set hint
                    if (StringHelper.isNotEmpty(_inputHint)) {
                        TextInputLayout editTextLayout = (TextInputLayout) alertDialog
                                .findViewById(R.id.edit_text_dialog_edit_text_layout);
                        editTextLayout.setHint(_inputHint);
                    }
                    // Set message
                    if (StringHelper.isNotEmpty(_message)) {
                        TextView messageTextView = (TextView) alertDialog
                                .findViewById(R.id.edit_text_dialog_message_text);
                        messageTextView.setVisibility(View.VISIBLE);
                        messageTextView.setText(_message);
                    }
                    // Set input type
                    if (_inputType == INPUT_TYPE_NUMBER) {
                        // Number mode accepts signed decimals such as -3.5 and is not limited to
                        // one line.
                        editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                                | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);
                        editText.setSingleLine(false);
                    } else if (_inputType == INPUT_TYPE_EMAIL) {
                        editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                                | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    }
                    if (_textValidator != null) {
                        TextInputLayout editTextLayout = (TextInputLayout) alertDialog
                                .findViewById(R.id.edit_text_dialog_edit_text_layout);
                        // Error display is turned on only when a validator is set.
                        editTextLayout.setErrorEnabled(true);
                    }
                    // If saving empty text is disabled
                    if (!_saveEmptyText) {
                        // The positive button is looked up now because it exists only after the
                        // dialog is shown.
                        final Button saveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        // Whitespace counts as empty, so an initial text of "   " starts with the
                        // button disabled.
                        if (_text == null || _text.trim().isEmpty()) {
                            // Save button disabled
                            saveButton.setEnabled(false);
                        } else {
                            // Save button enabled
                            saveButton.setEnabled(true);
                        }
                        // The setText call at the end of onShow fires this watcher, so the button
                        // state is recomputed from the initial text as soon as the dialog appears.
                        editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                if (s.toString().trim().isEmpty()) {
                                    saveButton.setEnabled(false);
                                } else {
                                    saveButton.setEnabled(true);
                                }
                            }
                        });
                    }
                    // The first check runs on whatever the field holds before the initial text is
                    // set, and shows the error without touching the button.
                    if (_textValidator != null) {
                        final Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (!_textValidator.isValid(editText.getText().toString())) {
                            TextInputLayout editTextLayout = (TextInputLayout) alertDialog
                                    .findViewById(R.id.edit_text_dialog_edit_text_layout);
                            editTextLayout.setError(_textValidatorErrorMessage);
                            ScrollView scrollView = (ScrollView) alertDialog.findViewById(R.id.edit_text_dialog_scroll_view);
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                        // Watchers run in the order added, so when empty text is disallowed and a
                        // validator is set, this one runs last and its result decides the button;
                        // for example, empty text that the validator accepts leaves the button
                        // enabled.
                        editText.addTextChangedListener(new TextWatcher() {
                            // Seeded with the validity of the field before the initial text is
                            // set, so setText can flip it; e.g. a rejected empty field followed by
                            // a valid initial text clears the error.
                            private boolean _isInputValid = _textValidator.isValid(editText.getText().toString());

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                boolean isValid = _textValidator.isValid(s.toString());
                                positiveButton.setEnabled(isValid);
                                // The error is set or cleared only when validity flips: valid to
                                // invalid sets the message and scrolls down, invalid to invalid
                                // leaves it as it is.
                                if (_isInputValid != isValid) {
                                    TextInputLayout editTextLayout = (TextInputLayout) alertDialog
                                            .findViewById(R.id.edit_text_dialog_edit_text_layout);
                                    editTextLayout.setError(isValid ? null : _textValidatorErrorMessage);

                                    if (!isValid) {
                                        ScrollView scrollView = (ScrollView) alertDialog
                                                .findViewById(R.id.edit_text_dialog_scroll_view);
                                        scrollView.fullScroll(View.FOCUS_DOWN);
                                    }
                                }
                                _isInputValid = isValid;
                            }
                        });
                    }
                    // Set initial text
                    editText.setText(_text);
                }
            });
            return alertDialog;
        }

        /**
         * Uses the input method service from the application context and the given view's window
         * token, with no extra flags.
         */
        private void hideKeyboard(View dialogView) {
            InputMethodManager inputManager = (InputMethodManager) CoreApplication
                    .get().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
        }
    }

}
