/*
 * Activity shown when the device is not active; it shows sections picked by the stored activation
 * check status and lets the user start a trial, register a demo account by email, or send the
 * device ID by email. onCreate hides every section, then shows a subset: status 110 shows the
 * trial option, 150 the demo email form, and any other value the not-active notice when online or
 * the offline notice otherwise. Both registration actions show a progress dialog and send a
 * web-service request on the controller's web-service thread. On success they start a silent
 * login; on failure they return to the main thread to hide progress and show a toast.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSResult;
import com.bradetia.IServiceBridge.data.object.SystemWSParam;
import com.bradetia.IServiceBridge.presenter.LoginPresenter;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.fragment.StateFragment;

public class InActiveView extends Activity
{
    Button bt_start_demo;
    Button bt_submit_demo_email;
    Button bt_device_id;
    LinearLayout ll_email_demo_section;
    LinearLayout ll_not_active_section;
    LinearLayout ll_start_demo_section;
    LinearLayout ll_device_id_section;
    LinearLayout ll_offline;
    EditText et_email_demo;
    /**
     * Shared by both progress variants; hideProgress dismisses whichever one was shown last.
     */
    ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppGlobal.getInstance().setContextNotNull(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.inactive);

        final GlobalController GC = AppGlobal.getInstance().GC;

        // Every section starts hidden so that only those picked by the status switch below become
        // visible.
        ll_device_id_section = (LinearLayout) findViewById(R.id.ll_device_id_section);
        ll_device_id_section.setVisibility(View.GONE);

        ll_start_demo_section = (LinearLayout) findViewById(R.id.ll_start_demo_section);
        ll_start_demo_section.setVisibility(View.GONE);

        ll_email_demo_section = (LinearLayout) findViewById(R.id.ll_email_demo_section);
        ll_email_demo_section.setVisibility(View.GONE);

        ll_not_active_section = (LinearLayout) findViewById(R.id.ll_not_active_section);
        ll_not_active_section.setVisibility(View.GONE);
        ll_offline = (LinearLayout) findViewById(R.id.ll_offline);
        ll_offline.setVisibility(View.GONE);

        bt_start_demo = (Button) findViewById(R.id.bt_start_demo);
        bt_start_demo.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                RequesTrial(GC);
            }
        });

        bt_submit_demo_email = (Button) findViewById(R.id.bt_submit_demo_email);
        bt_submit_demo_email.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                SubmitDemoEmail(GC);
            }
        });

        et_email_demo = (EditText) findViewById(R.id.et_demo_email);


        bt_device_id = (Button) findViewById(R.id.bt_device_id);
        bt_device_id.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                sendUDIDByEmail();
            }
        });

        TextView tv_device_id = (TextView) findViewById(R.id.tv_innactive_device_id);
        tv_device_id.setText(GC.getDevice().getDeviceID(GC));

        // The trailing space is display only; sendUDIDByEmail trims the button text, so the
        // emailed ID has no trailing space.
        bt_device_id.setText(GC.getDevice().getDeviceID(GC) + " ");

        // An unset status reads as 0, which falls into the default branch.
        int status = GC.getPrfInteger("DEVICE_ACTIVE_CHECK_STATUS", 0);
        switch (status)
        {
            case 110:
                ll_device_id_section.setVisibility(View.VISIBLE);
                ll_start_demo_section.setVisibility(View.VISIBLE);
                break;
            case 150:
                ll_device_id_section.setVisibility(View.VISIBLE);
                ll_email_demo_section.setVisibility(View.VISIBLE);
                break;
            default:
                // Both the network check and the controller's online flag must be true for the
                // not-active notice; if either is false the offline notice is shown.
                if (AppGlobal.getInstance().isNetworkAvailable() && GC.isOnline())
                {
                    ll_device_id_section.setVisibility(View.VISIBLE);
                    ll_not_active_section.setVisibility(View.VISIBLE);
                }
                else
                {
                    ll_offline.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    private void SubmitDemoEmail(final GlobalController GC)
    {
        // An invalid address gets a toast and no request is sent.
        if (StringHelper.isEmailAddress(et_email_demo.getText().toString(), StateFragment.Backend.CEO))
        {
            showDemoEmailProgress();
            // Built on the calling thread, so the API URL and device ID are read before the work
            // is posted.
            final SystemWSParam param = new SystemWSParam(GC.getSBAPIURL(), GC.getDevice().getDeviceID(GC));
            GC.getAppController().postWSRunnable(new Runnable()
            {
                public void run()
                {
                    boolean result = false;
                    try
                    {

                        // The email text is read from the field again when the task runs on the
                        // web-service thread.
                        WSResult res = GC.getWSP().sendAPIRequest(param.getRequestParamsRegisterDemoAccount(et_email_demo.getText().toString()), GC);
                        // A null result, an unsuccessful result or any exception all count as
                        // failure.
                        if (res != null && res.isSuccess())
                            result = true;
                    }
                    catch (Exception e)
                    {

                    }
                    if (result)
                    {
                        // On success the progress dialog is not hidden and no toast is shown here;
                        // the flow goes on with the silent login.
                        new LoginPresenter(GC).sendSilentLogin();
                    }
                    else
                        GC.getAppController().postMainRunnable(new Runnable()
                        {
                            public void run()
                            {
                                // Posted to the main thread because the dialog, the button and
                                // toasts must be touched there.
                                hideProgress();
                                Toast.makeText(InActiveView.this, "Could not start ServiceBridge demo account.", Toast.LENGTH_SHORT).show();
                            }
                        });

                }
            });
        }
        else
            Toast.makeText(this, "Please provide valid email address.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Same flow as SubmitDemoEmail, but it requests a trial with no user input to check.
     */
    private void RequesTrial(final GlobalController GC)
    {
        showTrialProgress();
        final SystemWSParam param = new SystemWSParam(GC.getSBAPIURL(), GC.getDevice().getDeviceID(GC));
        GC.getAppController().postWSRunnable(new Runnable()
        {
            public void run()
            {
                boolean result = false;
                try
                {
                    // Runs on the web-service thread; the device ID inside param identifies the
                    // device to the API.
                    WSResult res = GC.getWSP().sendAPIRequest(param.getRequestParamsTrial(), GC);
                    if (res != null && res.isSuccess())
                        result = true;
                }
                catch (Exception e)
                {

                }
                if (result)
                {
                    new LoginPresenter(GC).sendSilentLogin();
                }
                else
                    GC.getAppController().postMainRunnable(new Runnable()
                    {
                        public void run()
                        {
                            hideProgress();
                            Toast.makeText(InActiveView.this, "Could not start ServiceBridge demo account.", Toast.LENGTH_SHORT).show();
                        }
                    });

            }
        });
    }

    public void showTrialProgress()
    {
        try
        {
            // Indeterminate dialog with an empty title; the start button stays disabled until
            // hideProgress runs.
            dialog = ProgressDialog.show(this, "", "Registering...", true);
            bt_start_demo.setEnabled(false);
        }
        catch (Exception e)
        {

        }
    }

    public void showDemoEmailProgress()
    {
        try
        {
            dialog = ProgressDialog.show(this, "", "Sending...", true);
            bt_start_demo.setEnabled(false);
        }
        catch (Exception e)
        {

        }
    }

    public void hideProgress()
    {
        try
        {
            // If no dialog was ever shown, dialog is null, the exception is caught, and the button
            // state stays as it was.
            dialog.dismiss();
            bt_start_demo.setEnabled(true);
        }
        catch (Exception e)
        {

        }
    }

    private void sendUDIDByEmail()
    {
        // Shown through a chooser, so the user picks any app that accepts plain-text ACTION_SEND.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Device ID for ServiceBridge app");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "My device ID is " + bt_device_id.getText().toString().trim());

        startActivity(Intent.createChooser(emailIntent, "Send Device ID"));
    }

}
