package com.bradetia.ServiceBridge;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that tells its handler when the soft keyboard opens or closes. It measures itself
 * against the window's visible part: the keyboard counts as shown while it hides more than a
 * quarter of the screen. The activity's soft input mode must be adjustResize, so that the layout is
 * measured again when the keyboard appears.
 */
public class SBSoftKeyboardLayout extends LinearLayout {

    public interface SBSoftKeyboardHandler {
        /**
         * Called only on a change, with true when the keyboard has just been shown.
         */
        void onSoftKeyboardVisibilityChanged(boolean shown);
    }

    private SBSoftKeyboardHandler _handler;
    private boolean _keyboardShown = false;
    private final Rect _visibleFrame = new Rect();

    public SBSoftKeyboardLayout(Context context) {
        super(context);
    }

    public SBSoftKeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SBSoftKeyboardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSBSoftKeyboardHandler(SBSoftKeyboardHandler handler) {
        _handler = handler;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        checkKeyboard();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void checkKeyboard() {
        int screenHeight = getRootView().getHeight();
        if (screenHeight <= 0) {
            return;
        }
        getWindowVisibleDisplayFrame(_visibleFrame);
        boolean shown = screenHeight - _visibleFrame.bottom > screenHeight / 4;
        if (shown != _keyboardShown) {
            _keyboardShown = shown;
            if (_handler != null) {
                // The handler usually changes visibility of views, which must not happen in the
                // middle of a measure pass.
                final boolean nowShown = shown;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (_handler != null) {
                            _handler.onSoftKeyboardVisibilityChanged(nowShown);
                        }
                    }
                });
            }
        }
    }
}
