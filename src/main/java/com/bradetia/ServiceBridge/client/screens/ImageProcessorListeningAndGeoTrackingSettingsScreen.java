/*
 * Base activity that blocks the screen with a non-cancelable progress dialog on each resume while
 * the camera image process service still has work, and, while device location tracking is active,
 * checks location settings and leads the user toward granting fine location permission and turning
 * on the location setting. onResume drives the flow: it either requests the permission with
 * request code 9 or shows an explanatory dialog, and it may start the system settings resolution.
 * The permission answer arrives in onRequestPermissionsResult, which checks the settings again and
 * may start the same resolution with REQUEST_SETTINGS_LOCATION; the outcome of that resolution
 * lands in onActivityResult. onPause removes the work-done listener and dismisses the dialog that
 * onResume may have shown. Opening the screen from the tracking notification makes onResume prompt
 * directly instead of explaining first, and that entry is acted on only once per activity
 * instance.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;

import com.bradetia.ServiceBridge.camera.CameraImageProcessService;
import com.bradetia.ServiceBridge.devicelocation.DeviceLocationService;
import com.bradetia.core.applciation.CoreApplication;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

// base class for screens which should display image process progress dialog and start GeoTracking service
public abstract class ImageProcessorListeningAndGeoTrackingSettingsScreen extends AppCompatActivity
{
    /**
     * Checked only by presence in onCreate and its value is never read, so any value marks the
     * screen as opened from the tracking notification.
     */
    public static final String EXTRA_ENTERED_FROM_GEO_TRACKING_NOTIFICATION = "com.bradetia.ServiceBridge.client.screens.ImageProcessorListeningAndGeoTrackingSettingsScreen.EXTRA_ENTERED_FROM_GEO_TRACKING_NOTIFICATION";
    /**
     * Request code passed to startResolutionForResult; onActivityResult matches it to handle the
     * return from the system location-settings dialog.
     */
    private static final int REQUEST_SETTINGS_LOCATION = 102;

    /**
     * showGeoTrackingPermissionDialog compares its argument with this value to pick the permission
     * variant; any other value gives the location-setting variant.
     */
    private static int GEO_TRACKING_PERMISSION_DIALOG_STEP_APP_PERMISSION = 0;
    private static int GEO_TRACKING_PERMISSION_DIALOG_STEP_LOCATION_SETTING = 1;

    /**
     * Added to the image process service in onResume only when it has work, and removed in
     * onPause; when run it closes the progress dialog.
     */
    private final Runnable _imageProcessDoneListener = new Runnable()
    {
        @Override
        public void run()
        {
            _imageProcessDialog.dismiss();
        }
    };

    /**
     * Created once in onCreate, shown in onResume while image work is pending, and dismissed
     * either by the work-done listener or in onPause.
     */
    private ProgressDialog _imageProcessDialog;

    /**
     * When true, onResume asks for the permission or the settings resolution directly instead of
     * first showing the explanatory dialog.
     */
    private boolean _enteredFromGeoTrackingNotification;
    private boolean _enterFromNotificationConsumed; // certain dialogs can be displayed more than once - if user touched the notification more than once

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Not cancelable, so the back key cannot close it; only the listener or onPause dismisses
        // it.
        _imageProcessDialog = new ProgressDialog(this);
        _imageProcessDialog.setIndeterminate(true);
        _imageProcessDialog.setMessage("Finishing up precessing taken photos");
        _imageProcessDialog.setCancelable(false);

        Intent intent = getIntent();

        // A null intent or null extras leaves the notification flag false.
        if(intent != null)
        {
            Bundle extras = intent.getExtras();

            if(extras != null)
            {
                if(extras.containsKey(EXTRA_ENTERED_FROM_GEO_TRACKING_NOTIFICATION))
                    _enteredFromGeoTrackingNotification = true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 9 is the request code used by both permission requests in this class.
        if(requestCode == 9)
        {
            // An empty permissions array means the request was interrupted, so nothing is done.
            if(permissions.length > 0)
            {
                // Only the first result is read because each request here asks for
                // ACCESS_FINE_LOCATION alone.
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    DeviceLocationService.onPermissionGrant();

                    // High accuracy with a 300000 ms (five minute) interval; onResume builds the
                    // same request, so both checks test the settings against the same requirement.
                    final LocationRequest locationRequest = new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(300000L);

                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

                    SettingsClient locationSettingsClient = LocationServices.getSettingsClient(this);

                    // Passing the activity scopes the listener to it, so the callback is dropped
                    // when the activity stops.
                    locationSettingsClient.checkLocationSettings(builder.build()).addOnCompleteListener(this, new OnCompleteListener<LocationSettingsResponse>()
                    {
                        @Override
                        public void onComplete(Task<LocationSettingsResponse> task)
                        {
                            try
                            {
                                // getResult rethrows a failed check as ApiException; returning
                                // normally means the settings already satisfy the request.
                                task.getResult(ApiException.class);

                                DeviceLocationService.onPermissionGrant();
                            }
                            catch(ApiException e)
                            {
                                // Only RESOLUTION_REQUIRED gets a response; any other status code
                                // is left alone.
                                switch(e.getStatusCode())
                                {
                                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                                        // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                                        try
                                        {
                                            DeviceLocationService.updateNotification(true); // make sure we are sending notification

                                            // Cast to a resolvable exception.
                                            ResolvableApiException resolvable = (ResolvableApiException) e;

                                            // Opens the system dialog for turning on location; the
                                            // user's answer comes back through onActivityResult
                                            // with REQUEST_SETTINGS_LOCATION.
                                            resolvable.startResolutionForResult(ImageProcessorListeningAndGeoTrackingSettingsScreen.this, REQUEST_SETTINGS_LOCATION);
                                        }
                                        catch (Exception ex) { }
                                        break;
                                }
                            }
                        }
                    });
                }
                // if permission was denied, and shouldShowRequestPermissionRationale() returns false,
                // user previously selected "don't ask again"
                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    // The system prompt can no longer be shown here, so the user is offered the
                    // app details screen to grant the permission by hand.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(Html.fromHtml("Please enable <b>Location</b> permission in <b>Permissions</b> section of the app settings for GeoTracking to work"));

                    builder.setPositiveButton("settings", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // show App Settings screen
                            Intent i = new Intent();
                            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // NEW_TASK is needed because the activity is started from the
                            // application context, not from this activity.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setData(Uri.fromParts("package", getPackageName(), null));

                            CoreApplication.get().startActivity(i);
                        }
                    }).setNeutralButton("cancel", null).show();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the settings resolution started by this class is handled here.
        if(requestCode == REQUEST_SETTINGS_LOCATION)
        {
            // The notification is refreshed only when the user accepted the change and the
            // permission is still granted; a cancelled resolution leaves it unchanged.
            if(resultCode == RESULT_OK && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                DeviceLocationService.updateNotification();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // check if last photo has finished processing
        CameraImageProcessService service = CoreApplication.get().requestService(CameraImageProcessService.class);

        // While work is pending the dialog blocks the screen until the service runs the listener;
        // with no work nothing is shown.
        if(service.hasWork())
        {
            _imageProcessDialog.show();
            service.addOnWorkDoneListener(_imageProcessDoneListener);
        }

        // The location checks run only while tracking is active, so screens without tracking never
        // prompt.
        if(DeviceLocationService.isTracking())
        {
            LocationRequest locationRequest = new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(300000L);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            SettingsClient locationSettingsClient = LocationServices.getSettingsClient(this);

            locationSettingsClient.checkLocationSettings(builder.build()).addOnCompleteListener(this, new OnCompleteListener<LocationSettingsResponse>()
            {
                @Override
                public void onComplete(Task<LocationSettingsResponse> task)
                {
                    // Stays null unless the check failed with RESOLUTION_REQUIRED, the only case
                    // where a dialog can turn the setting on.
                    ResolvableApiException resolvable = null;
                    boolean locationSettingOn = false;

                    try
                    {
                        task.getResult(ApiException.class);

                        locationSettingOn = true;
                    }
                    catch(ApiException exception)
                    {
                        switch(exception.getStatusCode())
                        {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                                // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                                try
                                {
                                    // Cast to a resolvable exception.
                                    resolvable = (ResolvableApiException) exception;
                                }
                                catch(Exception ex) { }
                                break;
                        }
                    }

                    // && binds tighter than ||, so the notification part needs the screen to have
                    // come from the notification and that entry not yet acted on; either that or
                    // the service asking is enough to prompt.
                    if(DeviceLocationService.shouldAskForPermission() || !_enterFromNotificationConsumed && _enteredFromGeoTrackingNotification)
                    {
                        // do not ask again on resume after user canceled initial prompt
                        DeviceLocationService.setPermissionAsked();

                        // The permission is dealt with before the location setting; the setting is
                        // looked at only once the permission is already granted.
                        if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        {
                            // Coming from the notification, the system permission prompt is shown
                            // at once; otherwise the explanatory dialog comes first and asks only
                            // on Allow.
                            if(_enteredFromGeoTrackingNotification)
                            {
                                _enterFromNotificationConsumed = true;

                                ActivityCompat.requestPermissions(ImageProcessorListeningAndGeoTrackingSettingsScreen.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 9);
                            }
                            else
                                showGeoTrackingPermissionDialog(GEO_TRACKING_PERMISSION_DIALOG_STEP_APP_PERMISSION);
                        }
                        else if(!locationSettingOn)
                        {
                            // Reached with the permission granted but the location settings not
                            // satisfied.
                            DeviceLocationService.onPermissionGrant();

                            // Without a resolvable exception no prompt is shown, since no dialog
                            // could change the setting.
                            if(resolvable != null && _enteredFromGeoTrackingNotification)
                            {
                                _enterFromNotificationConsumed = true;

                                try
                                {
                                    resolvable.startResolutionForResult(ImageProcessorListeningAndGeoTrackingSettingsScreen.this, REQUEST_SETTINGS_LOCATION);
                                }
                                catch(Exception ex) { }
                            }
                            else if(resolvable != null)
                                showGeoTrackingPermissionDialog(GEO_TRACKING_PERMISSION_DIALOG_STEP_LOCATION_SETTING, resolvable);
                        }
                    }

                    // Runs on every completion, prompted or not, passing true when the location
                    // settings are not satisfied.
                    DeviceLocationService.updateNotification(!locationSettingOn);
                }
            });
        }
    }

    @Override
    public void onPause()
    {
        // Removing the listener stops the service from dismissing the dialog of a paused screen;
        // onResume adds it again if work remains.
        CoreApplication.get().requestService(CameraImageProcessService.class).removeWorkDoneListener(_imageProcessDoneListener);

        // Safe to close here because onResume shows it again if the work is still pending.
        _imageProcessDialog.dismiss();

        super.onPause();
    }

    /**
     * Overload for the permission step, which needs no resolvable exception.
     */
    private void showGeoTrackingPermissionDialog(int firstStep)
    {
        showGeoTrackingPermissionDialog(firstStep, null);
    }

    /**
     * For the permission step the positive button requests ACCESS_FINE_LOCATION with code 9; any
     * other step starts the settings resolution, so resolvable must be non-null for that step.
     */
    private void showGeoTrackingPermissionDialog(int firstStep, final ResolvableApiException resolvable)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Location Permission");

        String message = "";
        String positiveButtonText = "";

        if(firstStep == GEO_TRACKING_PERMISSION_DIALOG_STEP_APP_PERMISSION)
        {
            message = "GeoTracking feature is configured for this device, but the permission to use device location is disabled.\n\nAllow ServiceBridge to use device location?";
            positiveButtonText = "Allow";
        }
        else
        {
            message = "GeoTracking feature is configured for this device, but device location tracking setting is disabled.\n\nEnable device loation tracking setting?";
            positiveButtonText = "Enable";
        }

        builder.setMessage(message);
        builder.setNeutralButton("Cancel", null);

        // Copied into a final local so the anonymous click listener can read it.
        final int f_firstStep = firstStep;

        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(f_firstStep == GEO_TRACKING_PERMISSION_DIALOG_STEP_APP_PERMISSION)
                    ActivityCompat.requestPermissions(ImageProcessorListeningAndGeoTrackingSettingsScreen.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 9);
                else
                {
                    try
                    {
                        // The result returns through onActivityResult; an exception while starting
                        // it is ignored and the dialog simply closes.
                        resolvable.startResolutionForResult(ImageProcessorListeningAndGeoTrackingSettingsScreen.this, REQUEST_SETTINGS_LOCATION);
                    }
                    catch(Exception ex) { }
                }
            }
        });

        builder.show();
    }
}
