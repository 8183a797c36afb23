/*
 * Shows a job's photos in four categories, or a single Drawing category when IsRegularPics is
 * false, and lets the user capture, import, annotate and delete them. The presenter supplies photo
 * lists through setPhotosData, and refreshList turns them into ViewListItem rows shared by a
 * thumbnail ListView and a full-size ViewPager; gClick switches between the two using lastGPos as
 * the common position. A single camera shot, drawing or pre-19 gallery pick goes through
 * proceedPicture, and a multi-select import goes through importImages. Both shrink, rotate and
 * timestamp the bitmap, write it as JPEG to the temp file jbPicTmp.jpg and then have it moved
 * under a name from the presenter. Thumbnails and pages load bitmaps through loadImageSource,
 * which downloads missing files and uses an ImageURLHolder tag to drop results for views rebound
 * meanwhile. onPause tears down both adapters and onResume rebuilds them, with _isDestroyed
 * marking when refreshes and dialogs must be skipped.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.Photo;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.iview.IJobPicsView;
import com.bradetia.IServiceBridge.presenter.JobPicsPresenter;
import com.bradetia.IServiceBridge.presenter.JobPresenter;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.camera.CameraActivity;
import com.bradetia.ServiceBridge.camera.CameraFragment;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.ServiceBridge.estimatestatusschema.EstimateStatusSchemaHelper;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.ui.dialog.EditTextDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class FragmentJobPicsBase extends FragmentJob implements IJobPicsView, IAView {
    /**
     * Longest-edge limits for stored pictures: resizeBitmap scales any bitmap whose longer side
     * exceeds EDGE_SIZE_MAX down so that side becomes EDGE_SIZE_TARGET, and getScale picks the
     * decode subsampling against EDGE_SIZE_TARGET. A 1250-pixel edge is left as it is; a
     * 2000-pixel edge becomes 1200.
     */
    public static final int EDGE_SIZE_MAX = 1300;
    public static final int EDGE_SIZE_TARGET = 1200;

    //ToggleButtons
    ToggleButton tb_before, tb_after, tb_private, tb_recomm;
    /**
     * Parent of both toggle rows; resetUI shows it only in thumbnail mode.
     */
    LinearLayout ll_toggles;
    /**
     * Bar holding the delete and back buttons, visible only in pager mode.
     */
    LinearLayout ll_bottoms;
    /**
     * The two toggle rows are hidden together when IsRegularPics is false, because drawings have a
     * single category.
     */
    LinearLayout ll_toggles_top;
    LinearLayout ll_toggles_bot;
    // Main buttons
    Button btTake, btDelete, btBack;
    //ListView
    ListView list;
    /**
     * List adapter over thelistData. onResume recreates it and onPause sets it to null, so it is
     * null while paused.
     */
    ViewListAdapter adapter;
    //ProgressBar
    ProgressBar pb_loading;
    /**
     * Receives each photo action from the click handlers: loading a category, saving, deleting and
     * commenting. initializePresenter leaves it untouched.
     */
    JobPicsPresenter presenter;
    /**
     * When false the screen works on drawings: the take button reads "Draw", the toggles are
     * hidden, the Drawing type is forced, and capture opens JobDrawSignatureView instead of the
     * source dialog.
     */
    protected boolean IsRegularPics = true;
    /**
     * Request codes for startActivityForResult. TAKE_PICTURE covers camera, drawing and pre-19
     * gallery picks, which go through proceedPicture. IMPORT_IMAGE covers multi-select gallery
     * results, which go through importImages.
     */
    private static int TAKE_PICTURE = 11111;
    private static int IMPORT_IMAGE = 11112;
    /**
     * pd spins during single-picture processing, saving and deleting, while _importProgress shows
     * per-image text during importImages. onCreate makes both non-cancelable.
     */
    ProgressDialog pd, _importProgress;
    /**
     * True whenever the fragment is not between onResume and onPause, including before the first
     * resume. While it is set, refreshList returns early and afterSave skips its dialog and toast.
     * Volatile so that posted runnables read the latest value.
     */
    private volatile boolean _isDestroyed = true;
    /**
     * Category currently listed. savePicsType copies it just before a take or delete, so the
     * presenter stores or removes photos in the category on screen.
     */
    int showPicsType = EnumSB.UploadPictureType.BeforePicture;
    int savePicsType = 1;
    /**
     * Index of the photo last opened or selected, shared by the thumbnail list and the pager when
     * switching modes.
     */
    int lastGPos = 0;
    /**
     * True shows the thumbnail list, false the full-size pager.
     */
    boolean myModeThumb = true;

    private ViewPager _jobPicturePager = null;
    private JobPicturePagerAdapter _jobPicturePagerAdapter = null;
    /**
     * Default used only when the "fromGallery" preference is absent; setFromGallery writes the
     * preference and never this field.
     */
    private boolean fromGallery = false;
    /**
     * File path of an image picked on the TAKE_PICTURE path. onActivityResult resolves it and
     * proceedPicture reads it instead of the temp file.
     */
    private String selectedGalleryUri = "";

    /**
     * Job whose photos are shown. Only setJobData sets it; the help-guide step updates, resetUI,
     * the camera launch and the import upload read it.
     */
    private Job myJob;
    /**
     * Bitmap being processed by proceedPicture. It is recycled and set back to null once written,
     * so it holds a value only during processing.
     */
    Bitmap large = null;
    /**
     * Outcome flags set by the background delete and save runnables and read by the runnables they
     * post through postMainRunnable.
     */
    boolean deleted = false;
    boolean saved = false;

    /**
     * Builds the adapters and both progress dialogs once per fragment instance; onResume builds
     * fresh adapters again after onPause discards them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _jobPicturePagerAdapter = new JobPicturePagerAdapter();
        adapter = new ViewListAdapter(getActivity());
        pd = new ProgressDialog(getActivity());

        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(getString(R.string.str_wait_processing));
        pd.setIndeterminate(true);
        pd.setCancelable(false);

        _importProgress = new ProgressDialog(getActivity());
        _importProgress.setIndeterminate(true);
        _importProgress.setCancelable(false);
    }

    /**
     * If inflating the layout yields null, the fragment closes itself and returns no view.
     * Otherwise the UI is wired and Before is preselected without loading any photos; loading
     * happens in setJobData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        thisFragmentView = theInflater.inflate(R.layout.job_pics, theContainer, false);
        if (thisFragmentView == null) {
            closeSelf();
            return null;
        }

        initAndSetUI();
        toggleButtons(EnumSB.UploadPictureType.BeforePicture);

        return thisFragmentView;
    }

    /**
     * In pager mode, back returns to the thumbnail list at the current position and consumes the
     * key; in list mode the key is left to the caller. The back button calls this with a null
     * event, which is never read.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !myModeThumb) {
            gClick(lastGPos);
            return true;
        }
        return false;
    }

    /**
     * Looks up the views and installs every listener. It runs from onCreateView and again from
     * onResume, where it also attaches the fresh adapters, so every step must be repeatable.
     */
    @Override
    public void initAndSetUI() {
        tb_before = (ToggleButton) findViewById(R.id.tb_job_pics_before);
        tb_after = (ToggleButton) findViewById(R.id.tb_job_pics_after);
        tb_private = (ToggleButton) findViewById(R.id.tb_job_pics_private);
        tb_recomm = (ToggleButton) findViewById(R.id.tb_job_pics_recommendations);

        btTake = (Button) findViewById(R.id.bt_job_pics_take);
        if (!IsRegularPics) {
            btTake.setText("Draw");
        }
        btDelete = (Button) findViewById(R.id.bt_job_pics_delete);
        btBack = (Button) findViewById(R.id.bt_job_pics_back);

        btTake.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current category goes to the presenter before capture, so the new picture
                // lands in the category on screen.
                savePicsType = showPicsType;
                presenter.setSavePhotos(savePicsType);
                // Help-guide progression: taking a Before photo at step 40 moves the job to step
                // 50, and taking a non-Before photo at step 50 moves it to 60. Both checks read
                // the step from myJob, while the new step is written through the DB helper.
                if (GC.HelpGuideEnabled() && IsRegularPics) {
                    if (myJob.getLastHelpGuideStep() == 40 && showPicsType == EnumSB.UploadPictureType.BeforePicture) {
                        GC.getDBHelper().updateJobLastHelpGuideStep(myJob.getJobID(), 50);
                    }
                    if (myJob.getLastHelpGuideStep() == 50 && showPicsType != EnumSB.UploadPictureType.BeforePicture) {
                        GC.getDBHelper().updateJobLastHelpGuideStep(myJob.getJobID(), 60);
                    }
                }
                TakePhoto();
            }
        });

        btDelete.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion acts on the page shown in the pager, the only mode where the bottom bar
                // with this button is visible. The presenter receives the photo's file name.
                if (_jobPicturePager.getCurrentItem() < 0) return;
                ViewListItem dMark = thelistData.elementAt(_jobPicturePager.getCurrentItem());
                savePicsType = showPicsType;
                presenter.setSavePhotos(savePicsType);
                presenter.onWantsDeletePhoto(dMark.large);
            }
        });

        btBack.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        });

        // Each toggle sets the category and then asks the presenter for that category's photos.
        // The rows are rebuilt once setPhotosData is called with the result.
        tb_before.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleButtons(EnumSB.UploadPictureType.BeforePicture);
                presenter.onGetPhotos(showPicsType);
            }
        });

        tb_after.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleButtons(EnumSB.UploadPictureType.AfterPicture);
                presenter.onGetPhotos(showPicsType);
            }
        });

        tb_private.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleButtons(EnumSB.UploadPictureType.Private);
                presenter.onGetPhotos(showPicsType);
            }
        });

        tb_recomm.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleButtons(EnumSB.UploadPictureType.Recommendations);
                presenter.onGetPhotos(showPicsType);
            }
        });

        _jobPicturePager = (ViewPager) findViewById(R.id.pager_job_pictures);
        _jobPicturePager.setAdapter(_jobPicturePagerAdapter);
        // Tracks the page so that back returns to the same thumbnail. Delete is enabled only for
        // pages built from local photos, because isDeletable is set as the inverse of isOnline.
        _jobPicturePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                lastGPos = position;
                ViewListItem dMark = (ViewListItem) _jobPicturePagerAdapter.getItem(position);
                if (dMark.isDeletable) {
                    btDelete.setEnabled(true);
                } else {
                    btDelete.setEnabled(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        list = (ListView) findViewById(R.id.lv_job_pics);

        list.setAdapter(adapter);
        // Tapping a thumbnail opens the pager at that row's pos, which refreshList sets equal to
        // the row's index.
        list.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ViewListItem dMark = thelistData.elementAt(position);
                gClick(dMark.pos);
            }
        });

        ll_toggles = (LinearLayout) findViewById(R.id.ll_job_pics_toggles);
        ll_bottoms = (LinearLayout) findViewById(R.id.ll_job_pics_buttons);
        ll_toggles_top = (LinearLayout) findViewById(R.id.ll_job_pics_toggles_top);
        ll_toggles_bot = (LinearLayout) findViewById(R.id.ll_job_pics_toggles_bot);

        // Single progress bar handed to every pager page by instantiateItem; it stays hidden until
        // a page starts loading.
        pb_loading = (ProgressBar) findViewById(R.id.pb_job_pics_loading);
        pb_loading.setVisibility(View.GONE);

        // Called last so the inherited setup runs after these views exist.
        super.initAndSetUI();
    }

    /**
     * Switches between list and pager at position p and redraws both adapters. Back from the pager
     * passes lastGPos, so the list returns to the photo just viewed. super.setJobData is then
     * applied again with the current job.
     */
    private void gClick(int p) {
        myModeThumb = !myModeThumb;
        lastGPos = p;
        resetUI();
        _jobPicturePagerAdapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
        super.setJobData(myJob);
    }

    /**
     * Applies the mode to visibility. The toggles and the top job bar show only in list mode, and
     * the bar also hides when GC.TM() is true. The delete and back bar shows only in pager mode.
     */
    @Override
    public void resetUI() {
        if (!IsRegularPics) {
            ll_toggles_top.setVisibility(View.GONE);
            ll_toggles_bot.setVisibility(View.GONE);
            showPicsType = EnumSB.UploadPictureType.Drawing;
            savePicsType = EnumSB.UploadPictureType.Drawing;
        } else {
            ll_toggles_top.setVisibility(View.VISIBLE);
            ll_toggles_bot.setVisibility(View.VISIBLE);
        }

        setTitleBarJobLabel(tv_num, myJob, GC);

        ll_toggles.setVisibility(myModeThumb ? View.VISIBLE : View.GONE);
        l_job_list_top.setVisibility(myModeThumb && !GC.TM() ? View.VISIBLE : View.GONE);
        ll_bottoms.setVisibility(myModeThumb ? View.GONE : View.VISIBLE);

        _jobPicturePager.setVisibility(!myModeThumb ? View.VISIBLE : View.GONE);
        list.setVisibility(myModeThumb ? View.VISIBLE : View.GONE);
        // In list mode the list scrolls only when lastGPos is outside the visible range, so an
        // item already on screen does not jump.
        if (myModeThumb) {
            if (this.list.getFirstVisiblePosition() > lastGPos || this.list.getLastVisiblePosition() <= lastGPos) {
                this.list.setSelection(lastGPos);
            }
        } else {
            // In pager mode an out-of-range position falls back to the first page, for example 5
            // after the rows shrank to 3. The pager then moves there without animation.
            if (lastGPos > _jobPicturePagerAdapter.getCount() - 1) lastGPos = 0;
            final int gPosF = lastGPos;
            _jobPicturePager.setCurrentItem(gPosF, false);
            ViewListItem dMark = (ViewListItem) _jobPicturePagerAdapter.getItem(lastGPos);
            if (dMark.isDeletable) {
                btDelete.setEnabled(true);
            } else {
                btDelete.setEnabled(false);
            }
        }
    }

    /**
     * Ignored until the fragment is at least STARTED, and a null job closes the screen. Otherwise
     * it stores the job, shows help-guide prompts, applies estimate editability and requests
     * photos for the current category.
     */
    @Override
    public void setJobData(Job _myJob) {
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }

        if (_myJob == null) {
            closeSelf();
            return;
        }

        this.myJob = _myJob;
        super.setJobData(this.myJob);

        // The prompt depends on the job's help-guide step. Step 40 selects Before, step 50 selects
        // After, and step 60 moves the step to 70 only when the dialog button is pressed.
        // FirstTimeAfterResume is cleared, so no further prompt appears until that flag is set
        // again.
        if (GC.HelpGuideEnabled() && IsRegularPics && GC.isSelectedJobIdFirstFormToday()) {
            if (FirstTimeAfterResume) {
                FirstTimeAfterResume = false;

                if (_myJob.getLastHelpGuideStep() == 40) {
                    showPicsType = EnumSB.UploadPictureType.BeforePicture;
                    toggleButtons(showPicsType);
                    BaseScreen.showHelpGuideMessage(getActivity(), "Capture \"Before\" photos and then start the job.", null);
                } else if (_myJob.getLastHelpGuideStep() == 50) {
                    showPicsType = EnumSB.UploadPictureType.AfterPicture;
                    toggleButtons(showPicsType);
                    BaseScreen.showHelpGuideMessage(getActivity(), "Capture \"After\" photos if you are done with the job.", null);
                } else if (_myJob.getLastHelpGuideStep() == 60) {
                    BaseScreen.showHelpGuideMessage(getActivity(), "Click on the \"Details\" tab when all \"After\" photos are captured.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GC.getDBHelper().updateJobLastHelpGuideStep(myJob.getJobID(), 70);
                        }
                    });
                }
            }
        }

        // Editability is taken from EstimateStatusSchemaHelper only for a saved, unsubmitted
        // estimate with a positive ID, when GC.IsBackendSB360() and
        // JobPresenter.FromNewJobCame(GC) are both true. Every other job keeps the editability
        // applied by super.
        if (_myJob.isEstimate() && _myJob.getJobID() > 0 && GC.IsBackendSB360() && JobPresenter.FromNewJobCame(GC) && !_myJob.notSavedYet && !_myJob.isSubmited()) {
            setJobEditable(EstimateStatusSchemaHelper.isEstimatePicturesAndSketchesEditable(_myJob));
        }

        // Photos are requested for whichever category is current, which the help-guide branch
        // above may just have changed.
        this.presenter.onGetPhotos(showPicsType);
    }

    /**
     * Launches the system camera to write into the shared temp file jbPicTmp.jpg, which
     * proceedPicture later moves into the picture directory. Any exception while getting the URI
     * is treated like missing storage.
     */
    private void takePhoto() {
        Uri fileUri = null;
        try {
            fileUri = AppGlobal.getInstance().getSharedFileUri("jbPicTmp.jpg");
        } catch (Exception e) {
        }

        // Without a URI the camera has nowhere to write, so it is not started.
        if (fileUri == null) {
            showNoExternalStorage();
            return;
        }

        // Clears the gallery flag so proceedPicture reads the camera output instead of a stale
        // gallery path.
        setFromGallery(false);
        selectedGalleryUri = "";

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Above API 19 the output goes through the shared content URI; on 19 and below a plain
        // file URI for the same shared file is passed.
        if (Build.VERSION.SDK_INT > 19) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(AppGlobal.getInstance().getSharedFile("jbPicTmp.jpg")));
        }
        // The picture stays in the shared file until the TAKE_PICTURE result arrives and
        // proceedPicture moves it.
        startActivityForResult(intent, TAKE_PICTURE);
    }

    /**
     * Passes the job and the save category to CameraActivity through static fields on
     * CameraFragment, so both must be set before the activity starts. No result is awaited here.
     */
    private void takeMultiplePhotos() {
        CameraFragment.JobId = myJob.getJobID();
        CameraFragment.ImageType = presenter.getSavePicType();
        Intent intent = new Intent(getActivity(), CameraActivity.class);
        this.startActivity(intent);
    }

    /**
     * Request code 4 comes from the single-shot camera option and 5 from the multiple-pictures
     * option, so a grant resumes the matching flow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length > 0 && (requestCode == 4 || requestCode == 5)) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 4) {
                    takePhoto();
                } else {
                    takeMultiplePhotos();
                }
            } else {
                // When the system would not show a rationale after a denial, the app settings page
                // is the only way to grant the permission. This dialog opens that page in a new
                // task through the application context.
                if (!FragmentJobPicsBase.this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(Html.fromHtml("Please enable <b>Camera</b> Permission in <b>Permissions</b> section of the app settings to capture photos"))
                            .setPositiveButton("settings", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent i = new Intent();
                                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                    CoreApplication.get().startActivity(i);
                                }
                            })
                            .setNeutralButton("cancel", null)
                            .show();
                }
            }
        }
    }

    /**
     * Entry point for the take button. In drawing mode it goes straight to JobDrawSignatureView.
     * Otherwise it offers a source dialog with the camera options when the device reports a
     * camera, and a gallery option unless the photo library is disabled.
     */
    private void TakePhoto() {
        if (!IsRegularPics) {
            setFromGallery(false);
            selectedGalleryUri = "";
            Intent intent = new Intent(CoreApplication.get(), JobDrawSignatureView.class);
            intent.putExtra("Drawing", true);
            startActivityForResult(intent, TAKE_PICTURE);
            return;
        }

        // If the package manager cannot be read, the camera is assumed to be present.
        boolean hasCamera = true;
        try {
            PackageManager pm = getActivity().getPackageManager();
            if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                SysLog.print("JobPics: device does not have FEATURE_CAMERA or FEATURE_CAMERA_FRONT!");
                hasCamera = false;
            }
        } catch (Exception ex) {
            SysLog.print("JobPics: could not get PackageManager: " + ex.getMessage());
        }


        SysLog.print("DIALOG: TakePhoto.");

        if (getActivity() == null) return;

        // options and actions are filled in the same order, so the index chosen in the dialog
        // selects its runnable; the two lists must change together. If neither camera nor gallery
        // is available, the dialog shows only Cancel.
        final List<Runnable> actions = new ArrayList();
        List<CharSequence> options = new ArrayList();
        if (hasCamera) {
            options.add(new SpannableString("Camera"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    SysLog.print("DIALOG: TakePhoto. Camera pressed.");
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        FragmentJobPicsBase.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, 4);
                    } else {
                        takePhoto();
                    }
                }
            });

            // The span offsets 6 to 9 are character positions inside newLabel and must be updated
            // if that label changes.
            SpannableStringBuilder sb = new SpannableStringBuilder();
            String newLabel = "CameraNEW (preview)";
            sb.append(newLabel);
            // style only the "NEW" marker
            sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sb_blue)), 6, 9, 0);
            sb.setSpan(new SuperscriptSpan(), 6, 9, 0);
            sb.setSpan(new RelativeSizeSpan(0.7f), 6, 9, 0);
            options.add(sb);
            actions.add(new Runnable() {
                @Override
                public void run() {
                    SysLog.print("DIALOG: TakePhoto. Camera Multiple Pictures.");
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        FragmentJobPicsBase.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, 5);
                    } else {
                        takeMultiplePhotos();
                    }
                }
            });
        }
        if (!GC.isPhotoLibraryDisabled()) {
            options.add(new SpannableString("Photo Gallery"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    SysLog.print("DIALOG: TakePhoto. Photo Gallery pressed.");
                    setFromGallery(true);
                    selectedGalleryUri = "";

                    // Before API 19 the picker returns one image under TAKE_PICTURE, handled by
                    // proceedPicture. From 19 on, multi-select results come back under
                    // IMPORT_IMAGE and go to importImages.
                    if (Build.VERSION.SDK_INT < 19) {
                        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        FragmentJobPicsBase.this.startActivityForResult(intent, TAKE_PICTURE);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intent.setType("image/*");
                        FragmentJobPicsBase.this.startActivityForResult(intent, IMPORT_IMAGE);
                    }
                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select Image Source");
        builder.setItems(options.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                actions.get(item).run();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * TAKE_PICTURE results are processed by proceedPicture inside a postHBRunnable task. Any
     * Throwable, including OutOfMemoryError, clears the processing flag, closes the dialog, shows
     * an error toast and refreshes the list. IMPORT_IMAGE results gather every returned URI and
     * import them.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        if (requestCode == TAKE_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                presenter.setImageProcessing(true);
                // A gallery pick's content URI is turned into a file path here, while the intent
                // is at hand; proceedPicture reads that path later.
                if (isFromGallery()) {
                    Uri selectedImage = imageReturnedIntent.getData();
                    selectedGalleryUri = getRealPathFromURI(selectedImage);
                }
                // The processing flag is set before posting, so refreshList stays idle while the
                // picture is being processed.
                AppGlobal.getInstance().postHBRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            proceedPicture();
                        } catch (Throwable e) {
                            presenter.setImageProcessing(false);
                            if (e instanceof OutOfMemoryError) {
                                SysLog.print("FragmentJobPics, proceedImage OutOfMemoryError", false, true);
                            }
                            AppGlobal.getInstance().GC.getAppController().postMainRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    if (pd != null) if (pd.isShowing()) pd.dismiss();
                                    showToast("Error occurred while processing photo. Please try again.");
                                    refreshList();
                                }
                            });
                        }
                    }
                });
            }
        } else if (requestCode == IMPORT_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                boolean hasData = imageReturnedIntent.getData() != null;
                // Multi-select results arrive as ClipData and take precedence; a single pick
                // arrives through getData. With neither, a toast is shown and an empty source is
                // imported, which processes nothing and only reloads the photos.
                boolean hasClipData = imageReturnedIntent.getClipData() != null && imageReturnedIntent.getClipData().getItemCount() > 0;
                List<Uri> imageUris = new ArrayList<>();
                if (hasClipData) {
                    for (int i = 0; i < imageReturnedIntent.getClipData().getItemCount(); i++) {
                        imageUris.add(imageReturnedIntent.getClipData().getItemAt(i).getUri());
                    }
                } else if (hasData) {
                    imageUris.add(imageReturnedIntent.getData());
                } else {
                    showToast("Something unexpected happened. Please try again.");
                }

                // Every collected URI goes to importImages, which shows its own progress dialog.
                importImages(new UriImageSource(imageUris));
            } else if (resultCode != Activity.RESULT_CANCELED) {
                // a cancelled selection is not an error, so only other result codes are reported
                showToast("Something unexpected happened. Please try again.");
            }
        }
    }

    /**
     * Imports all images provided by given {@param imageSource} by copying them to temp file,
     * handling some business logic that deals with quality and rotation, and then moving to the
     * final location.
     * <p>
     * The logic is somehow duplicated from {@link FragmentJobPicsBase#proceedPicture()}.
     */
    @SuppressLint("StaticFieldLeak")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void importImages(final ImageSource imageSource) {
        // The AsyncTask runs on the thread pool. Each image is copied to jbPicTmp.jpg, subsampled,
        // resized, rotated by EXIF, timestamped and compressed in place, then moved under a name
        // from the presenter and passed to uploadSavedPhoto. A failure on one image is printed and
        // the loop moves on to the next.
        _importProgress.setMessage("Preparing to import images...");
        _importProgress.show();

        new AsyncTask<Void, String, Void>() {

            // cached bitmap to utilize its allocated space
            private Bitmap _decodedBitmap;
            // The count is read once, so postProgress can choose between numbered and plain
            // messages.
            private int _imageCount;

            @Override
            protected void onPreExecute() {
                // set image processing flag which stops UI updates
                presenter.setImageProcessing(true);
            }

            @Override
            protected Void doInBackground(Void... params) {
                _imageCount = imageSource.getImageCount();
                // A null temp file ends the task at once; onPostExecute still runs and clears the
                // processing flag.
                File tempFile = AppGlobal.getInstance().getPictureFile("jbPicTmp.jpg");

                if (tempFile == null) return null;

                // Every image goes through the same temp file, so each must be moved out before
                // the next copy overwrites it.
                for (int i = 0; i < _imageCount; i++) {
                    postProgress(i + 1);

                    try {
                        imageSource.copyImageToFile(i, tempFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }

                    try {
                        int orientation = 0;
                        try {
                            ExifInterface ei = new ExifInterface(tempFile.getAbsolutePath());
                            // Integer.valueOf on a missing tag throws NumberFormatException, which
                            // is caught below, so an image without orientation data stays
                            // unrotated. Only the three rotate values map to degrees; flips and
                            // any other value stay at 0.
                            int result = Integer.valueOf(ei.getAttribute(ExifInterface.TAG_ORIENTATION));
                            if (result == ExifInterface.ORIENTATION_ROTATE_90) {
                                orientation = 90;
                            }
                            if (result == ExifInterface.ORIENTATION_ROTATE_180) {
                                orientation = 180;
                            }
                            if (result == ExifInterface.ORIENTATION_ROTATE_270) {
                                orientation = 270;
                            }
                        } catch (IOException | NumberFormatException e) {
                            e.printStackTrace();
                        }

                        // The first pass reads only the dimensions, which getScale turns into an
                        // inSampleSize; a 4000 by 3000 photo gives 2.
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inJustDecodeBounds = true;
                        FileInputStream stream1 = new FileInputStream(tempFile);
                        BitmapFactory.decodeStream(stream1, null, o);
                        stream1.close();

                        int scale = getScale(o.outWidth, o.outHeight);

                        BitmapFactory.Options o2 = new BitmapFactory.Options();
                        o2.inSampleSize = scale;
                        o2.inMutable = true;
                        // Reusing the previous image's bitmap saves one allocation per image. When
                        // the decoder rejects it with IllegalArgumentException, for instance
                        // because the new image does not fit, the stream is reopened and decoded
                        // without reuse.
                        if (_decodedBitmap != null) {
                            o2.inBitmap = _decodedBitmap;
                        }
                        FileInputStream stream2 = new FileInputStream(tempFile);

                        Bitmap decoded;
                        try {
                            decoded = BitmapFactory.decodeStream(stream2, null, o2);
                        } catch (IllegalArgumentException e) {
                            o2.inBitmap = null;
                            stream2.close();
                            stream2 = new FileInputStream(tempFile);
                            decoded = BitmapFactory.decodeStream(stream2, null, o2);
                        }

                        // The decoded bitmap becomes the reuse candidate for the next image, even
                        // when resizeBitmap returns a new copy.
                        _decodedBitmap = decoded;
                        stream2.close();

                        Bitmap resized = resizeBitmap(_decodedBitmap);

                        // JPEG quality comes from the PICTURE_JPEG_COMPRESSION preference with 80
                        // as the default, the same setting proceedPicture uses.
                        int quality = AppGlobal.getInstance().GC.getPrfInteger("PICTURE_JPEG_COMPRESSION", 80);
                        FileOutputStream stream4 = new FileOutputStream(tempFile);

                        // The timestamp is drawn after rotation, so it lands at the lower left of
                        // the upright picture. The result overwrites the temp file it was read
                        // from.
                        if (orientation == 0) {
                            timestampBitmap(resized);
                            resized.compress(Bitmap.CompressFormat.JPEG, quality, stream4);
                        } else {
                            Matrix matrix = new Matrix();
                            matrix.setRotate(orientation);
                            Bitmap resized2 = Bitmap.createBitmap(resized, 0, 0, resized.getWidth(), resized.getHeight(), matrix, false);
                            timestampBitmap(resized2);
                            resized2.compress(Bitmap.CompressFormat.JPEG, quality, stream4);
                        }
                        stream4.close();

                        // The name is requested only after the file is written. presenter.newPhoto
                        // is read right after onAddPhotoBlocking on this background thread, so
                        // these calls must stay in this order.
                        String newName = presenter.onAddPhotoBlocking(false);
                        AppGlobal.getInstance().moveFile(AppGlobal.getInstance().getPictureFile("jbPicTmp.jpg"), AppGlobal.getInstance().getPictureFile(newName));
                        GC.getDBHelper().uploadSavedPhoto(presenter.newPhoto, myJob, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            // progress is 1-based, so the first image reads "1 of n".
            private void postProgress(int progress) {
                if (_imageCount > 1) {
                    publishProgress("Importing image " + progress + " of " + _imageCount);
                } else {
                    // no need to display progress for single iteration
                    publishProgress("Importing image");
                }
            }

            @Override
            protected void onProgressUpdate(String... message) {
                _importProgress.setMessage(message[0]);
            }

            // Runs after every image has been handled. The processing flag is cleared before
            // onGetPhotos, so refreshList can rebuild the rows again.
            @Override
            protected void onPostExecute(Void ignored) {
                _importProgress.dismiss();

                // reset image processing flag
                presenter.setImageProcessing(false);

                // Reloads the current category so the imported photos appear.
                presenter.onGetPhotos(showPicsType);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Picks a BitmapFactory inSampleSize from the longer edge. While the edge is at least
     * EDGE_SIZE_TARGET it divides by 2, then divides that result by 3, and so on, and finally
     * steps back one. For 4000 this gives 2000 with 2, then 666 with 3, so 2 is returned. For 1200
     * it gives 600 with 2 and steps back to 1, and anything under 1200 gives 1.
     */
    public static int getScale(int wDec, int hDec) {
        int dim = Math.max(wDec, hDec);
        int mS = 1;
        while (dim >= EDGE_SIZE_TARGET) {
            mS++;
            dim = dim / mS;
        }
        if (mS > 1) {
            mS--;
        }
        return mS;
    }

    /**
     * Scales the bitmap so its longer edge becomes EDGE_SIZE_TARGET, but only when that edge
     * exceeds EDGE_SIZE_MAX. It keeps the aspect ratio with floored sizes, so 2000 by 1500 becomes
     * 1200 by 900. Smaller bitmaps are returned as the same object.
     */
    public static Bitmap resizeBitmap(Bitmap decoded) {
        // resize if exceeding max allowed dimension
        double actualSize = (double) Math.max(decoded.getWidth(), decoded.getHeight());
        if (actualSize > EDGE_SIZE_MAX) {
            double factor = EDGE_SIZE_TARGET / actualSize;
            decoded = Bitmap.createScaledBitmap(decoded, (int) Math.floor(factor * decoded.getWidth()), (int) Math.floor(factor * decoded.getHeight()), false);
        }

        return decoded;
    }

    /**
     * Draws the current date and time in short format at the lower-left corner, as black outline
     * text under a yellow fill. The bitmap must be mutable, since a Canvas cannot wrap an
     * immutable one. For 800 by 1000 pixels the text size is 25, the padding 16 and the stroke
     * 3.75.
     */
    public static void timestampBitmap(Bitmap b) {
        String dateString = CFUtils.fClientDate(Calendar.getInstance(), DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT));
        Canvas c = new Canvas(b);

        // the size of the text should be aspect-insensitive, so we use just the height to resize the text
        int textSize = (int) (b.getHeight() * 0.025);
        // the padding, however, must not overlap with either dimension
        int padding = (int) Math.ceil(Math.min(b.getHeight(), b.getWidth()) * 0.02);

        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        // stroke width is 15% of the font size
        strokePaint.setStrokeWidth(textSize * 0.15f);
        strokePaint.setTextSize(textSize);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setAntiAlias(true);
        c.drawText(dateString, padding, b.getHeight() - padding, strokePaint);

        // The fill is drawn after the stroke at the same size and position, so the yellow text
        // covers the inner half of the outline.
        Paint fillPaint = new Paint();
        fillPaint.setColor(Color.YELLOW);
        fillPaint.setTextSize(textSize);
        fillPaint.setAntiAlias(true);
        c.drawText(dateString, padding, b.getHeight() - padding, fillPaint);
    }

    /**
     * Obtains a path from given {@param contentUri} by querying the content resolver.
     */
    private String getRealPathFromURI(Uri contentUri) {
        // Without an activity there is no context to query with, and an empty path is returned.
        if (getActivity() == null) return "";

        // Reads the DATA column, which holds the file path of a media-store image, from the first
        // row. loadInBackground called directly runs the query on the caller's thread.
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(getActivity(), contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }

    /**
     * Handles one TAKE_PICTURE result. It moves the captured, drawn or picked image into place,
     * decodes and orients it, stamps it and writes it to jbPicTmp.jpg in the picture directory. It
     * then calls presenter.onAddPhoto through postMainRunnable. Failures are logged and rethrown
     * as a plain Throwable for the handler in onActivityResult.
     */
    private void proceedPicture() throws Throwable {
        AppGlobal.getInstance().GC.getAppController().postMainRunnable(new Runnable() {
            @Override
            public void run() {
                if (pd != null) pd.show();
            }
        });

        try {
            // Drawings arrive as jbSigTmp.jpg and camera shots in the shared location, and both
            // are moved to jbPicTmp.jpg in the picture directory. A failed move is only logged,
            // and decoding then uses whatever file is there.
            if (!IsRegularPics) {
                if (!AppGlobal.getInstance().moveFile(AppGlobal.getInstance().getPictureFile("jbSigTmp.jpg"), AppGlobal.getInstance().getPictureFile("jbPicTmp.jpg"))) {
                    SysLog.print("Failed to rename temp drawing to temp pic file name");
                }
            } else { // is Picture from Camera
                if (!AppGlobal.getInstance().moveFile(AppGlobal.getInstance().getSharedFile("jbPicTmp.jpg"), AppGlobal.getInstance().getPictureFile("jbPicTmp.jpg"))) {
                    SysLog.print("Failed to rename temp drawing to temp pic file name");
                }
            }

            File f = AppGlobal.getInstance().getPictureFile("jbPicTmp.jpg");

            // A gallery pick is read from its own path, and the stamped result is still written to
            // jbPicTmp.jpg.
            if (isFromGallery()) {
                f = new File(selectedGalleryUri);
            }

            // 1 is the EXIF value for normal orientation, so a missing or unreadable tag leads to
            // no rotation in rotate.
            int orientation = 1;

            try {
                ExifInterface ei = new ExifInterface(f.getAbsolutePath());
                String orientationString = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
                orientation = Integer.valueOf(orientationString);
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }

            // Photos are subsampled, resized and rotated; drawings are decoded at full size
            // without rotation.
            if (IsRegularPics) {
                large = decodeFile(f);
                large = rotate(orientation, large);
            } else {
                large = simpleDecodeFile(f);
            }
        } catch (Exception e) {
            SysLog.print("JobPicsViews 1:" + e.getMessage());
            e.printStackTrace();
            throw new Throwable();
        }

        int quality = AppGlobal.getInstance().GC.getPrfInteger("PICTURE_JPEG_COMPRESSION", 80);

        // If decoding failed, large is null: nothing is written, and the presenter is still
        // notified below.
        if (large != null) {
            try {
                FileOutputStream thumbnailStream = new FileOutputStream(AppGlobal.getInstance().getPictureFile("jbPicTmp.jpg"));
                // A Canvas needs a mutable bitmap, so an immutable decode is copied into a mutable
                // ARGB_8888 one and the original is recycled.
                if (!large.isMutable()) {
                    Bitmap mutableLarge = large.copy(Bitmap.Config.ARGB_8888, true);
                    large.recycle();
                    large = null;
                    large = mutableLarge;
                }
                timestampBitmap(large);
                boolean result = large.compress(Bitmap.CompressFormat.JPEG, quality, thumbnailStream);
                thumbnailStream.flush();
                thumbnailStream.close();
                if (!result) {
                    SysLog.print("JobPicsViews 4: thumbnail.compress returned false");
                }
            } catch (Exception ex) {
                SysLog.print("JobPicsViews 5: " + ex.getMessage());
                ex.printStackTrace();
                throw new Throwable();
            }
            // Recycled right after compress so its memory is freed before the next picture, and
            // large returns to null.
            large.recycle();
            large = null;
        }

        AppGlobal.getInstance().GC.getAppController().postMainRunnable(new Runnable() {
            @Override
            public void run() {

                if (pd != null) if (pd.isShowing()) pd.dismiss();

                // The dialog is closed and presenter.onAddPhoto runs in one posted runnable, after
                // the file is complete.
                presenter.onAddPhoto();
            }
        });
    }

    /**
     * Two-pass decode. The first pass reads the dimensions, the second subsamples by getScale into
     * a mutable bitmap, and resizeBitmap then caps the edge. Any exception yields null, including
     * a failed decode that reaches resizeBitmap.
     */
    private Bitmap decodeFile(File f) {
        Bitmap result = null;
        try {
            // decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream stream1 = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();

            int maxScale = getScale(o.outWidth, o.outHeight);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = maxScale;
            options.inMutable = true;

            FileInputStream stream2 = new FileInputStream(f);
            result = BitmapFactory.decodeStream(stream2, null, options);
            stream2.close();

            result = resizeBitmap(result);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Decodes drawings at full size in a single pass; any error gives null.
     */
    private Bitmap simpleDecodeFile(File f) {
        Bitmap result = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = false;
            FileInputStream stream2 = new FileInputStream(f);
            result = BitmapFactory.decodeStream(stream2, null, o);
            stream2.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Turns an EXIF orientation value into 90, 180 or 270 degrees and returns a rotated, filtered
     * copy, recycling the input. Any other value, including flips, returns the input unchanged. A
     * 1200 by 900 bitmap with ROTATE_90 becomes 900 by 1200.
     */
    private Bitmap rotate(int orientation, Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int rotation = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotation = 90;
        }
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotation = 180;
        }
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotation = 270;
        }
        if (rotation != 0) {
            Matrix mtx = new Matrix();
            mtx.postRotate(rotation);
            Bitmap rotatedBMP = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
            bitmap.recycle();
            bitmap = rotatedBMP;
        }
        return bitmap;
    }

    /**
     * Switching to a different category resets the saved scroll position, so the new list opens at
     * the top; choosing the same category again keeps it. Exactly one toggle is checked for the
     * four regular types, and none for Drawing.
     */
    private void toggleButtons(int v) {
        if (showPicsType != v) {
            _firstListVisibleItemOffset = 0;
            _firstListVisibleItemPosition = 0;
        }
        showPicsType = v;
        tb_before.setChecked(showPicsType == EnumSB.UploadPictureType.BeforePicture);
        tb_after.setChecked(showPicsType == EnumSB.UploadPictureType.AfterPicture);
        tb_private.setChecked(showPicsType == EnumSB.UploadPictureType.Private);
        tb_recomm.setChecked(showPicsType == EnumSB.UploadPictureType.Recommendations);
    }

    /**
     * Asks for confirmation; yes passes the photo name to onConfirmedDeletePhoto, and no only
     * cancels the dialog. Without an activity it returns silently.
     */
    @Override
    public void confirmPhotoDelete(final String name) {
        if (getActivity() == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.str_confirm_delete_picture));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.dlg_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        presenter.onConfirmedDeletePhoto(name);
                    }
                });
        builder.setNegativeButton(getString(R.string.dlg_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Shows the wait dialog and deletes the file inside a postHBRunnable task, then hands the
     * result to afterDelete through postMainRunnable.
     */
    @Override
    public void onPhotoDeleted(final String name) {

        if (pd != null) pd.show();

        AppGlobal.getInstance().postHBRunnable(new Runnable() {
            @Override
            public void run() {
                deleted = false;
                if (AppGlobal.getInstance().deleteFile(name)) {
                    deleted = true;
                }
                AppGlobal.getInstance().GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        afterDelete(deleted);
                    }
                });
            }
        });

    }

    /**
     * Reports the outcome and always tells the presenter, passing false as the first flag for a
     * delete; afterSave passes true.
     */
    private void afterDelete(boolean deleted) {
        if (pd != null) if (pd.isShowing()) pd.dismiss();
        if (deleted) {
            super.showToast(getString(R.string.str_deleted));
        } else {
            super.showToast(getString(R.string.str_not_deleted));
        }
        presenter.onPhotoFileComplete(false, deleted);
    }

    /**
     * Moves the same jbPicTmp.jpg that proceedPicture writes to newName in the picture directory,
     * inside a postHBRunnable task, then calls afterSave with the result.
     */
    @Override
    public void onPhotoSaved(final String newName) {

        if (pd != null) pd.show();

        AppGlobal.getInstance().postHBRunnable(new Runnable() {
            @Override
            public void run() {
                saved = false;
                if (AppGlobal.getInstance().moveFile(AppGlobal.getInstance().getPictureFile("jbPicTmp.jpg"), AppGlobal.getInstance().getPictureFile(newName))) {
                    saved = true;
                }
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
     * The dialog and toast are skipped once the fragment is paused, but the presenter is told
     * either way, so its save handling still completes.
     */
    private void afterSave(boolean saved) {
        if (!FragmentJobPicsBase.this._isDestroyed) {
            if (pd != null) if (pd.isShowing()) pd.dismiss();
            if (saved) {
                FragmentJobPicsBase.super.showToast(getString(R.string.str_saved));
            } else {
                FragmentJobPicsBase.super.showToast(getString(R.string.str_not_saved));
            }
        }
        presenter.onPhotoFileComplete(true, saved);
    }

    /**
     * Takes a shallow copy, so later changes to the caller's vector do not change theList; null
     * becomes an empty list. refreshList then decides whether anything visible changed.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setPhotosData(Vector photosList) {
        if (photosList == null) {
            theList = new Vector<>();
        } else {
            theList = (Vector<Photo>) photosList.clone();
        }
        refreshList();
    }

    @Override
    public void setCurrentToggle(int toggle) {
        toggleButtons(toggle);
    }

    /**
     * Take and delete follow jobEditable as set by super.
     */
    @Override
    public void setJobEditable(boolean editable) {
        super.setJobEditable(editable);
        btTake.setEnabled(jobEditable);
        btDelete.setEnabled(jobEditable);
    }


    /**
     * The flag lives in the "fromGallery" preference, written by setFromGallery; the field only
     * supplies the default.
     */
    private boolean isFromGallery() {
        return GC.getPrfBoolean("fromGallery", fromGallery);
    }

    private void setFromGallery(boolean val) {
        GC.putPrfBoolean("fromGallery", val);
    }

    /* List Adapter */

    class ViewListItem {
        /**
         * Row model built by refreshList from a Photo. large is the file name, url the remote
         * address and pos the index in theList, and isDeletable is true only for photos that are
         * not online.
         */
        String large;
        String url;
        boolean isOnline = false;
        boolean isDeletable = false;
        String notes = "";
        int pos = 0;
    }

    /**
     * thelistData holds the displayed rows and is also the vector given to the pager adapter by
     * setData, so clearing it empties both adapters. theList is the latest copy from
     * setPhotosData.
     */
    private Vector<ViewListItem> thelistData = new Vector<>();
    private Vector<Photo> theList = new Vector<>();

    /**
     * Scroll position captured by saveListPosition and restored at the end of refreshList;
     * toggleButtons zeroes both on a category change.
     */
    int _firstListVisibleItemPosition = 0;
    int _firstListVisibleItemOffset = 0;

    /**
     * Rebuilds the rows only when something visible changed, and returns early while paused or
     * while an image is being processed. It compares the sizes, then the file names and notes item
     * by item. With three photos on both sides and only the second note edited, it rebuilds; with
     * identical names and notes, it leaves the rows as they are.
     */
    public synchronized void refreshList() {
        if (_isDestroyed) return;
        if (presenter.isImageProcessing()) return;

        // An empty theList always rebuilds, so a category with no photos clears the previous rows.
        boolean shouldUpdate = theList.size() == 0 || thelistData.size() != theList.size();

        if (!shouldUpdate) {
            for (int i = 0; i < thelistData.size(); i++) {
                String existingImageUri = thelistData.get(i).large;
                String newImageUri = theList.get(i).getName();
                String existingNotes = thelistData.get(i).notes;
                String newNotes = theList.get(i).getNotes();

                if (!existingImageUri.equals(newImageUri) || !existingNotes.equals(newNotes)) {
                    shouldUpdate = true;
                    break;
                }
            }
        }

        if (!shouldUpdate) return;

        // New ViewListItem objects are created every time, which makes the pager adapter's
        // getItemPosition return POSITION_NONE for the old pages and rebuild them.
        thelistData.clear();
        for (int i = 0; i < theList.size(); i++) {
            Photo photo = theList.get(i);
            ViewListItem dMark = new ViewListItem();
            dMark.large = photo.getName();
            dMark.notes = photo.getNotes();
            dMark.pos = i;
            dMark.url = photo.getURL();
            dMark.isOnline = photo.isOnline();
            dMark.isDeletable = !photo.isOnline();

            thelistData.addElement(dMark);
        }

        _jobPicturePagerAdapter.setData(thelistData);

        _jobPicturePagerAdapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();

        // With no rows the pager has nothing to show, so the screen is forced back to list mode
        // before resetUI.
        if (thelistData.size() == 0) {
            myModeThumb = true;
        }

        resetUI();
        // Restores the scroll position saved before the rebuild, through runOnUiThread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                list.setSelectionFromTop(_firstListVisibleItemPosition, _firstListVisibleItemOffset);
            }
        });
    }

    /**
     * Records the first visible position and its pixel offset from the top, or 0 when the list has
     * no children, for refreshList to restore.
     */
    private void saveListPosition() {
        _firstListVisibleItemPosition = list.getFirstVisiblePosition();
        View v = list.getChildAt(0);
        _firstListVisibleItemOffset = (v == null) ? 0 : v.getTop();
    }

    /**
     * Sets _isDestroyed first so that refreshList calls return, saves the scroll position, then
     * detaches and drops both adapters. It is synchronized like refreshList, so the two never
     * interleave.
     */
    @Override
    public synchronized void onPause() {
        _isDestroyed = true;
        saveListPosition();
        thelistData.clear();

        _jobPicturePagerAdapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();

        // The adapters are detached from their views before the references are dropped, so neither
        // view keeps an adapter that will never be notified again.
        list.setAdapter(null);
        _jobPicturePager.setAdapter(null);
        _jobPicturePagerAdapter = null;
        adapter = null;

        super.onPause();
    }

    /**
     * Recreates both adapters and reruns initAndSetUI to attach them before super.onResume. Only
     * then is _isDestroyed cleared, so refreshes are accepted.
     */
    @Override
    public void onResume() {
        _jobPicturePagerAdapter = new JobPicturePagerAdapter();
        adapter = new ViewListAdapter(getActivity());

        initAndSetUI();
        super.onResume();
        _isDestroyed = false;
    }

    /**
     * Multiplies a size by the density code from CFUtils.GetScreenDensity: code 3 doubles it,
     * codes 4 and 5 triple it, and any other code or a failure leaves it unchanged. 50 with code 4
     * gives 150.
     */
    private int applyScreenDPI(int initialSize) {
        try {
            switch (CFUtils.GetScreenDensity(getActivity().getWindowManager())) {
                case 3:
                    initialSize *= 2;
                    break;
                case 4:
                    initialSize *= 3;
                    break;
                case 5:
                    initialSize *= 3;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return initialSize;
    }

    /**
     * Clears the view and shows its progress bar before the load starts, so a rebound view does
     * not keep showing the previous image while loading.
     */
    public void setImageSource(boolean isOnline, String imageUri, String imageUrl, ImageView view, View pb, boolean isThumbNail) {

        view.setImageBitmap(null);
        pb.setVisibility(View.VISIBLE);

        loadImageSource(isOnline, imageUri, imageUrl, view, pb, isThumbNail);
    }

    /**
     * Both adapters are refreshed so that rows and pages are rebuilt for the new configuration;
     * either may be null while paused.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (_jobPicturePagerAdapter != null) {
            _jobPicturePagerAdapter.notifyDataSetChanged();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads a bitmap for a thumbnail or pager page inside a postLoginRunnable task. It finds the
     * file locally, downloading it from imageUrl when absent, subsamples it to the target size and
     * sets it on the view through postMainRunnable. The view's ImageURLHolder tag is checked again
     * at each stage, so work for a view rebound to another photo is dropped. Every exception is
     * swallowed.
     */
    private void loadImageSource(boolean isOnline, String imageRealPath, String imageUrl, final ImageView view, final View pb, boolean isThumbNail) {
        final boolean isOnlineF = isOnline;
        final String imageRealPathF = imageRealPath;
        final String imageUrlF = imageUrl;
        final boolean isThumbNailF = isThumbNail;

        // These early returns fire only when the tag matches neither imageUrl nor the local path
        // and the photo is not online; online photos always go on to the final check.
        GC.getAppController().postLoginRunnable(new Runnable() {
            public void run() {
                try {
                    // GET IMAGE

                    if (
                            (!((ImageURLHolder) view.getTag()).getCurrentImageURL().equals(imageUrlF))
                                    && !isOnlineF
                                    && (
                                    !((ImageURLHolder) view.getTag()).getCurrentImageURL().equals(imageRealPathF)
                            )
                            ) return;

                    // The download goes to a uniquely named temp file in the online picture
                    // directory and is renamed into place only when complete, so a partial
                    // download is not left under the real name.
                    String zTemporaryName = "tmp_" + new Date().getTime();

                    File imageFile = null;
                    File parentDir = AppGlobal.getInstance().getOnlinePictureDirectory();
                    // Online photos are looked up by name in the online picture directory, and
                    // local photos by name in the picture directory. Either kind is downloaded
                    // when missing.
                    if (isOnlineF) {
                        imageFile = new File(parentDir, imageRealPathF);
                    } else {
                        imageFile = AppGlobal.getInstance().getPictureFile(imageRealPathF);
                    }

                    if (!imageFile.exists()) {
                        File imgTemp = new File(parentDir, zTemporaryName);

                        if (!imgTemp.exists()) {
                            BufferedOutputStream bos = null;
                            HttpURLConnection urlConnection = null;
                            try {
                                imgTemp.createNewFile();
                                bos = new BufferedOutputStream(new FileOutputStream(imgTemp));
                                byte data[] = new byte[8192];
                                int count;

                                SysLog.print("loadImageSource DOWNLOAD: " + imageUrlF);

                                URL url = new URL(imageUrlF);
                                urlConnection = (HttpURLConnection) url.openConnection();
                                urlConnection.setChunkedStreamingMode(0);
                                BufferedInputStream in = new BufferedInputStream(
                                        urlConnection.getInputStream());

                                while ((count = in.read(data)) != -1) {
                                    bos.write(data, 0, count);
                                }

                                in.close();
                                bos.close();

                                imgTemp.renameTo(imageFile);
                            } catch (Exception e) {
                                // On failure the partial temp file is deleted; the decode below
                                // then finds no file and yields no bitmap.
                                if (bos != null) {
                                    try {
                                        bos.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                                if (urlConnection != null) {
                                    urlConnection.disconnect();
                                }
                                imgTemp.delete();
                            }
                        }
                    }

                    // CHECK SIZE

                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // The target size is the view's own size, or for thumbnails a square of 150
                    // scaled pixels. A zero size leaves subsampling off.
                    int baseSize = 1;

                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imageFile.getAbsolutePath(), o);

                    final int heightTmp = o.outHeight;
                    final int widthTmp = o.outWidth;
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    int scale = baseSize;
                    int scaleW = view.getWidth();
                    int scaleH = view.getHeight();

                    if (isThumbNailF) {
                        scaleW = (int) (getActivity().getResources().getDisplayMetrics().scaledDensity * 150);
                        scaleH = scaleW;
                    }

                    if (scaleW != 0 && scaleH != 0) {
                        int max = Math.max(widthTmp, heightTmp);
                        int equalizedSquare = Math.max(scaleW, scaleH);
                        // max / equalizedSquare is integer division, so the ratio is already
                        // whole: a 4000-pixel image for a 300-pixel thumbnail gives 13, which the
                        // decoder rounds down to a power of two. Images smaller than the target
                        // give 0, which the decoder treats as 1.
                        double ratio = max / equalizedSquare;
                        scale = (int) Math.floor(ratio);
                        options.inSampleSize = scale;
                    }

                    Log.v("a", "" + scale);

                    // DECODE IMAGE

                    // check again for url coz of recycling
                    if (
                            (!((ImageURLHolder) view.getTag()).getCurrentImageURL().equals(imageUrlF))
                                    && !isOnlineF
                                    && (
                                    !((ImageURLHolder) view.getTag()).getCurrentImageURL().equals(imageRealPathF)
                            )
                            ) return;

                    @SuppressWarnings("unused")
                    long decodeBefore = new Date().getTime();
                    final Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                    @SuppressWarnings("unused")
                    long decodeAfter = new Date().getTime();

                    // check again for url coz of recycling
                    if (
                            (!((ImageURLHolder) view.getTag()).getCurrentImageURL().equals(imageUrlF))
                                    && !isOnlineF
                                    && (
                                    !((ImageURLHolder) view.getTag()).getCurrentImageURL().equals(imageRealPathF)
                            )
                            ) return;

                    // The bitmap is applied on the main thread only if decoding succeeded and the
                    // tag still names this photo's URL, or for a local photo its path. The
                    // progress bar is hidden only in that case.
                    FragmentJobPicsBase.this.GC.getAppController().postMainRunnable(new Runnable() {
                        public void run() {
                            if ((((ImageURLHolder) view.getTag()).getCurrentImageURL().equals(imageUrlF)
                                    || !isOnlineF && ((ImageURLHolder) view.getTag()).getCurrentImageURL().equals(imageRealPathF))
                                    && bitmap != null) {
                                pb.setVisibility(View.GONE);
                                view.setImageBitmap(bitmap);
                            }
                        }
                    });

                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * View tag recording which photo a view is currently bound to. It is written when a row or
     * page binds and read from the loading task, which is why the accessors are synchronized.
     */
    public class ImageURLHolder {
        private String _currentImageURL = "";

        public synchronized void setCurrentImageURL(String currentImageURL) {
            _currentImageURL = currentImageURL;
        }

        public synchronized String getCurrentImageURL() {
            return _currentImageURL;
        }
    }

    /**
     * Builds pages lazily from _data. _stuff maps each page view to the row it was created for, so
     * getItemPosition can tell which pages are stale after a refresh.
     */
    private class JobPicturePagerAdapter extends PagerAdapter {
        private Vector<ViewListItem> _data = new Vector<>();
        private Map _stuff = new HashMap();

        /**
         * Keeps the caller's vector itself, so later changes to thelistData show up here without
         * another setData call.
         */
        public void setData(Vector<ViewListItem> data) {
            _data = data;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return _data.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final FrameLayout frame = new FrameLayout(getActivity());
            // The image is requested on the first draw, after layout, so loadImageSource can size
            // the decode to the page; _loaded keeps later redraws from loading again.
            ImageView image = new AppCompatImageView(getActivity()) {
                private boolean _loaded = false;

                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    if (!_loaded) {
                        _loaded = true;
                        // Online rows tag the view with the URL and local rows with the file name,
                        // the values loadImageSource compares against. Every page uses the
                        // fragment's single pb_loading bar.
                        ViewListItem dMark = _data.get(position);

                        if (dMark.isOnline) {
                            ImageURLHolder imgUrlHolder = new ImageURLHolder();
                            imgUrlHolder.setCurrentImageURL(dMark.url);
                            setTag(imgUrlHolder);
                            setImageSource(dMark.isOnline, dMark.large, dMark.url, this, pb_loading, false);
                        } else {
                            ImageURLHolder imgUrlHolder = new ImageURLHolder();
                            imgUrlHolder.setCurrentImageURL(dMark.large);
                            setTag(imgUrlHolder);
                            setImageSource(dMark.isOnline, dMark.large, dMark.url, this, pb_loading, false);
                        }
                    }
                }
            };

            // The FrameLayout is the page object returned to the pager; isViewFromObject compares
            // it directly with the view.
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            frame.addView(image);
            container.addView(frame);

            // Remembers which row this page shows, for getItemPosition.
            _stuff.put(frame, _data.get(position));

            return frame;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            _stuff.remove(object);

            View view = (View) object;
            container.removeView(view);
        }

        public Object getItem(int position) {
            return _data.get(position);
        }

        /**
         * A page whose row is still in _data keeps that index. A row that is gone, as after
         * refreshList replaces every item, yields POSITION_NONE, and the pager destroys and
         * recreates that page. indexOf falls back to identity, since ViewListItem defines no
         * equals.
         */
        @Override
        public int getItemPosition(Object object) {
            Object item = _stuff.get(object);
            int index = _data.indexOf(item);
            if (index == -1) {
                _stuff.remove(object);
            }

            return index == -1 ? POSITION_NONE : index;
        }
    }

    /**
     * Thumbnail list adapter over thelistData; item ids are the plain positions.
     */
    private class ViewListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ViewListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return thelistData.size();
        }

        @Override
        public Object getItem(int position) {
            return thelistData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, but the ViewHolder and the ImageURLHolder are made anew on
            // each bind. The new tag makes a load still running for the row's previous photo see a
            // different value and leave the view alone.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.job_pics_list_item, null);
            }
            ViewHolder holder = new ViewHolder();
            holder.notes = (TextView) convertView.findViewById(R.id.job_picture_notes);
            holder.noNotes = (TextView) convertView.findViewById(R.id.job_pictures_no_notes);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.job_picture_picture);
            holder.thumbnail.setTag(new ImageURLHolder());
            holder.pb_loading = (ProgressBar) convertView.findViewById(R.id.pb_picture_loading);

            final ViewListItem dItem = thelistData.get(position);
            holder.notes.setText(dItem.notes);
            holder.noNotes.setEllipsize(TextUtils.TruncateAt.END);

            // Whitespace-only notes count as empty, so the placeholder text shows instead. Both
            // views open the same editor when tapped.
            if (StringUtilis.strIsEmptyOrWhiteSpace(dItem.notes)) {
                holder.notes.setVisibility(View.GONE);
                holder.noNotes.setVisibility(View.VISIBLE);
            } else {
                holder.notes.setVisibility(View.VISIBLE);
                holder.noNotes.setVisibility(View.GONE);
            }
            // Online rows are tagged with the URL and local rows with the file name; both load as
            // thumbnails.
            if (dItem.isOnline) {
                ((ImageURLHolder) holder.thumbnail.getTag()).setCurrentImageURL(dItem.url);
                setImageSource(dItem.isOnline, dItem.large, dItem.url, holder.thumbnail, holder.pb_loading, true);
            } else {
                ((ImageURLHolder) holder.thumbnail.getTag()).setCurrentImageURL(dItem.large);
                setImageSource(dItem.isOnline, dItem.large, dItem.url, holder.thumbnail, holder.pb_loading, true);
            }
            // Taps open the notes editor only while the job is editable, and showNotesEditor
            // checks jobEditable again.
            holder.notes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (jobEditable)
                        showNotesEditor(dItem.large, dItem.notes);
                }
            });
            holder.noNotes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (jobEditable)
                        showNotesEditor(dItem.large, dItem.notes);
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView noNotes;
            TextView notes;
            ImageView thumbnail;
            ProgressBar pb_loading;
        }

    }

    /**
     * Source of images for importImages, addressed by 0-based index.
     */
    private interface ImageSource {
        /**
         * @return Number of images in this source (may be 0!)
         */
        int getImageCount();

        /**
         * Copies image on given {@param index} to {@param outputFile}
         *
         * @param index        0-based index of image (0..count)
         * @param outputFile   output file for this image
         */
        void copyImageToFile(int index, File outputFile);
    }

    /**
     * ImageSource over content URIs from a gallery picker; each URI is opened through the
     * application's ContentResolver.
     */
    private static class UriImageSource implements ImageSource {

        private List<Uri> _imageUris;

        UriImageSource(List<Uri> imageUris) {
            _imageUris = imageUris;
        }

        @Override
        public int getImageCount() {
            return _imageUris.size();
        }

        /**
         * Any error during the copy is rethrown as an unchecked exception.
         */
        @Override
        public void copyImageToFile(int index, File outputFile) {
            // Copies the whole stream with Okio, overwriting the output file. On failure both ends
            // are closed quietly before the rethrow, and importImages catches it and skips this
            // image.
            Uri imageUri = _imageUris.get(index);
            BufferedSource source = null;
            BufferedSink sink = null;
            try {
                source = Okio.buffer(Okio.source(CoreApplication.get()
                        .getContentResolver()
                        .openInputStream(imageUri)));

                sink = Okio.buffer(Okio.sink(new FileOutputStream(outputFile)));

                source.readAll(sink);
                source.close();
                sink.close();
            } catch (Exception e) {
                closeQuietly(source);
                closeQuietly(sink);
                throw new RuntimeException(e);
            }
        }
    }

    /** Closes c, if any, ignoring a failure to close. */
    static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Saves the scroll position first, so the refresh after a note change returns to the same row.
     * Submit saves only when StringUtilis.strEqual finds the text changed, and cancel only logs.
     */
    private void showNotesEditor(final String large, String notes) {
        saveListPosition();

        SysLog.print("DIALOG: showNotesEditor.");

        if (!jobEditable) {
            SysLog.print("pictures not editable! return");
            return;
        }

        if (getActivity() == null) {
            SysLog.print("activity==null! return");
            return;
        }

        new EditTextDialog.Builder(getActivity())
                .setTheme(R.style.SBMaterialAlertDialogTheme)
                .setTitle(R.string.job_picture_comment_dialog_title)
                .setInitialText(notes)
                .setPositiveButton(R.string.str_submit, new EditTextDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClicked(String enteredNotes) {
                        SysLog.print("DIALOG: showNotesEditor. notes entered:" + enteredNotes);
                        saveListPosition();
                        if (StringUtilis.strEqual(enteredNotes, notes)) {
                            SysLog.print("DIALOG: showNotesEditor. notes not changed. So not saved");
                        } else {
                            savePhotoNotes(large, enteredNotes);
                        }
                    }
                })
                .setNegativeButton(R.string.dlg_cancel, new Runnable() {
                    @Override
                    public void run() {
                        SysLog.print("DIALOG: showNotesEditor. Cancel pressed");
                    }
                })
                .build()
                .show();
    }

    /**
     * Notes are stored against the photo's file name.
     */
    private void savePhotoNotes(String largeFileName, String notes) {
        presenter.onSaveComment(largeFileName, notes);
    }

    /**
     * Selects position theList.size(), just past the last row, to bring the end of the list into
     * view.
     */
    @Override
    public void jumpToListBottom() {
        list.setSelection(theList.size());
    }

    @Override
    public void initializePresenter() {
        // Do nothing here
    }

}
