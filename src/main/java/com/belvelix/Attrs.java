package com.belvelix;

/**
 * The attribute arrays that the custom views read, as R.styleable would give them.
 */
public final class Attrs {
    private Attrs() {
    }

    public static final class Styleables {
        /** [0] = the panel's animation duration, an integer. */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        /** [0] = the scrim drawn over the inset bands. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleables() {
        }
    }
}
