/*
 * Runs a full-screen photo capture screen on the legacy android.hardware.Camera API: it picks a
 * camera, sizes the preview and the picture, handles tap-to-focus, pinch and slider zoom, flash
 * cycling and camera switching, and saves each shot to a file that is queued with
 * CameraImageProcessService under the static JobId and ImageType. onCreate lists the cameras and
 * restores the saved camera id. The camera opens only once the fragment is resumed and the
 * TextureView's surface exists, from either onResume or onSurfaceTextureAvailable, and onPause
 * releases it. JPEG bytes are written on a HandlerThread that lives from onResume to onPause, and
 * results return to the UI thread through runOnUiThread. Display rotation drives the preview
 * orientation and the placement of the control bar, while an OrientationEventListener keeps the
 * saved picture's rotation matched to how the device is held; the camera choice and a per-camera
 * flash mode persist in SharedPreferences.
 */
package com.bradetia.ServiceBridge.camera;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okio.BufferedSink;
import okio.Okio;

public class CameraFragment extends Fragment {
	
	/**
	 * Used both as the subdirectory that receives captured files and as the name of the
	 * SharedPreferences file.
	 */
	private static final String TEMP_DIRECTORY_NAME = "CameraFragment";
	private static final String PREFERENCE_CURRENT_CAMERA_ID_KEY = "com.bradetia.ServiceBridge.camera.CameraFragment.PREFERENCE_CURRENT_CAMERA_ID_KEY";
	/**
	 * The camera id is appended, so each camera keeps its own flash choice; for example camera 1
	 * uses this prefix followed by "1".
	 */
	private static final String PREFERENCE_FLASH_SETTING = "com.bradetia.ServiceBridge.camera.CameraFragment.PREFERENCE_FLASH_SETTING_"; // + current camera id
	/**
	 * Scale that turns width/height ratios into ints so sizes can be matched by exact equality;
	 * for example 1920x1080 becomes (int)(1.7777… × 100000) = 177777.
	 */
	private static final int ASPECT_RATIO_PRESITION = 100000;
	
	/**
	 * Static and read by ImageSaver when it queues each saved file, so the caller must set both
	 * before captures happen; every instance shares them.
	 */
	public static long JobId;
	public static int ImageType;
	
	/**
	 * Null whenever no camera is open; the listeners check it before touching camera parameters.
	 */
	@SuppressWarnings("deprecation") private android.hardware.Camera _currentCamera;
	/**
	 * Camera ids sorted with back-facing cameras first; switchCamera cycles through this order and
	 * chooseCurrentCamera falls back to its first entry.
	 */
	private List<Integer> _cameraIdList = Collections.emptyList();
	/**
	 * Degrees passed to setDisplayOrientation; onTap uses it to move tap coordinates into the
	 * sensor's frame.
	 */
	private int _currentDisplayRotation;
	
	private TextView _zoomText;
	/**
	 * Filled once in queryAvailableCameras and looked up by _currentCameraId for the facing and
	 * the mounting angle.
	 */
	@SuppressWarnings("deprecation") private Map<Integer, android.hardware.Camera.CameraInfo> _cameraIdToInfoMap = Collections.emptyMap();
	private View _zoomLayout;
	private AspectRatioTextureView _textureView;
	private SharedPreferences _sharedPreferences;
	private int _currentCameraId;
	private FocusMarker _focusMarker;
	/**
	 * True while an autoFocus request is pending; taps are ignored until its callback clears it.
	 */
	private boolean _focusInProgress;
	private SeekBar _zoomSeek;
	/**
	 * Read by onZoom to decide whether pinch gestures change anything.
	 */
	private boolean _currentCameraZoomSupported;
	/**
	 * Supported flash mode strings of the open camera; openCurrentCamera never leaves it null, so
	 * applyFlashSetting and toggleFlashSetting can call contains on it.
	 */
	private List<String> _currentCameraFlashModes;
	/**
	 * The screen ratio chosen in onCreate; openCurrentCamera switches to the other ratio when no
	 * camera size matches this one.
	 */
	private AspectRatioTextureView.AspectRatio _preferredAspectRatio = AspectRatioTextureView.AspectRatio.RATIO_16_9;
	/**
	 * Replaced from preferences each time a camera opens, so this initial value is only a default.
	 */
	private FlashSetting _currentFlashSetting = FlashSetting.on_always;
	private View _pictureCountLayout;

	/**
	 * Handler on _backgroundThread; the JPEG callback posts ImageSaver tasks here, and it is null
	 * outside the onResume–onPause window.
	 */
	private Handler _backgroundHandler;
	private HandlerThread _backgroundThread;
	/**
	 * Serialises pinch steps that read and write _zoom.
	 */
	private final Object _zoomLock = new Object();
	/**
	 * Accumulated pinch factor, where 1.0 means no zoom; reset whenever a camera opens.
	 */
	private float _zoom = 1.0f;
	private TextSwitcher _pictureCountSwitcher;

	
	/* UI */

	private LinearLayout _bottomLeftControlLayout;
	private ImageView _captureButton;
	private ImageView _cameraSwitchButton;
	private ImageView _flashButton;
	private ImageView _closeButton;
	private LinearLayout _bottomRightControlLayout;
	private LinearLayout _bottomControlLayout;
	
	
	/**
	 * Created in onCreate and enabled only between onResume and onPause.
	 */
	private OrientationEventListener _orientationListener;
	/**
	 * Successful saves in this fragment instance; shown by the counter switcher and used to swap
	 * the close icon.
	 */
	private int _pictureTakenCount = 0;
	/**
	 * Set from the capture click until the save outcome is handled on the UI thread; blocks
	 * further captures, tap focus and pinch zoom meanwhile.
	 */
	private boolean _pictureCaptureInProgress;
	/**
	 * Last Surface.ROTATION_* value seen, -1 before the first; a change forces a new layout of the
	 * texture view.
	 */
	private int _lastOrientation = -1;
	/**
	 * Last rotation written to the camera parameters, kept so the orientation listener only writes
	 * when the value changes.
	 */
	private int _lastPictureRotation = -1;
	/**
	 * Zoom ratios reported by the camera in hundredths (100 = 1x), indexed by zoom level; only set
	 * when the camera supports zoom.
	 */
	private List<Integer> _currentZoomLevels;
	/**
	 * Latest insets from onApplyWindowInsets, null until the first call; layoutControls pads the
	 * bars with them.
	 */
	private WindowInsets _currentWindowInsets;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		log("onCreate");
		super.onCreate(savedInstanceState);
		
		// On API 17+ the real size includes system bars, so the ratio reflects the whole panel
		// rather than the app area.
		Point size = new Point();
		if (Build.VERSION.SDK_INT >= 17) {
			getActivity().getWindowManager().getDefaultDisplay().getRealSize(size);
		} else {
			getActivity().getWindowManager().getDefaultDisplay().getSize(size);
		}
		
		double aspect = 1.0d;
		
		// Long side over short side, so the value is at least 1 in either orientation; for example
		// 1080x2160 gives 2.0.
		if (size.x > size.y) {
			aspect = ((double)size.x) / ((double)size.y);
		} else {
			aspect = ((double)size.y) / ((double)size.x);
		}
		
		// The scaled screen ratio is compared with both scaled preset ratios and the nearer one
		// wins; an exact tie goes to 4:3 because the test is strict.
		int aspectIntegral = (int)(aspect * ASPECT_RATIO_PRESITION);
		int ds16x9 = (int)(AspectRatioTextureView.AspectRatio.RATIO_16_9._ratio * ASPECT_RATIO_PRESITION);
		int ds4x3 = (int)(AspectRatioTextureView.AspectRatio.RATIO_4_3._ratio * ASPECT_RATIO_PRESITION);
		
		if (Math.abs(aspectIntegral - ds16x9) < Math.abs(aspectIntegral - ds4x3)) {
			_preferredAspectRatio = AspectRatioTextureView.AspectRatio.RATIO_16_9;
		} else {
			_preferredAspectRatio = AspectRatioTextureView.AspectRatio.RATIO_4_3;
		}
		
		// Makes sure the capture directory exists before ImageSaver writes into it.
		AppGlobal.getInstance().getSbSubDirectory(TEMP_DIRECTORY_NAME).mkdirs();
		_sharedPreferences = CoreApplication.get().getSharedPreferences(TEMP_DIRECTORY_NAME, Context.MODE_PRIVATE);
		
		// Fires at UI sensor rate with the device angle in degrees, or -1 when the angle is
		// unknown.
		_orientationListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_UI) {
			
			@Override
			public void onOrientationChanged(int orientation) {
				// Skipped while no camera is open because the work below reads that camera's info.
				if (_currentCamera != null) {
					// A 90-to-270 flip can change the display rotation without a configuration
					// change, so the rotation is polled here and a new layout of the texture view
					// is requested when it moves.
					int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
					if (rotation != _lastOrientation) {
						_lastOrientation = rotation;
						_textureView.requestLayout();
					}
					
					// Rounds the device angle to the nearest multiple of 90 and then reverses its
					// direction: 100 → 90 → |(90−360)%360| = 270; 350 → 360 → 0; 180 stays 180. An
					// unknown angle (-1) yields 0.
					int factor = (orientation + 45) / 90 * 90;
					int k = ((factor - 360) % 360);
					int rotationDegrees = Math.abs(k);
					
					// Same front/back formula as setupRotation but using the device angle; for
					// example a back camera mounted at 90 with rotationDegrees 270 gives
					// (90−270+360)%360 = 180.
					int r;
					Camera.CameraInfo characteristics = _cameraIdToInfoMap.get(_currentCameraId);
					if (characteristics.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						r = ((characteristics.orientation + rotationDegrees) % 360);
					} else {
						r = ((characteristics.orientation - rotationDegrees + 360) % 360);
					}
					// Parameters are only rewritten when the rounded result changes, not on every
					// sensor event.
					if (_lastPictureRotation != r) {
						setPictureRotation(r);
					}
				}
			}
		};
		
		// Cameras are listed first so the saved id can be checked against ids that really exist.
		queryAvailableCameras();
		
		chooseCurrentCamera();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Same rotation check as the orientation listener, for changes that arrive as
		// configuration changes.
		if (_currentCamera != null) {
			int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
			if (rotation != _lastOrientation) {
				_lastOrientation = rotation;
				_textureView.requestLayout();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log("onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_camera, container, false);
		
		_bottomControlLayout = (LinearLayout) rootView.findViewById(R.id.camera_fragment_bottom_control_layout);
		
		// The listener is attached only on API 21+; on older versions _currentWindowInsets stays
		// null and the bars get no inset padding.
		if (Build.VERSION.SDK_INT >= 21) {
			_bottomControlLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				
				@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					if (Build.VERSION.SDK_INT >= 21) {
						log("onApplyWindowInsets::getStableInsetBottom()" + insets.getStableInsetBottom());
						log("onApplyWindowInsets::getStableInsetLeft()" + insets.getStableInsetLeft());
						log("onApplyWindowInsets::getStableInsetRight()" + insets.getStableInsetRight());
						log("onApplyWindowInsets::getStableInsetTop()" + insets.getStableInsetTop());
						log("onApplyWindowInsets::getSystemWindowInsetBottom()" + insets.getSystemWindowInsetBottom());
						log("onApplyWindowInsets::getSystemWindowInsetLeft()" + insets.getSystemWindowInsetLeft());
						log("onApplyWindowInsets::getSystemWindowInsetRight()" + insets.getSystemWindowInsetRight());
						log("onApplyWindowInsets::getSystemWindowInsetTop()" + insets.getSystemWindowInsetTop());
						log("onApplyWindowInsets::hasInsets()" + insets.hasInsets());
						log("onApplyWindowInsets::hasStableInsets()" + insets.hasStableInsets());
						log("onApplyWindowInsets::hasSystemWindowInsets()" + insets.hasSystemWindowInsets());
						log("onApplyWindowInsets::isConsumed()" + insets.isConsumed());
						log("onApplyWindowInsets::isRound()" + insets.isRound());
					}
					// Kept for layoutControls and returned unconsumed so the child views still
					// receive the insets.
					_currentWindowInsets = insets;
					return insets;
				}
			});
		}
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		log("onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		
		// Find views
		_pictureCountLayout = view.findViewById(R.id.camera_fragment_counter_layout);
		_focusMarker = (FocusMarker) view.findViewById(R.id.camera_fragment_focus_marker);

		_zoomSeek = (SeekBar) view.findViewById(R.id.camera_fragment_zoom_seek);
		_zoomSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Previous progress, starting at 0; used to spot the step from 0 to above 0 that
			// triggers the fade-in.
			private int _priviousValue;

			@Override
			public void onProgressChanged(SeekBar seekBar, int value,
					boolean fromUser) {
				log("onProgressChanged|" +value);
				// Only user drags change the camera zoom here; the programmatic setProgress from
				// onZoom has already applied the level, so the camera is not set twice.
				if (fromUser) {
					Camera.Parameters parameters = _currentCamera.getParameters();
					parameters.setZoom(value);
					_currentCamera.setParameters(parameters);
				}
				// The ratio at the slider index is shown as a factor, for example 150 → "Zoom
				// 1.5x".
				_zoomText.setText("Zoom " + ((double)_currentZoomLevels.get(value))/100d + "x");
				// Back at level 0 the bar is shown fully, then faded out over 500 ms after a 1 s
				// delay and hidden when the fade ends. Clearing the listener before cancel keeps
				// the previous animation's callbacks from changing visibility.
				if (value == 0) {
					_zoomLayout.animate().setListener(null).cancel();
					_zoomLayout.setAlpha(1.0f);
					_zoomLayout.animate().setListener(new Animator.AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animator animation) {
						}
						
						@Override
						public void onAnimationEnd(Animator animation) {
							_zoomLayout.setVisibility(View.GONE);
						}
						
						@Override
						public void onAnimationCancel(Animator animation) {
						}
					}).setStartDelay(1000).alpha(0f).setDuration(500).start();
				}
				// Leaving level 0 fades the bar in from transparent over 500 ms and makes it
				// visible when the fade starts.
				if (value > 0 && _priviousValue == 0) {
					_zoomLayout.animate().setListener(null).cancel();
					_zoomLayout.setAlpha(0.0f);
					_zoomLayout.animate().setListener(new Animator.AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator animation) {
							_zoomLayout.setVisibility(View.VISIBLE);
						}
						
						@Override
						public void onAnimationRepeat(Animator animation) {
						}
						
						@Override
						public void onAnimationEnd(Animator animation) {
						}
						
						@Override
						public void onAnimationCancel(Animator animation) {
						}
					}).setStartDelay(0).alpha(1f).setDuration(500).start();
				}
				_priviousValue = value;
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		_textureView = (AspectRatioTextureView)view.findViewById(R.id.camera_fragment_texture_view);
		_textureView.setSurfaceTextureListener(_surfaceTextureListener);
		_textureView.setGestureListener(new AspectRatioTextureView.OnTapListener() {
			
			// x and y are fractions of the view, since they are scaled by 2000 and then shifted
			// into the Camera.Area range of -1000..1000.
			@Override
			public void onTap(float x, float y) {
				log("onTap::x|" + x + "::y|" + y);
				
				// No focus while a capture is running or a previous focus request is still
				// pending.
				if (_pictureCaptureInProgress || _focusInProgress) {
					return;
				}

				if (_currentCamera != null) {
					Camera.Parameters parameters = _currentCamera.getParameters();
					// Tap focus is offered only on cameras that accept focus areas; otherwise the
					// tap does nothing.
					if (parameters.getMaxNumFocusAreas() > 0) {
						_focusMarker.startFocus(x, y);
						float spanX = 2000f;
						float spanY = 2000f;
						// Tap point in 0..2000 space, for example x = 0.25 → 500.
						int relativeX = (int)(x*spanX);
						int relativeY = (int)(y*spanY);
						
						// Each 90 degrees of display rotation moves the point half the span into
						// the next quadrant: top-left to bottom-left, top-right to top-left,
						// bottom-left to bottom-right, bottom-right to top-right. A point lying
						// exactly on a centre line matches no branch and stays where it is.
						int prev = _currentDisplayRotation;
						
						while (prev != 0) {
							if (relativeX < spanX/2 && relativeY < spanY/2){
								relativeY+=spanY/2;
							} else if (relativeX > spanX/2 && relativeY < spanY/2){
								relativeX-= spanX/2;
							} else if (relativeX < spanX/2 && relativeY > spanY/2){
								relativeX+= spanX/2;
							} else if (relativeX > spanX/2 && relativeY > spanY/2){
								relativeY-=spanY/2;
							}
							prev -= 90;
						}
						
						// A 300x300 box around the point, clipped to 0..2000; for example a point
						// at 100 gives 0..250 on that axis.
						int rectX0 = relativeX - 150;
						int rectY0 = relativeY - 150;
						int rectX1 = relativeX + 150;
						int rectY1 = relativeY + 150;
						
						
						if (rectX0 < 0) {
							rectX0 = 0;
						}
						if (rectX1 > spanX) {
							rectX1 = (int)spanX;
						}
						
						if (rectY0 < 0) {
							rectY0 = 0;
						}
						if (rectY1 > spanY) {
							rectY1 = (int)spanY;
						}
						
						// Shifting by 1000 moves the box into the -1000..1000 range; for example
						// 0..250 becomes -1000..-750.
						Rect rect = new Rect(rectX0 - (int)spanX/2, rectY0 - (int)spanY/2, rectX1 - (int)spanX/2, rectY1 - (int)spanY/2);
						
						List<Camera.Area> areas = new ArrayList<Camera.Area>();
						// The one area is used for metering when supported and for focus; 1000 is
						// the top of the Area weight range.
						areas.add(new Camera.Area(rect, 1000));
						if (parameters.getMaxNumMeteringAreas() > 0) {
							parameters.setMeteringAreas(areas);
						}
						if (parameters.getMaxNumFocusAreas() > 0) {
							// Switches to one-shot auto mode so the autoFocus call below uses the
							// area.
							parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
							parameters.setFocusAreas(areas);
						}
						 
						_currentCamera.setParameters(parameters);
						if (parameters.getMaxNumFocusAreas() > 0) {
							// Raised before the request so further taps are ignored until the
							// callback runs.
							_focusInProgress = true;
							_currentCamera.autoFocus(new Camera.AutoFocusCallback() {
								@Override
								public void onAutoFocus(boolean success, Camera cam) {
									// On failure, focus is cancelled and continuous-picture mode
									// is restored with no areas on the UI thread; on success the
									// tapped area and auto mode stay in place until the next
									// camera open or failed focus.
									if (!success) {
										_currentCamera.cancelAutoFocus();
										getActivity().runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												Camera.Parameters parameters = _currentCamera.getParameters();
												if (parameters.getMaxNumMeteringAreas() > 0) {
													parameters.setMeteringAreas(null);
												}
												if (parameters.getMaxNumFocusAreas() > 0) {
													parameters.setFocusAreas(null);
													parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
												}
												_currentCamera.setParameters(parameters);
											}
										});
									}
									// Cleared in both outcomes, and the marker shows whether focus
									// succeeded.
									_focusInProgress = false;
									_focusMarker.finishFocus(success);
								}
							});
						}
					}
				}
			}
			
			@Override
			public void onZoom(float scaler) {
				// Pinch is ignored during a capture so the parameters do not change under
				// takePicture.
				if (_pictureCaptureInProgress) {
					return;
				}
				
				if (_currentCameraZoomSupported) {
					
					// Each step reads and writes _zoom, so steps are serialised on _zoomLock.
					synchronized (_zoomLock) {
						Camera.Parameters parameters = _currentCamera.getParameters();
						
						// scaler is this step's pinch factor; the stored product is kept at least
						// 1.0 here and capped at the largest camera ratio below.
						float newZoom = _zoom * scaler;
						if (newZoom <= 1.0f) {
							_zoom = 1.0f;
						} else {
							_zoom = newZoom;
						}
						
						// The factor in hundredths to match _currentZoomLevels, for example 1.5 →
						// 150, which getZoomForPercent turns into a level index.
						int zoomValue = (int)(newZoom*100);
						int zoomForPercent = getZoomForPercent(zoomValue);
						log("zoom|" + zoomForPercent);
						parameters.setZoom(zoomForPercent);
						_currentCamera.setParameters(parameters);
						
						// Largest ratio as a factor, for example 400 → 4.0; capping _zoom keeps
						// further pinching out from building up a value beyond what the camera can
						// reach.
						float maxZoom = (float)_currentZoomLevels.get(_currentZoomLevels.size() - 1)/100f;

						if (_zoom > maxZoom) {
							_zoom = maxZoom;
						}
						// Moving the slider updates the label and the fade state; fromUser is
						// false, so the listener does not set the camera zoom again.
						_zoomSeek.setProgress(zoomForPercent);
					}
				}
			}
		});
		// Each measure of the texture view reapplies rotation and control layout through this
		// listener.
		_textureView.setOnMeasureListener(_onMeasureListener);
		// Initial ratio for the view; openCurrentCamera may replace it once it knows which sizes
		// the camera supports.
		_textureView.setAspectRatio(_preferredAspectRatio);
		
		_bottomRightControlLayout = (LinearLayout) view.findViewById(R.id.camera_fragment_bottom_control_right_layout);
		_bottomLeftControlLayout = (LinearLayout) view.findViewById(R.id.camera_fragment_bottom_control_left_layout);
		
		_captureButton = (ImageView) view.findViewById(R.id.camera_fragment_capture_button);
		_captureButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only one capture at a time; repeated clicks are dropped until the current save
				// finishes.
				if (_pictureCaptureInProgress) {
					return;
				}
				
				_pictureCaptureInProgress = true;
				
				// Buttons stay disabled until common runs after the save succeeds or fails.
				disableButtons();
				
				// Final step shared by both outcomes: restart the preview, which stops after
				// takePicture, re-enable the buttons and clear the capture flag.
				final Runnable common = new Runnable() {
					
					@SuppressWarnings("deprecation")
					@Override
					public void run() {
						if (_currentCamera != null) {
							_currentCamera.startPreview();
						}
						enableButtons();
						_pictureCaptureInProgress = false;
					}
				};
				
				// Called by ImageSaver on the background thread, so it moves to the UI thread
				// before touching views.
				final Runnable onSuccess = new Runnable() {
					
					@Override
					public void run() {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								common.run();
								_pictureTakenCount++;
								// The count only grows, so from the first save onward the close
								// button shows the done icon.
								if (_pictureTakenCount > 0) {
									_closeButton.setImageResource(R.drawable.icon_camera_done);
								}
								_pictureCountSwitcher.setText(String.valueOf(_pictureTakenCount));
							}
						});
					}
				};
				
				// ImageSaver fills in exception before calling run, so the message choice below
				// can inspect it.
				final ImageSaverExceptionListener onFailure = new ImageSaverExceptionListener() {
					
					@Override
					public void run() {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								common.run();
								String message;
								// Any IOException, such as a failed write, gets the first message;
								// every other exception gets the generic one.
								if (exception instanceof IOException) {
									message = "Not enough memory, the picture has not been captured";
								} else {
									message = "Something unexpected happened, the picture has not been captured";
								}
								new AlertDialog.Builder(getActivity())
									.setTitle("Error")
									.setMessage(message)
									.setPositiveButton("ok", null)
									.show();
							}
						});
					}
				};
				
				// The shutter callback is empty and raw data is not requested; the JPEG callback
				// posts the bytes to the background handler so the disk write happens off the UI
				// thread.
				_currentCamera.takePicture(new android.hardware.Camera.ShutterCallback() {
					
					@Override
					public void onShutter() {
					}
				}, null, new android.hardware.Camera.PictureCallback() {
					
					@Override
					public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
						_backgroundHandler.post(new ImageSaver(data, onSuccess, onFailure));
					}
				});
				
			}
		});
		_cameraSwitchButton = (ImageView) view.findViewById(R.id.camera_fragment_camera_switch_button);
		_cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchCamera();
			}
		});
		_flashButton = (ImageView) view.findViewById(R.id.camera_fragment_flash_button);
		_flashButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleFlashSetting();
			}
		});
		_pictureCountSwitcher = (TextSwitcher)getView().findViewById(R.id.test);
		// The switcher builds its two text views from this factory so the counter can animate
		// between values.
		_pictureCountSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			
			public View makeView() {
				return getActivity().getLayoutInflater().inflate(R.layout.textview_camera_counter, _pictureCountSwitcher, false);
			}
		});
		_closeButton = (ImageView) view.findViewById(R.id.camera_fragment_close_button);
		_closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes the whole activity; saved files have already been queued by then.
				getActivity().finish();
			}
		});
		
		_zoomLayout = view.findViewById(R.id.camera_fragment_zoom_layout);
		_zoomText = (TextView)_zoomLayout.findViewById(R.id.camera_fragment_zoom_text);
		
		// SRC_IN with the shared colour state list recolours each icon while keeping its shape.
		ImageViewCompat.setImageTintMode(_captureButton, PorterDuff.Mode.SRC_IN);
		ImageViewCompat.setImageTintList(_captureButton, AppCompatResources.getColorStateList(getActivity(), R.color.camera_on_screen_button));

		ImageViewCompat.setImageTintMode(_cameraSwitchButton, PorterDuff.Mode.SRC_IN);
		ImageViewCompat.setImageTintList(_cameraSwitchButton, AppCompatResources.getColorStateList(getActivity(), R.color.camera_on_screen_button));

		ImageViewCompat.setImageTintMode(_flashButton, PorterDuff.Mode.SRC_IN);
		ImageViewCompat.setImageTintList(_flashButton, AppCompatResources.getColorStateList(getActivity(), R.color.camera_on_screen_button));
		
		ImageViewCompat.setImageTintMode(_closeButton, PorterDuff.Mode.SRC_IN);
		ImageViewCompat.setImageTintList(_closeButton, AppCompatResources.getColorStateList(getActivity(), R.color.camera_on_screen_button));
		
		// Controls are placed for the current rotation once every view reference above is set.
		layoutControls();
	}
	
	/**
	 * Maps a zoom in hundredths to a camera zoom index using the ascending ratio list. The loop
	 * keeps the last index whose ratio is ≤ value and stops at the first larger ratio. Below the
	 * first ratio it returns 0, and past the last it returns the last index. For example, with
	 * ratios [100,150,200], value 170 gives min=1, max=2 → 1, and value 250 gives min=2, max=-1 →
	 * 2.
	 */
	private int getZoomForPercent(int value) {
		int minPercentZoomIndex = -1;
		int maxPercentZoomIndex = -1;
		
		for (int i = 0; i < _currentZoomLevels.size(); i++) {
			if (_currentZoomLevels.get(i) <= value) {
				minPercentZoomIndex = i;
			} else if (_currentZoomLevels.get(i) > value) {
				maxPercentZoomIndex = i;
				break;
			}
		}
		
		if (minPercentZoomIndex < 0) {
			return 0;
		}
		
		if ((minPercentZoomIndex + 1) == maxPercentZoomIndex) {
			return minPercentZoomIndex;
		}
		
		if (maxPercentZoomIndex >= 0) {
			return maxPercentZoomIndex;
		}
		
		return _currentZoomLevels.size() - 1;
	}
	
	private void enableButtons() {
		_captureButton.setEnabled(true);
		_cameraSwitchButton.setEnabled(true);
		_flashButton.setEnabled(true);
		_closeButton.setEnabled(true);
	}

	private void disableButtons() {
		_captureButton.setEnabled(false);
		_cameraSwitchButton.setEnabled(false);
		_flashButton.setEnabled(false);
		_closeButton.setEnabled(false);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		log("onResume");
		super.onResume();

		// Orientation updates are needed only while the screen is visible.
		_orientationListener.enable();
		
		// Switching is offered only when there is more than one camera.
		_cameraSwitchButton.setVisibility(_cameraIdList.size() > 1 ? View.VISIBLE : View.GONE);
		
		// The thread starts before the camera opens, so captures always have a handler to post to.
		startBackgroundThread();
		
		// Opens at once if the surface already exists, for example when returning from a pause;
		// otherwise onSurfaceTextureAvailable opens it.
		if (_currentCamera == null && _textureView.isAvailable()) {
			openCurrentCamera();
		}
	}
	
	@Override
	public void onPause() {
		log("onPause");

		_orientationListener.disable();
		
		// The camera is released before the thread stops; on API 18+ quitSafely lets saves already
		// queued run before join returns, while quit on older versions drops them.
		stopCamera();
    	stopBackgroundThread();
		super.onPause();
	}
	
	@SuppressWarnings("deprecation")
	private void queryAvailableCameras() {
		log("queryAvailableCameras");
		
		// The legacy API numbers cameras 0..n-1; Collections.sort is stable, so back cameras come
		// first in id order, followed by the rest in id order.
		_cameraIdList = new ArrayList<>();
		_cameraIdToInfoMap = new HashMap<>();
		
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			_cameraIdList.add(i);
			Camera.CameraInfo info = new Camera.CameraInfo(); 
			Camera.getCameraInfo(i, info);
			_cameraIdToInfoMap.put(i, info);
		}
		
		Collections.sort(_cameraIdList, new CameraPriorityComparator(_cameraIdToInfoMap));
	}
	
	@SuppressWarnings("deprecation")
	private void chooseCurrentCamera() {
		log("chooseCurrentCamera::chooseCurrentCamera");
		
		// -1 means nothing is saved and never matches an id; with no cameras at all,
		// _currentCameraId keeps its default of 0.
		int preferredCamera = _sharedPreferences.getInt(PREFERENCE_CURRENT_CAMERA_ID_KEY, -1);
		log("chooseCurrentCamera::savedCameraId|" + preferredCamera);
		if (_cameraIdList.contains(preferredCamera)) {
			_currentCameraId = preferredCamera;
		} else {
			if (_cameraIdList.size() > 0) {
				_currentCameraId = _cameraIdList.get(0);
				_sharedPreferences.edit().putInt(PREFERENCE_CURRENT_CAMERA_ID_KEY, _currentCameraId).apply();
			}
		}
		log("chooseCurrentCamera::_currentCameraId|" + _currentCameraId);
	}
	
	@SuppressWarnings("deprecation")
	private void openCurrentCamera() {
		log("openCurrentCamera");
		
		// Cleared because any pending focus request belonged to the previously opened camera.
		_focusInProgress = false;
		// Flash choice saved for this camera id; the default 0 reads back as off.
		_currentFlashSetting = FlashSetting.fromInt(_sharedPreferences.getInt(PREFERENCE_FLASH_SETTING + _currentCameraId, 0));
		
		_currentCamera = Camera.open(_currentCameraId);
		Camera.Parameters parameters = _currentCamera.getParameters();
		
		/* Searching optimal ratio for preview */
		
		int preferredAspectRatio, alternativeAspectRatio;		
		// Sizes are matched by exact scaled ratio, so 1280x720 (177777) matches only when the
		// preferred scaled value is also 177777.
		preferredAspectRatio = (int)(_preferredAspectRatio._ratio * ASPECT_RATIO_PRESITION);
		alternativeAspectRatio = (int)((_preferredAspectRatio == AspectRatioTextureView.AspectRatio.RATIO_16_9 ? AspectRatioTextureView.AspectRatio.RATIO_4_3._ratio : AspectRatioTextureView.AspectRatio.RATIO_16_9._ratio) * ASPECT_RATIO_PRESITION);
		
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		List<Camera.Size> preferredSizes = new ArrayList<>();
		
		// find preferred dimension
		
		int maxWidth = 1920;
		int maxHeight = 1080;
		
		// The cap applies to the longer and shorter side, so a size qualifies whichever way round
		// the camera reports it.
		for (Camera.Size size : previewSizes) {
			int aspect = (int) ((((double) size.width) / (double) size.height) * ASPECT_RATIO_PRESITION);
			if (Math.max(size.width, size.height) <= maxWidth && Math.min(size.width, size.height) <= maxHeight && aspect == preferredAspectRatio) {
				preferredSizes.add(size);
			}
		}
		
		// When nothing matches the preferred ratio, the other ratio is used and the texture view
		// takes it too, so the preview is not stretched.
		if (preferredSizes.isEmpty()) {
			// there were no best sizes, lets get some ok sizes
			for (Camera.Size size : previewSizes) {
				int aspect = (int) ((((double) size.width) / (double) size.height) * ASPECT_RATIO_PRESITION);
				if (Math.max(size.width, size.height) <= maxWidth && Math.min(size.width, size.height) <= maxHeight && aspect == alternativeAspectRatio) {
					preferredSizes.add(size);
				}
			}
			_textureView.setAspectRatio(_preferredAspectRatio == AspectRatioTextureView.AspectRatio.RATIO_16_9 ? AspectRatioTextureView.AspectRatio.RATIO_4_3 : AspectRatioTextureView.AspectRatio.RATIO_16_9);
		} else {
			_textureView.setAspectRatio(_preferredAspectRatio);
		}
		
		// Largest matching area wins; at least one preview size must match one of the two ratios,
		// since Collections.max throws on an empty list.
		Camera.Size maxPreviewSize = Collections.max(preferredSizes, new SizeComparator());
		parameters.setPreviewSize(maxPreviewSize.width, maxPreviewSize.height);
		
		/* Searching optimal ratio for captures */

		preferredAspectRatio = (int)(_preferredAspectRatio._ratio * ASPECT_RATIO_PRESITION);		
		// Picture sizes use the same exact-ratio match but no size cap, and the texture view's
		// ratio is set again from this result, so the capture match decides the final preview
		// ratio.
		List<Camera.Size> captureSizes = parameters.getSupportedPictureSizes();
		preferredSizes = new ArrayList<>();
		for (Camera.Size size : captureSizes) {
			int aspect = (int) ((((double) size.width) / (double) size.height) * ASPECT_RATIO_PRESITION);
			if (aspect == preferredAspectRatio) {
				preferredSizes.add(size);
			}
		}
		
		if (preferredSizes.isEmpty()) {
			// there were no best sizes, lets get some ok sizes
			alternativeAspectRatio = (int)((_preferredAspectRatio == AspectRatioTextureView.AspectRatio.RATIO_16_9 ? AspectRatioTextureView.AspectRatio.RATIO_4_3._ratio : AspectRatioTextureView.AspectRatio.RATIO_16_9._ratio) * ASPECT_RATIO_PRESITION);
			for (Camera.Size size : captureSizes) {
				int aspect = (int) ((((double) size.width) / (double) size.height) * ASPECT_RATIO_PRESITION);
				if (aspect == alternativeAspectRatio) {
					preferredSizes.add(size);
				}
			}
			_textureView.setAspectRatio(_preferredAspectRatio == AspectRatioTextureView.AspectRatio.RATIO_16_9 ? AspectRatioTextureView.AspectRatio.RATIO_4_3 : AspectRatioTextureView.AspectRatio.RATIO_16_9);
		} else {
			_textureView.setAspectRatio(_preferredAspectRatio);
		}
		
		
		// The size whose longer side is nearest to 1200 without going below it.
		Camera.Size optimalCaptureSize = getOptimalCaptureSize(preferredSizes); 
		
		parameters.setPictureSize(optimalCaptureSize.width, optimalCaptureSize.height);

		// A null list means the camera has no flash control; it is treated as off only, which also
		// hides the button because it shows only with more than one mode.
		_currentCameraFlashModes = parameters.getSupportedFlashModes();
		if (_currentCameraFlashModes == null) {
			_currentCameraFlashModes = new ArrayList<>();
			_currentCameraFlashModes.add(Camera.Parameters.FLASH_MODE_OFF);
		}
		_flashButton.setVisibility(_currentCameraFlashModes.size() > 1 ? View.VISIBLE : View.GONE);
		
		// Continuous-picture focus is preferred, then auto; otherwise the camera keeps its default
		// focus mode.
		List<String> focusMode = parameters.getSupportedFocusModes();
		if (focusMode.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		} else if (focusMode.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		
		// Maximum JPEG quality, and a 0x0 thumbnail size, which the Camera API treats as no EXIF
		// thumbnail.
		parameters.setJpegQuality(100);
		parameters.setJpegThumbnailSize(0, 0);
		
		// The slider range 0..getMaxZoom matches the indexes of getZoomRatios, and the pinch
		// factor restarts at 1.0 for the new camera.
		_currentCameraZoomSupported = parameters.isZoomSupported();
		_zoom = 1.0f;
		
		_zoomLayout.setVisibility(_currentCameraZoomSupported ? View.VISIBLE : View.GONE);
		if (_currentCameraZoomSupported) {
			_zoomSeek.setProgress(0);
			_currentZoomLevels = parameters.getZoomRatios();
			_zoomSeek.setMax(parameters.getMaxZoom());
		}
		
		// The zoom bar then starts hidden and transparent whatever the visibility set above; it
		// fades in only when the slider leaves 0.
		_zoomLayout.animate().setListener(null).cancel();
		_zoomLayout.setAlpha(0f);
		_zoomLayout.setVisibility(View.GONE);
		
		// Applied before the flash and rotation steps, each of which reads fresh parameters from
		// the camera and writes its own change.
		_currentCamera.setParameters(parameters);
		
		applyFlashSetting();
		
		setupRotation();
		
		try {
			// The preview needs the view's SurfaceTexture, which is why opening waits for the
			// surface; an IOException is only printed and the preview is started anyway.
			_currentCamera.setPreviewTexture(_textureView.getSurfaceTexture());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		_currentCamera.startPreview();
	}
	
	/**
	 * Sets both the rotation of saved JPEGs and the preview display orientation from the current
	 * display rotation and the camera's mounting angle. It also records the rotation, so the
	 * orientation listener does not trigger a second layout for it.
	 */
	@SuppressWarnings("deprecation")
	private void setupRotation() {
		Camera.Parameters parameters = _currentCamera.getParameters();

		int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
		_lastOrientation = rotation;
		// Converts the Surface.ROTATION_* constant into degrees.
		int degrees = 0; 
		switch (rotation) { 
			case Surface.ROTATION_0: degrees = 0; break; 
			case Surface.ROTATION_90: degrees = 90; break; 
			case Surface.ROTATION_180: degrees = 180; break; 
			case Surface.ROTATION_270: degrees = 270; break; 
		}
		
		int r;
		Camera.CameraInfo characteristics = _cameraIdToInfoMap.get(_currentCameraId);
		// For example, a back camera mounted at 90 with the display at 90 gives (90−90+360)%360 =
		// 0, and a front camera at 270 with the display at 0 gives 270.
		if (characteristics.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			r = ((characteristics.orientation + degrees) % 360);
		} else {
			r = ((characteristics.orientation - degrees + 360) % 360);
		}
		parameters.setRotation(r);
		_lastPictureRotation = r;
		
		// A front preview is mirrored, so the angle is negated: a front camera at 270 with the
		// display at 0 gives 270, then (360−270)%360 = 90.
		if (characteristics.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			_currentDisplayRotation = ((characteristics.orientation + degrees) % 360);
			_currentDisplayRotation = (360 - _currentDisplayRotation) % 360;
		} else {
			_currentDisplayRotation = ((characteristics.orientation - degrees + 360) % 360);
		}
		_currentCamera.setParameters(parameters);
		_currentCamera.setDisplayOrientation(_currentDisplayRotation);
	}
	
	/**
	 * Changes only the rotation written into saved pictures; the preview orientation is left
	 * alone.
	 */
	private void setPictureRotation(int r) {
		if (_currentCamera != null) {
			Camera.Parameters parameters = _currentCamera.getParameters();
			parameters.setRotation(r);
			_lastPictureRotation = r;
			_currentCamera.setParameters(parameters);
		}
	}
	
	/**
	 * Releases the open camera before moving to the next one, because the legacy API allows only
	 * one open camera per process here.
	 */
	private void switchCamera() {
		stopCamera();
		// Moves to the next id in priority order and wraps at the end; for example in [0,2,1] the
		// id after 1 is 0. The new choice is saved before opening.
		int currentCameraIndex = _cameraIdList.indexOf(_currentCameraId);
		if (currentCameraIndex < _cameraIdList.size() - 1) {
			_currentCameraId = _cameraIdList.get(currentCameraIndex + 1);
		} else {
			_currentCameraId = _cameraIdList.get(0);
		}
		_sharedPreferences.edit().putInt(PREFERENCE_CURRENT_CAMERA_ID_KEY, _currentCameraId).apply();
		openCurrentCamera();
	}
	
	/**
	 * Shows and applies the restored flash mode; a mode this camera does not support becomes off
	 * and is saved as such for this camera id.
	 */
	@SuppressWarnings("deprecation")
	private void applyFlashSetting() {
		// name holds the Camera.Parameters flash string, so contains tests it directly against the
		// camera's supported list.
		if (_currentCameraFlashModes.contains(_currentFlashSetting.name)) {
			_flashButton.setImageResource(_currentFlashSetting.getIconImageResourceId());
		} else {
			_currentFlashSetting = FlashSetting.off;
			_flashButton.setImageResource(_currentFlashSetting.getIconImageResourceId());
			_sharedPreferences.edit().putInt(PREFERENCE_FLASH_SETTING + _currentCameraId, _currentFlashSetting.toInt()).apply();
		}
		
		Camera.Parameters parameters = _currentCamera.getParameters();
		parameters.setFlashMode(_currentFlashSetting.name);
		_currentCamera.setParameters(parameters);
	}
	
	@SuppressWarnings("deprecation")
	private void toggleFlashSetting() {
		log("toggleFlashSetting");
		
		// Cycles off, then auto, then always on, then off again, skipping modes this camera does
		// not support.
		do {
			if (_currentFlashSetting == FlashSetting.off) {
				_currentFlashSetting = FlashSetting.on_auto;
			} else if (_currentFlashSetting == FlashSetting.on_auto) {
				_currentFlashSetting = FlashSetting.on_always;
			} else {
				_currentFlashSetting = FlashSetting.off;
			}
		} while (!_currentCameraFlashModes.contains(_currentFlashSetting.name));
		
		// The loop ends once a supported mode is reached, which happens whenever at least one of
		// the three modes is in the list; the choice is then saved under this camera's key.
		_flashButton.setImageResource(_currentFlashSetting.getIconImageResourceId());
		_sharedPreferences.edit().putInt(PREFERENCE_FLASH_SETTING + _currentCameraId, _currentFlashSetting.toInt()).apply();
		
		Camera.Parameters parameters = _currentCamera.getParameters();
		parameters.setFlashMode(_currentFlashSetting.name);
		_currentCamera.setParameters(parameters);
	}
	
	/**
	 * Does nothing when no camera is open; nulling the field is what the other handlers check.
	 */
	@SuppressWarnings("deprecation")
	private void stopCamera() {
		log("stopCamera");
		
		if (_currentCamera != null) {
			_currentCamera.stopPreview();
			_currentCamera.release();
			_currentCamera = null;
		}
	}

	/**
	 * Places the control bar along one screen edge chosen from the adjusted rotation: ROTATION_0
	 * bottom, ROTATION_90 right, ROTATION_270 left and ROTATION_180 top. It pads the bar with the
	 * matching system inset, positions the zoom bar next to it, and moves the buttons between the
	 * two halves so their order follows the edge.
	 */
	private void layoutControls() {
		int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

		RelativeLayout.LayoutParams bottomControlLayoutlayoutParams = (RelativeLayout.LayoutParams)_bottomControlLayout.getLayoutParams(); 
		LinearLayout.LayoutParams bottomRightControlLayoutParams = (LinearLayout.LayoutParams)_bottomRightControlLayout.getLayoutParams(); 
		LinearLayout.LayoutParams bottomLeftControlLayoutParams = (LinearLayout.LayoutParams)_bottomLeftControlLayout.getLayoutParams(); 
		LinearLayout.LayoutParams pictureCountLayoutParams = (LinearLayout.LayoutParams)_pictureCountLayout.getLayoutParams(); 
		FrameLayout.LayoutParams pictureCountSwitcherLayoutParams = (FrameLayout.LayoutParams)_pictureCountSwitcher.getLayoutParams(); 
		RelativeLayout.LayoutParams zoomLayoutLayoutParams = (RelativeLayout.LayoutParams)_zoomLayout.getLayoutParams(); 
		
		Point realSize = new Point();
		
		if (Build.VERSION.SDK_INT >= 17) {
			getActivity().getWindowManager().getDefaultDisplay().getRealSize(realSize);
		} else {
			getActivity().getWindowManager().getDefaultDisplay().getSize(realSize);
		}
		
		// True when the real size is landscape at rotation 0 or 180, or portrait at 90 or 270.
		boolean hasHardwareButtons = false;
		
		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
			hasHardwareButtons = realSize.x > realSize.y;
		} else {
			hasHardwareButtons = realSize.y > realSize.x;
		}
		
		if (hasHardwareButtons) {
			// Display's natural orientation is landscape: shift the layout by one rotation step.
			if (rotation < Surface.ROTATION_270) {
				// For example ROTATION_0 becomes ROTATION_90, while ROTATION_270 wraps to
				// ROTATION_0 in the else branch.
				rotation++;
			} else {
				rotation = Surface.ROTATION_0;
			}
		}

		// Bottom edge: padded by the bottom system inset with the zoom bar above; the halves are
		// full-height columns of zero width laid out in a row.
		if (rotation == Surface.ROTATION_0) {
			int paddingBottom = 0;
			
			if (Build.VERSION.SDK_INT >= 20) {
				if (_currentWindowInsets != null) {
					paddingBottom = _currentWindowInsets.getSystemWindowInsetBottom();
				}
			}
			
			_bottomControlLayout.setPadding(0, 0, 0, paddingBottom);
			_zoomLayout.setPadding(0, 0, 0, 0);
			
			// addRule with 0 clears a rule, so edges left over from a previous rotation are
			// removed before the new edge is set.
			bottomControlLayoutlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			bottomControlLayoutlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			bottomControlLayoutlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			bottomControlLayoutlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomControlLayoutlayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			bottomControlLayoutlayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

			zoomLayoutLayoutParams.addRule(RelativeLayout.ABOVE, R.id.camera_fragment_bottom_control_layout);
			zoomLayoutLayoutParams.addRule(RelativeLayout.BELOW, 0);
			zoomLayoutLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
			zoomLayoutLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
			zoomLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			
			bottomRightControlLayoutParams.width = 0;
			bottomRightControlLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
			
			bottomLeftControlLayoutParams.width = 0;
			bottomLeftControlLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
			
			pictureCountLayoutParams.width = 0;
			pictureCountLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
			
			
			_bottomControlLayout.setOrientation(LinearLayout.HORIZONTAL);
			_bottomLeftControlLayout.setOrientation(LinearLayout.HORIZONTAL);
			_bottomRightControlLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			_bottomRightControlLayout.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			_bottomLeftControlLayout.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			
			pictureCountSwitcherLayoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
			
			// A button is moved only when it is not already in the target half, so repeated
			// layouts never add a view that still has a parent; here flash and camera switch go
			// right, while close and the counter go left.
			if (_bottomRightControlLayout.findViewById(_flashButton.getId()) == null) {
				_bottomLeftControlLayout.removeView(_flashButton);
				_bottomRightControlLayout.addView(_flashButton);
			}
			
			if (_bottomRightControlLayout.findViewById(_cameraSwitchButton.getId()) == null) {
				_bottomLeftControlLayout.removeView(_cameraSwitchButton);
				_bottomRightControlLayout.addView(_cameraSwitchButton);
			}
			
			if (_bottomLeftControlLayout.findViewById(_closeButton.getId()) == null) {
				_bottomRightControlLayout.removeView(_closeButton);
				_bottomLeftControlLayout.addView(_closeButton);
			}

			if (_bottomLeftControlLayout.findViewById(_pictureCountLayout.getId()) == null) {
				_bottomRightControlLayout.removeView(_pictureCountLayout);
				_bottomLeftControlLayout.addView(_pictureCountLayout);
			}
		} else if (rotation == Surface.ROTATION_270) {
			// Left edge: vertical bar padded by the left inset, with the zoom bar to its right at
			// the bottom and padded by the right inset; the halves hold the same buttons as at
			// rotation 0.
			int paddingRight = 0;
			int paddingLeft = 0;
			
			if (Build.VERSION.SDK_INT >= 20) {
				paddingLeft = _currentWindowInsets == null ? 0 : _currentWindowInsets.getSystemWindowInsetLeft();
				paddingRight = _currentWindowInsets == null ? 0 : _currentWindowInsets.getSystemWindowInsetRight();
			}

			_bottomControlLayout.setPadding(paddingLeft, 0, 0, 0);
			_zoomLayout.setPadding(0, 0, paddingRight, 0);
			
			bottomControlLayoutlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			bottomControlLayoutlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			bottomControlLayoutlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			bottomControlLayoutlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			bottomControlLayoutlayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			bottomControlLayoutlayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;

			zoomLayoutLayoutParams.addRule(RelativeLayout.ABOVE, 0);
			zoomLayoutLayoutParams.addRule(RelativeLayout.BELOW, 0);
			zoomLayoutLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.camera_fragment_bottom_control_layout);
			zoomLayoutLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
			zoomLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			bottomRightControlLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			bottomRightControlLayoutParams.height = 0;
			
			bottomLeftControlLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			bottomLeftControlLayoutParams.height = 0;
			
			pictureCountLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			pictureCountLayoutParams.height = 0;
			
			_bottomControlLayout.setOrientation(LinearLayout.VERTICAL);
			_bottomLeftControlLayout.setOrientation(LinearLayout.VERTICAL);
			_bottomRightControlLayout.setOrientation(LinearLayout.VERTICAL);
			
			_bottomRightControlLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
			_bottomLeftControlLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
			
			pictureCountSwitcherLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
			
			if (_bottomRightControlLayout.findViewById(_flashButton.getId()) == null) {
				_bottomLeftControlLayout.removeView(_flashButton);
				_bottomRightControlLayout.addView(_flashButton);
			}
			
			if (_bottomRightControlLayout.findViewById(_cameraSwitchButton.getId()) == null) {
				_bottomLeftControlLayout.removeView(_cameraSwitchButton);
				_bottomRightControlLayout.addView(_cameraSwitchButton);
			}
			
			if (_bottomLeftControlLayout.findViewById(_closeButton.getId()) == null) {
				_bottomRightControlLayout.removeView(_closeButton);
				_bottomLeftControlLayout.addView(_closeButton);
			}

			if (_bottomLeftControlLayout.findViewById(_pictureCountLayout.getId()) == null) {
				_bottomRightControlLayout.removeView(_pictureCountLayout);
				_bottomLeftControlLayout.addView(_pictureCountLayout);
			}
			
		} else if (rotation == Surface.ROTATION_90) {
			// Right edge: vertical bar padded by the right inset, with the zoom bar to its left;
			// the halves swap compared with rotations 0 and 270, putting switch and flash left and
			// the counter and close right.
			int paddingRight = 0;
			
			if (Build.VERSION.SDK_INT >= 20) {
				if (_currentWindowInsets != null) {
					paddingRight = _currentWindowInsets.getSystemWindowInsetRight();
				}
			}
			
			_bottomControlLayout.setPadding(0, 0, paddingRight, 0);
			_zoomLayout.setPadding(0, 0, 0, 0);
			
			bottomControlLayoutlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			bottomControlLayoutlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			bottomControlLayoutlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			bottomControlLayoutlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			bottomControlLayoutlayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			bottomControlLayoutlayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
			
			zoomLayoutLayoutParams.addRule(RelativeLayout.ABOVE, 0);
			zoomLayoutLayoutParams.addRule(RelativeLayout.BELOW, 0);
			zoomLayoutLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
			zoomLayoutLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.camera_fragment_bottom_control_layout);
			zoomLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			bottomRightControlLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			bottomRightControlLayoutParams.height = 0;
			
			bottomLeftControlLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			bottomLeftControlLayoutParams.height = 0;
			
			pictureCountLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			pictureCountLayoutParams.height = 0;
			
			_bottomControlLayout.setOrientation(LinearLayout.VERTICAL);
			_bottomLeftControlLayout.setOrientation(LinearLayout.VERTICAL);
			_bottomRightControlLayout.setOrientation(LinearLayout.VERTICAL);
			
			_bottomRightControlLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
			_bottomLeftControlLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
			
			pictureCountSwitcherLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
			
			if (_bottomLeftControlLayout.findViewById(_cameraSwitchButton.getId()) == null) {
				_bottomRightControlLayout.removeView(_cameraSwitchButton);
				_bottomLeftControlLayout.addView(_cameraSwitchButton);
			}
			
			if (_bottomLeftControlLayout.findViewById(_flashButton.getId()) == null) {
				_bottomRightControlLayout.removeView(_flashButton);
				_bottomLeftControlLayout.addView(_flashButton);
			}
			
			if (_bottomRightControlLayout.findViewById(_pictureCountLayout.getId()) == null) {
				_bottomLeftControlLayout.removeView(_pictureCountLayout);
				_bottomRightControlLayout.addView(_pictureCountLayout);
			}
			
			if (_bottomRightControlLayout.findViewById(_closeButton.getId()) == null) {
				_bottomLeftControlLayout.removeView(_closeButton);
				_bottomRightControlLayout.addView(_closeButton);
			}

		} else if (rotation == Surface.ROTATION_180) {
			// Top edge: bar padded by the top inset with the zoom bar below, right-aligned halves,
			// the counter aligned left, and the same button split as at rotation 90.
			int paddingTop = 0;
			
			if (Build.VERSION.SDK_INT >= 20) {
				if (_currentWindowInsets != null) {
					paddingTop = _currentWindowInsets.getSystemWindowInsetTop();
				}
			}
			
			_bottomControlLayout.setPadding(0, paddingTop, 0, 0);
			_zoomLayout.setPadding(0, 0, 0, 0);
			
			bottomControlLayoutlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			bottomControlLayoutlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			bottomControlLayoutlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			bottomControlLayoutlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			bottomControlLayoutlayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			bottomControlLayoutlayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			
			zoomLayoutLayoutParams.addRule(RelativeLayout.ABOVE, 0);
			zoomLayoutLayoutParams.addRule(RelativeLayout.BELOW, R.id.camera_fragment_bottom_control_layout);
			zoomLayoutLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
			zoomLayoutLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
			zoomLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			
			bottomRightControlLayoutParams.width = 0;
			bottomRightControlLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
			
			bottomLeftControlLayoutParams.width = 0;
			bottomLeftControlLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
			
			pictureCountLayoutParams.width = 0;
			pictureCountLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
			
			_bottomControlLayout.setOrientation(LinearLayout.HORIZONTAL);
			_bottomLeftControlLayout.setOrientation(LinearLayout.HORIZONTAL);
			_bottomRightControlLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			_bottomLeftControlLayout.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
			_bottomRightControlLayout.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
			
			pictureCountSwitcherLayoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
			
			if (_bottomLeftControlLayout.findViewById(_cameraSwitchButton.getId()) == null) {
				_bottomRightControlLayout.removeView(_cameraSwitchButton);
				_bottomLeftControlLayout.addView(_cameraSwitchButton);
			}
			
			if (_bottomLeftControlLayout.findViewById(_flashButton.getId()) == null) {
				_bottomRightControlLayout.removeView(_flashButton);
				_bottomLeftControlLayout.addView(_flashButton);
			}
			
			if (_bottomRightControlLayout.findViewById(_pictureCountLayout.getId()) == null) {
				_bottomLeftControlLayout.removeView(_pictureCountLayout);
				_bottomRightControlLayout.addView(_pictureCountLayout);
			}
			
			if (_bottomRightControlLayout.findViewById(_closeButton.getId()) == null) {
				_bottomLeftControlLayout.removeView(_closeButton);
				_bottomRightControlLayout.addView(_closeButton);
			}
		}		
	}
	
	/**
	 * A new thread is created on every resume; its Handler is what the JPEG callback posts to.
	 */
	private void startBackgroundThread() {
    	log("startBackgroundThread");
    	_backgroundThread = new HandlerThread("CameraBackground");
    	_backgroundThread.start();
    	_backgroundHandler = new Handler(_backgroundThread.getLooper());
    }
	
	private void stopBackgroundThread() {
		log("stopBackgroundThread");
		if (Build.VERSION.SDK_INT >= 18) {
			_backgroundThread.quitSafely();
		} else {
			_backgroundThread.quit();
		}
		// join waits until the looper has finished; if it is interrupted, only the stack trace is
		// printed and the fields stay set.
		try {
			_backgroundThread.join();
			_backgroundThread = null;
			_backgroundHandler = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Connects the texture view's surface lifecycle to opening the camera.
	 */
	@SuppressWarnings("deprecation")
	private final TextureView.SurfaceTextureListener _surfaceTextureListener = new TextureView.SurfaceTextureListener() {
		
		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}
		
		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			log("onSurfaceTextureSizeChanged|" +width + "|" + height);
		}
		
		// Returning true lets the TextureView release the SurfaceTexture itself.
		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			log("onSurfaceTextureDestroyed");
			return true;
		}
		
		// This covers the first start; onResume covers resuming while the surface still exists.
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			log("onSurfaceTextureAvailable|" +width + "|" + height);
			openCurrentCamera();
		}
	};
	
	/**
	 * Each measure of the texture view reapplies preview rotation, when a camera is open, and the
	 * control layout, so a rotation that reaches the view only through a new measure is still
	 * handled.
	 */
	private final AspectRatioTextureView.OnMeasureListener _onMeasureListener = new AspectRatioTextureView.OnMeasureListener() {
		
		@SuppressWarnings("deprecation") @Override
		public void onMeasure(int w, int h) {
			if (_currentCamera != null) {
				setupRotation();
			}
			layoutControls();
		}
	};
	
	/**
	 * Background task that writes one JPEG to a file in the capture directory, queues its path
	 * with the static JobId and ImageType, and then runs exactly one of its two callbacks.
	 */
	private static class ImageSaver implements Runnable {
		
		private final byte[] _image;
		/**
		 * Holds any exception thrown while writing or queueing; finally uses it to decide which
		 * callback runs.
		 */
		public Exception exception;
		private final Runnable _onSuccess;
		private final ImageSaverExceptionListener _onException;
		
		private ImageSaver(byte[] data, Runnable onSuccess, ImageSaverExceptionListener onException) {
			_image = data;
			_onSuccess = onSuccess;
			_onException = onException;
		}
		
		@Override
		public void run() {
			try {
				// Each capture gets a fresh random UUID file name in the capture subdirectory.
				File outputFile = AppGlobal.getInstance().getSBFileForSubDirectory(TEMP_DIRECTORY_NAME, UUID.randomUUID().toString());
			    BufferedSink fileOutputStream = Okio.buffer(Okio.sink(outputFile));
			    try {
			        fileOutputStream.write(_image);
			    } finally {
			        // Closed in finally so the file is released even when write fails; an
			        // exception from close also ends up in the catch.
			        fileOutputStream.close();
			    }

			    // Queueing happens only after the bytes are fully written and the file is closed.
			    CameraImageProcessService camService = CoreApplication.get().requestService(CameraImageProcessService.class);
			    camService.queueImage(outputFile.getPath(), JobId, ImageType);
				
			} catch (Exception e) {
				exception = e;
			} finally {
				// Both callbacks run from this finally block on the background thread, and each
				// one moves to the UI thread itself.
				if (exception == null) {
					if (_onSuccess != null) {
						_onSuccess.run();
					}
				} else {
					if (_onException != null) {
						_onException.exception = exception;
						_onException.run();
					}
				}
			}
		}
	}

	/**
	 * A Runnable with a field, so ImageSaver can hand over the exception before calling run.
	 */
	private static abstract class ImageSaverExceptionListener implements Runnable {
		public Exception exception;
	}
	
	/**
	 * Orders sizes by pixel area, so 1920x1080 (2073600) ranks above 1600x1200 (1920000), and
	 * equal areas compare as 0; SizeComparator delegates here.
	 */
	@SuppressWarnings("unused")
	private static int compareSize(Camera.Size lhs, Camera.Size rhs) {
		int rv, lArea, rArea;

		lArea = lhs.width * lhs.height;
		rArea = rhs.width * rhs.height;

		if (lArea > rArea) {
			rv = 1;
		} else if (lArea < rArea) {
			rv = -1;
		} else {
			rv = 0;
		}

		return rv;
	}
	
	/**
	 * Picks the size whose longer side is closest to 1200 without going below it; for example,
	 * longer sides 4000, 1600, 1280 and 800 give 1280. On a tie the earlier entry wins, if every
	 * size is below 1200 the first entry is returned, and an empty list makes get(0) throw.
	 */
	private static Camera.Size getOptimalCaptureSize(List<Camera.Size> choices) {
		
		int optimalIndex = 0;
		double optimalDistance = Double.MAX_VALUE;
		
		for (int i = 0; i < choices.size(); i++) {
			int sideDifference = Math.max(choices.get(i).width, choices.get(i).height) - 1200;
			if (sideDifference >= 0) {
				if (sideDifference < optimalDistance) {
					optimalIndex = i;
					optimalDistance = sideDifference;
				}
			}
		}

		return choices.get(optimalIndex);
	}

	/**
	 * Prefixes the class name and instance hash so lines from different fragment instances can be
	 * told apart.
	 */
	private void log(String text) {
		SysLog.print(getClass().getSimpleName() + "@" + hashCode() + "::" + text);
	}
	
	/**
	 * Joins elements with commas inside brackets, for example [a,b]; an empty array gives [].
	 */
	@SuppressWarnings("unused")
	private String arrayToString(Object[] array) {
		StringBuilder builder = new StringBuilder().append("[");
		if (array.length > 0) {
			builder.append(array[0]);
			for (int i = 1; i < array.length; i++) {
				builder.append(',').append(array[i]);
			}
		}
		return builder.append(']').toString();
	}
	
	/**
	 * Sort order for camera ids based on the facing stored in the shared info map.
	 */
	private static class CameraPriorityComparator implements Comparator<Integer> {

		/**
		 * The initial empty map is always replaced by the one passed to the constructor.
		 */
		@SuppressWarnings("deprecation")
		private Map<Integer, Camera.CameraInfo> _cameraIdToCharacteristicsMap = new HashMap<>();
		
		@SuppressWarnings("deprecation")
		CameraPriorityComparator(Map<Integer, Camera.CameraInfo> cameraIdToCharacteristicsMap) {
			this._cameraIdToCharacteristicsMap = cameraIdToCharacteristicsMap;
		}

		/**
		 * Returns -1 when lhs faces back and rhs does not, and 1 in the reverse case, so back
		 * cameras come first. Every other pair compares as equal.
		 */
		@SuppressWarnings("deprecation")
		public int compare(Integer lhsInteger, Integer rhsInteger) {
			
			// Both ids come from the loop that fills this map, so each lookup finds an entry.
			Camera.CameraInfo lhs = _cameraIdToCharacteristicsMap.get(lhsInteger);
			Camera.CameraInfo rhs = _cameraIdToCharacteristicsMap.get(rhsInteger);

			boolean lhsIsBack = lhs.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
			boolean rhsIsBack = rhs.facing == Camera.CameraInfo.CAMERA_FACING_BACK;

			if (lhsIsBack && rhsIsBack) {
				return 0;
			} else if (lhsIsBack) {
				return -1;
			} else if (rhsIsBack) {
				return 1;
			} else {
				return 0;
			}
		}
	}
	
	/**
	 * Lets Collections.max choose the preview size with the largest area.
	 */
	private static class SizeComparator implements Comparator<Camera.Size> {

		@Override
		public int compare(Camera.Size lhs, Camera.Size rhs) {
			return CameraFragment.compareSize(lhs, rhs);
		}
		
	}
	
	/**
	 * The three flash states; each carries the Camera.Parameters flash string that is used both to
	 * set the mode and to test whether the camera supports it.
	 */
	private enum FlashSetting {
		
		off(Camera.Parameters.FLASH_MODE_OFF),
		on_auto(Camera.Parameters.FLASH_MODE_AUTO),
		on_always(Camera.Parameters.FLASH_MODE_ON);

		public String name;

		private FlashSetting(String name) {
			this.name = name;
		}
		
		/**
		 * An icon for each state; anything other than off or on_auto gets the flash-on icon.
		 */
		public int getIconImageResourceId() {
			if (this == off) {
				return R.drawable.icon_flash_off;
			} else if (this == on_auto) {
				return R.drawable.icon_flash_auto;
			}
			return R.drawable.icon_flash_on;
		}
		
		/**
		 * Stored form in preferences; fromInt reverses it, and any unknown stored value, such as
		 * 7, reads back as on_always.
		 */
		public int toInt() {
			if (this == off) {
				return 0;
			} else if (this == on_auto) {
				return 1;
			}
			return 2;
		}
		
		public static FlashSetting fromInt(int value) {
			if (value == 0) {
				return off;
			} else if (value == 1) {
				return on_auto;
			}
			return on_always;
		}
	}
}
