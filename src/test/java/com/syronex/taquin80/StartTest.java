/*
 * Checks the first screen with no puzzle loaded: the title, the solved and hatched board, the
 * network permission request, the blinking Load button, and the locale-dependent apps link. None
 * of these tests loads a puzzle, so the class runs without the music-API server. lastOpened is
 * shared with PlayTest to read the link an action opened.
 */
package com.syronex.taquin80;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;

import java.util.Arrays;
import java.util.Locale;

import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String[] NETWORK = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};

    @Test
    public void startShowsTheHatchedBoardAndRequestsThePermissions() {
        Phone phone = new Phone();
        MainActivity activity = phone.activity();

        assertEquals("Taquin 80", activity.getActionBar().getTitle().toString());
        assertEquals("100%", phone.percent());
        assertArrayEquals(Puzzles.SOLVED, phone.order());
        Bitmap frame = phone.frame();
        assertEquals(phone.board().getWidth(), frame.getWidth());
        // A point at 5/6 of the width and height falls in the bottom-right cell, which is blank on
        // the solved board.
        assertEquals(Color.rgb(94, 112, 144), frame.getPixel(frame.getWidth() * 5 / 6, frame.getHeight() * 5 / 6));
        int dark = 0;
        // Counts black pixels in the top-left ninth, the cell of tile 1. More than a tenth must be
        // black. For a 900 × 900 frame, that means over 9000 of 90000.
        for (int x = 0; x < frame.getWidth() / 3; x++)
            for (int y = 0; y < frame.getHeight() / 3; y++)
                if (frame.getPixel(x, y) == Color.BLACK) dark++;
        assertTrue("hatching and figure drawn on tile 1", dark > frame.getWidth() * frame.getHeight() / 9 / 10);
        assertArrayEquals(NETWORK, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantedPermissionsAreNotRequestedAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NETWORK);
        // Once the permissions are granted before start, no request is made.
        assertNull(shadowOf(new Phone().activity()).getLastRequestedPermission());
    }

    @Test
    public void beforeAnyPuzzleTheBoardAndButtonsBlinkTheLoadButton() {
        Phone phone = new Phone();
        View load = phone.activity().findViewById(R.id.imageButton3);
        for (String control : Arrays.asList("board", "help", "play", "restart")) {
            // Clearing first ensures the animation checked was started by this control.
            load.clearAnimation();
            switch (control) {
                case "board": phone.touch(MotionEvent.ACTION_DOWN, 4); break;
                case "help": phone.activity().findViewById(R.id.help).performClick(); break;
                case "play": phone.activity().findViewById(R.id.play).performClick(); break;
                default: phone.activity().findViewById(R.id.restart).performClick();
            }
            assertTrue(control, load.getAnimation() instanceof AlphaAnimation);
            assertEquals(control, "NOT_INITIALIZED", phone.state());
        }
    }

    @Test
    public void appsLinkOpensTheEnglishOrFrenchPage() {
        Phone phone = new Phone();
        Locale before = Locale.getDefault();
        try {
            // The default locale is set before each click, so the link is chosen at the time of
            // the click.
            Locale.setDefault(Locale.CANADA_FRENCH);
            phone.click(R.id.apps);
            assertEquals("https://www.puzzleapps.example/apps/apps_fr.html", lastOpened(phone));
            Locale.setDefault(Locale.UK);
            phone.click(R.id.apps);
            assertEquals("https://www.puzzleapps.example/apps/apps_en.html", lastOpened(phone));
        } finally {
            // Restores the default locale so that later tests are not affected.
            Locale.setDefault(before);
        }
    }

    static String lastOpened(Phone phone) {
        Intent intent = shadowOf(phone.activity()).getNextStartedActivity();
        while (intent != null && intent.getData() == null) intent = shadowOf(phone.activity()).getNextStartedActivity();
        if (intent == null) return null;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
