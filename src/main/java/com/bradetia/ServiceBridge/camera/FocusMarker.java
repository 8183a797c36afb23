/*
 * Draws the tap-to-focus marker over the camera preview. startFocus takes a point given as
 * fractions of the view, centres the marker there, tints the outline yellow and starts the
 * animations. The outline container shrinks from 1.36x to 1x while the fill grows from nothing and
 * then fades. finishFocus tints the outline green or red for the result and fades the whole marker
 * out. The marker starts invisible and shows again on each startFocus.
 */
package com.bradetia.ServiceBridge.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.widget.ImageViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bradetia.ServiceBridge.R;

public class FocusMarker extends FrameLayout {

    private FrameLayout _container;
    private ImageView _fillImage;
    private ImageView _outline;

    public FocusMarker(Context context) {
        this(context, null);
    }

    public FocusMarker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FocusMarker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_focus_marker, this);
        _container = (FrameLayout) findViewById(R.id.focus_marker_container);
        _fillImage = (ImageView) findViewById(R.id.focus_marker_layout_fill);
        _outline = (ImageView) findViewById(R.id.focus_marker_layout_outline);
        ImageViewCompat.setImageTintMode(_outline, PorterDuff.Mode.SRC_IN);
        // The container is invisible until the first startFocus sets its alpha to 1.
        _container.setAlpha(0);
    }

    public void startFocus(float x, float y) {
        ImageViewCompat.setImageTintList(_outline, ColorStateList.valueOf(Color.YELLOW));

        // The fractions become pixels: 0.5 on a 1080-wide view gives 540.
        x *= getWidth();
        y *= getHeight();

        // Half the container's size is subtracted so that the marker is centred on the tapped
        // point.
        int translateX = (int) (x - _container.getWidth() / 2);
        int translateY = (int) (y - _container.getWidth() / 2);

        _container.setTranslationX(translateX);
        _container.setTranslationY(translateY);

        // The listeners are cleared before cancelling. Otherwise cancelling the earlier fill
        // animation would call its end callback and start a fade on the new marker.
        _container.animate().setListener(null).cancel();
        _fillImage.animate().setListener(null).cancel();

        // The view state is reset before animating, so a tap made during an earlier animation
        // starts from the same look.
        _fillImage.setScaleX(0);
        _fillImage.setScaleY(0);
        _fillImage.setAlpha(1F);
        _container.setScaleX(1.36F);
        _container.setScaleY(1.36F);
        _container.setAlpha(1F);

        _container.animate().scaleX(1).scaleY(1).setStartDelay(0).setDuration(330).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        }).start();
        _fillImage.animate().scaleX(1).scaleY(1).setDuration(330).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Once the fill has grown to full size, it fades out over 800 ms.
                _fillImage.animate().alpha(0).setDuration(800).setListener(null).start();
            }
        }).start();
    }

    public void finishFocus(boolean result) {
        ImageViewCompat.setImageTintList(_outline, ColorStateList.valueOf(result ? Color.GREEN : Color.RED));
        // The fade waits 200 ms so the result colour shows before the marker disappears.
        _container.animate().alpha(0).setStartDelay(200).setDuration(800).setListener(null).start();
    }
}
