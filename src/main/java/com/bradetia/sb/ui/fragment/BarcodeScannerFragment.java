/*
 * Shows a full-screen ZXing camera preview and finishes the host activity with the first decoded
 * barcode text as RESULT_OK, or with RESULT_CANCELED when the camera permission is refused.
 * onStart attaches the result handler and then either asks for the camera permission or starts the
 * camera. onResume and the permission callback can also start it, so every start goes through
 * startCameraOnce, which is guarded by _cameraRunning. onPause stops the camera and clears that
 * flag so the next resume starts it again.
 */
package com.bradetia.sb.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradetia.core.applciation.CoreApplication;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Fragment provides Barcode Scanner UI.
 * Should be hosted by {@link com.bradetia.sb.ui.activity.BarcodeScannerActivity BarcodeScannerActivity}
 * activity.
 */
public class BarcodeScannerFragment extends Fragment implements ZXingScannerView.ResultHandler{

    /**
     * Created in onCreateView and returned as the fragment's whole view; onStart and onPause use
     * it, so they rely on onCreateView having run first.
     */
    private ZXingScannerView _scannerView;

    /**
     * True from a successful startCameraOnce until the next onPause, so a second start request in
     * between does nothing.
     */
    private boolean _cameraRunning;

    private void startCameraOnce() {
        if (!_cameraRunning) {
            _scannerView.startCamera();
            _cameraRunning = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _scannerView = new ZXingScannerView(getActivity());
        return _scannerView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 ties this callback to the request made in onStart. An empty permissions
        // array means the request was interrupted, and then nothing happens. Only index 0 is read
        // because one permission was requested.
        if (requestCode == 1 && (permissions.length > 0)){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startCameraOnce();
            else{
                // After a denial, a false result here means the system will not show the prompt
                // again. The user is then sent to the app settings through a dialog that cannot be
                // dismissed, so they must choose settings or cancel. Any other denial simply
                // closes the scanner as cancelled.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)){
                    new AlertDialog.Builder(getActivity())
                            .setMessage(Html.fromHtml("Please enable <b>Camera</b> permission in <b>Permissions</b> section of the app settings to scan a barcode"))
                            .setPositiveButton("settings", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // The settings screen is started from the application object
                                    // rather than the activity, and Android requires
                                    // FLAG_ACTIVITY_NEW_TASK when starting an activity from a
                                    // non-activity context.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    CoreApplication.get().startActivity(intent);
                                }
                            })
                            .setNeutralButton("cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().setResult(Activity.RESULT_CANCELED);
                                    getActivity().finish();
                                }
                            })
                            .setCancelable(false)
                            .show();
                } else {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The handler is attached before the camera can start, so the first decoded frame reaches
        // handleResult.
        _scannerView.setResultHandler(this);
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            startCameraOnce();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera starts here only when permission is already granted; on a first launch, the
        // grant arrives through onRequestPermissionsResult instead.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCameraOnce();
        }
    }

    /**
     * The camera is released whenever the fragment pauses and restarted in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        _scannerView.stopCamera();
        _cameraRunning = false;
    }

    @Override
    public void handleResult(Result result) {
        Intent intent = new Intent();
        // The decoded text is the only payload, and the caller reads it back under this exact key.
        intent.putExtra("com.bradetia.sb.ui.activity.BarcodeScannerActivity.BARCODE_EXTRA", result.getText());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }
}
