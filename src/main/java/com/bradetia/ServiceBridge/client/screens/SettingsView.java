/*
 * Shows and edits the app's settings: the service API URL, picture size limits and JPEG
 * compression levels, all read from and written to preferences through the shared
 * GlobalController. onCreate builds the layout through initAndSetUI, whose resetUI call blanks the
 * fields, and then refills each field from stored preferences. Values reach storage only through
 * saveSettings, which runs from the Save menu item or the back-key prompt; a changed URL also
 * wakes the background service. Purge, close and licence buttons and a debug-mode toggle typed
 * into the URL field complete the screen.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

public class SettingsView extends AppCompatActivity implements IAView {
    /**
     * Shared controller from the AppGlobal singleton; every preference read and write on this
     * screen goes through it.
     */
    GlobalController GC = AppGlobal.getInstance().GC;

    //Views
    TextView tv_device_id;
    TextView tv_versions;
    EditText et_ws_url;
    EditText et_large_max;
    EditText et_thumb_max;
    Spinner sp_jpeg_sign;
    Spinner sp_jpeg_pic;

    CheckBox chk_job_pics_grdview;
    RelativeLayout ll_job_pics_grdview;

    Button bt_purge;
    Button bt_close;

    // Progress dialog

    ProgressDialog pd;

    ScrollView _mainView;

    //Menu
    private static final int MENU_SAVE = Menu.FIRST;
    /**
     * Menu item ids; onOptionsItemSelected matches Save and Close against these.
     */
    private static final int MENU_CLOSE = Menu.FIRST + 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hands this activity to AppGlobal as its context before the rest of setup runs.
        AppGlobal.getInstance().setContextNotNull(this);
        // Initialize Progress Dialog properties
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage("Processing...");
        pd.setIndeterminate(true);
        // A non-cancelable spinner shown during purgeDatabase; it stays up until the posted purge
        // runnable dismisses it.
        pd.setCancelable(false);

        // Must run before the lines below, because it inflates the layout and binds every view
        // field they use; its resetUI call blanks the text fields, which the following lines then
        // refill.
        initAndSetUI();

        tv_device_id.setText(GC.getDevice().getDeviceID(GC));

        // Density bucket as reported by CFUtils.GetScreenDensity
        String screenDen = "??";
        // Codes 1 to 5 map to labels; any other value leaves "??".
        switch (CFUtils.GetScreenDensity(getWindowManager())) {
            case 1:
                screenDen = "Low";
                break;

            case 2:
                screenDen = "Med";
                break;

            case 3:
                screenDen = "High";
                break;

            case 4:
                screenDen = "xHigh";
                break;

            case 5:
                screenDen = "xxHigh";
                break;
        }

        // Only the app version is read at runtime; the build and DB numbers are fixed text.
        tv_versions.setText("Version: " + GC.getAppController().getAppVersion() + "\nBuild: 1.0.8\nDB: 5.80 Den: " + screenDen);

        et_ws_url.setText(GC.getSBAPIURL());
        // The listener is attached after the stored URL is set, so loading that value does not
        // trigger the shortcut or debug checks.
        et_ws_url.addTextChangedListener(new TextWatcher() {
            // Runs after each edit. If the field holds one of the three shortcut codes, the code
            // is replaced by its preset URL; that setText re-enters this method, the new text
            // matches no code, and the chain stops.
            @Override
            public void afterTextChanged(Editable s) {
                // Shortcut codes expand to preset API URLs
                if (et_ws_url.getText().toString().equals("...1"))
                    et_ws_url.setText("https://www.api-host.example/sapi/");
                if (et_ws_url.getText().toString().equals("...2"))
                    et_ws_url.setText("http://staging-host.example/sapi/");
                if (et_ws_url.getText().toString().equals("...3"))
                    et_ws_url.setText("http://203.0.113.10/");

                //Debug mode toggle
                if (et_ws_url.getText().toString().startsWith("dbgmode -s")) {
                    DebugVars.i().DEBUG = !DebugVars.i().DEBUG;
                    et_ws_url.setText(et_ws_url.getText().toString().replace("dbgmode -s", ""));


                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsView.this);
                    // Reports the new state; the dialog is not cancelable, so only its button
                    // closes it.
                    builder.setMessage("Debug mode: " + (DebugVars.i().DEBUG ? "ON" : "OFF"))
                            .setCancelable(false)
                            .setPositiveButton("Cool :)",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                        }
                                    });
                    final AlertDialog alert = builder.create();
                    alert.show();

                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        //Get JPEG sizes
        et_large_max.setText(String.valueOf(GC.getPrfInteger("PICTURE_LARGE_MAX",600)));
        // The 600 and 200 defaults also appear in saveSettings and onKeyDown; changing them in one
        // place only makes those fallbacks and comparisons disagree.
        et_thumb_max.setText(String.valueOf(GC.getPrfInteger("PICTURE_THUMB_MAX",200)));


        int pic_jpeg_comp = GC.getPrfInteger("PICTURE_JPEG_COMPRESSION",80);
        int sign_jpeg_comp = GC.getPrfInteger("SIGNATURE_JPEG_COMPRESSION",70);

        try {
            // Derives the spinner index from the percentage in steps of ten: 80 gives 80/10-1 = 7.
            // This assumes entry i of the jpeg_compression array holds (i+1)*10.
            sp_jpeg_pic.setSelection((pic_jpeg_comp / 10) - 1);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // If setSelection throws, index 9 is selected instead.
            sp_jpeg_pic.setSelection(9);
        }

        try {
            sp_jpeg_sign.setSelection((sign_jpeg_comp / 10) - 1);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            sp_jpeg_sign.setSelection(9);
        }

        // The grid-view option row is hidden; its checkbox below is still set from the stored
        // flag.
        ll_job_pics_grdview.setVisibility(View.GONE);

        chk_job_pics_grdview.setChecked(GC.getPrfBoolean("JOB_PICS_GRIDVIEW_ON",false));


        // Button part
        bt_purge.setOnClickListener(new View.OnClickListener() {
            // Asks for confirmation first; only Yes calls purgeDatabase.
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsView.this);
                builder.setMessage("All recent data will be removed and refreshed.\nPlease note this will not delete the contents of the ServiceBridge app.")
                        .setTitle("Purge database?")
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.dlg_yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        purgeDatabase();
                                    }
                                })
                        .setNegativeButton(getString(R.string.dlg_no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                        return;
                                    }
                                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Close leaves without saving and, unlike the back key, does not check for unsaved edits.
        bt_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                return;
            }
        });

        // Opens the Google Play Services open-source licence list.
        findViewById(R.id.bt_license).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettingsView.this, OssLicensesMenuActivity.class));
            }
        });

        TextView tv_priviligies = (TextView) findViewById(R.id.tv_privilegies);

        // With DEBUG_SP on, shows the stored permission flags as text; otherwise the row is
        // hidden.
        if (DebugVars.i().DEBUG_SP)
            tv_priviligies.setText("Price: " + GC.getPrfBoolean("CAN_CHANGE_PS_PRICE",false) + " | JL rem.: " + GC.getPrfBoolean("CAN_DELETE_PS",false) + " | TimeLog: " + GC.getPrfBoolean("TIME_LOGGING_ENABLED",false) + " | SendRec: " + GC.getPrfBoolean("SENDING_RECIEPT_ENABLED",false));
        else
            tv_priviligies.setVisibility(View.GONE);

        // Release builds hide the URL and picture rows, but the fields stay filled, so
        // saveSettings writes their loaded values back unchanged.
        if (DebugVars.i().RELEASE) {
            ((LinearLayout) findViewById(R.id.ll_api_url)).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.ll_photos_comp)).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.ll_signature_comp)).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.ll_large_size)).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.ll_small_size)).setVisibility(View.GONE);
        }
    }

    /**
     * Fills a spinner from a string-array resource using the platform's simple item layouts.
     * saveSettings and onKeyDown parse the selected item's text as an integer, so the arrays used
     * here must hold numbers.
     */
    public static void populateSpinnerWithArray(
            Spinner spinner, /* The Spinner to populate */
            int arrayId)     /* The resource id of the string array */ {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                spinner.getContext(),
                android.R.layout.simple_spinner_item,
                spinner.getContext().getResources().getStringArray(arrayId));

        adapter.
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Clears the grid-view flag on every pause, whether or not anything was saved.
        GC.putPrfBoolean("JOB_PICS_GRIDVIEW_ON", false);

    }

    /**
     * Writes every field to storage and then closes the screen. The URL field is compared with the
     * stored URL before the stored one is overwritten, because that comparison decides whether the
     * background service is woken with "urlchanged".
     */
    private void saveSettings() {
        boolean logout = false;
        if (!StringUtilis.strEqual(GC.getSBAPIURL(), et_ws_url.getText().toString()))
            logout = true;

        GC.setSBAPIURL(et_ws_url.getText().toString());

        //Save JPEG sizes
        GC.putPrfInteger("PICTURE_LARGE_MAX",readSize(et_large_max, "PICTURE_LARGE_MAX", 600));
        GC.putPrfInteger("PICTURE_THUMB_MAX",readSize(et_thumb_max, "PICTURE_THUMB_MAX", 200));


        // The selected spinner text is itself the stored percentage, so an entry "80" is saved as
        // 80.
        int jpeg_pic_comp = Integer.valueOf(sp_jpeg_pic.getSelectedItem().toString());
        GC.putPrfInteger("PICTURE_JPEG_COMPRESSION",jpeg_pic_comp);

        int jpeg_sign_comp = Integer.valueOf(sp_jpeg_sign.getSelectedItem().toString());
        GC.putPrfInteger("SIGNATURE_JPEG_COMPRESSION", jpeg_sign_comp);

        // Both branches clear the grid-view flag; only a changed URL also wakes the service.
        if (logout) {
            GC.putPrfBoolean("JOB_PICS_GRIDVIEW_ON", false);
            // Wake the background service so it picks up the new API url
            GC.getAppController().wakeUpBgService("urlchanged");
        } else {
            GC.putPrfBoolean("JOB_PICS_GRIDVIEW_ON", false);

        }

        // saveSettings ends with finish, so saving always closes the screen.
        finish();
        return;
    }

    /**
     * Reads a size field; an empty or unparsable field keeps the stored value.
     */
    private int readSize(EditText et, String key, int def) {
        // An empty or non-numeric field throws NumberFormatException and returns the stored value,
        // or def if none is stored. Zero and negative numbers parse and are returned as they are.
        try {
            return Integer.valueOf(et.getText().toString());
        } catch (NumberFormatException ex) {
            return GC.getPrfInteger(key, def);
        }
    }

    @Override
    public void initAndSetUI() {
        // Binds every view field; this must run before any of them is used, and the resetUI call
        // at the end blanks the text fields.
        setContentView(R.layout.settings);

        tv_device_id = ((TextView) findViewById(R.id.tv_device_id));
        tv_versions = ((TextView) findViewById(R.id.tv_versions));
        et_ws_url = (EditText) findViewById(R.id.et_ws_url);
        et_large_max = (EditText) findViewById(R.id.et_large_max);
        et_thumb_max = (EditText) findViewById(R.id.et_thum_max);
        chk_job_pics_grdview = (CheckBox) findViewById(R.id.chk_job_pics_grdview);
        ll_job_pics_grdview = (RelativeLayout) findViewById(R.id.ll_job_pics_gridview);

        sp_jpeg_pic = (Spinner) findViewById(R.id.sp_jpeg_pic);
        // Both compression spinners use the same jpeg_compression array, so the same index
        // arithmetic in onCreate applies to each.
        populateSpinnerWithArray(sp_jpeg_pic, R.array.jpeg_compression);

        sp_jpeg_sign = (Spinner) findViewById(R.id.sp_jpeg_sign);
        populateSpinnerWithArray(sp_jpeg_sign, R.array.jpeg_compression);

        bt_purge = (Button) findViewById(R.id.bt_purge);
        bt_close = (Button) findViewById(R.id.bt_close_settings);
        _mainView = (ScrollView) findViewById(R.id.scrollView1);

        resetUI();
    }

    /**
     * Shows the progress dialog, then hands the purge to the controller through postDBRunnable;
     * the dialog is dismissed inside the runnable once purgeDatabaseNow returns.
     */
    private void purgeDatabase() {
        if (pd != null)
            pd.show();

        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                GC.purgeDatabaseNow();
                if (pd != null)
                    pd.dismiss();
            }
        });

    }

    @Override
    public void resetUI() {
        // Blanks the text fields only; the spinners and the checkbox keep their state.
        tv_device_id.setText("");
        et_ws_url.setText("");
        et_large_max.setText("");
        et_thumb_max.setText("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Save is ordered first and Close second, with shortcut keys '0'/'s' and '1'/'c'.
        menu.add(0, MENU_SAVE, 1, R.string.str_save).setShortcut('0', 's');
        menu.add(0, MENU_CLOSE, 2, R.string.str_close).setShortcut('1',
                'c');
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Save writes the settings and closes through saveSettings; Close finishes without saving;
        // any other id returns false.
        switch (item.getItemId()) {
            case MENU_SAVE:
                saveSettings();
                return true;

            case MENU_CLOSE:
                this.finish();
                return true;
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On back, the fields are compared with storage in order, and checking stops at the
            // first difference. Sizes go through readSize, so an empty size field counts as
            // unchanged. If anything differs, a prompt offers to save or discard, and super is not
            // called, so the default back handling does not run.
            boolean has_changes = false;

            if (!StringUtilis.strEqual(GC.getSBAPIURL(), et_ws_url.getText().toString()))
                has_changes = true;
            if (!has_changes)
                if (GC.getPrfInteger("PICTURE_LARGE_MAX",600) != readSize(et_large_max, "PICTURE_LARGE_MAX", 600))
                    has_changes = true;
            if (!has_changes)
                if (GC.getPrfInteger("PICTURE_THUMB_MAX",200) != readSize(et_thumb_max, "PICTURE_THUMB_MAX", 200))
                    has_changes = true;
            if (!has_changes)
                if (GC.getPrfInteger("PICTURE_JPEG_COMPRESSION",80) != Integer.valueOf(sp_jpeg_pic.getSelectedItem().toString()))
                    has_changes = true;

            if (!has_changes)
                if (GC.getPrfInteger("SIGNATURE_JPEG_COMPRESSION",70) != Integer.valueOf(sp_jpeg_sign.getSelectedItem().toString()))
                    has_changes = true;

            // Yes saves and closes; No closes without saving; the dialog cannot be cancelled.
            if (has_changes) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Do you want to save changes?").setCancelable(false).setPositiveButton(getString(R.string.dlg_yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        saveSettings();
                    }
                }).setNegativeButton(getString(R.string.dlg_no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        finish();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
                return false;
            } else
                return super.onKeyDown(keyCode, event);
        }

        // Keys other than back get the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
