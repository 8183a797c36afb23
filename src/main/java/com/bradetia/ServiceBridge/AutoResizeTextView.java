package com.bradetia.ServiceBridge;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text until it fits its bounds, never below MIN_TEXT_SIZE_SP. The size
 * set in XML (or by setTextSize) is the largest one used, and each new text starts from it again.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8f;
    /**
     * Each step shrinks the text to this fraction of the previous size.
     */
    private static final float SHRINK_STEP = 0.9f;

    private float _maxTextSize;
    private float _minTextSize;
    private boolean _resizing = false;

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        _maxTextSize = getTextSize();
        _minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (!_resizing) {
            _maxTextSize = getTextSize();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            resizeText(w, h);
        }
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        int availableWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availableHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Nothing to fit before the first layout, or while the text is empty.
        if (text == null || text.length() == 0 || availableWidth <= 0 || availableHeight <= 0 || _maxTextSize <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = _maxTextSize;
        while (size > _minTextSize && !fits(text, paint, size, availableWidth, availableHeight)) {
            size = Math.max(_minTextSize, size * SHRINK_STEP);
        }
        if (size != getTextSize()) {
            _resizing = true;
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            _resizing = false;
        }
    }

    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        int maxLines = getMaxLines();
        if (maxLines > 0 && layout.getLineCount() > maxLines) {
            return false;
        }
        // A single-line view must also fit its text across.
        if (maxLines == 1 && layout.getLineWidth(0) > width) {
            return false;
        }
        return layout.getHeight() <= height;
    }
}
