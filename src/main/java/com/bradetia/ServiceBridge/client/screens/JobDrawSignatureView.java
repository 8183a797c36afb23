/*
 * A full-screen activity where the user draws a signature, or a free drawing over a light grey
 * grid when the "Drawing" extra is true, onto an offscreen bitmap the size of the display.
 * MyView's constructor creates the shared mBitmap and mCanvas, and onCreate then sets up mPaint,
 * so the view must exist before drawGridsIfNeed runs. Touches build a smoothed path that is
 * committed to the bitmap when the finger lifts. The capture button, or a confirmed Back press,
 * calls proceedImage, which writes a scaled and rotated JPEG to the picture file jbSigTmp.jpg,
 * sets a result code and finishes. The orientation fields track how far the screen has turned
 * between drawing and saving.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.SysLog;

import java.io.File;
import java.io.FileOutputStream;

public class JobDrawSignatureView extends Activity {
	MyView myView;
	/**
	 * Draws into mBitmap; onSizeChanged replaces it with a canvas on the rotated copy, and
	 * beforeFinishCleanUp sets it to null.
	 */
	Canvas mCanvas;
	Bitmap mBitmap;
	/**
	 * Shared by grid drawing and pen strokes; drawGridsIfNeed always ends by setting it back to
	 * black with the pen width, so grid settings never reach the strokes.
	 */
	Paint mPaint;
	MaskFilter mEmboss;
	MaskFilter mBlur;
	/**
	 * Created only at the end of a successful MyView constructor, so it stays null if the bitmap
	 * could not be built; every use checks for null.
	 */
	ProgressDialog pd;
	/**
	 * Both hold the display's rotation value; onConfigurationChanged updates the current one, and
	 * onSizeChanged rotates the bitmap by the difference, then sets the last one equal to the
	 * current one.
	 */
	int mCurrentOrientation;
	int mLastOrientation;

	/**
	 * Recorded on every touch move; it keeps its default of 0 (ROTATION_0) if the user only
	 * tapped, and proceedImage compares it with the current rotation.
	 */
	int mLastDrawOrientation;
	Button bt_capture;
	Button bt_clear;

	/**
	 * True once any touch has happened since start or the last clear; set it only through
	 * setDrawWas so the buttons stay in step.
	 */
	boolean _drawWas = false;

	private boolean drawWas(){
		return this._drawWas;	
	}
	/**
	 * The buttons are null until onCreate has found them, hence the checks.
	 */
	private void setDrawWas(boolean dw){
		this._drawWas = dw;
		if(bt_clear!=null) bt_clear.setEnabled(this._drawWas);
		if(bt_capture!=null) bt_capture.setEnabled(this._drawWas);
	}
	
	/**
	 * False when there are no extras, which means signature mode; it selects the grid and the
	 * wording of the dialogs.
	 */
	boolean forDrawing = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		

		// Extras are read before MyView and drawGridsIfNeed, which depend on forDrawing.
		Bundle aExtras = this.getIntent().getExtras();
		if (aExtras!=null)
		{
			forDrawing = aExtras.getBoolean("Drawing");
			SysLog.print("Drawing="+forDrawing);
		}
		
		super.onCreate(savedInstanceState);
		AppGlobal.getInstance().setContextNotNull(this);
		myView = new MyView(this);
		// MyView has finished the activity, with its result set, when it could not build its picture.
		if (isFinishing()) return;
		
		// The starting rotation, against which later changes are measured.
		mCurrentOrientation = mLastOrientation = this.getWindowManager().getDefaultDisplay().getOrientation();
		
		this.getWindow().addContentView(myView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		LinearLayout ll = (LinearLayout) this.getLayoutInflater().inflate(
				R.layout.signature_action , null);
		// Added after the drawing view, so the button bar sits on top of it, as tall as its
		// content.
		this.getWindow().addContentView(ll,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

		bt_capture = (Button) ll.findViewById(R.id.bt_signature_capture);
		bt_capture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checked here so that nothing starts when there is nowhere to write; proceedImage
				// checks again on its own.
				if(AppGlobal.getInstance().getPictureFile("jbSigTmp.jpg")==null)
				{
					Toast.makeText(JobDrawSignatureView.this, "External storage for image data is not available or readonly. Action canceled.", Toast.LENGTH_LONG).show();
					return;
				}
				proceedImage();
			}
		});

		bt_clear = (Button) ll.findViewById(R.id.bt_signature_clear);
		bt_clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String lQuestion = forDrawing
						? "Clear drawing?" 
						: "Clear signature?";
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(
						JobDrawSignatureView.this);
				dlgAlert.setMessage(lQuestion).setCancelable(false)
						.setPositiveButton(getString(R.string.dlg_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int id) {

										// LIGHTEN keeps the brighter value of each channel, so
										// painting white wipes out both strokes and grid; the grid
										// is then drawn again.
										mCanvas.drawColor(
												Color.WHITE,
												android.graphics.PorterDuff.Mode.LIGHTEN);
										drawGridsIfNeed();
										myView.invalidate();
										// Buttons stay disabled until the next touch.
										setDrawWas(false);
									}
								})
						.setNegativeButton(getString(R.string.dlg_no),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
				dlgAlert.create().show();
			}
		});
		setDrawWas(false);

		// Must follow MyView creation, because drawGridsIfNeed draws through myView onto mCanvas.
		mPaint = new Paint();
		drawGridsIfNeed();

		mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6,
				3.5f);

		mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
	}

	
	@Override
	public void onConfigurationChanged (Configuration config)
	{
		super.onConfigurationChanged(config);
		mCurrentOrientation = this.getWindowManager().getDefaultDisplay().getOrientation();
	}

	private void drawGridsIfNeed() {
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		// screen density class as reported by CFUtils (1..5)
		int res = CFUtils.GetScreenDensity(this.getWindowManager());

		if (forDrawing)
		{
			// Step used for class 1 and for unlisted values.
			int gstep = 10;
			mPaint.setColor(Color.LTGRAY);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			switch (res) {
			case 2:
				mPaint.setStrokeWidth((float) 0.7);
				gstep = 20;
				break;
			case 3:
				mPaint.setStrokeWidth((float) 0.9);
				gstep = 30;
				break;
			case 4:
			case 5:
				mPaint.setStrokeWidth((float) 1.3);
				gstep = 50;
				break;
			case 1:
				mPaint.setStrokeWidth((float) 0.5);
				break;
			default:
				mPaint.setStrokeWidth((float) 0.5);
				break;
			}
			myView.drawGrids(gstep);
		}

		// Pen settings applied after the grid, whether or not a grid was drawn.
		mPaint.setColor(Color.BLACK);
		switch (res) {
		case 2:
			mPaint.setStrokeWidth(5);
			break;
		case 3:
			mPaint.setStrokeWidth(7);
			break;
		case 4:
		case 5:
			mPaint.setStrokeWidth(9);
			break;
		case 1:
			mPaint.setStrokeWidth(3);
			break;
		default:
			mPaint.setStrokeWidth(1);
			break;
		}

	}

	
	/**
	 * An inner class, so it reads and replaces the activity's bitmap, canvas, paint and
	 * orientation fields directly.
	 */
	public class MyView extends View {

		static final float MAXP = 0.75f;
		static final float MINP = 0.25f;
		/**
		 * A move shorter than 4 px on both axes is ignored, which keeps tiny jitters out of the
		 * path.
		 */
		private static final float TOUCH_TOLERANCE = (float) 4.0;
		Path mPath;
		Paint mBitmapPaint;
		private float mX, mY;

		/**
		 * Builds the white bitmap at the display's pixel size. Catching Error covers
		 * OutOfMemoryError, which returns RES_MEMORY; any other exception returns RES_EXECPTION;
		 * both finish the activity.
		 */
		public MyView(Context c) {
			super(c);
			setContentDescription("This is drawing view");
			
			DisplayMetrics metrics = new DisplayMetrics();
			JobDrawSignatureView.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			try
			{
				mBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.white),metrics.widthPixels, metrics.heightPixels,true);
				mCanvas = new Canvas(mBitmap);
				mPath = new Path();
				mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	
				// Guarantees a white background whatever the drawable contains.
				mCanvas.drawColor(Color.WHITE,
						android.graphics.PorterDuff.Mode.LIGHTEN);
			}
			catch (Error e)
			{
				e.printStackTrace();
				SysLog.print("DrawSignatureView error:" + e.getMessage());
				JobDrawSignatureView.this.setResult(FragmentJobSignature.RES_MEMORY, new Intent());
				JobDrawSignatureView.this.finish();
				return;
			}
			catch (Exception e) {
				e.printStackTrace();
				SysLog.print("DrawSignatureView error:" + e.getMessage());
				JobDrawSignatureView.this.setResult(FragmentJobSignature.RES_EXECPTION, new Intent());
				JobDrawSignatureView.this.finish();
				return;
			}
			pd = new ProgressDialog(c);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage(getString(R.string.str_wait_processing));
			pd.setIndeterminate(true);
			pd.setCancelable(false);
		}

		/**
		 * Draws into mCanvas with whatever mPaint holds, so the grid becomes part of the saved
		 * image. Lines include both edges: width 480 with step 30 gives 17 vertical lines, at 0,
		 * 30, … 480.
		 */
		public void drawGrids(int step) {
			Display aDisplay = JobDrawSignatureView.this
					.getWindowManager().getDefaultDisplay();
			int w = aDisplay.getWidth();
			int h = aDisplay.getHeight();
			for (int i = 0; i <= w; i += step)
				mCanvas.drawLine(i, 0, i, h, mPaint);
			for (int i = 0; i <= h; i += step)
				mCanvas.drawLine(0, i, w, i, mPaint);
		}
		/**
		 * Returns early while the bitmap covers the new size. Example: a 480x800 bitmap and a view
		 * that becomes 800x480 fails the width test, so the bitmap is rotated to 800x480; turning
		 * back fails the height test and rotates it again. The angle is (last − current) × 90,
		 * e.g. from 0 to 1 it is −90.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			if(mBitmap==null)
			{
				return;
			}
			
			int imgWidth = mBitmap!=null ? mBitmap.getWidth() : 0;
			int imgHeight = mBitmap!=null ? mBitmap.getHeight() : 0;
			if(imgWidth >= w && imgHeight >= h)
			{
				return;
			}

			// rotate the current drawing to follow the orientation change
			float angle = (mLastOrientation*90)-(mCurrentOrientation*90);
			
			mLastOrientation = mCurrentOrientation;
			Matrix matrix = new Matrix();
			if(angle!=0)
			{
				matrix.postRotate(angle);
			}
			int width = mBitmap.getWidth();
			int height = mBitmap.getHeight();
			// The rotated copy replaces the old bitmap, which is recycled, and its new canvas
			// takes over so later strokes land on it.
			Bitmap btmp = Bitmap.createBitmap(mBitmap, 0, 0, width, height, matrix, true);
			Canvas mcnvs = new Canvas();
			mcnvs.setBitmap(btmp);
			if(mBitmap!=null)
				mBitmap.recycle();
			mBitmap = null;
			mBitmap = btmp;
			mCanvas = mcnvs;
		}
		@Override
		protected void onDraw(Canvas canvas) {
			// Order matters: background, then committed strokes, then the stroke in progress,
			// which is not yet in the bitmap.
			canvas.drawColor(Color.WHITE);
			if (mBitmap != null)
				canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);

			if (mPath != null && mPaint!=null)
				canvas.drawPath(mPath, mPaint);

		}

		/**
		 * The reset drops any uncommitted path before a new stroke begins.
		 */
		private void touch_start(float x, float y) {
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
		}

		/**
		 * Each accepted point becomes the control of a quadratic curve ending at the midpoint,
		 * which smooths the stroke. From (100,100), a move to (110,104) adds a curve ending at
		 * (105,102); a later move to (112,106) is under 4 px on both axes and is skipped.
		 */
		private void touch_move(float x, float y) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			}
			mLastDrawOrientation = mCurrentOrientation;
		}

		private void touch_up() {
			// Extends the path from the last midpoint to the last accepted point, so the stroke
			// reaches where the finger was.
			mPath.lineTo(mX, mY);
			// commit the path to our offscreen
			mCanvas.drawPath(mPath, mPaint);
			// kill this so we don't double draw
			mPath.reset();
		}

		/**
		 * Any event, even a single tap, marks the picture as drawn. Returning true keeps the move
		 * and up events coming.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			setDrawWas(true);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				touch_start(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touch_up();
				invalidate();
				break;
			}
			return true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Back with something drawn asks whether to save: yes runs proceedImage, no finishes without
	 * setting a result. Returning false keeps the activity open while the dialog shows. With
	 * nothing drawn, or no picture file, Back acts normally.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.drawWas()) {
				String lQuestion = getString(R.string.str_confirm_capture_signature);
	
				if(forDrawing)
				{
					lQuestion = getString(R.string.str_confirm_capture_drawing);
				}
				if(AppGlobal.getInstance().getPictureFile("jbSigTmp.jpg")==null)
				{
					return super.onKeyDown(keyCode, event);
				}
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
				dlgAlert.setMessage(lQuestion).setCancelable(false).setPositiveButton(getString(R.string.dlg_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						proceedImage();
					}
				}).setNegativeButton(getString(R.string.dlg_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
				dlgAlert.create().show();
				return false;
			} 
			else 
			{
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Hands the save to AppGlobal's postHBRunnable; showing and dismissing the progress dialog are
	 * posted separately through postMainRunnable. Result codes: RES_NOT_AVAILABLE with no
	 * destination, RESULT_OK when compression succeeds, RES_ERR otherwise or on any exception.
	 */
	private void proceedImage()
	{
		AppGlobal.getInstance().postHBRunnable(new Runnable() {

			@Override
			public void run() {
				try
				{
					final File destination = AppGlobal.getInstance()
							.getPictureFile("jbSigTmp.jpg");
					if(destination==null)
					{
						Intent rc = new Intent();
						JobDrawSignatureView.this.setResult(FragmentJobSignature.RES_NOT_AVAILABLE, rc);
						JobDrawSignatureView.this.finish();
						return;
					}
					AppGlobal.getInstance().GC.getAppController()
							.postMainRunnable(new Runnable() {
								@Override
								public void run() {
									if(pd!=null)
										pd.show();
								}
							});

					FileOutputStream fout = new FileOutputStream(destination);
					boolean lIsCompressed = false;

					// JPEG quality from preferences, 70 when unset.
					int jpegCompression = AppGlobal.getInstance().GC
							.getPrfInteger("SIGNATURE_JPEG_COMPRESSION", 70);
					// rotation between the orientation the drawing was made in and the current one
					float angle=0;
					// Example: drawn at ROTATION_90 and saved at ROTATION_0 gives −90; equal
					// rotations give 0.
					switch (mLastDrawOrientation) {
					case Surface.ROTATION_0:
						switch (mCurrentOrientation) {
						case Surface.ROTATION_0:
							angle = 0;
							break;
						case Surface.ROTATION_90:
							angle = 90;
							break;
						case Surface.ROTATION_180:
							angle = 180;
							break;
						case Surface.ROTATION_270:
							angle = -90;
							break;
						}
						break;
					case Surface.ROTATION_90:
						switch (mCurrentOrientation) {
						case Surface.ROTATION_0:
							angle = -90;
							break;
						case Surface.ROTATION_90:
							angle = 0;
							break;
						case Surface.ROTATION_180:
							angle = 90;
							break;
						case Surface.ROTATION_270:
							angle = -180;
							break;
						}
						break;
						
					case Surface.ROTATION_180:
						switch (mCurrentOrientation) {
						case Surface.ROTATION_0:
							angle = -180;
							break;
						case Surface.ROTATION_90:
							angle = -90;
							break;
						case Surface.ROTATION_180:
							angle = 0;
							break;
						case Surface.ROTATION_270:
							angle = 90;
							break;
						}
						break;
					case Surface.ROTATION_270:
						switch (mCurrentOrientation) {
						case Surface.ROTATION_0:
							angle = 90;
							break;
						case Surface.ROTATION_90:
							angle = 180;
							break;
						case Surface.ROTATION_180:
							angle = -90;
							break;
						case Surface.ROTATION_270:
							angle = 0;
							break;
						}
						break;
					}
					
					if(mBitmap!=null)
					{
						Bitmap btm = null;
						boolean lOutOfMemory = false;
						try {
							Matrix matrix = new Matrix();
							int imgWidth = mBitmap.getWidth();
							int imgHeight = mBitmap.getHeight();
							
							// Shrinks only when the longer side exceeds 1300 px, to a longer side
							// of 1200: 1280x2400 scales by 0.5 to 640x1200, while 1280x720 stays
							// as it is.
							int maxWidth = Math.max(mBitmap.getWidth(), mBitmap.getHeight());
							if(maxWidth > 1300)
							{
								float resizeRatio = 1200.0f/maxWidth;
								matrix.setScale(resizeRatio, resizeRatio);
							}
							// Added after the scale, so it turns the already scaled image.
							if(angle!=0)
								matrix.postRotate(angle);

							btm = Bitmap.createBitmap(mBitmap, 0, 0, imgWidth, imgHeight, matrix, true);
							
							lIsCompressed = btm.compress(
									Bitmap.CompressFormat.JPEG, jpegCompression,
									fout);
						} catch (OutOfMemoryError oom) {
							// Counts as not compressed, so this path ends with RES_ERR.
							lIsCompressed = false;
							lOutOfMemory = true;
						}
						if (!lOutOfMemory)
						{
							try {
								fout.flush();
								fout.close();
								if(btm!=null)
								{
									try {
										btm.recycle();
									} catch (Exception e) {
									}
								}
								
								AppGlobal.getInstance().GC.getAppController()
										.postMainRunnable(new Runnable() {
											@Override
											public void run() {
												if(pd!=null && pd.isShowing())
													pd.dismiss();
											}
										});
							} catch (OutOfMemoryError oom) {
								lOutOfMemory = true;
							}
						}
						if (lOutOfMemory)
						{
							SysLog.print("DrawSignatureView, proceedImage OutOfMemoryError", false, true);
						}
					}
					else
					{
						SysLog.print("DrawSignatureView => mBitmap was null in proceedImage");
					}

					
					if (lIsCompressed) {
						Intent rc = new Intent();
						JobDrawSignatureView.this.setResult(RESULT_OK, rc);
						// Frees the bitmap before finishing; this runs on each of the three
						// outcome paths.
						beforeFinishCleanUp();
						 
						JobDrawSignatureView.this.finish();
					} else {
						Intent rc = new Intent();
						JobDrawSignatureView.this.setResult(FragmentJobSignature.RES_ERR, rc);
						beforeFinishCleanUp();
						JobDrawSignatureView.this.finish();
					}

				} catch (Exception err) {

					SysLog.print("DrawSignatureView => proceedImage exception: "
							+ err.getMessage());
					Intent rc = new Intent();
					JobDrawSignatureView.this.setResult(FragmentJobSignature.RES_ERR, rc);
					beforeFinishCleanUp();
					JobDrawSignatureView.this.finish();
				}
			}
		});

	}
	
	/**
	 * After this, onDraw skips the bitmap because it is null; exceptions are ignored so the finish
	 * that follows still happens.
	 */
	private void beforeFinishCleanUp()
	{
		try
		{
			if(mBitmap!=null)
			{
				mBitmap.recycle();
				mBitmap = null;
			}
		}
		catch (Exception e) {
		}
		
		try
		{
			if(mCanvas!=null)
				mCanvas = null;
		}
		catch (Exception e) {
		}
		
		
	}
	
}
