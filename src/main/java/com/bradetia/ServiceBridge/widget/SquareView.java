package com.bradetia.ServiceBridge.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 *
 * Image View that ensures a square size by resizing itself
 */
public class SquareView extends AppCompatImageView {
	private int _height;
	private static final int[] ENABLED_STATE_SET = {android.R.attr.state_enabled};

	public SquareView(Context context) {
		super(context);
	}

	public SquareView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both sides use the last height seen in onSizeChanged, or the height measured from the
		// parent's specs until one has been seen, so the width always follows the height.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int size = _height != 0 ? _height : getMeasuredHeight();
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		// The guard ends the cycle: once the measured height equals _height, no further layout is
		// requested.
		if(height != _height) {
			_height = height;
			// Posted so the new measure pass runs after the current layout pass instead of inside
			// it.
			post(new Runnable() {
				@Override public void run() {
					requestLayout();
				}
			});
		}
	}
}
