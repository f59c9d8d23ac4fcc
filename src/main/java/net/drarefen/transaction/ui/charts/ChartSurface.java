/*
 * Draws charts into TextureViews through one shared OpenGL ES 2 context that lives on a single
 * background thread. Each view attached to a window and visible adds itself to a static list. A
 * render request sets a flag and wakes the thread, which walks the list and, for each ready view,
 * makes that view's EGL window surface current, has TerminalHistory draw the view's chart id at
 * the view's size, and swaps buffers. The thread ends, tearing down the context, when the list
 * empties or a frame fails; the next request starts a fresh thread. Touches pass through scale,
 * multi-touch and gesture detectors and become TerminalHistory calls on the view's chart id,
 * followed by render requests and toolbar callbacks.
 */
package net.drarefen.transaction.ui.charts;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.widget.Scroller;

import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import net.drarefen.tools.Journal;
import net.drarefen.transaction.terminal.ChartRenderer;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalHistory;
import net.drarefen.transaction.ui.widgets.MultiTouchTracker;
import net.drarefen.ui.Publisher;

public class ChartSurface extends android.view.TextureView implements
        android.view.TextureView.SurfaceTextureListener {

    /**
     * Receives chart state codes from onStateChanged, always on the main thread.
     */
    interface StateListener {
        void onChartState(int state);
    }

    /**
     * Toolbar callbacks raised from the gesture handlers. The view holds the listener weakly, so
     * it must be kept alive elsewhere. A true result from consumeTouchDown marks the touch so that
     * its tap is ignored.
     */
    interface ToolbarListener {
        void onCursorStart();

        boolean onObjectTapped(ChartSurface chart, String objectName);

        boolean onChartTapped(ChartSurface chart, float x, float y);

        boolean consumeTouchDown();

        void onScaleChanged();

        void onChartSelected();

        void onChartScrolled();
    }

    /**
     * Guards creation and clearing of renderThread and the GL teardown, so that at most one render
     * thread is started at a time.
     */
    private static final Object renderLock = new Object();
    /**
     * Null while no render thread runs. startRenderThread sets it and the thread clears it itself
     * as it exits.
     */
    private static Thread renderThread;
    /**
     * One renderer object serves every render thread ever started. Its display and context fields
     * outlive a thread unless that thread tore GL down on exit.
     */
    private static final GlRenderThread renderer = new GlRenderThread();
    /* соблюдаю порядок блокировок, всегда сначала везде surface, потом renderer */
    private static final Vector<ChartSurface> surfaces = new Vector<ChartSurface>();

    /**
     * True once TerminalHistory's GL resources exist in the current context. It is cleared at
     * thread start and on teardown so that the next context builds them again.
     */
    private static boolean glInitialized = false;

    /**
     * Set when the texture becomes available and cleared when it is destroyed. The renderer skips
     * views that have none.
     */
    private SurfaceTexture surfaceTexture = null;
    /**
     * Created lazily on the render thread by drawFrame and destroyed by unregisterSurface.
     */
    private EGLSurface eglSurface;
    /**
     * Stays -1 until setChartId runs. A negative value passed there asks TerminalHistory for a new
     * chart, and onTerminalUnload resets every view's id to 0.
     */
    private int chartId = -1;
    /**
     * True between registerSurface and unregisterSurface. The renderer reads it while holding the
     * surfaces lock and draws only attached views.
     */
    private volatile boolean attached = false;

    private android.view.GestureDetector gestureDetector;
    private android.view.ScaleGestureDetector scaleDetector;
    private MultiTouchTracker rulerDetector;
    /**
     * Weak references, so each use checks both the reference and its referent for null.
     */
    private WeakReference<ToolbarListener> toolbarListener;
    private WeakReference<StateListener> stateListener;

    /**
     * Main-looper handler on which FlingRunner posts its animation steps.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GestureListener gestureListener = new GestureListener();
    private final ScaleListener scaleListener = new ScaleListener();
    private final RulerGestureListener rulerListener = new RulerGestureListener();
    private final FlingRunner flingRunner = new FlingRunner();

    /**
     * Set when the toolbar consumes a touch-down or a pinch starts, and cleared by a plain
     * touch-down. While set, a single tap does nothing.
     */
    private boolean tapSuppressed = false;

    /**
     * Runnable for the render thread. It owns the EGL display, config and context, and it waits on
     * signalLock between passes over the registered views.
     */
    private static class GlRenderThread
            implements Runnable, net.drarefen.ui.MessageHandler {
        private EGL10 egl = null;
        private EGLDisplay display = null;
        private EGLContext eglContext = null;
        private EGLConfig eglConfig = null;

        /**
         * Paired with running. signalRender sets the flag and notifies, and drawLoop clears it
         * before each pass. A request that arrives mid-pass therefore causes one more pass instead
         * of being lost.
         */
        private final Object signalLock = new Object();
        private volatile boolean running = true;

        /**
         * Subscribes to message 1003 so that each such message triggers a render, runs the loop,
         * then unsubscribes. Under renderLock it clears renderThread and, if GL was initialized,
         * releases TerminalHistory's GL state and the context.
         */
        @Override
        public void run() {
            setSubscribed(true);
            runRendering();
            setSubscribed(false);

            synchronized (renderLock) {
                // Cleared first, so that any later request starts a new thread.
                renderThread = null;

                if (glInitialized) {
                    TerminalHistory.shutdownOpenGL();

                    if (display != null && eglContext != null) {
                        // The context is unbound from this thread before it is destroyed.
                        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE,
                                EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                        egl.eglDestroyContext(display, eglContext);
                        eglContext = null;
                        display = null;
                    }

                    glInitialized = false;
                }
            }
        }

        private void runRendering() {
            // Forces the first frame this thread draws to initialize TerminalHistory's GL state.
            glInitialized = false;

            if (!initDisplay()) {
                return;
            }

            if (!createContext()) {
                return;
            }

            // drawLoop returns false when a frame fails, which ends rendering. After each wake-up
            // the thread also exits if no view remains registered.
            while (drawLoop()) {
                synchronized (surfaces) {
                    if (surfaces.size() == 0)
                        break;
                }
            }
        }

        /**
         * Returns null when there is no texture or display, or when creation fails; creation
         * failures are logged with the EGL error code.
         */
        public EGLSurface createWindowSurface(SurfaceTexture window) {
            if (window == null || display == null
                    || display.equals(EGL10.EGL_NO_DISPLAY)) {
                return null;
            }

            // Lets pending GL work finish before a new surface is created.
            egl.eglWaitGL();

            EGLSurface surface = null;

            try {
                surface = egl.eglCreateWindowSurface(display, eglConfig,
                        window, null);
            } catch (IllegalArgumentException ignored) {
            } finally {
                if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
                    Journal.add("ChartView", "Can't create surface [%d]",
                            egl.eglGetError());
                }
            }

            return surface;
        }

        /**
         * Returns at once if a display is already held, so repeated calls across thread restarts
         * reuse it. On any failure the display is cleared, so the next call starts over.
         */
        public boolean initDisplay() {
            if (display != null && display != EGL10.EGL_NO_DISPLAY) {
                return true;
            }

            egl = (EGL10) EGLContext.getEGL();

            if (eglConfig != null) {
                egl.eglWaitGL();
            }

            display = egl.eglGetDisplay(EGL10.EGL_NO_DISPLAY);

            if (display == EGL10.EGL_NO_DISPLAY || display == null) {
                Journal.add("ChartView", "Can't get GLES display");
                return false;
            }

            boolean initialized = false;

            try {
                // eglInitialize writes the EGL major and minor version into this array, replacing
                // its initial values.
                initialized = egl.eglInitialize(display, new int[]{2, 0});
            } catch (IllegalArgumentException ignored) {
                // Returning from the catch still runs the finally block, which logs the failure
                // and clears the display.
                return false;
            } finally {
                if (!initialized) {
                    Journal.add("ChartView", "Can't initialize GLES display");
                    display = null;
                }
            }

            eglConfig = chooseConfig();

            // Without a usable config the display is terminated and dropped, so that initDisplay
            // can fail cleanly.
            if (eglConfig == null) {
                try {
                    egl.eglTerminate(display);
                } catch (IllegalArgumentException ignored) {
                }
                display = null;

                return false;
            }

            return true;
        }

        /**
         * Binds one surface as both draw and read target with the shared context. Any exception is
         * reported as false.
         */
        public boolean makeCurrent(EGLSurface renderSurface) {
            boolean success = false;

            try {
                success = egl.eglMakeCurrent(display, renderSurface,
                        renderSurface, eglContext);
            } catch (Exception ignored) {
                Journal.debug("make current failed");
            }

            return success;
        }

        /**
         * Returns the EGL error code after the swap (EGL_SUCCESS when it worked), or -1 if the
         * swap threw. drawFrame treats -1 as a reason to request another frame.
         */
        public int swapBuffers(EGLSurface renderSurface) {

            try {
                egl.eglSwapBuffers(display, renderSurface);
                return egl.eglGetError();
            } catch (IllegalArgumentException ignored) {
            }

            return -1;
        }

        /**
         * Queries in two steps: first the number of matching configs, then the configs themselves.
         * It returns the first one whose colour sizes are exactly 5, 6, 5 and that supports window
         * surfaces.
         */
        private EGLConfig chooseConfig() {
            // RGB565 window surface, renderable by OpenGL ES 2 (bit 4)
            final int[] attribs = {EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE,
                    6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_SURFACE_TYPE,
                    EGL10.EGL_WINDOW_BIT, EGL10.EGL_RENDERABLE_TYPE, 4,
                    EGL10.EGL_NONE};

            boolean success = false;
            final int[] configsCount = new int[1];

            if (egl == null || display == null) {
                return null;
            }

            try {
                success = egl.eglChooseConfig(display, attribs, null, 0,
                        configsCount);
            } catch (IllegalArgumentException ignored) {
                return null;
            } finally {
                if (!success) {
                    Journal.add("ChartView", "GLES config choose failed [%d]",
                            egl.eglGetError());
                }
            }

            int configSize = configsCount[0];

            // No config matched, so there is nothing to fetch in the second query.
            if (configsCount[0] == 0) {
                Journal.add("ChartView", "Can't find config matching specs");
                return null;
            }

            final EGLConfig[] configs = new EGLConfig[configSize];

            try {
                success = egl.eglChooseConfig(display, attribs, configs,
                        configSize, configsCount);
            } catch (IllegalArgumentException ignored) {
                success = false;
                return null;
            } finally {
                if (!success) {
                    Journal.add("ChartView",
                            "GLES config choose failed [%d]. Second attempt",
                            egl.eglGetError());
                }
            }

            // EGL treats requested colour sizes as minimums, so a config reporting 8, 8, 8 also
            // matches the query; this loop skips it and keeps only exact 5, 6, 5 configs.
            for (int i = 0; i < configSize; ++i) {
                final EGLConfig config = configs[i];

                final int r = getConfigAttrib(config, EGL10.EGL_RED_SIZE, -1);
                final int g = getConfigAttrib(config, EGL10.EGL_GREEN_SIZE, -1);
                final int b = getConfigAttrib(config, EGL10.EGL_BLUE_SIZE, -1);
                final int mask = getConfigAttrib(config,
                        EGL10.EGL_SURFACE_TYPE, 0);

                if (r == 5 && g == 6 && b == 5
                        && (mask & EGL10.EGL_WINDOW_BIT) == EGL10.EGL_WINDOW_BIT) {
                    return config;
                }
            }

            Journal.add("ChartView", "Can't create surface");
            return null;
        }

        /**
         * Returns the default when the query fails or throws. Callers pass -1 for colour sizes and
         * 0 for the surface mask, so a config that cannot be read never passes the exact checks.
         */
        private int getConfigAttrib(EGLConfig config, int attribute,
                                    int defaultValue) {
            try {
                final int[] value = new int[1];

                if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
                    return value[0];
                }
            } catch (Exception ignored) {
            }

            return defaultValue;
        }

        /**
         * Repeats passes over the registered views while new requests keep arriving, then sleeps
         * on signalLock until the next request. It returns false as soon as any view's frame
         * fails.
         */
        private boolean drawLoop() {
            ChartSurface surf;

            while (running) {
                // Cleared before the pass, so that a signalRender during drawing sets it again and
                // forces another pass.
                running = false;

                synchronized (surfaces) {
                    for (int i = 0; i < surfaces.size(); ++i) {
                        surf = surfaces.get(i);
                        // Views without a texture, or detached ones, are skipped without failing
                        // the pass.
                        if (surf.surfaceTexture != null && surf.attached
                                && egl != null) {
                            if (!surf.drawFrame(this)) {
                                return false;
                            }
                        }
                    }
                }
            }

            synchronized (signalLock) {
                try {
                    // A request that arrived after the last pass has already set running again, so
                    // the wait is skipped.
                    if (!running) {
                        signalLock.wait();
                    }
                } catch (InterruptedException ignored) {
                }
            }

            return true;
        }

        /**
         * Called from the UI thread, from Publisher messages and from the render thread itself. It
         * starts the thread if none runs, then wakes a waiting drawLoop.
         */
        public void signalRender() {
            synchronized (signalLock) {
                running = true;
                startRenderThread();
                signalLock.notify();
            }
        }

        /**
         * Fails without a config and reuses an existing context. Otherwise it creates a context
         * that requests client version 2.
         */
        private boolean createContext() {
            if (eglConfig == null) {
                return false;
            }

            if (eglContext != null) {
                return true;
            }

            try {
                eglContext = egl.eglCreateContext(display, eglConfig,
                        EGL10.EGL_NO_CONTEXT, new int[]{
                                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                                EGL10.EGL_NONE});
            } catch (IllegalArgumentException ignored) {
                eglContext = null;
            } finally {
                if (eglContext == null
                        || eglContext == EGL10.EGL_NO_CONTEXT) {
                    Journal.add("ChartView", "Can't create context [%d].",
                            egl.eglGetError());
                    eglContext = null;
                }
            }

            return eglContext != null;
        }

        /**
         * Every message on the subscribed channel triggers a render, whatever its parameters.
         */
        @Override
        public void onMessage(int message, int param1, Object param2) {
            signalRender();
        }

        private void setSubscribed(boolean value) {

            if (value) {
                // onTerminalLoad and run can both subscribe, so the check avoids registering the
                // same handler twice.
                if (!Publisher
                        .hasHandler((short) 1003, this)) {
                    Publisher.subscribe((short) 1003, this);
                }
            } else {
                Publisher.unsubscribe((short) 1003, this);
            }
        }
    }

    /**
     * Posts to the main thread, then notifies each registered view that has a live state listener.
     * Example: onStateChanged(3, 7) passes 3 only to views whose id is 7. A negative chartId
     * instead makes every view's listener receive TerminalHistory's state for that view's own
     * chart.
     */
    public static void onStateChanged(final int state, final int chartId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TerminalHistory t = Terminal.current();

                synchronized (surfaces) {
                    for (ChartSurface s : surfaces) {
                        StateListener l = s.stateListener == null ? null
                                : s.stateListener.get();
                        if (l == null)
                            continue;

                        if (s.getChartId() == chartId)
                            l.onChartState(state);

                        if (t != null && chartId < 0)
                            l.onChartState(t.historyChartState(s.getChartId()));
                    }
                }
            }
        });
    }

    /**
     * Resubscribes the renderer, since a render thread that has exited has also unsubscribed, then
     * requests a frame.
     */
    public static void onTerminalLoad() {
        if (renderer != null)
            renderer.setSubscribed(true);

        requestRender();
    }

    /**
     * Points every registered view at chart id 0 without requesting a render.
     */
    public static void onTerminalUnload() {
        synchronized (surfaces) {
            for (ChartSurface s : surfaces) {
                s.chartId = 0;
            }
        }
    }

    /**
     * Регистрация в списке отрисовки.Начать отрисовку.
     */
    private void registerSurface() {
        // The indexOf check keeps the view listed once, because both window attachment and
        // visibility changes call this method.
        synchronized (surfaces) {
            if (surfaces.indexOf(this) < 0) {
                surfaces.add(this);
            }

            attached = true;
        }

        startRenderThread();

        requestRender();
    }

    /**
     * Удаление из списка отрисовки.Освобождение EGLSurface.
     * */
    private void unregisterSurface() {
        // Repeated calls do nothing after the first one, because attached is already false.
        if (!attached) {
            return;
        }

        synchronized (surfaces) {
            surfaces.removeElement(this);
            attached = false;

            if (renderer != null) {
                // The EGL surface is destroyed while the surfaces lock is held. The render thread
                // holds the same lock during its passes, so the surface is not destroyed
                // mid-frame.
                if (renderer.display != null && eglSurface != null
                        && !eglSurface.equals(EGL10.EGL_NO_SURFACE)) {
                    renderer.egl.eglDestroySurface(renderer.display, eglSurface);
                    eglSurface = null;
                }

                // Wakes the render thread without setting running. Back in runRendering it then
                // finds the list empty and exits if this was the last view.
                synchronized (renderer.signalLock) {
                    renderer.signalLock.notify();
                }
                return;
            }
        }

        requestRender();
    }

    /**
     * A false result ends the render thread's loop. That happens when the view has no texture, has
     * zero width or height, or when the surface cannot be created or made current.
     */
    private boolean drawFrame(GlRenderThread r) {
        if (surfaceTexture == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }

        if (eglSurface == null) {
            eglSurface = r.createWindowSurface(surfaceTexture);

            if (eglSurface == null) {
                return false;
            }
        }

        if (!r.makeCurrent(eglSurface)) {
            // The reference is dropped, so the next frame creates a new surface for this texture.
            eglSurface = null;
            return false;
        }

        // Runs once per context, on the first frame drawn in it, using this view's Context for the
        // banner.
        if (!glInitialized) {
            TerminalHistory.initializeOpenGL();
            ChartRenderer.createAlphabet();
            ChartRenderer.setBanner(getContext());
            glInitialized = true;
        }

        TerminalHistory.drawOpenGl(chartId, getWidth(), getHeight());

        int result = r.swapBuffers(eglSurface);

        // EGL_SUCCESS invalidates the view and continues, a lost context returns false so that
        // teardown and a fresh context follow, and -1 re-requests rendering. Any other error code
        // is ignored.
        if (result != -1) {
            if (result == EGL10.EGL_SUCCESS) {
                postInvalidate();
                return true;
            } else if (result == EGL11.EGL_CONTEXT_LOST) {
                Journal.add("ChartView", "GLES context lost - try to restore");
                return false;
            }
        } else {
            r.signalRender();
        }

        return true;
    }

    private static Thread startRenderThread() {

        // Checking and starting under renderLock keeps two callers from each starting a thread.
        synchronized (renderLock) {
            if (renderThread == null) {
                renderThread = new Thread(renderer, "ChartRenderer");
                renderThread.start();
            }

            return renderThread;
        }
    }

    private static void requestRender() {
        if (renderer == null)
            return;

        renderer.signalRender();

    }

    public int getChartId() {
        return chartId;
    }

    /**
     * Falls back to 1 when no terminal is loaded.
     */
    public int getPeriod() {
        TerminalHistory t = Terminal.current();
        if (t != null) {
            return t.historyChartPeriod(chartId);
        }

        return 1;
    }

    public ChartSurface(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Registers the view as its own texture listener and creates the three detectors that
     * onTouchEvent chains.
     */
    public ChartSurface(Context context, AttributeSet attrs, int inStyle) {
        super(context, attrs, inStyle);

        setSurfaceTextureListener(this);

        gestureDetector = new GestureDetector(getContext(), gestureListener);
        gestureDetector.setIsLongpressEnabled(true);
        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        rulerDetector = new MultiTouchTracker(getContext(), rulerListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerSurface();
    }

    @Override
    protected void onDetachedFromWindow() {
        unregisterSurface();
        super.onDetachedFromWindow();
    }

    /**
     * Only stores the texture. The EGL surface is created on the render thread during the
     * requested frame.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                          int height) {
        surfaceTexture = surface;
        requestRender();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Acts only on the texture this view holds. It releases that texture and clears
        // eglSurface, so the next frame creates a surface for whatever texture arrives next.
        if (surfaceTexture == surface) {
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }

            surfaceTexture = null;
            eglSurface = null;
        }

        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                            int height) {
        // A resize needs only a new frame, because drawFrame reads the current width and height
        // each time.
        requestRender();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * The scale detector sees every event. While a pinch runs, the ruler tracker and gesture
     * detector see none, and the gesture detector also sits out during multi-touch. The result is
     * true if any detector consumed the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = scaleDetector.onTouchEvent(event);

        if (!scaleDetector.isInProgress()) {
            result = rulerDetector.onTouchEvent(event) || result;

            if (!rulerDetector.isMultiTouchActive()) {
                result = gestureDetector.onTouchEvent(event) || result;
            }
        }

        TerminalHistory t = Terminal.current();
        int action = event.getAction();
        // Masking with 0xff strips the pointer index, so only the final ACTION_UP reports
        // pointer-up, and it does so whatever the detectors decided.
        if (t != null && (action & 0xff) == MotionEvent.ACTION_UP) {
            t.historyChartPointerUp(chartId, event.getX(), event.getY());
        }

        return result;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Hidden views leave the render list and release their EGL surface, and visible ones
        // rejoin it.
        if (visibility == View.VISIBLE) {
            registerSurface();
        } else {
            unregisterSurface();
        }
    }

    public void setChartId(int newId) {
        chartId = newId;
        // A negative id requests a new chart. Without a terminal the id stays negative.
        if (chartId < 0) {
            TerminalHistory t = Terminal.current();
            if (t != null)
                chartId = t.historyAllocChart();
        }

        requestRender();
    }

    public void setPeriod(int newPeriod) {
        TerminalHistory t = Terminal.current();
        // Does nothing when no terminal is loaded.
        if (t != null) {
            t.historyChartPeriod(chartId, newPeriod);
            requestRender();
            invalidate();
        }
    }

    public void setStateListener(StateListener listener) {
        stateListener = new WeakReference<StateListener>(listener);
    }

    public void setToolbarListener(ToolbarListener listener) {
        toolbarListener = new WeakReference<ToolbarListener>(listener);
    }

    /**
     * Handles only pointer id 1. A press starts the ruler with phase 0, but only in cursor mode 1;
     * each move updates it with phase 1 and requests a frame.
     */
    private class RulerGestureListener implements MultiTouchTracker.TouchCallback {
        @Override
        public boolean onPointerMove(int id, float startX, float startY,
                                     float x, float y) {
            TerminalHistory t = Terminal.current();
            boolean ret = false;

            if (t == null)
                return ret;

            if (id == 1) {
                ret = t.historyChartRuler(chartId, 1, x, y);
                requestRender();
            }

            return ret;
        }

        @Override
        public void onPointerDown(int id, float x, float y) {
            TerminalHistory t = Terminal.current();
            if (t == null)
                return;

            if (t.historyChartCursorMode(chartId) == 1) {
                switch (id) {
                    case 1:
                        t.historyChartRuler(chartId, 0, x, y);
                        break;
                }
            }
        }

        @Override
        public void onPointerUp(int id, float x, float y) {

        }
    }

    /**
     * Scales relative to the span and zoom captured at pinch start, not step by step, so rounding
     * does not accumulate during one gesture.
     */
    private class ScaleListener extends
            android.view.ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float spanBase = 0.0f;
        private int zoomBase = 0;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            TerminalHistory t = Terminal.current();
            if (t == null)
                return false;

            // Doubles the span change around 1. Example: spanBase 200 and current span 220 give a
            // ratio of 1.1 and a factor of 1.2, so zoomBase 10 becomes 12.0.
            float scaleFactor = 1.0f
                    + ((detector.getCurrentSpan() / spanBase) - 1.0f) * 2;

            // Dead zone: a span of 204 against 200 gives a factor of 1.04, which is within 0.05
            // and snaps to 1, leaving the scale at zoomBase.
            if (Math.abs(1 - scaleFactor) < 0.05) {
                scaleFactor = 1.0f;
            }

            t.historyChartScaleSet(chartId, zoomBase * scaleFactor);
            requestRender();

            ToolbarListener l = toolbarListener == null ? null : toolbarListener
                    .get();
            if (l != null)
                l.onScaleChanged();

            return true;
        }

        /**
         * Pinches start only in cursor mode 0; returning false otherwise makes the detector ignore
         * the gesture. The start marks the touch so that its tap is ignored.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            TerminalHistory t = Terminal.current();
            if (t != null && t.historyChartCursorMode(chartId) == 0) {
                tapSuppressed = true;

                spanBase = detector.getPreviousSpan();
                zoomBase = t.historyChartScale(chartId);

                // Reports the focus x with code 0, then re-sets the captured scale. onScaleEnd
                // reports the focus again with code 2.
                t.historyChartScale(chartId, detector.getFocusX(), 0);
                t.historyChartScaleSet(chartId, zoomBase);
                return true;
            }

            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            TerminalHistory t = Terminal.current();
            if (t != null)
                t.historyChartScale(chartId, detector.getFocusX(), 2);
        }
    }

    private class GestureListener extends
            android.view.GestureDetector.SimpleOnGestureListener {
        private float downX;
        private float downY;

        /**
         * Selects this chart if another one was selected, and calls onChartSelected only when a
         * toolbar listener exists. It always reports pointer-down to TerminalHistory.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            TerminalHistory t = Terminal.current();
            ToolbarListener l = toolbarListener == null ? null : toolbarListener
                    .get();

            if (t != null
                    && l != null
                    && t.historySelectedChart() != chartId) {
                t.historySelectChart(chartId);
                l.onChartSelected();
            }

            // In cursor mode 1000 it returns early, before downX, downY, the fling and
            // tapSuppressed are touched.
            if (t != null
                    && t.historyChartCursorMode(chartId) == 1000) {
                if (l != null)
                    l.onCursorStart();

                t.historyChartPointerDown(chartId, e.getX(), e.getY());
                return true;
            }

            if (t != null)
                t.historyChartPointerDown(chartId, e.getX(), e.getY());

            // A touch the toolbar consumes also marks its tap as ignored.
            if (l != null && l.consumeTouchDown()) {
                tapSuppressed = true;
                return true;
            }

            // The down position is kept for the long-press hit test, any running fling is stopped,
            // and the tap flag is cleared.
            downX = e.getX();
            downY = e.getY();
            flingRunner.stop();
            tapSuppressed = false;
            return true;
        }

        /**
         * Always primes the scroller, but the animation runs only in cursor mode 0. Returning
         * false leaves the event unconsumed.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            flingRunner.fling(ChartSurface.this.getContext(), velocityX);
            TerminalHistory t = Terminal.current();
            if (t != null
                    && t.historyChartCursorMode(chartId) == 0)
                flingRunner.run();

            return false;
        }

        /**
         * Tests the touch-down position, not the long-press event's position. It hands a hit
         * object to the toolbar; with no hit it sets cursor mode 2000 with chart argument -1,
         * which a later single tap resets.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            Terminal t = Terminal.current();
            if (t != null
                    && t.historyChartCursorMode(chartId) == 0
                    && scaleDetector != null && !scaleDetector.isInProgress()) {
                String object = t.objectTapTest(chartId, downX, downY);

                if (object != null) {
                    ToolbarListener listener = toolbarListener == null ? null
                            : toolbarListener.get();
                    if (listener != null) {
                        listener.onObjectTapped(ChartSurface.this, object);
                    }
                } else {
                    t.historyChartCursorMode(-1, 2000);
                }
            }

            requestRender();
        }

        /**
         * A zero move returns before the toolbar is notified. Otherwise it passes the start and
         * current positions together with this step's distance.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            TerminalHistory t = Terminal.current();
            if (t != null) {
                if (distanceX == 0f && distanceY == 0f) {
                    return true;
                }

                t.historyChartMove(chartId, e1.getX(), e1.getY(), e2.getX(),
                        e2.getY(), distanceX, distanceY);
                requestRender();
            }

            ToolbarListener l = toolbarListener == null ? null : toolbarListener
                    .get();
            if (l != null)
                l.onChartScrolled();

            return true;
        }

        /**
         * Steps run in order: an ignored tap ends here, a click TerminalHistory handles renders
         * and ends, otherwise the toolbar is told of the tap. Cursor mode 2000 is reset
         * afterwards.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (tapSuppressed) {
                return true;
            }

            TerminalHistory t = Terminal.current();
            if (t != null && t.historyChartClick(chartId, e.getX(), e.getY())) {
                requestRender();
                return true;
            }

            // The mode is read before the toolbar callback runs, so the reset below depends on the
            // state at tap time.
            int mode = t == null ? 0
                    : t.historyChartCursorMode(chartId);

            ToolbarListener l = toolbarListener == null ? null : toolbarListener
                    .get();
            if (l != null && !tapSuppressed)
                l.onChartTapped(ChartSurface.this, e.getX(), e.getY());

            if (t != null && mode == 2000) {
                t.historyChartCursorMode(-1, 0);
            }

            return true;
        }
    }

    /**
     * Uses a Scroller only as a decaying horizontal velocity, stepping the chart on the main
     * thread every 10 ms until the fling ends or TerminalHistory refuses a move.
     */
    private class FlingRunner implements Runnable {
        private Scroller scroller = null;
        private int direction = 0;

        /**
         * Called on each plain touch-down: it ends the fling and cancels posted steps.
         */
        public void stop() {
            if (scroller != null) {
                scroller.forceFinished(true);
            }

            handler.removeCallbacks(this);
            direction = 0;
        }

        public void fling(Context context, float velocityX) {
            // Flips the sign: a leftward fling (negative velocity) gives 1, a rightward one gives
            // -1, and zero gives 0.
            direction = velocityX < 0.0f ? 1
                    : velocityX > 0.0f ? -1 : 0;

            if (scroller == null) {
                if (context != null) {
                    scroller = new Scroller(context);
                }
            }

            // The bounds are the int extremes, so only friction ends the fling.
            if (scroller != null)
                scroller.fling(0, 0, (int) velocityX, 0, Integer.MIN_VALUE,
                        Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        @Override
        public void run() {
            TerminalHistory t = Terminal.current();

            if (scroller.computeScrollOffset() && t != null) {
                // Each step moves by the current velocity over 10 ms. Example: 1500 px/s with
                // direction -1 gives -15. A refused move finishes the fling early.
                if (!t.historyChartMove(chartId, 0, 0, 0, 0, direction
                        * scroller.getCurrVelocity() * 10 / 1000, 0)) {
                    scroller.forceFinished(true);
                }

                requestRender();
            }

            // Reschedules until the scroller finishes, then tells TerminalHistory that the
            // movement has stopped.
            if (!scroller.isFinished()) {
                handler.postDelayed(this, 10);
            } else if (t != null) {
                t.historyChartStopMove(chartId);
            }
        }
    }
}
