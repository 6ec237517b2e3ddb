/*
 * Checks the compositor from a VR app's side. An App listener subscribes through the compositor
 * manager obtained from API 1 and records the compositor it is handed, and Layer objects record
 * their surface callbacks as a string of + and - signs. Two further tests exercise SurfaceSelector
 * and the eye projection directly, without binding a service. Every test runs after eglClassInit
 * has filled EGL14's static no-object fields.
 */
package com.htc.vr.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.htc.vr.core.IVRCompositor;
import com.htc.vr.core.IVRCompositorLayer;
import com.htc.vr.core.IVRCompositorListener;
import com.htc.vr.core.IVRCompositorManager;
import com.htc.vr.core.VRCompositorLayerConfig.RenderTarget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/** A VR app composes its layers through VRService's compositor. */
@RunWith(RobolectricTestRunner.class)
public class CompositorTest {
    /** The VR app's listener and layer callbacks: records what the compositor tells it. */
    static class App extends IVRCompositorListener.Stub {
        IVRCompositor compositor, gone;
        Bundle info;
        public void compositorAvailable(IVRCompositor c, Bundle i) { compositor = c; info = i; }
        public void compositorUnavailable(IVRCompositor c) { gone = c; }
    }

    static class Layer extends IVRCompositorLayer.Stub {
        /**
         * StringBuffer is synchronized and surface is volatile, so callbacks made on another
         * thread are seen by the test thread.
         */
        final StringBuffer told = new StringBuffer(); // + per surfaceCreated, - per surfaceDestroyed
        volatile Surface surface;
        public void surfaceCreated(Surface s) { surface = s; told.append('+'); }
        public void surfaceDestroyed() { told.append('-'); }
    }

    private final AppHarness h = new AppHarness(true);
    private IVRCompositorManager manager;

    /** EGL14's "no" objects (handle 0), as the platform's native class init sets them; Robolectric skips it. */
    @Before
    public void eglClassInit() {
        for (Class<?> c : List.of(EGLContext.class, EGLDisplay.class, EGLSurface.class)) {
            // Derives the field name from the class: EGLContext loses its first three letters to
            // give Context, upper-cased to CONTEXT, so the field set is EGL_NO_CONTEXT; likewise
            // EGL_NO_DISPLAY and EGL_NO_SURFACE.
            String name = "EGL_NO_" + c.getSimpleName().substring(3).toUpperCase();
            ReflectionHelpers.setStaticField(EGL14.class, name,
                    ReflectionHelpers.callConstructor(c, ClassParameter.from(long.class, 0L)));
        }
    }

    private App subscribe() throws Exception {
        // The manager is kept in a field because tests later call unsubscribeListener on it.
        manager = h.vrApi().getCompositorManager(new AppHarness.Client("3.1.1"));
        App app = new App();
        // Subscribing is what hands the App its compositor and display-info Bundle, which the
        // tests read right after this call returns.
        manager.subscribeListener(app);
        return app;
    }

    @Test
    public void appGetsCompositorWithDisplayInfo() throws Exception {
        App app = subscribe();
        Display d = ((WindowManager) h.app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point p = new Point();
        d.getRealSize(p);
        assertEquals(p.x, app.info.getInt("displayWidth"));
        // Each eye gets half the real display width and the full height: a 1440-pixel-wide display
        // gives an eyeWidth of 720.
        assertEquals(p.x / 2, app.info.getInt("eyeWidth"));
        assertEquals(p.y, app.info.getInt("eyeHeight"));
        manager.unsubscribeListener(app);
        // Unsubscribing reports the same compositor object as gone through compositorUnavailable.
        assertSame(app.compositor, app.gone);
    }

    @Test
    public void layersGetSurfacesAndFollowTheOutputSurface() throws Exception {
        App app = subscribe();
        IVRCompositor c = app.compositor;
        int w = app.info.getInt("displayWidth"), ht = app.info.getInt("displayHeight");
        Surface first = new Surface(new SurfaceTexture(1)), second = new Surface(new SurfaceTexture(2));
        IBinder t1 = new Binder(), t2 = new Binder();
        c.registerOutputSurface(t1, first, w, ht);
        // Both output surfaces have the same size; the first registered, under t1, is the one the
        // layers sit on until it leaves.
        c.registerOutputSurface(t2, second, w, ht);
        Bundle config = new Bundle();
        config.putFloatArray("leftEyeTargets", new float[] {-1, 1, 0, -1, 0, 0, 0.5f, 1});
        config.putFloatArray("rightEyeTargets", new float[] {0, 1, 1, -1, 0.5f, 0, 1, 1});
        Layer a = new Layer(), b = new Layer();
        c.registerLayer(a, 640, 480, 1, config);
        // Layer b has no eye-target Bundle, while a carries separate target arrays for each eye.
        c.registerLayer(b, 640, 480, 0, null);
        h.standIns.runtime.await();
        // After await() each layer has received exactly one surfaceCreated.
        assertEquals("+ +", a.told + " " + b.told);
        // The app draws a frame into its layer's surface: the compositor renders the scene.
        a.surface.unlockCanvasAndPost(a.surface.lockCanvas(null));
        h.standIns.runtime.await();

        c.unregisterOutputSurface(t1); // the current one leaves: the layers move to the next
        h.standIns.runtime.await();
        assertFalse(first.isValid());
        assertTrue(second.isValid() && a.surface.isValid());
        // Each layer lost its surface and got a new one on the second output surface: one - and
        // then one more + per layer.
        assertEquals("+-+ +-+", a.told + " " + b.told);

        c.unregisterLayer(a);
        c.unregisterOutputSurface(t2);
        h.standIns.runtime.await();
        // a's last - comes from unregisterLayer and b's from the last output surface leaving, so
        // neither layer is left with a surface.
        assertEquals("+-+- +-+-", a.told + " " + b.told);
    }

    @Test
    public void selectorKeepsTheEarliestSurfaceCurrent() {
        SurfaceSelector s = new SurfaceSelector();
        IBinder t1 = new Binder(), t2 = new Binder(), t3 = new Binder();
        Surface surface = new Surface(new SurfaceTexture(1));
        SurfaceRecord r1 = new SurfaceRecord(surface, 1, 1), r2 = new SurfaceRecord(surface, 2, 2),
                r3 = new SurfaceRecord(surface, 3, 3);
        assertNull(s.getCurrent());
        assertTrue(s.add(t1, r1) && s.add(t2, r2) && s.add(t3, r3));
        // A token already present is refused, and r1 stays in place.
        assertFalse(s.add(t1, r3));
        assertSame(r1, s.getCurrent());
        // Removing a later record leaves the earliest, r1, current; once r1 goes, r3 becomes
        // current because r2 is already gone.
        assertSame(r2, s.remove(t2));
        assertSame(r1, s.getCurrent());
        s.remove(t1);
        assertSame(r3, s.getCurrent());
        assertNull(s.remove(t1));
        s.remove(t3);
        assertNull(s.getCurrent());
        surface.release();
    }

    @Test
    public void eyeTargetsProjectIntoTheirEyeHalf() {
        RectF tex = new RectF(0, 0, 1, 1);
        List<RenderTarget> targets = List.of(new RenderTarget(new RectF(-1, 1, 1, -1), tex),
                new RenderTarget(new RectF(0, 0.5f, 1, -0.5f), tex));
        // As the asserts show, project squeezes x into the given eye half and leaves y unchanged.
        // For the left eye, x becomes (x - 1) / 2, so 0 and 1 map to -0.5 and 0; for the right
        // eye, (x + 1) / 2 maps them to 0.5 and 1.
        List<RenderTarget> left = VRCompositorServiceKt.project(targets, VRCompositorServiceKt.getLEFT_EYE_RECT());
        List<RenderTarget> right = VRCompositorServiceKt.project(targets, VRCompositorServiceKt.getRIGHT_EYE_RECT());
        assertEquals(new RectF(-1, 1, 0, -1), left.get(0).getTargetRect());
        assertEquals(new RectF(0, 1, 1, -1), right.get(0).getTargetRect());
        assertEquals(new RectF(-0.5f, 0.5f, 0, -0.5f), left.get(1).getTargetRect());
        assertEquals(new RectF(0.5f, 0.5f, 1, -0.5f), right.get(1).getTargetRect());
        // The texture rect is passed through as the same object.
        assertSame(tex, left.get(1).getTextureRect());
    }
}
