/*
 * Part of the app's host under Robolectric (the start command and the tests drive the app through
 * it): does what a person does on a phone (launch, leave and come back, press a button, touch
 * the board, answer a dialog), lets the main looper and the app's worker threads run until the
 * app is idle, and reads what the screen shows.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.NumberPicker;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.syronex.taquin80.MainActivity;
import com.syronex.taquin80.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Phone {
    public static final int CELLS = 3;
    private ActivityController<MainActivity> controller;

    public Phone() {
        launch();
    }

    /** Starts MainActivity as the launcher does and lets its screen and surface come up. */
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Leaves the app (pause, stop) and comes back (restart, start, resume). */
    public void leaveAndComeBack() {
        controller.pause().stop();
        settle();
        controller.restart().resume();
        settle();
    }

    /** Pauses and resumes without leaving the screen. */
    public void pauseAndResume() {
        controller.pause().resume();
        settle();
    }

    /** Closes the app (pause, stop, destroy) and launches it anew. */
    public void relaunch() {
        controller.pause().stop().destroy();
        settle();
        launch();
    }

    public void click(int id) {
        activity().findViewById(id).performClick();
        settle();
    }

    /** A short touch on a board cell (0 to 8, row by row): a finger stays down about 100 ms. */
    public void tap(int cell) {
        touch(MotionEvent.ACTION_DOWN, cell);
        idle();
        pause(100);
        touch(MotionEvent.ACTION_UP, cell);
        settle();
    }

    /** A touch held past the long-press time on a board cell; returns before the release. */
    public void hold(int cell) {
        touch(MotionEvent.ACTION_DOWN, cell);
        long end = System.currentTimeMillis() + ViewConfiguration.getLongPressTimeout() + 300;
        while (System.currentTimeMillis() < end) {
            idle();
            pause(20);
        }
    }

    /** Lifts the finger held down by hold, once the app is idle again. */
    public void release(int cell) {
        settle();
        touch(MotionEvent.ACTION_UP, cell);
        settle();
    }

    /** Dispatches one touch event at the centre of a cell to the board. */
    public void touch(int action, int cell) {
        View board = board();
        float size = board.getWidth() / (float) CELLS;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                (cell % CELLS + 0.5f) * size, (cell / CELLS + 0.5f) * size, 0);
        board.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Sets the picker of the open shuffle dialog, then presses OK. */
    public void pick(int shuffles) {
        AlertDialog dialog = dialog();
        ((NumberPicker) shadowOf(dialog).getView()).setValue(shuffles);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, NEGATIVE or NEUTRAL) of the open dialog. */
    public void answer(int which) {
        dialog().getButton(which).performClick();
        settle();
    }

    /** The dialog showing now, or null. */
    public AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The message of the dialog showing now, or null. */
    public String dialogMessage() {
        AlertDialog dialog = dialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Forgets the dialogs and toasts shown so far. */
    public void forgetMessages() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        ShadowDialog.reset();
        ShadowToast.reset();
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public String percent() {
        return ((TextView) activity().findViewById(R.id.percentageEdit)).getText().toString();
    }

    /** The text the switcher above the board shows. */
    public String solution() {
        TextSwitcher switcher = activity().findViewById(R.id.solution);
        return ((TextView) switcher.getCurrentView()).getText().toString();
    }

    public View board() {
        return activity().findViewById(R.id.surface);
    }

    /** The last frame the app drew on its board. */
    public Bitmap frame() {
        return ((PhoneSurfaceView.Holder) ((SurfaceView) board()).getHolder()).frame();
    }

    /** The puzzle's state, by name (NOT_INITIALIZED, READY, SOLVED, ...). */
    public String state() {
        return String.valueOf(field(puzzle(), "state"));
    }

    /** The board row by row: each cell's tile number (1 to 8), 0 for the blank. */
    public int[] order() {
        java.util.List<?> squares = (java.util.List<?>) field(puzzle(), "squares");
        int[] order = new int[squares.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = ((Integer) field(squares.get(i), "index") + 1) % squares.size();
        return order;
    }

    /** The SoundPool the app plays the chunks with, or null before a puzzle is loaded. */
    public SoundPool soundPool() {
        return (SoundPool) field(field(puzzle(), "soundPlayer"), "soundPool");
    }

    /** The MediaPlayer the app plays the whole song with, or null. */
    public MediaPlayer song() {
        return (MediaPlayer) field(field(puzzle(), "soundPlayer"), "mediaPlayer");
    }

    /** The path of the chunk file that carries a tile's slice of the song (tiles 1 to 8). */
    public String chunk(int tile) {
        return activity().getFileStreamPath((tile - 1) + ".wav").toString();
    }

    public Object puzzle() {
        return field(activity(), "puzzle_view");
    }

    /** A field of one of the app's objects, read as the debugger would. */
    public static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the app waits for the user (at most 60 s). */
    public void settle() {
        long end = System.currentTimeMillis() + 60_000;
        do {
            idle();
            pause(20);
            idle();
        } while (busy() && System.currentTimeMillis() < end);
        idle();
    }

    private boolean busy() {
        if (controller.get().isDestroyed()) return false;
        Object puzzle = puzzle();
        for (String thread : new String[] {"workerThread", "touchThread"}) {
            Thread t = (Thread) field(puzzle, thread);
            if (t != null && t.isAlive()) return true;
        }
        String state = state();
        return state.startsWith("BUSY") || state.equals("SHUFFLING");
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Writes what the screen shows to a PNG file. */
    public void screenshot(String file) throws IOException {
        View decor = activity().getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
