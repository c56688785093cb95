/*
 * The app's host for the start command: Robolectric stands in for the phone. It starts the
 * music-API stand-in, launches MainActivity, lets its surface come up, does the steps given in the
 * app.actions property, or read line by line from the file named by app.input until "quit" (see
 * README), and prints what the screen shows after each; the screen is
 * written to target/screen.png at the end, and to target/NAME.png at each "shot:NAME".
 */
package host;

import android.content.DialogInterface;
import android.content.Intent;

import com.syronex.taquin80.R;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private MusicApiServer api;

    @Test
    public void run() throws Exception {
        api = MusicApiServer.start();
        try {
            Phone phone = new Phone();
            show(phone, "start");
            String input = System.getProperty("app.input");
            if (input == null) {
                steps(phone, System.getProperty("app.actions", ""));
            } else {
                try (BufferedReader lines = new BufferedReader(new FileReader(input))) {
                    for (String line; (line = lines.readLine()) != null && !line.trim().equals("quit"); )
                        steps(phone, line);
                }
            }
            phone.screenshot("target/screen.png");
        } finally {
            if (api != null) api.stop();
        }
    }

    /** Does the steps, separated by spaces, printing what the screen shows after each. */
    private void steps(Phone phone, String steps) throws Exception {
        for (String step : steps.trim().split("\\s+")) {
            if (step.isEmpty()) continue;
            String[] p = step.split(":", 2);
            String arg = p.length > 1 ? p[1] : "";
            switch (p[0]) {
                case "click": phone.click(R.id.class.getField(arg).getInt(null)); break;
                case "tap": phone.tap(Integer.parseInt(arg)); break;
                case "hold": phone.hold(Integer.parseInt(arg)); break;
                case "release": phone.release(Integer.parseInt(arg)); break;
                case "pick": phone.pick(Integer.parseInt(arg)); break;
                case "yes": case "ok": phone.answer(DialogInterface.BUTTON_POSITIVE); break;
                case "no": case "cancel": phone.answer(DialogInterface.BUTTON_NEGATIVE); break;
                case "dismiss": phone.answer(DialogInterface.BUTTON_NEUTRAL); break;
                case "wait": Thread.sleep(Long.parseLong(arg)); phone.settle(); break;
                case "leave": phone.leaveAndComeBack(); break;
                case "pause": phone.pauseAndResume(); break;
                case "relaunch": phone.relaunch(); break;
                case "shot": phone.screenshot("target/" + arg + ".png"); break;
                case "api": api(arg); break;
                case "locale": java.util.Locale.setDefault(java.util.Locale.forLanguageTag(arg)); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            show(phone, step);
        }
    }

    /** Steps on the music-API stand-in: stop, start, 404:PATH (fails it), junk:PATH (answers junk). */
    private void api(String what) throws Exception {
        String[] p = what.split(":", 2);
        switch (p[0]) {
            case "stop": api.stop(); api = null; break;
            case "start": api = MusicApiServer.start(); break;
            case "404": api.replace(p[1], null); break;
            case "junk": api.replace(p[1], "junk".getBytes(java.nio.charset.StandardCharsets.UTF_8)); break;
            default: throw new IllegalArgumentException("unknown api step " + what);
        }
    }

    private static void show(Phone phone, String step) {
        org.robolectric.shadows.ShadowView load = Shadows.shadowOf((android.view.View) phone.activity().findViewById(R.id.imageButton3));
        String blinked = load.getAnimations().isEmpty() ? "" : " (the load button blinked)";
        load.clearAnimations();
        android.media.SoundPool pool = phone.soundPool();
        StringBuilder played = new StringBuilder();
        for (int tile = 1; pool != null && tile <= 8; tile++)
            if (Shadows.shadowOf(pool).wasPathPlayed(phone.chunk(tile))) played.append(' ').append(tile);
        if (pool != null) Shadows.shadowOf(pool).clearPlayed();
        android.media.MediaPlayer song = phone.song();
        if (song != null && Shadows.shadowOf(song).getState() != org.robolectric.shadows.ShadowMediaPlayer.State.STOPPED)
            played.append(" song:").append(Shadows.shadowOf(song).getState());
        StringBuilder opened = new StringBuilder();
        for (Intent i; (i = Shadows.shadowOf(phone.activity()).getNextStartedActivity()) != null; )
            if (i.getData() != null) opened.append(" opened=").append(i.getData());
        System.out.println("[" + step + "] state=" + phone.state() + " board=" + java.util.Arrays.toString(phone.order())
                + " percent=" + phone.percent()
                + " name='" + phone.solution() + "'"
                + (phone.dialog() != null ? " dialog='" + phone.dialogMessage() + "'" : "")
                + (phone.toast() != null ? " toast='" + phone.toast() + "'" : "")
                + (played.length() > 0 ? " sounds=" + played : "") + opened + blinked);
    }
}
