/*
 * Runs every shared ScreenTest check on Radio225256 and adds one: the current-time view blinks
 * while paused, and neither while playing nor after a stop.
 */
package com.belvelix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class Radio225256Test extends ScreenTest {

    public Radio225256Test() {
        super(Radio225256.class);
    }

    /** Whether the time is hidden at some moment of the next two seconds. */
    private boolean timeBlinks() {
        boolean hidden = false;
        for (int i = 0; i < 8; i++) {
            // Eight steps of 250 ms each advance the looper clock by two seconds and run the tasks
            // that come due.
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            // The or-assign keeps one hidden sample; a single one makes the result true.
            hidden |= screen.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
        }
        return hidden;
    }

    @Test
    public void onlyPausedMakesTheTimeBlink() throws Exception {
        start();
        tapRow(0);
        assertFalse(timeBlinks());
        click(R.id.pause);
        assertTrue(timeBlinks());
        click(R.id.stop);
        assertFalse(timeBlinks());
    }
}
