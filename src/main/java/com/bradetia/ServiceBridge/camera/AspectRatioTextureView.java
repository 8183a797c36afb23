/*
 * A camera preview surface that sizes itself to a fixed aspect ratio inside the space its parent
 * offers, and turns touches into tap and pinch callbacks. Each touch is passed to both a tap
 * detector and a scale detector. Taps are reported as fractions of the view size, and pinches as a
 * damped zoom factor. onMeasure fits the chosen ratio along the longer side, shrinks to fit when
 * it would overflow, and reports the final size to an optional listener. setAspectRatio asks for a
 * new layout only when the ratio really changes.
 */
package com.bradetia.ServiceBridge.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

import com.bradetia.SysLog;

public class AspectRatioTextureView extends TextureView {

    private AspectRatio _currentRatio = AspectRatio.RATIO_16_9;
    private GestureDetector _gestureDetector;
    private ScaleGestureDetector _scaleGestureDetector;
    private OnTapListener _onGestureListener;
    private final GestureDetector.SimpleOnGestureListener _tapGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (_onGestureListener != null) {
                // Dividing by the view size gives coordinates from 0 to 1; a tap at (540, 960) on
                // a 1080x1920 view gives (0.5, 0.5).
                _onGestureListener.onTap(e.getX() / getWidth(), e.getY() / getHeight());
            }
            return super.onSingleTapConfirmed(e);
        }
    };
    private ScaleGestureDetector.OnScaleGestureListener _onScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            log("onScale|" + detector.getScaleFactor());
            if (_onGestureListener != null) {
                // The pinch is damped to 80%: a detector factor of 1.5 gives 1 + 0.8 * 0.5 = 1.4,
                // and 0.5 gives 0.6.
                _onGestureListener.onZoom(1 + 0.8F * (detector.getScaleFactor() - 1));
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            log("onScaleBegin|" + detector.getScaleFactor());
            if (_onGestureListener != null) {
                // The first step of a pinch is reported at once, with the same damping as onScale.
                _onGestureListener.onZoom(1 + 0.8F * (detector.getScaleFactor() - 1));
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    };
    private OnMeasureListener _onMeasureListener;

    public AspectRatioTextureView(Context context) {
        this(context, null);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _gestureDetector = new GestureDetector(context, _tapGestureListener);
        _scaleGestureDetector = new ScaleGestureDetector(context, _onScaleGestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so a single tap and a pinch can each be recognised from
        // the same stream.
        _gestureDetector.onTouchEvent(event);
        _scaleGestureDetector.onTouchEvent(event);
        // Returning true claims the whole gesture, so the view keeps getting the move and up
        // events that the detectors need.
        return true;
    }

    public void setAspectRatio(AspectRatio ratio) {
        log("setAspectRatio|" + (ratio == AspectRatio.RATIO_4_3 ? "RATIO_4_3" : "RATIO_16_9"));
        // The check is by reference, which works because only the two constant AspectRatio
        // instances can exist.
        if (ratio != _currentRatio) {
            _currentRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        log("onMeasure::ratio|" + (_currentRatio == AspectRatio.RATIO_4_3 ? "RATIO_4_3" : "RATIO_16_9") + "::width|" + width + "::height|" + height);
        // In portrait the width is derived from the height. At 1080x1920 with 4:3, 1920 / 1.333
        // gives 1440, which is more than 1080. So the width is capped at 1080 and the height
        // becomes 1080 * 1.333 = 1440, and the view measures 1080x1440. With 16:9 the width comes
        // to 1080, so the view fills 1080x1920.
        if (height > width) {
            int tWidth = (int) (height / _currentRatio._ratio);
            if (tWidth > width) {
                tWidth = width;
                height = (int) (width * _currentRatio._ratio);
                setMeasuredDimension(tWidth, height);
            } else {
                setMeasuredDimension(tWidth, height);
                width = tWidth;
            }
        } else {
            // In landscape the height is derived from the width. At 1920x1080 with 4:3, 1920 /
            // 1.333 gives 1440, which is more than 1080. So the height is capped at 1080 and the
            // width shrinks to 1440.
            int tHeight = (int) (width / _currentRatio._ratio);
            if (tHeight > height) {
                tHeight = height;
                width = (int) (height * _currentRatio._ratio);
                setMeasuredDimension(width, tHeight);
            } else {
                setMeasuredDimension(width, tHeight);
                height = tHeight;
            }
        }
        // The listener gets the same dimensions that were just measured, because width and height
        // were updated in every branch above.
        if (_onMeasureListener != null) {
            _onMeasureListener.onMeasure(width, height);
        }
    }

    public void setOnMeasureListener(OnMeasureListener listener) {
        _onMeasureListener = listener;
    }

    public void setGestureListener(OnTapListener listener) {
        _onGestureListener = listener;
    }

    private void log(String message) {
        SysLog.print(this.getClass().getSimpleName() + "@" + hashCode() + "::" + message);
    }

    /**
     * The constructor is private, so the two constants are the only ratios. Each one is the long
     * side divided by the short side.
     */
    public static class AspectRatio {
        public static final AspectRatio RATIO_4_3 = new AspectRatio(1.333333333333333333333);
        public static final AspectRatio RATIO_16_9 = new AspectRatio(1.77777777777777777777);
        public final double _ratio;

        private AspectRatio(double ratio) {
            _ratio = ratio;
        }
    }

    public interface OnMeasureListener {
        void onMeasure(int width, int height);
    }

    public interface OnTapListener {
        void onTap(float relativeX, float relativeY);

        void onZoom(float scaleFactor);
    }
}
