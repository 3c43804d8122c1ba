/*
 * RelativeLayout variant of the scrim-inset layouts. It reads a scrim drawable from XML and
 * receives system-window insets in fitSystemWindows, which turns drawing on. In draw it paints
 * four edge strips over the children. The drawable is registered for invalidation callbacks only
 * between attach and detach.
 */
package com.belvelix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    /**
     * Set only by fitSystemWindows. Until then draw skips the scrim entirely.
     */
    private Rect insets;
    private Drawable scrim;
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.readAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.readAttributes(context, attributeSet, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        // Uses the ScrimInsetsFrameLayout styleable. With no scrim attribute, scrim stays null.
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attributes != null) {
            this.scrim = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetScrim);
            attributes.recycle();
            // Drawing is off by default. fitSystemWindows later turns it on only when scrim is
            // non-null.
            this.setWillNotDraw(true);
        }
    }

    public void draw(Canvas canvas) {
        // super.draw runs first, so the scrim covers the children rather than sitting beneath
        // them.
        super.draw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        if (this.insets != null && this.scrim != null) {
            int saveCount = canvas.save();
            // The translation by getScrollX and getScrollY keeps the strips on the screen edges
            // whatever the scroll position.
            canvas.translate(this.getScrollX(), this.getScrollY());
            // Example: width 720, height 1280, insets left 0, top 50, right 96, bottom 0. The top
            // strip is (0,0,720,50), the bottom strip is empty, and the right strip is
            // (624,50,720,1280).
            this.scrimBounds.set(0, 0, width, this.insets.top);
            this.scrim.setBounds(this.scrimBounds);
            this.scrim.draw(canvas);
            this.scrimBounds.set(0, height - this.insets.bottom, width, height);
            this.scrim.setBounds(this.scrimBounds);
            this.scrim.draw(canvas);
            this.scrimBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrim.setBounds(this.scrimBounds);
            this.scrim.draw(canvas);
            this.scrimBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrim.setBounds(this.scrimBounds);
            this.scrim.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    protected boolean fitSystemWindows(Rect rect) {
        // The insets are copied, not referenced, so later edits to the argument leave them
        // unchanged.
        this.insets = new Rect(rect);
        this.setWillNotDraw(this.scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed, so children are not padded for them.
        return true;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrim != null) {
            // The drawable invalidates this view through the callback while attached. The callback
            // is dropped on detach so the drawable stops holding a reference to the view.
            this.scrim.setCallback(this);
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrim != null) {
            this.scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
    }
}
