/*
 * Keeps the end compound drawable in step with the text and the focus. Each text change, focus
 * change and call to setShowClearEvenIfNotFocused runs updateClear, which puts the clear icon in
 * the end slot or removes it and keeps the other three drawables. Releasing a touch over the
 * icon's width at the right edge empties the text, which hides the icon again through the text
 * watcher, and then calls the listener if one is set.
 */
package com.selnebex.music.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText with a clear control at its end, shown while it holds text (and has focus, unless
 * setShowClearEvenIfNotFocused(true)). Touching the control empties the text and tells the
 * listener.
 */
public class ClearableEditText extends EditText {

    public interface Listener {
        void didClearText();
    }

    private final Drawable mClear;
    private boolean mShowClearEvenIfNotFocused;
    private Listener mListener;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Bounds are set by hand because setCompoundDrawables, unlike its WithIntrinsicBounds
        // form, draws with the bounds the drawable already has.
        mClear = context.getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        mClear.setBounds(0, 0, mClear.getIntrinsicWidth(), mClear.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Also fires for setText, so clearing through the icon hides it too.
                updateClear();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The watcher is added after the superclass has applied any text from XML, so that text is
        // accounted for here.
        updateClear();
    }

    public void setShowClearEvenIfNotFocused(boolean show) {
        mShowClearEvenIfNotFocused = show;
        updateClear();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Slot 2 is the end drawable, and a hidden icon never takes touches. Example: width 400,
        // right padding 16 and an icon 48 wide mean releases at x of 336 or more clear the field.
        if (getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - mClear.getIntrinsicWidth()) {
            setText("");
            if (mListener != null) {
                mListener.didClearText();
            }
            // Returning here skips EditText's own touch handling for this release.
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void updateClear() {
        // Empty text hides the icon whatever the flag or the focus.
        boolean show = getText().length() > 0 && (mShowClearEvenIfNotFocused || hasFocus());
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], show ? mClear : null, drawables[3]);
    }
}
