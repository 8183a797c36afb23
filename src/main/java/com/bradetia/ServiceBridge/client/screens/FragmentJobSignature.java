/*
 * Shows a job's signature image and the customer name, and runs signature capture, save and delete
 * through a JobSignaturePresenter that calls back into this view. The sign button asks the
 * presenter for a new signature, onShowSignatureDrawingScreen starts JobDrawSignatureView for a
 * result, and onActivityResult turns that result code into presenter.onSetSignature or a message.
 * Saving moves the picture file "jbSigTmp.jpg" to its new name and deleting removes a file, each
 * inside a runnable handed to postHBRunnable that then posts a runnable through postMainRunnable
 * to dismiss the progress dialog and report to the presenter. The paused flag, set in onPause and
 * cleared in onResume, makes setJobData and setSignatureData drop updates while the fragment is
 * paused.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.Photo;
import com.bradetia.IServiceBridge.iview.IJobSignatureView;
import com.bradetia.IServiceBridge.presenter.JobSignaturePresenter;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;

import java.io.File;

public class FragmentJobSignature extends FragmentJob implements IJobSignatureView {

    /**
     * Result codes that onActivityResult compares against for request CAPTURE_SIGNATURE; apart
     * from Activity.RESULT_OK, each shows a toast, or for RES_NOT_AVAILABLE the
     * no-external-storage notice.
     */
    public static final int RES_ERR = 969;
    public static final int RES_EXECPTION = 976;
    public static final int RES_MEMORY = 977;
    public static final int RES_NOT_AVAILABLE = 979;
    public static final int CAPTURE_SIGNATURE = 999;

    ImageView signatureImage;
    JobSignaturePresenter presenter;
    ProgressDialog progressDialog;
    TextView tv_signatureName;
    /**
     * Carry the outcome of the background delete or move into the runnable posted back through
     * postMainRunnable; each is reset to false before its file operation runs.
     */
    boolean deleted = false, saved = false;
    /**
     * Set in onPause and cleared in onResume; setJobData and setSignatureData return at once while
     * it is true.
     */
    volatile boolean paused = false;
    Button btSign;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One non-cancelable spinner, built once, is shown while a file is saved or deleted and
        // dismissed by afterSave or afterDelete.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.str_wait_processing));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        // The presenter exists from onCreate on, before onCreateView wires the sign button to it.
        initializePresenter();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflates through the inherited theInflater and theContainer fields, not the parameters,
        // after the super call; a null view closes the fragment and returns no view.
        thisFragmentView = theInflater.inflate(R.layout.job_signature, theContainer, false);
        if (null == thisFragmentView) {
            closeSelf();
            return null;
        }
        initAndSetUI();
        return thisFragmentView;
    }

    /**
     * Looks views up in thisFragmentView, so it must run after inflation; the name label starts
     * hidden until setSignatureName gets a non-empty name.
     */
    public void initAndSetUI() {
        btSign = (Button) findViewById(R.id.bt_job_signature_sign);

        btSign.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                presenter.onTakeNewSignature();
            }
        });

        signatureImage = (ImageView) findViewById(R.id.ll_image);
        tv_signatureName = (TextView) findViewById(R.id.tv_signatureName);
        tv_signatureName.setVisibility(View.GONE);
        super.initAndSetUI();
        resetUI();
    }

    @Override
    public void resetUI() {
        super.resetUI();
    }

    public void initializePresenter() {
        presenter = new JobSignaturePresenter(this, AppGlobal.getInstance().GC);
        super.setPresenter(presenter);
    }

    /**
     * Synchronized with onPause and setSignatureData. Job data is ignored unless the lifecycle is
     * at least STARTED and the fragment is not paused; a null job closes the fragment, otherwise
     * the job is stored and the presenter is asked for the signature.
     */
    public synchronized void setJobData(Job job) {
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
        if (paused) return;

        if (job == null) {
            closeSelf();
            return;
        }
        super.setJobData(job);
        presenter.onGetSignature();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the CAPTURE_SIGNATURE request is handled; results for any other request code are
        // ignored.
        if (requestCode == CAPTURE_SIGNATURE) {
            if (resultCode == Activity.RESULT_OK) {
                SysLog.print("JobSignatureView => onActivityResult RESULT_OK");
                // A null presenter at this point is rebuilt through initializePresenterAndGetJob
                // before onSetSignature is called on it.
                if (presenter == null) {
                    SysLog.print("FragmentJobSignature=> presenter is null. Initialize onActivityResult.", false, true);
                    initializePresenterAndGetJob();
                }
                presenter.onSetSignature();
            }
            if (resultCode == RES_ERR) {
                SysLog.print("JobSignatureView => onActivityResult RES_ERR");
                // A toast needs the activity; when the fragment is detached the result is only
                // logged.
                if (null == getActivity()) return;
                Toast.makeText(getActivity(), getString(R.string.str_not_saved), Toast.LENGTH_LONG).show();
            }
            if (resultCode == RES_MEMORY) {
                SysLog.print("JobSignatureView => onActivityResult RES_MEMORY");
                if (null == getActivity()) return;
                Toast.makeText(getActivity(), "Could not complete operation. Not enough free memory!", Toast.LENGTH_LONG).show();
            }
            if (resultCode == RES_EXECPTION) {
                SysLog.print("JobSignatureView => onActivityResult RES_EXECPTION");
                if (null == getActivity()) return;
                Toast.makeText(getActivity(), "Sorry. Could not complete operation!", Toast.LENGTH_LONG).show();
            }
            if (resultCode == RES_NOT_AVAILABLE) {
                SysLog.print("JobSignatureView => onActivityResult RES_NOT_AVAILABLE");
                // Unlike the other error codes, this branch has no activity check here.
                showNoExternalStorage();
            }
        }
    }

    @Override
    public void confirmDeleteSignature() {
        if (null == getActivity()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.str_confirm_delete_signature)).setCancelable(false)
                .setPositiveButton(getString(R.string.dlg_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        presenter.onConfirmedDeleteSignature();
                    }
                })
                .setNegativeButton(getString(R.string.dlg_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onShowSignatureDrawingScreen() {
        // A delete can end after the user has left the screen; a detached fragment starts nothing.
        if (null == getActivity()) return;
        if (GC.TM()) {
            AppGlobal.getInstance().GC.TM_POPUP_OPENED_4L = true;
            AppGlobal.getInstance().GC.TM_POPUP_OPENED_4D = true;
        }
        // Built with the application context; startActivityForResult on the fragment sends the
        // result back to this fragment's onActivityResult under CAPTURE_SIGNATURE.
        Intent i = new Intent(CoreApplication.get(), JobDrawSignatureView.class);
        startActivityForResult(i, CAPTURE_SIGNATURE);
    }

    /**
     * Shows the spinner, deletes the named file inside the runnable given to postHBRunnable, then
     * posts afterDelete through postMainRunnable with the result.
     */
    public void onSignatureDeleted(final String name) {
        if (progressDialog != null) progressDialog.show();
        AppGlobal.getInstance().postHBRunnable(new Runnable() {
            public void run() {

                deleted = false;
                if (AppGlobal.getInstance().deleteFile(name))
                    deleted = true;

                AppGlobal.getInstance().GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        afterDelete(deleted);
                    }
                });

            }
        });
    }

    private void afterDelete(boolean deleted) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // The first argument true marks a delete; afterSave passes false for a save.
        presenter.onSignatureFileComplete(true, deleted);
    }

    /**
     * Same flow as onSignatureDeleted, but the file work moves the picture file "jbSigTmp.jpg" to
     * newName; saved is true only when moveFile reports success.
     */
    public void onSignatureSaved(final String newName) {
        if (progressDialog != null) progressDialog.show();
        AppGlobal.getInstance().postHBRunnable(new Runnable() {
            public void run() {

                saved = false;
                if (AppGlobal.getInstance().moveFile(
                        AppGlobal.getInstance().getPictureFile("jbSigTmp.jpg"),
                        AppGlobal.getInstance().getPictureFile(newName)))
                    saved = true;

                AppGlobal.getInstance().GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        afterSave(saved);
                    }
                });
            }
        });

    }

    /**
     * Dismisses the spinner only if it is showing, shows a saved or not-saved toast, then reports
     * the save outcome to the presenter.
     */
    private void afterSave(boolean saved) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // The application's strings: the user may have left the screen, detaching this fragment.
        if (saved)
            super.showToast(CoreApplication.get().getString(R.string.str_saved));
        else
            super.showToast(CoreApplication.get().getString(R.string.str_not_saved));

        presenter.onSignatureFileComplete(false, saved);
    }

    @Override
    public void setJobEditable(boolean jobEditable) {
        super.setJobEditable(jobEditable);
        // Reads the jobEditable field after the super call has run, not the parameter.
        btSign.setEnabled(this.jobEditable);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        // Clearing _currentPath as well as the bitmap makes the next setSignatureData after resume
        // decode the file again instead of skipping it as already shown.
        signatureImage.setImageBitmap(null);
        _currentPath = "";
        paused = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Absolute path of the bitmap now shown, or "" when none; setSignatureData uses it to skip
     * decoding the same file twice.
     */
    private String _currentPath = "";

    /**
     * A null signature, or a name whose picture file is null or missing, clears the image and
     * path. Example: if the file resolves to /pics/sig.jpg and _currentPath already equals
     * /pics/sig.jpg, nothing is decoded; a different path is decoded and shown. An
     * IllegalStateException is logged and not rethrown.
     */
    public synchronized void setSignatureData(Photo signature) {
        if (paused) return;
        try {

            if (null == signature) {
                signatureImage.setImageBitmap(null);
                _currentPath = "";
                return;
            }

            File imagePath = AppGlobal.getInstance().getPictureFile(signature.getName());
            // True only when imagePath is non-null and the file exists.
            if (!(null == imagePath || !imagePath.exists())) {
                String newPath = imagePath.getAbsolutePath();
                // Only decode again when the displayed file changes
                if (!newPath.equals(_currentPath)) {
                    _currentPath = newPath;
                    Bitmap bitmap = BitmapFactory.decodeFile(newPath);
                    Log.v("asd", this + " set");
                    signatureImage.setImageBitmap(bitmap);
                }
            } else {
                signatureImage.setImageBitmap(null);
                _currentPath = "";
            }
        } catch (java.lang.IllegalStateException e) {
            SysLog.print("FragmentJobSignature.setSignatureData IllegalStateException: " + e.getMessage());
        }
    }

    public void setSignatureName(String name) {
        // An empty name, as StringUtilis.strIsEmpty judges it, blanks and hides the label;
        // anything else is shown.
        if (StringUtilis.strIsEmpty(name)) {
            tv_signatureName.setText("");
            tv_signatureName.setVisibility(View.GONE);
        } else {
            tv_signatureName.setText(name);
            tv_signatureName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Yes calls presenter.onCustomerNameYes; No only dismisses, with no presenter call.
     */
    public void askCustomerName() {
        if (null == getActivity()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.str_confirm_signature_name)).setCancelable(false)
                .setPositiveButton(getString(R.string.dlg_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        presenter.onCustomerNameYes();
                    }
                })
                .setNegativeButton(getString(R.string.dlg_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks for the customer name in a text field. Cancel reports "" to the presenter; Submit with
     * an empty field opens this prompt again, so the user loops until a name is entered or Cancel
     * is chosen.
     */
    public void provideCustomerName() {
        if (null == getActivity()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        builder.setTitle("").setMessage(getString(R.string.str_signature_name)).setView(input)
                .setPositiveButton(getString(R.string.str_submit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String customerName = input.getText().toString();
                        if (StringUtilis.strIsEmpty(customerName)) {
                            provideCustomerName();
                            return;
                        }
                        presenter.onCustomerNameProvided(customerName);
                    }
                })
                .setNegativeButton(getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        presenter.onCustomerNameProvided("");
                    }
                });

        final AlertDialog alert = builder.create();
        input.setFocusable(true);
        // Replaces the input type set earlier, adding the person-name variation to word
        // capitalization.
        input.setInputType(
                InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                        InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        // The keyboard is forced visible while the field has focus and hidden when it loses focus;
        // the listener uses the dialog created above.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    alert.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                else
                    alert.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });
        alert.show();
    }

    /**
     * Shows the given agreement text; I Agree calls presenter.onAgreementOk, I Disagree only
     * dismisses.
     */
    public void showAgreement(String agreement) {
        SysLog.print("DIALOG: showAgreement.");
        if (null == getActivity()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(agreement).setTitle("Terms Of Service").setCancelable(false)
                .setPositiveButton("I Agree", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        presenter.onAgreementOk();
                    }
                })
                .setNegativeButton("I Disagree", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Yes continues the capture through presenter.onNoProdServReminderContinue; No only dismisses.
     */
    public void showNoProdServReminder() {
        SysLog.print("DIALOG: showNoProdServReminder.");
        if (null == getActivity()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("There are no products/services added! Capture signature anyway?")
                .setTitle("Attention").setCancelable(false)
                .setPositiveButton(getText(R.string.dlg_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        presenter.onNoProdServReminderContinue();
                    }
                })
                .setNegativeButton(getText(R.string.dlg_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
