/*
 * Stand-in for a phone's SurfaceView surface, which Robolectric lacks: its holder never calls
 * surfaceCreated and its lockCanvas returns null. Like a phone, this one creates the surface once the
 * view is laid out in a shown window (surfaceCreated, then surfaceChanged with the size), and
 * destroys it when the window is hidden (the activity stopped) or the view leaves it. lockCanvas gives a real canvas, and
 * the frame posted by unlockCanvasAndPost is drawn where the SurfaceView stands.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SurfaceView.class)
public class PhoneSurfaceView extends ShadowSurfaceView {
    @RealObject private SurfaceView view;
    private Holder holder;

    @Implementation
    protected SurfaceHolder getHolder() {
        if (holder == null) {
            holder = new Holder();
            view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> holder.update());
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) { holder.update(); }
                @Override public void onViewDetachedFromWindow(View v) { holder.destroy(); }
            });
            Context context = view.getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper)
                context = ((ContextWrapper) context).getBaseContext();
            if (context instanceof Activity) ((Activity) context).registerActivityLifecycleCallbacks(new Window());
        }
        return holder;
    }

    /**
     * The window's visibility as a phone's window manager sets it: hidden when the activity stops,
     * shown again once it has resumed (the surface then comes with the next traversal).
     */
    private class Window implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityStopped(Activity a) { holder.hidden = true; holder.update(); }
        @Override public void onActivityResumed(Activity a) { holder.hidden = false; view.post(holder::update); }
        @Override public void onActivityCreated(Activity a, Bundle saved) { }
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
        @Override public void onActivityDestroyed(Activity a) { }
    }

    @Implementation
    protected void onWindowVisibilityChanged(int visibility) {
        reflector(SurfaceViewReflector.class, view).onWindowVisibilityChanged(visibility);
        if (holder != null) holder.update();
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        reflector(SurfaceViewReflector.class, view).dispatchDraw(canvas);
        Bitmap frame = holder == null ? null : holder.frame();
        if (frame != null) canvas.drawBitmap(frame, null, new Rect(0, 0, view.getWidth(), view.getHeight()), null);
    }

    /** The surface's holder: its callbacks, its size and its last posted frame. */
    public class Holder implements SurfaceHolder {
        private final List<Callback> callbacks = new ArrayList<>();
        private final ReentrantLock lock = new ReentrantLock();
        private boolean created, hidden;
        private int fixedWidth, fixedHeight, width, height;
        private Bitmap back, front;

        /** The frame last posted, or null before any. */
        public synchronized Bitmap frame() {
            return front;
        }

        public boolean isCreated() {
            return created;
        }

        void update() {
            boolean shown = !hidden && view.isAttachedToWindow() && view.getWindowVisibility() == View.VISIBLE
                    && view.getWidth() > 0 && view.getHeight() > 0;
            if (!shown) {
                destroy();
            } else if (!created) {
                created = true;
                for (Callback c : new ArrayList<>(callbacks)) c.surfaceCreated(this);
                changed();
            } else if (width != bufferWidth() || height != bufferHeight()) {
                changed();
            }
        }

        void destroy() {
            if (!created) return;
            created = false;
            for (Callback c : new ArrayList<>(callbacks)) c.surfaceDestroyed(this);
        }

        private void changed() {
            width = bufferWidth();
            height = bufferHeight();
            for (Callback c : new ArrayList<>(callbacks)) c.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
        }

        private int bufferWidth() {
            return fixedWidth > 0 ? fixedWidth : view.getWidth();
        }

        private int bufferHeight() {
            return fixedHeight > 0 ? fixedHeight : view.getHeight();
        }

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        /**
         * Always false, while a phone's holder reports true while its surfaceCreated callbacks
         * run.
         */
        @Override public boolean isCreating() { return false; }
        /**
         * setType, setFormat and setKeepScreenOn are ignored, so surfaceChanged always reports
         * RGBA_8888. A phone's SurfaceView uses the requested format, which is RGB_565 by default,
         * and keeps the screen on when asked.
         */
        @Override public void setType(int type) { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        /**
         * Always null here, while a phone's holder hands out the surface it draws into.
         */
        @Override public Surface getSurface() { return null; }

        @Override
        public void setFixedSize(int w, int h) {
            fixedWidth = w;
            fixedHeight = h;
            if (created) view.post(this::update);
        }

        @Override
        public void setSizeFromLayout() {
            setFixedSize(0, 0);
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, bufferWidth(), bufferHeight());
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        /** Null while there is no surface, as on a phone. */
        @Override
        public Canvas lockCanvas(Rect dirty) {
            // The dirty rectangle is ignored and the canvas covers the whole buffer, while a phone
            // clips the canvas to that rectangle. Pixels from the previous lock stay in the buffer
            // because it is reused.
            if (!created || bufferWidth() <= 0 || bufferHeight() <= 0) return null;
            lock.lock();
            if (back == null || back.getWidth() != bufferWidth() || back.getHeight() != bufferHeight())
                back = Bitmap.createBitmap(bufferWidth(), bufferHeight(), Bitmap.Config.ARGB_8888);
            return new Canvas(back);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            Bitmap posted = back.copy(Bitmap.Config.ARGB_8888, false);
            synchronized (this) {
                front = posted;
            }
            lock.unlock();
            view.postInvalidate();
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct void onWindowVisibilityChanged(int visibility);
        @Direct void dispatchDraw(Canvas canvas);
    }
}
