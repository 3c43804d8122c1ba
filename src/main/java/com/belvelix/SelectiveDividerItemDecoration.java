package com.belvelix;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Puts a divider before an item only when its holder asks for one through DividerProvider. It also
 * adds edge offsets at both ends of the list.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int orientation;
    private int dividerPadding;
    private int edgeOffset;
    /**
     * This is never assigned here, so it stays false and holders without DividerProvider get no
     * divider.
     */
    private boolean showDividerByDefault;
    private boolean hasHeader;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = attributes.getDrawable(0);
        attributes.recycle();
        // Only the LinearLayoutManager HORIZONTAL and VERTICAL constants are accepted. Any other
        // value throws.
        if (orientation != LinearLayoutManager.HORIZONTAL
                && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // Position 0 is treated as a header. It gets no divider and no start edge offset.
        hasHeader = true;
        Resources r = context.getResources();
        int normalPadding = r.getDimensionPixelOffset(R.dimen.material_padding);
        dividerPadding = normalPadding;
        // Divider padding and edge offset both equal R.dimen.material_padding in pixels.
        edgeOffset = normalPadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // This is the layout position, not the adapter position.
        int itemPosition = parent.getChildLayoutPosition(view);
        int offsetStart = 0;
        int offsetEnd = 0;
        //if the item is the first one after the optional header
        if (itemPosition == (hasHeader ? 1 : 0)) {
            // The first branch wins, so an item that is both first after the header and last gets
            // only the start offset.
            offsetStart = edgeOffset;
            offsetEnd = 0;
        } else if (itemPosition == (parent.getAdapter().getItemCount() - 1)) {
            offsetEnd = edgeOffset;
            offsetStart = 0;
        }

        // this item should have a divider
        if (itemPosition > 0 && isDividerNeeded(view, parent)) {
            //add padding to the side of the divider
            offsetStart += dividerPadding;
            // The start side is the edge offset plus divider padding plus divider thickness.
            // Example: padding 16 and a 2 px divider give the first item after the header a top
            // offset of 16 + 16 + 2 = 34.
            if (orientation == LinearLayoutManager.VERTICAL) {
                //offset this item by a divider's height
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                //offset the end of item by other sides other offset (top and bottom edge offset padding)
                outRect.set(0, offsetStart + divider.getIntrinsicHeight(), 0, offsetEnd);
            } else {
                //offset this item by a divider's width
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                //offset the end of item by other side of divider padding + sides other offset
                outRect.set(offsetStart + divider.getIntrinsicWidth(), 0, offsetEnd, 0);
            }
        } else {// no divider needed -> add other size offsets around the view (left and right padding)
            // Without a divider, only the edge offsets apply.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, offsetStart, 0, offsetEnd);
            } else {
                outRect.set(offsetStart, 0, offsetEnd, 0);
            }
        }
    }

    private boolean isDividerNeeded(View view, RecyclerView parent) {
        // The choice is made per view holder, so mixed item types can differ.
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerProvider) {
            return ((DividerProvider) holder).hasDivider();
        } else {
            return showDividerByDefault;
        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();
            //go through the list of items and draw a divider where needed
            int firstItemIndex = hasHeader ? 1 : 0;
            // i counts attached child views; the header is told by its layout position.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) >= firstItemIndex && isDividerNeeded(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Translation is rounded to the nearest pixel (+0.5f, then truncated), so the
                    // divider follows animated items. Example: a translationY of 3.6 places it 4
                    // px lower. It ends where the item starts, in the gap reserved above it.
                    final int bottom = child.getTop() - params.topMargin +
                            (int) (child.getTranslationY() + 0.5f);
                    final int top = bottom - height;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicWidth();
            int firstItemIndex = hasHeader ? 1 : 0;
            //go through the list of items and draw a divider where needed
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) >= firstItemIndex && isDividerNeeded(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int right = child.getLeft() - params.leftMargin +
                            (int) (child.getTranslationX() + 0.5f);
                    final int left = right - width;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    public interface DividerProvider {
        boolean hasDivider();
    }


}
