/*
 * Shows a custom form as one RecyclerView list whose rows, nesting depth and values all come from
 * CustomFormFragmentViewModel; the fragment mostly turns model events into adapter notifications
 * and turns row actions into dialogs or launched activities. In onCreate it subscribes to the
 * model's change publishers and to static publishers on the text and option view holders, then
 * observes the loading, syncing and load-error LiveData. Signature, drawing, photo and barcode
 * captures share one pattern: the target item's id and value type are stored, an activity is
 * started for a result, and onActivityResult hands the result to the model and clears the stored
 * pair. The inner adapter builds each row inside nested containers and routes row callbacks back
 * to the model.
 */
package com.bradetia.ServiceBridge.customform.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.screens.FragmentCustomFormX;
import com.bradetia.ServiceBridge.client.screens.FragmentJobPics;
import com.bradetia.ServiceBridge.client.screens.JobDrawSignatureView;
import com.bradetia.ServiceBridge.customform.ui.listitem.CaptureInputListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.OptionInputListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.RepeatableSectionAddListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.RepeatableSectionInstanceLabelListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.SingleLineTextInputListItem;
import com.bradetia.ServiceBridge.customform.ui.viewholder.BooleanInputViewHolder;
import com.bradetia.ServiceBridge.customform.ui.viewholder.CaptureInputViewHolder;
import com.bradetia.ServiceBridge.customform.ui.viewholder.DateInputViewHolder;
import com.bradetia.ServiceBridge.customform.ui.viewholder.DateTimeInputViewHolder;
import com.bradetia.ServiceBridge.customform.ui.viewholder.FormActionViewHolder;
import com.bradetia.ServiceBridge.customform.ui.viewholder.LabelViewHolder;
import com.bradetia.ServiceBridge.customform.ui.viewholder.ListItemViewHolder;
import com.bradetia.ServiceBridge.customform.ui.viewholder.MultiLineTextInputViewHolder;
import com.bradetia.ServiceBridge.customform.ui.viewholder.OptionInputViewHolder;
import com.bradetia.ServiceBridge.customform.ui.viewholder.RepeatableSectionAddViewHolder;
import com.bradetia.ServiceBridge.customform.ui.viewholder.RepeatableSectionInstanceLabelViewHolder;
import com.bradetia.ServiceBridge.customform.ui.viewholder.SingleLineTextInputViewHolder;
import com.bradetia.ServiceBridge.customform.ui.viewholder.TimeInputViewHolder;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.activity.BarcodeScannerActivity;
import com.bradetia.sb.ui.dialog.EditTextDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CustomFormFragment extends Fragment {

    /**
     * Bundle keys under which the pending capture target survives recreation; written in
     * onSaveInstanceState only while a capture is pending and read back in onCreate before the
     * load decision.
     */
    private static final String KEY_CAPTURING_ITEM_ID = "com.bradetia.ServiceBridge.customform.ui.CustomFormFragment.KEY_CAPTURING_ITEM_ID";
    private static final String KEY_CAPTURING_ITEM_VALUE_TYPE =
            "com.bradetia.ServiceBridge.customform.ui.CustomFormFragment.KEY_CAPTURING_ITEM_VALUE_TYPE";
    /**
     * Emits the form name when updateTitle takes the branch that does not set the detail bar
     * label; handed out by getTitleChangeObservable.
     */
    private PublishSubject<String> _titleChangePublisher = PublishSubject.create();

    /**
     * Row kinds returned by the model's getViewTypeListItemType; onCreateViewHolder switches on
     * them to pick the row layout and view holder class.
     */
    public static final int LIST_ITEM_TYPE_LABEL = 0;
    public static final int LIST_ITEM_TYPE_DIVIDER = 1;
    public static final int LIST_ITEM_TYPE_PADDING = 2;
    public static final int LIST_ITEM_TYPE_SINGLE_LINE_TEXT_INPUT = 3;
    public static final int LIST_ITEM_TYPE_MULTI_LINE_TEXT_INPUT = 4;
    public static final int LIST_ITEM_TYPE_BOOLEAN_INPUT = 5;
    public static final int LIST_ITEM_TYPE_OPTION_INPUT = 6;
    public static final int LIST_ITEM_TYPE_DATE_INPUT = 7;
    public static final int LIST_ITEM_TYPE_TIME_INPUT = 8;
    public static final int LIST_ITEM_TYPE_DATE_TIME_INPUT = 9;
    public static final int LIST_ITEM_TYPE_REPEATABLE_SECTION_ADD = 10;
    public static final int LIST_ITEM_TYPE_CAPTURE_INPUT = 11;
    public static final int LIST_ITEM_TYPE_REPEATABLE_SECTION_INSTANCE_LABEL = 12;
    public static final int LIST_ITEM_TYPE_FORM_ACTIONS = 13;

    /**
     * Request codes for startActivityForResult; onActivityResult branches on them to decide where
     * the returned data comes from and which model method receives it.
     */
    private static final int REQUEST_CODE_CAPTURE_SIGNATURE = 1;
    private static final int REQUEST_CODE_CAPTURE_DRAWING = 2;
    private static final int REQUEST_CODE_CAPTURE_PHOTO_CAMERA = 3;
    private static final int REQUEST_CODE_CAPTURE_PHOTO_GALLERY = 4;
    private static final int REQUEST_CODE_SCAN_OPTION_INPUT = 5;
    private static final int REQUEST_CODE_SCAN_TEXT_INPUT = 6;


    /**
     * Source-retained marker placed on the local int in onCreateViewHolder that holds one of the
     * LIST_ITEM_TYPE values.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface ListItemType {
    }

    /**
     * Created once in onCreate and attached in onViewCreated; the repeatable-section callback
     * casts the RecyclerView's layout manager back to this type to keep the scroll position.
     */
    LinearLayoutManager _layoutManager;

    /**
     * Non-cancelable dialog shown while a preview is fetched; it is dismissed when the preview
     * stream completes or when its subscription is disposed.
     */
    private ProgressDialog _previewDownloadProgress;

    /**
     * Passed to ViewModelProviders in onCreate, so it has to be assigned before the fragment's
     * onCreate runs.
     */
    public ViewModelProvider.Factory viewModelFactory;

    private View _loadingSpinner;
    private View _syncLayout;
    private RecyclerView _fieldRecyclerView;
    private CustomFormFragmentViewModel _model;
    /**
     * Outer row container whose text input last reported focus; the adapter hides the soft
     * keyboard when this row is detached from the window and then forgets it.
     */
    private View _viewWithFocus;

    /**
     * Collects every Rx subscription made by the fragment and its adapter so onDestroy can dispose
     * them together.
     */
    private CompositeDisposable _subscriptions = new CompositeDisposable();

    /**
     * Id and value type of the item whose capture or scan activity is in flight; set just before
     * startActivityForResult, saved across recreation, and reset to null at the end of
     * onActivityResult.
     */
    private String _capturingListItemId;
    private String _capturingListItemValueType;

    /**
     * Builds the reusable objects, restores any pending capture target and wires model and
     * view-holder events to the list. The subscriptions are made here rather than in the view
     * callbacks, so they last as long as the fragment and end together in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        _previewDownloadProgress = new ProgressDialog(getActivity());
        _previewDownloadProgress.setMessage(getResources().getString(R.string.custom_form_preview_load_message));
        _previewDownloadProgress.setCancelable(false);
        // Restoring the pending capture target before the load check below matters, because a
        // pending capture postpones the load.
        if (savedInstanceState != null) {
            _capturingListItemId = savedInstanceState.getString(KEY_CAPTURING_ITEM_ID);
            _capturingListItemValueType = savedInstanceState.getString(KEY_CAPTURING_ITEM_VALUE_TYPE);
        }
        _model = ViewModelProviders.of(this, viewModelFactory)
                                   .get(CustomFormFragmentViewModel.class);

        // Single-row updates are moved to the main thread before the adapter is told; the emitted
        // integer is the list position.
        Observable<Integer> observable = _model.getItemChangedPublisher()
                                               .observeOn(AndroidSchedulers.mainThread());

        _subscriptions.add(observable.subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer index) throws Exception {
                _fieldRecyclerView.getAdapter()
                                  .notifyItemChanged(index);
            }
        }));

        // A full change swaps in a fresh adapter, which rereads the count, view types and items
        // from the model instead of notifying individual positions.
        _subscriptions.add(_model.getAllItemsChangedPublisher().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object item) throws Exception {
                _fieldRecyclerView.setAdapter(new CustomFormAdapterAdapter());
            }
        }));

        // Range removals and insertions are forwarded only while the model is not loading; during
        // loading the list is hidden by the isLoading observer further down.
        _subscriptions.add(_model.getItemsRemovedPublisher()
                                 .subscribe(new Consumer<CustomFormFragmentViewModel.ItemsChangeMessage>() {
                                     @Override
                                     public void accept(CustomFormFragmentViewModel.ItemsChangeMessage change) throws Exception {
                                         if (!_model.getIsLoading().getValue()) {
                                             _fieldRecyclerView.getAdapter()
                                                               .notifyItemRangeRemoved(change.position, change.count);
                                         }
                                     }
                                 }));
        _subscriptions.add(_model.getItemsInsertedPublisher()
                                 .subscribe(new Consumer<CustomFormFragmentViewModel.ItemsChangeMessage>() {
                                     @Override
                                     public void accept(CustomFormFragmentViewModel.ItemsChangeMessage change) throws Exception {
                                         if (!_model.getIsLoading().getValue()) {
                                             _fieldRecyclerView.getAdapter()
                                                               .notifyItemRangeInserted(change.position, change.count);
                                         }
                                     }
                                 }));

        // Barcode buttons on single-line text rows publish through a static subject; the target
        // item is remembered so the scanned value can be routed back to it under
        // REQUEST_CODE_SCAN_TEXT_INPUT.
        _subscriptions.add(SingleLineTextInputViewHolder.ScanBarcodePublisher.observeOn(AndroidSchedulers.mainThread())
                                                                             .subscribe(new Consumer<SingleLineTextInputListItem>() {
                                                                                 @Override
                                                                                 public void accept(SingleLineTextInputListItem item) throws Exception {
                                                                                     _capturingListItemId = item.getId();
                                                                                     _capturingListItemValueType = item.getValueType();

                                                                                     Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
                                                                                     startActivityForResult(intent, REQUEST_CODE_SCAN_TEXT_INPUT);
                                                                                 }
                                                                             }));

        // Same flow for option rows; only the request code differs, so the result reaches
        // onOptionInputValueChange instead of onTextInputValueChanged.
        _subscriptions.add(OptionInputViewHolder.ScanBarcodePublisher.observeOn(AndroidSchedulers.mainThread())
                                                                     .subscribe(new Consumer<OptionInputListItem>() {
                                                                         @Override
                                                                         public void accept(OptionInputListItem item) throws Exception {
                                                                             _capturingListItemId = item.getId();
                                                                             _capturingListItemValueType = item.getValueType();

                                                                             Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
                                                                             startActivityForResult(intent, REQUEST_CODE_SCAN_OPTION_INPUT);
                                                                         }
                                                                     }));

        // Adding a custom option asks for free text, and the validator rejects empty text with the
        // given error string. On OK the item gets a new option built from the text, the emitting
        // view holder is rebound at once so it shows the value, and then the model is told of the
        // change.
        _subscriptions.add(OptionInputViewHolder.AddCustomItemPublisher.observeOn(AndroidSchedulers.mainThread())
                                                                       .subscribe(new Consumer<Pair<OptionInputListItem, OptionInputViewHolder>>() {
                                                                           @Override
                                                                           public void accept(final Pair<OptionInputListItem, OptionInputViewHolder> pair) throws Exception {
                                                                               final OptionInputListItem item = pair.first;
                                                                               final OptionInputViewHolder viewHolder = pair.second;

                                                                               new EditTextDialog.Builder(getContext()).setTitle("Custom Item").setTextValidator(new EditTextDialog.TextValidator() {
                                                                                   @Override
                                                                                   public boolean isValid(String text) {
                                                                                       return StringHelper.isNotEmpty(text);
                                                                                   }
                                                                               }, R.string.custom_form_option_input_custom_value_validator_error).setPositiveButton(R.string.dlg_ok, new EditTextDialog.OnPositiveButtonClickListener() {
                                                                                   @Override
                                                                                   public void onClicked(String text) {
                                                                                       item.setValue(new OptionInputListItem.OptionInputListItemOption(text));
                                                                                       viewHolder.bindListItem(item);
                                                                                       _model.onOptionInputValueChange(item);
                                                                                   }
                                                                               }).setNegativeButton(R.string.dlg_cancel, null).build().show();
                                                                           }
                                                                       }));

        // A load starts only when no capture is pending and the model has not loaded a form. With
        // a pending capture every branch of onActivityResult calls load after the result is
        // handled. Example: the process is killed while the camera is open; on recreation
        // _capturingListItemId is restored, so loading waits until the photo result has been
        // stored.
        if (_capturingListItemId == null && !_model.isLoaded()) {
            _model.load();
        }

        // The isLoading observer switches spinner and list visibility, treating null as still
        // loading. The title is refreshed on every change, including the one that ends loading.
        final CustomFormFragment fragment = this;
        _model.getIsLoading().observe(this, (Boolean b) -> {
            if (b != null && !b) {
                fragment.showForm();
            } else {
                fragment.showLoading();
            }

          fragment.updateTitle();
        });

        // The sync layout is shown only for an explicit true; null or false hides it.
        _model.getIsSyncing().observe(this, (Boolean b) -> {
            if (b != null && b) {
                fragment.showSyncing();
            } else {
                fragment.hideSyncing();
            }
        });

        // Each emitted load error opens an alert showing the exception's message.
        _model.getLoadError().observe(this, (Exception e) -> new AlertDialog.Builder(getActivity())
                .setTitle("Form could not be loaded").setMessage(e.getMessage())
                .setPositiveButton(R.string.dlg_ok, null).show());

    }

    /**
     * When GC.TM() returns true the form name goes straight to the AppGlobal detail bar label;
     * otherwise it is published on _titleChangePublisher for whoever subscribed through
     * getTitleChangeObservable.
     */
    private void updateTitle() {
        if (AppGlobal.getInstance().GC.TM()) {
            AppGlobal.getInstance()
                     .setDetailBarLable(_model.getFormName());
        } else {
            _titleChangePublisher.onNext(_model.getFormName());
        }
    }

    /**
     * Falls back to a fixed title while _model is null, that is before onCreate has created it.
     */
    public String getFormTitle() {
        if (_model != null) {
            return _model.getFormName();
        } else {
            return "Custom Form";
        }
    }

    private void hideSyncing() {
        _syncLayout.setVisibility(View.GONE);
    }

    private void showSyncing() {
        _syncLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only inflates the layout; view lookups and adapter setup happen in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom_form, container, false);
    }

    /**
     * Looks up the spinner, sync layout and list, then attaches the layout manager built in
     * onCreate together with a new adapter.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _loadingSpinner = view.findViewById(R.id.custom_form_fragment_loading_spinner);
        _syncLayout = view.findViewById(R.id.custom_form_fragment_sync_layout);
        _fieldRecyclerView = view.findViewById(R.id.custom_form_fragment_item_list);
        _fieldRecyclerView.setLayoutManager(_layoutManager);
        _fieldRecyclerView.setAdapter(new CustomFormAdapterAdapter());
    }

    /**
     * The detail bar state is set on every resume, so it is applied again after returning from a
     * capture, scan or settings activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppGlobal.getInstance()
                 .setDetailBarState(910);
    }

    /**
     * showLoading and showForm each make one of spinner and list visible and the other gone.
     */
    private void showLoading() {
        _loadingSpinner.setVisibility(View.VISIBLE);
        _fieldRecyclerView.setVisibility(View.GONE);
    }

    private void showForm() {
        _loadingSpinner.setVisibility(View.GONE);
        _fieldRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * The capture target is written only while a capture is pending; absent keys read back as null
     * in onCreate, which means no pending capture.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (_capturingListItemId != null) {
            outState.putString(KEY_CAPTURING_ITEM_ID, _capturingListItemId);
            outState.putString(KEY_CAPTURING_ITEM_VALUE_TYPE, _capturingListItemValueType);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Disposing here ends the model, static publisher and preview subscriptions; disposing an
     * unfinished preview also dismisses its progress dialog through doOnDispose.
     */
    @Override
    public void onDestroy() {
        _subscriptions.dispose();
        super.onDestroy();
    }

    /**
     * Every path ends by clearing the pending capture target, so a stored target is used by at
     * most one result. OK results are dispatched by request code; any other result code only makes
     * sure the form gets loaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_CAPTURE_SIGNATURE || requestCode == REQUEST_CODE_CAPTURE_DRAWING) {
                // Copied into locals because the runnable runs later, after the fields have
                // already been set to null at the end of this method.
                final String fieldId = _capturingListItemId;
                final String finalType = _capturingListItemValueType;

                // The signature or drawing is read from the picture file jbSigTmp.jpg and moved to
                // a new CF_ name built from DateUtils.getTimeAsInt, so the next capture writing
                // jbSigTmp.jpg leaves this one intact; the new name becomes the item's value.
                AppGlobal.getInstance().GC.getAppController().postDBRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String tmpFileName = "CF_" + com.bradetia.IServiceBridge.utils.DateUtils.getTimeAsInt();
                            AppGlobal.getInstance()
                                     .moveFile(AppGlobal.getInstance()
                                                        .getPictureFile("jbSigTmp.jpg"), AppGlobal.getInstance()
                                                                                                  .getPictureFile(tmpFileName));
                            _model.onCaptureInputCaptured(fieldId, tmpFileName, finalType);
                        } catch (Exception e) {
                            Log.e("CustomFormFragment", "Could not store the captured signature or drawing", e);
                        } finally {
                            // Load runs whether storing succeeded or failed, covering the case
                            // where onCreate skipped it because a capture was pending.
                            if (!_model.isLoaded()) {
                                _model.load();
                            }
                        }
                    }
                });
            } else if (requestCode == REQUEST_CODE_CAPTURE_PHOTO_CAMERA || requestCode == REQUEST_CODE_CAPTURE_PHOTO_GALLERY) {
                // Same local copies as above. Inside the runnable, camera results are read from
                // the shared file jbPicTmp.jpg that takePhoto passed as EXTRA_OUTPUT, gallery
                // results from the content Uri in the returned intent.
                final String fieldId = _capturingListItemId;
                final String finalType = _capturingListItemValueType;

                AppGlobal.getInstance().GC.getAppController().postDBRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            InputStream inputStream;

                            if (requestCode == REQUEST_CODE_CAPTURE_PHOTO_CAMERA) {
                                inputStream = new FileInputStream(AppGlobal.getInstance()
                                                                           .getSharedFile("jbPicTmp.jpg"));
                            } else {
                                ContentResolver contentResolver = getActivity().getContentResolver();
                                inputStream = contentResolver.openInputStream(data.getData());
                            }

                            Bitmap original;
                            // The input stream is closed even when decoding throws.
                            try {
                                original = BitmapFactory.decodeStream(inputStream);
                            } finally {
                                inputStream.close();
                            }
                            // resizeBitmap may return the very bitmap it was given; the original
                            // is recycled only when a different bitmap came back, because
                            // recycling the returned one would leave nothing to compress.
                            Bitmap scaled = FragmentJobPics.resizeBitmap(original);
                            if (scaled != original) {
                                original.recycle();
                            }

                            // JPEG quality comes from the PICTURE_JPEG_COMPRESSION preference, 80
                            // when unset. The output file is opened without append, so an existing
                            // file of the same CF_ name is replaced.
                            int jpegQuality = AppGlobal.getInstance().GC.getPrfInteger("PICTURE_JPEG_COMPRESSION", 80);
                            String tmpFileName = "CF_" + com.bradetia.IServiceBridge.utils.DateUtils.getTimeAsInt();
                            File targetPicFile = AppGlobal.getInstance()
                                                          .getPictureFile(tmpFileName);
                            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(targetPicFile, false));
                            scaled.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outputStream);
                            // flush the buffered bytes so the picture file is complete
                            outputStream.close();
                            scaled.recycle();
                            // The model receives the file name only after the file has been
                            // written and closed.
                            _model.onCaptureInputCaptured(fieldId, tmpFileName, finalType);
                        } catch (Exception e) {
                            Log.e("CustomFormFragment", "Could not store the captured photo", e);
                        } finally {
                            // As in the signature branch, load runs after success or failure of
                            // the photo step.
                            if (!_model.isLoaded()) {
                                _model.load();
                            }

                        }
                    }
                });
            } else if (requestCode == REQUEST_CODE_SCAN_OPTION_INPUT) {
                // The scanned text is read from the scanner's result extra and applied to the
                // remembered option item, together with the remembered value type.
                String barcode = data.getStringExtra("com.bradetia.sb.ui.activity.BarcodeScannerActivity.BARCODE_EXTRA");
                _model.onOptionInputValueChange(_capturingListItemId, barcode, _capturingListItemValueType);

                if (!_model.isLoaded()) {
                    _model.load();
                }
            } else if (requestCode == REQUEST_CODE_SCAN_TEXT_INPUT) {
                // Same flow for text rows, through onTextInputValueChanged.
                String barcode = data.getStringExtra("com.bradetia.sb.ui.activity.BarcodeScannerActivity.BARCODE_EXTRA");
                _model.onTextInputValueChanged(_capturingListItemId, barcode, _capturingListItemValueType);

                if (!_model.isLoaded()) {
                    _model.load();
                }
            }
        } else {
            // Cancelled or failed results store nothing but still trigger the load that onCreate
            // may have postponed.
            if (!_model.isLoaded()) {
                _model.load();
            }
        }

        _capturingListItemId = null;
        _capturingListItemValueType = null;
    }

    /**
     * Exposes the title subject; only updateTitle's non-detail-bar branch emits on it.
     */
    public Observable<String> getTitleChangeObservable() {
        return _titleChangePublisher;
    }

    /**
     * Handles the answer to the camera permission request made from the photo source dialog. A
     * grant continues straight into takePhoto. A denial for which the system no longer offers a
     * rationale gets a dialog whose settings button opens this app's details screen; a denial that
     * still allows a rationale does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // 6 is the request code used when asking for the camera permission
        if (requestCode == 6 && permissions.length > 0) {
            // grantResults[0] belongs to the single CAMERA permission that was requested.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted
                takePhoto();
            } else {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    // FLAG_ACTIVITY_NEW_TASK is added because the settings screen is started from
                    // the application context, not from an activity.
                    DialogInterface.OnClickListener openSettingsListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            CoreApplication.get()
                                           .startActivity(intent);
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(Html.fromHtml("Please enable <b>Camera</b> permission in <b>Permissions</b> section of the app settings to capture photos"))
                                                                                        .setPositiveButton("settings", openSettingsListener)
                                                                                        .setNeutralButton("cancel", null);
                    builder.show();
                }
            }
        }
    }

    /**
     * Asks the camera app to write the photo to the shared file jbPicTmp.jpg, which
     * onActivityResult reads under REQUEST_CODE_CAPTURE_PHOTO_CAMERA. Above KITKAT the Uri comes
     * from AppGlobal.getSharedFileUri; on KITKAT and below a plain file Uri built from
     * getSharedFile with the same name is used.
     */
    private void takePhoto() {
        Uri file = AppGlobal.getInstance()
                            .getSharedFileUri("jbPicTmp.jpg");

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, file);
        } else {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(AppGlobal.getInstance()
                                                                                 .getSharedFile("jbPicTmp.jpg")));
        }

        startActivityForResult(cameraIntent, REQUEST_CODE_CAPTURE_PHOTO_CAMERA);
    }

    /**
     * Reads everything from _model on demand: the count, and the view type and item for each
     * position. The model's list is therefore the adapter's only data, and any change to it has to
     * be followed by the matching notify call or adapter swap.
     */
    private class CustomFormAdapterAdapter extends RecyclerView.Adapter<ListItemViewHolder> {
        private LayoutInflater _inflater;
        private InputMethodManager _inputMethodManger;

        /**
         * The inflater and input method manager come from the host activity, so an adapter can
         * only be created while the fragment is attached.
         */
        public CustomFormAdapterAdapter() {
            _inflater = LayoutInflater.from(getActivity());
            _inputMethodManger = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        @Override
        public void onViewDetachedFromWindow(ListItemViewHolder holder) {
            // Only the row recorded by a text input's focus callback triggers this; other detached
            // rows are ignored.
            if (_viewWithFocus == holder.itemView) {
                // hide the keyboard when the focused input leaves the screen
                _viewWithFocus = null;
                _inputMethodManger.hideSoftInputFromWindow(_fieldRecyclerView.getWindowToken(), 0);
            }
        }

        /**
         * The view type packs a nesting level and a row kind, both decoded by the model. Every row
         * starts from the same outer container; for each level one sub-container is added into the
         * current spot and its item spot becomes the new spot. Example: levels 2 puts sub A into
         * the outer child spot, sub B into A's spot, and the row layout into B. The outer
         * container is what each holder gets as its item view.
         */
        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View mainContainer = _inflater.inflate(R.layout.list_item_custom_form_0_level_container, parent, false);
            FrameLayout container = mainContainer.findViewById(R.id.custom_form_0_level_container_list_item_child_spot);

            int levels = _model.getListItemViewTypeSectionLevel(viewType);

            @ListItemType int type = _model.getViewTypeListItemType(viewType);

            for (int i = 0; i < levels; i++) {
                View subContainerView = _inflater.inflate(R.layout.list_item_custom_form_sub_0_level_container, parent, false);
                container.addView(subContainerView);
                container = subContainerView.findViewById(R.id.custom_form_sub_0_level_container_item_spot);
            }


            // Kinds not handled in the switch fall through to a plain ListItemViewHolder whose
            // innermost container stays empty.
            switch (type) {
                case LIST_ITEM_TYPE_LABEL:
                    View label = _inflater.inflate(R.layout.list_item_custom_form_label, container, false);
                    container.addView(label);

                    return new LabelViewHolder(mainContainer, getActivity());
                // Divider and padding rows have no input, so the base view holder is enough for
                // them.
                case LIST_ITEM_TYPE_DIVIDER:
                    View divider = _inflater.inflate(R.layout.list_item_custom_form_divider, container, false);
                    container.addView(divider);

                    return new ListItemViewHolder(mainContainer, getActivity());
                case LIST_ITEM_TYPE_PADDING:
                    View padding = _inflater.inflate(R.layout.list_item_custom_form_padding, container, false);
                    container.addView(padding);

                    return new ListItemViewHolder(mainContainer, getActivity());
                // Text inputs report focus so that _viewWithFocus points at this row, letting the
                // adapter hide the keyboard when the row scrolls away.
                case LIST_ITEM_TYPE_SINGLE_LINE_TEXT_INPUT: {
                    View inputView = _inflater.inflate(R.layout.list_item_custom_form_single_line_text_input, container, false);
                    container.addView(inputView);
                    return new SingleLineTextInputViewHolder(mainContainer, _model, getActivity(), new SingleLineTextInputViewHolder.SingleLineTextInputViewHolderListener() {
                        @Override
                        public void onGotFocus() {
                            _viewWithFocus = mainContainer;
                        }
                    });
                }
                case LIST_ITEM_TYPE_MULTI_LINE_TEXT_INPUT: {
                    View inputView = _inflater.inflate(R.layout.list_item_custom_form_multi_line_text_input, container, false);
                    container.addView(inputView);
                    return new MultiLineTextInputViewHolder(mainContainer,
                            _model,
                            getActivity(),
                            new MultiLineTextInputViewHolder.MultiLineTextInputViewHolderListener() {
                                @Override
                                public void onGotFocus() {
                                    _viewWithFocus = mainContainer;
                                }
                            });
                }
                case LIST_ITEM_TYPE_BOOLEAN_INPUT: {
                    View inputView = _inflater.inflate(R.layout.list_item_custom_form_boolean_input, container, false);
                    container.addView(inputView);

                    return new BooleanInputViewHolder(mainContainer,
                            _model,
                            getActivity(),
                            container);
                }
                case LIST_ITEM_TYPE_OPTION_INPUT: {
                    View inputView = _inflater.inflate(R.layout.list_item_custom_form_option_input, container, false);
                    container.addView(inputView);
                    return new OptionInputViewHolder(mainContainer, _model, getActivity());
                }
                case LIST_ITEM_TYPE_DATE_INPUT: {
                    View inputView = _inflater.inflate(R.layout.list_item_custom_form_date_input, container, false);
                    container.addView(inputView);
                    return new DateInputViewHolder(mainContainer, _model, getActivity());
                }
                case LIST_ITEM_TYPE_TIME_INPUT: {
                    View inputView = _inflater.inflate(R.layout.list_item_custom_form_time_input, container, false);
                    container.addView(inputView);
                    return new TimeInputViewHolder(mainContainer, _model, getActivity());
                }
                case LIST_ITEM_TYPE_DATE_TIME_INPUT: {
                    View inputView = _inflater.inflate(R.layout.list_item_custom_form_date_time_input, container, false);
                    container.addView(inputView);
                    return new DateTimeInputViewHolder(mainContainer, _model, getActivity());
                }
                // Adding a section instance notifies the inserted rows from here. The first
                // visible position and its child's top offset are read before the notify; if the
                // new rows start at or above the first visible row the list jumps to them,
                // otherwise the old first row is restored at its pixel offset. Example: first 5 at
                // top -30, inserting 3 rows at 8 gives scrollToPositionWithOffset(5, -30);
                // inserting at 3 gives scrollToPosition(3).
                case LIST_ITEM_TYPE_REPEATABLE_SECTION_ADD: {
                    View inputView = _inflater.inflate(R.layout.list_item_custom_form_repeatable_section_add, container, false);
                    container.addView(inputView);
                    return new RepeatableSectionAddViewHolder(mainContainer,
                            getActivity(),
                            container,
                            new RepeatableSectionAddViewHolder.RepeatableSectionAddViewHolderOnClickListener() {
                                @Override
                                public void onClicked(final RepeatableSectionAddListItem item) {
                                    CustomFormFragmentViewModel.ListItemChangeResult changeResult = _model.onRepeatableSectionAddClicked(item);
                                    // A count of zero means the model added nothing, so the list
                                    // is left untouched.
                                    if (changeResult.count != 0) {
                                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) _fieldRecyclerView.getLayoutManager();
                                        int first = linearLayoutManager.findFirstVisibleItemPosition();
                                        int top = linearLayoutManager.getChildAt(0)
                                                                     .getTop();

                                        notifyItemRangeInserted(changeResult.position, changeResult.count);

                                        if (first >= changeResult.position) {
                                            linearLayoutManager.scrollToPosition(changeResult.position);
                                        } else {
                                            linearLayoutManager.scrollToPositionWithOffset(first, top);
                                        }
                                    }
                                }
                            });

                }
                // When the item has an agreement title or text, an agree/disagree dialog showing
                // whichever of the two is set comes first, and only agreeing starts the capture;
                // without either, the capture starts at once.
                case LIST_ITEM_TYPE_CAPTURE_INPUT: {
                    View inputView = _inflater.inflate(R.layout.list_item_custom_form_capture_input, container, false);
                    container.addView(inputView);

                    return new CaptureInputViewHolder(mainContainer,
                            _model,
                            getActivity(),
                            new CaptureInputViewHolder.CaptureInputViewHolderListener() {
                                @Override
                                public void onCapture(final CaptureInputListItem listItem) {
                                    if (StringHelper.isNotEmpty(listItem.getAgreementTitle()) || StringHelper.isNotEmpty(listItem.getAgreementText())) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        if (StringHelper.isNotEmpty(listItem.getAgreementTitle())) {
                                            builder.setTitle(listItem.getAgreementTitle());
                                        }
                                        if (StringHelper.isNotEmpty(listItem.getAgreementText())) {
                                            builder.setMessage(listItem.getAgreementText());
                                        }
                                        builder.setPositiveButton(R.string.custom_form_signature_prompt_agree, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                fireCapture(listItem);
                                            }
                                        });
                                        builder.setNegativeButton(R.string.custom_form_signature_prompt_disagree, null);
                                        builder.show();
                                    } else {
                                        fireCapture(listItem);
                                    }
                                }

                                // Stores the target item before launching so onActivityResult can
                                // route the result to it. Signature and drawing use the same
                                // activity, told apart by the Drawing extra and by request code.
                                // Photo offers camera or gallery; the camera path first requests
                                // CAMERA when it is not granted, with request code 6 answered in
                                // onRequestPermissionsResult.
                                private void fireCapture(CaptureInputListItem listItem) {
                                    _capturingListItemId = listItem.getId();
                                    _capturingListItemValueType = listItem.getValueType();

                                    Intent intent = new Intent(CoreApplication.get(), JobDrawSignatureView.class);

                                    switch (listItem.getInputType()) {
                                        case CaptureInputListItem.CAPTURE_INPUT_TYPE_SIGNATURE: // signature
                                            startActivityForResult(intent, REQUEST_CODE_CAPTURE_SIGNATURE);
                                            break;
                                        case CaptureInputListItem.CAPTURE_INPUT_TYPE_DRAWING: // drawing
                                            intent.putExtra("Drawing", true);
                                            startActivityForResult(intent, REQUEST_CODE_CAPTURE_DRAWING);
                                            break;
                                        case CaptureInputListItem.CAPTURE_INPUT_TYPE_PHOTO: // picture
                                            Resources res = getActivity().getResources();

                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            String[] sourceOptions = {res.getString(R.string.custom_form_capture_input_picture_source_camera), res.getString(R.string.custom_form_capture_input_picture_source_gallery)};
                                            builder.setTitle(R.string.custom_form_capture_input_picture_source_dialog_title)
                                                   .setItems(sourceOptions, new DialogInterface.OnClickListener() {
                                                       public void onClick(DialogInterface dialog, int which) {
                                                           if (which == 0) {

                                                               if (ContextCompat.checkSelfPermission(getActivity(),
                                                                       Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                                                   requestPermissions(new String[]{Manifest.permission.CAMERA},
                                                                           6);
                                                               } else {
                                                                   takePhoto();
                                                               }

                                                           } else {
                                                               Intent data = new Intent(Intent.ACTION_PICK);
                                                               data.setType("image/*");
                                                               startActivityForResult(data, REQUEST_CODE_CAPTURE_PHOTO_GALLERY);
                                                           }
                                                       }
                                                   });
                                            builder.show();

                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                }
                // Removing a section instance notifies the removed range directly from the model's
                // result, without scroll handling.
                case LIST_ITEM_TYPE_REPEATABLE_SECTION_INSTANCE_LABEL: {
                    View inputView = _inflater.inflate(R.layout.list_item_custom_form_section_label, container, false);
                    container.addView(inputView);

                    return new RepeatableSectionInstanceLabelViewHolder(mainContainer,
                            getActivity(),
                            new RepeatableSectionInstanceLabelViewHolder.SectionLabelViewHolderListener() {
                                @Override
                                public void onButtonClicked(final RepeatableSectionInstanceLabelListItem item) {
                                    CustomFormFragmentViewModel.ListItemChangeResult changeResult = _model.onRepeatableSectionRemoveClicked(item);
                                    notifyItemRangeRemoved(changeResult.position, changeResult.count);
                                }
                            });
                }
                case LIST_ITEM_TYPE_FORM_ACTIONS: {
                    View inputView = _inflater.inflate(R.layout.list_item_custom_form_actions, container, false);
                    container.addView(inputView);

                    return new FormActionViewHolder(mainContainer, getActivity(), new FormActionViewHolder.FormActionViewHolderListener() {
                        @Override
                        public void onSubmitClicked() {
                            // Submit first checks required inputs. When all pass, the submit
                            // dialog opens preset with the model's office and client options, and
                            // after submitting every row is rebound so onBindViewHolder disables
                            // it. Otherwise the list scrolls to the reported invalid position and
                            // a snackbar names the problem.
                            CustomFormFragmentViewModel.RequiredInputCheckResult checkResult = _model.checkRequiredInputs();
                            if (checkResult.allGood) {
                                final CustomFormFragmentViewModel.SubmitOptions submitOptions = _model.getSubmitOptions();
                                FragmentCustomFormX.createSubmitDialog(getActivity(), submitOptions.sendToOffice, submitOptions.sendToClient, new FragmentCustomFormX.SubmitDialogListener() {
                                    @Override
                                    public void onSubmit(boolean sendToOffice, boolean sendToCustomer) {
                                        _model.submit(sendToOffice, sendToCustomer);
                                        notifyItemRangeChanged(0, getItemCount());
                                    }
                                }).show();
                            } else {
                                _fieldRecyclerView.scrollToPosition(checkResult.invalidPosition);
                                Snackbar.make(getView(), "Required field value is missing", Snackbar.LENGTH_SHORT)
                                        .show();
                            }
                        }

                        @Override
                        public void onEditClicked() {
                            // The list has no adapter from here until the model's
                            // all-items-changed publisher emits, when the subscriber in onCreate
                            // sets a new one for the copied form.
                            _fieldRecyclerView.setAdapter(null);
                            _model.copyForm();
                        }

                        @SuppressLint("CheckResult")
                        @Override
                        public void onPreviewClicked() {
                            // The preview runs on the io scheduler with errors turned into
                            // completion, so the progress dialog is dismissed after success, after
                            // failure, and when onDestroy disposes an unfinished preview.
                            _previewDownloadProgress.show();
                            _subscriptions.add(_model.onPreview()
                                                     .onErrorComplete()
                                                     .subscribeOn(Schedulers.io())
                                                     .observeOn(AndroidSchedulers.mainThread())
                                                     .doOnDispose(new Action() {
                                                         @Override
                                                         public void run() throws Exception {
                                                             _previewDownloadProgress.dismiss();
                                                         }
                                                     })
                                                     .subscribe(new Action() {
                                                         @Override
                                                         public void run() throws Exception {
                                                             _previewDownloadProgress.dismiss();
                                                         }
                                                     }));
                        }
                    });
                }
            }
            // Reached only by kinds the switch does not return for.
            return new ListItemViewHolder(mainContainer, getActivity());
        }

        @Override
        public void onBindViewHolder(ListItemViewHolder holder, int position) {
            // Rows are disabled on every bind once the form is submitted, so a rebind is what
            // applies a submit to rows already on screen.
            holder.bindListItem(_model.getListItem(position));
            holder.setEnabled(!_model.isSubmitted());
        }

        @Override
        public void onViewRecycled(ListItemViewHolder holder) {
            // Each recycled holder is unbound before RecyclerView can bind it to another position.
            holder.unbind();
        }

        @Override
        public int getItemCount() {
            // Count and view types both come from the model, so they stay consistent with
            // getListItem for the same positions.
            return _model.getListItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            return _model.getListItemViewType(position);
        }
    }
}
