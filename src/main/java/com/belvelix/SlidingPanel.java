/*
 * LinearLayout meant to hide or show itself with an animation. Its duration comes from an XML
 * attribute, 300 by default, and a fade animation is loaded from resources at construction. A
 * listener sets the panel to GONE when an animation ends. SavedState carries one int through a
 * Parcel.
 */
package com.belvelix;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Implementation of a linear layout that can dynamically hide or show itself
 */
public class SlidingPanel extends LinearLayout {
    private int duration;
    private boolean animating;
    private Animation animation;

    /**
     * The duration is 300 unless the panel's duration attribute overrides it.
     */
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.animating = false;
        this.duration = 300;
        this.animation = null;
        // The duration attribute, when present, replaces the default set two lines above.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        this.duration = attributes.getInt(R.styleable.SlidingPanel_panelDuration, 300);
        attributes.recycle();
        this.animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Hiding happens only at the end of the animation, so the panel stays visible while it fades.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // The panel leaves the layout once the animation ends.
            SlidingPanel.this.setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * The Parcelable state for this panel. CREATOR rebuilds it from a Parcel, as Android requires.
     */
    static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int savedValue;

        /**
         * The read order must match writeToParcel: the superclass state first, then savedValue.
         */
        private SavedState(Parcel source) {
            super(source);
            savedValue = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(savedValue);
        }
    }
}
