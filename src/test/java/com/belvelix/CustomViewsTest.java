/*
 * Checks several custom views and a list decoration by measuring, laying out and drawing them into
 * bitmaps, or by feeding them focus changes and touch events. The cases are: a scrim painted over
 * system-window insets, a marquee text view that still reports focus, a sliding panel reading its
 * duration attribute, divider offsets and drawing limited to holders that ask, and a web view
 * passing drags to a nested-scrolling parent. Pixel checks rely on real rendering.
 */
package com.belvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * EXACTLY specs force the given size whatever the view asks for, and layout places it at the
     * origin.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void scrimIsPaintedOverTheInsetBandsOnceInsetsArrive() {
        // Builds the attribute set in code so the constructor reads insetScrim as opaque blue.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetScrim, "#ff0000ff").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context, attrs);
        layout(layout, 100, 200);
        Bitmap before = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(before));
        // Before any insets arrive there is no band to paint, so a pixel near the top stays
        // transparent.
        assertEquals(Color.TRANSPARENT, before.getPixel(50, 5));

        // Rect(10, 20, 0, 30) means insets of 10 left, 20 top, 0 right and 30 bottom; so (50,5)
        // lies in the top band y<20, (50,185) in the bottom band y>=170, (5,100) in the left band
        // x<10, and (50,100) in none of them.
        layout.fitSystemWindows(new Rect(10, 20, 0, 30));
        Bitmap after = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(after));
        assertEquals(Color.BLUE, after.getPixel(50, 5));
        assertEquals(Color.BLUE, after.getPixel(50, 185));
        assertEquals(Color.BLUE, after.getPixel(5, 100));
        assertEquals(Color.TRANSPARENT, after.getPixel(50, 100));
    }

    @Test
    public void marqueeViewKeepsReportingFocusAfterFocusMovesAway() {
        // A real activity gives the views a window, so focus can move between them.
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout root = new LinearLayout(activity);
        ScrollingTextView marquee = new ScrollingTextView(activity);
        marquee.setFocusableInTouchMode(true);
        Button other = new Button(activity);
        other.setFocusableInTouchMode(true);
        root.addView(marquee);
        root.addView(other);
        activity.setContentView(root);
        // The marquee takes focus first, then the button; the marquee must still answer isFocused
        // while the button has focus.
        marquee.requestFocus();
        other.requestFocus();
        assertTrue(other.hasFocus());
        assertTrue(marquee.isFocused());
    }

    @Test
    public void slidingPanelReadsItsDurationFromItsAttribute() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.panelDuration, "750").build();
        SlidingPanel panel = new SlidingPanel(context, attrs);
        // Reads the private duration field by reflection, so renaming that field breaks this test.
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        assertEquals(750, duration.getInt(panel));
    }

    /**
     * Answers the decoration's divider question from a flag set when the holder is created.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerProvider {
        final boolean divider;

        Holder(View view, boolean divider) {
            super(view);
            this.divider = divider;
        }

        @Override
        public boolean hasDivider() {
            return divider;
        }
    }

    @Test
    public void dividerDecorationOffsetsAndDrawsForHoldersThatAskForADivider() {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // Four rows 50 px high; only position 2 gets view type 1, so its holder is the only one
        // with a divider.
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new Holder(row, viewType == 1);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemViewType(int position) {
                return position == 2 ? 1 : 0;
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(decoration);
        layout(list, 100, 400);

        // Offsets are compared with the material_padding dimension in pixels.
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect offsets = new Rect();
        // Row 1, a middle row without divider, gets top padding only; row 2, with a divider, gets
        // a top offset larger than the padding; row 3, the last row, gets bottom padding only. One
        // Rect is reused for all three calls.
        decoration.getItemOffsets(offsets, list.getChildAt(1), list, null);
        assertEquals(new Rect(0, padding, 0, 0), offsets);
        decoration.getItemOffsets(offsets, list.getChildAt(2), list, null);
        assertTrue(offsets.top > padding);
        decoration.getItemOffsets(offsets, list.getChildAt(3), list, null);
        assertEquals(new Rect(0, 0, 0, padding), offsets);

        Bitmap bitmap = Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888);
        decoration.onDraw(new Canvas(bitmap), list, null);
        View withDivider = list.getChildAt(2);
        // The pixel just above row 2 is painted and its own top pixel is not, so the divider is
        // drawn in the gap above the row; row 3, which has no divider, gets nothing at its top.
        assertTrue(Color.alpha(bitmap.getPixel(50, withDivider.getTop() - 1)) > 0);
        assertEquals(0, Color.alpha(bitmap.getPixel(50, withDivider.getTop())));
        assertEquals(0, Color.alpha(bitmap.getPixel(50, list.getChildAt(3).getTop())));
    }

    /**
     * Records what the web view reports through nested scrolling: pre-scroll dy summed, and the
     * last consumed and unconsumed dy. Integer.MIN_VALUE shows onNestedScroll never ran.
     */
    static class NestedParent extends FrameLayout {
        int consumed = Integer.MIN_VALUE;
        int unconsumed = Integer.MIN_VALUE;
        int preScroll;

        NestedParent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            // Accepts only vertical nested scrolls, so horizontal drags would never reach the
            // callbacks below.
            return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumedOut) {
            // Leaves consumedOut untouched, so the parent consumes none of the pre-scroll and the
            // view keeps the whole delta.
            preScroll += dy;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            consumed = dyConsumed;
            unconsumed = dyUnconsumed;
        }
    }

    @Test
    public void webViewPassesVerticalDragsOnToANestedScrollingParent() {
        NestedParent parent = new NestedParent(context);
        NestedScrollWebView web = new NestedScrollWebView(context, null);
        parent.addView(web);
        long now = SystemClock.uptimeMillis();
        // Down at y=100, then a move to y=130: the drag gives dy = 100 - 130 = -30, which the
        // parent gets whole in pre-scroll and again as unconsumed, with 0 consumed.
        web.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        // A downward drag at the top: the page cannot scroll, so the whole drag is left over.
        web.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 130, 0));
        assertEquals(-30, parent.preScroll);
        assertEquals(0, parent.consumed);
        assertEquals(-30, parent.unconsumed);
    }
}
