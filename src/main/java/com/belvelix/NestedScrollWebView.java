/*
 * Makes a WebView take part in nested scrolling as a child, so that a containing parent can take
 * part of each vertical drag. Each NestedScrollingChild method forwards to one
 * NestedScrollingChildHelper, which the constructors create. onTouchEvent drives the protocol. A
 * down starts a vertical nested scroll. Each move offers the drag to the parent before and after
 * working out how far the WebView can scroll itself. An up, a cancel or a second pointer stops it.
 * The fields carry the last touch Y and the running shift from one touch event of a gesture to the
 * next.
 */
package com.belvelix;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild
{
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    public NestedScrollWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Every constructor must reach this, since all the nested-scrolling methods below
        // dereference childHelper.
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initChildHelper();
    }

    /**
     * Initialise the NestedScrollingChildHelper and enable
     * this NestedScrollWebView as a nested-scrolling child.
     */
    private void initChildHelper()
    {
        // The helper must exist before setNestedScrollingEnabled runs, because that method only
        // delegates to it.
        childHelper = new NestedScrollingChildHelper(this);
        // Nested scrolling must be enabled for this view
        // to act as a nested-scrolling child in any containing widgets.
        setNestedScrollingEnabled(true);
    }

    /**
     * Unshifted Y of the previous event, adjusted by what the parent moved; the drag delta of each
     * move is measured from it.
     */
    private int lastMotionY;
    /**
     * Output arrays reused on every move, so no arrays are allocated per event; index 1 holds the
     * vertical value.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];
    /**
     * Total vertical shift applied to this gesture's events because the parent moved the view.
     */
    private int nestedOffsetY;
    private NestedScrollingChildHelper childHelper;

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
    {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY)
    {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
    {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
    {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent()
    {
        // The touch type, the same type used by startNestedScroll and stopNestedScroll here.
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled()
    {
        return childHelper.isNestedScrollingEnabled();
    }

    /**
     * Offers vertical drags to a nested-scrolling parent before and after
     * the WebView scrolls itself.
     *
     * @param motionEvent The MotionEvent Object.
     * @return True if the event was handled, false otherwise.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        boolean result = false;

        // Make a copy to avoid any interference with any original MotionEvent.
        final MotionEvent motionEventCopy = MotionEvent.obtain(motionEvent);
        final int actionMask = motionEvent.getActionMasked();

        if (actionMask == MotionEvent.ACTION_DOWN)
        {
            // A new gesture starts without the previous gesture's shift.
            nestedOffsetY = 0;
        }

        // Read before the shift below, so eventY is the position that deltas are measured from.
        final int eventY = (int) motionEvent.getY();
        // The down branch and the release branches pass this shifted event to the WebView.
        motionEvent.offsetLocation(0, nestedOffsetY);

        switch (actionMask)
        {
            case MotionEvent.ACTION_DOWN:
                this.lastMotionY = eventY;
                // Finds a parent that accepts vertical nested scrolling; the later dispatch calls
                // do nothing if none accepted.
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(motionEvent);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: last 500 and now 480 gives 20, which scrolls
                // the content down.
                int deltaY = lastMotionY - eventY;

                // The third array receives what the parent consumed, which is taken off deltaY;
                // the fourth receives how far the view moved on screen.
                if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed))
                {
                    deltaY -= scrollOffset[1];
                    motionEventCopy.offsetLocation(0, this.scrollConsumed[1]);
                    nestedOffsetY += this.scrollConsumed[1];
                }

                final int oldY = getScrollY();
                // The next delta is measured from the current point less the screen shift, so the
                // view's own movement is not counted as finger movement.
                lastMotionY = eventY - scrollConsumed[1];

                // The content cannot scroll above 0. With oldY 10 and deltaY -30, newScrollY is 0,
                // dyConsumed is -10 and dyUnconsumed is -20, which goes to the parent.
                final int newScrollY = Math.max(0, oldY + deltaY);
                final int dyConsumed = newScrollY - oldY;
                final int dyUnconsumed = deltaY - dyConsumed;

                // If the parent scrolls with the leftover drag, the resulting screen shift is
                // folded into lastMotionY and the running offset.
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollConsumed))
                {
                    lastMotionY -= scrollConsumed[1];
                    motionEventCopy.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }

                // The WebView scrolls from the adjusted copy, not from the original event.
                result = super.onTouchEvent(motionEventCopy);
                break;
            // A second finger going down or up ends the nested scroll, just as a release or a
            // cancel does.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                result = super.onTouchEvent(motionEvent);
                break;
        }
        // The copy comes from MotionEvent's pool and goes back after the WebView has used it.
        // Actions that no case handles return false without reaching the WebView.
        motionEventCopy.recycle();

        return result;
    }

    /**
     * Set this NestedScrollWebView as a nested-scrolling child.
     *
     * @param enabled The nested-scrolling enabled state flag.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled)
    {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes)
    {
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll()
    {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
