/*
 * Runs every shared ScreenTest check on the Radio225251 screen and adds two: asking for the
 * current track with nothing playing shows a toast, and an ERROR broadcast's message replaces the
 * shown track title.
 */
package com.belvelix;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class Radio225251Test extends ScreenTest {

    public Radio225251Test() {
        super(Radio225251.class);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        start();
        options(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anErrorBroadcastsMessageIsShownAsTheTitle() throws Exception {
        start();
        tapRow(0);
        screen.sendBroadcast(new Intent("com.belvelix.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.belvelix.extra.ERROR_MESSAGE", "The station went away"));
        // The receiver runs on the main looper, so it has to idle before the title is read.
        TestHost.idle();
        assertEquals("The station went away", trackTitle());
    }
}
