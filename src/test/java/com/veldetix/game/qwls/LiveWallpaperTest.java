/*
 * Drives the live wallpaper engine and its renderer under Robolectric, with the native bridge
 * shadowed so that each call into it is logged as a string in one shared list. The first test
 * saves a model as JSON in preferences, builds an engine and checks the exact native calls made
 * through the surface, visibility, touch and teardown callbacks. The second test checks that the
 * delayed restart still runs when nothing is saved. The third checks the manifest entry the
 * wallpaper chooser reads. The log is cleared before each test and between phases, so each
 * assertion sees only one step's calls.
 */
package com.veldetix.game.qwls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.gson.Gson;
import com.veldetix.lib.bean.Moc3Bean;
import com.veldetix.lib.moc3.JniBridgeJava;
import com.veldetix.lib.moc3.LiveWallpaperService;
import com.veldetix.lib.moc3.MyRenderer;
import com.veldetix.lib.util.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The live wallpaper, through the real service and the GLWallpaperService stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveWallpaperTest.Jni.class)
public class LiveWallpaperTest {

    /** Records what reaches the native renderer (whose natives do nothing here); "gl " marks the GL thread. */
    @Implements(JniBridgeJava.class)
    public static class Jni {
        /**
         * Synchronized because the GL thread appends to it while the test thread reads and clears
         * it; NormalLive2dTest reads the same list through this shadow.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        /**
         * Tells the threads apart: a call on the main looper logs "start", a call from any other
         * thread logs "gl start", which the second test waits for.
         */
        @Implementation protected static void nativeOnStart() { calls.add(Looper.myLooper() == Looper.getMainLooper() ? "start" : "gl start"); }
        @Implementation protected static void nativeOnStop() { calls.add("stop"); }
        @Implementation protected static void setBg(String bg) { calls.add("bg " + bg); }
        @Implementation protected static void setPathAndName(String path, String name) { calls.add("model " + path + " " + name); }
        /**
         * Arrays.toString renders the saved array as "[-1, 1, -1]", the exact text the assertions
         * compare against.
         */
        @Implementation protected static void setActionUnLock(int[] unlock) { calls.add("unlock " + Arrays.toString(unlock)); }
        @Implementation protected static void nativeOnTouchesBegan(float x, float y) { calls.add("down " + x + "," + y); }
    }

    private static final String PATH = "/cache/live2d/yuki/yuki.model3.json";

    @Before
    public void clearCalls() {
        Jni.calls.clear();
    }

    /**
     * Runs the service through create before asking it for an engine, then calls the engine's
     * onCreate, which reads the saved model and makes the first native calls.
     */
    private static WallpaperService.Engine engine(SurfaceHolder holder) {
        WallpaperService.Engine engine = Robolectric.buildService(LiveWallpaperService.class).create().get().onCreateEngine();
        engine.onCreate(holder);
        return engine;
    }

    /**
     * Advances the paused main looper's clock so delayed posts run; the restart after the
     * wallpaper becomes visible waits one second.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void engineShowsTheSavedModelRestartsItWhenVisibleAndStopsItWhenHidden() {
        Application app = RuntimeEnvironment.getApplication();
        Moc3Bean saved = new Moc3Bean();
        saved.path = PATH;
        saved.catalog = "yuki";
        saved.bgPath = "/cache/live2dBg/bg1.png";
        saved.unlock = new int[]{-1, 1, -1};
        // Stored as Gson JSON under the "moc3" key, in the form the engine reads back when it is
        // created.
        SharedPreferencesUtils.saveString(app, "moc3", new Gson().toJson(saved));

        SurfaceHolder holder = new SurfaceView(app).getHolder();
        WallpaperService.Engine engine = engine(holder);
        // _glRenderer is private, so it is read by reflection; renaming the field breaks these
        // tests.
        MyRenderer renderer = ReflectionHelpers.getField(engine, "_glRenderer");
        assertEquals(PATH, renderer.getPath());
        assertEquals("yuki", renderer.getName());
        // Creation starts the renderer on the main thread, then passes the model path with the
        // catalog as its name, then the background.
        assertEquals(Arrays.asList("start", "model " + PATH + " yuki", "bg /cache/live2dBg/bg1.png"), Jni.calls);

        engine.onSurfaceCreated(holder);
        // Cleared so the next assertion shows that a size change sends the model and background
        // again but makes no new start call.
        Jni.calls.clear();
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
        assertEquals(Arrays.asList("model " + PATH + " yuki", "bg /cache/live2dBg/bg1.png"), Jni.calls);

        Jni.calls.clear();
        engine.onVisibilityChanged(true);
        // Becoming visible broadcasts "showService" at once; NormalLive2dTest shows that this
        // broadcast closes an open viewer.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("showService", sent.get(0).getAction());
        assertFalse("the restart waits a second", renderer.isVisible());
        idleFor(1000);
        assertTrue(renderer.isVisible());
        assertFalse("GL setup is left to the GL thread", Jni.calls.contains("start"));
        // After the restart, the unlock array is the last native call, so it arrives after the
        // model has been set up again.
        assertEquals("unlock [-1, 1, -1]", Jni.calls.get(Jni.calls.size() - 1));

        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertTrue(Jni.calls.toString(), Jni.calls.contains("down 10.0,20.0"));

        Jni.calls.clear();
        engine.onVisibilityChanged(false);
        assertFalse(renderer.isVisible());
        assertEquals(Arrays.asList("stop"), Jni.calls);

        // Showing and then hiding within the second cancels the pending restart, so the renderer
        // stays hidden and no unlock array is sent after the clock passes one second.
        engine.onVisibilityChanged(true);
        engine.onVisibilityChanged(false);
        idleFor(1000);
        assertFalse("hidden again before the restart", renderer.isVisible());
        assertFalse(Jni.calls.toString(), Jni.calls.contains("unlock [-1, 1, -1]"));

        Jni.calls.clear();
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
        // Surface destruction plus onDestroy stop the renderer exactly once.
        assertEquals(Arrays.asList("stop"), Jni.calls);
    }

    @Test
    public void withNoModelSavedYetTheEngineStillStartsAndShows() throws InterruptedException {
        WallpaperService.Engine engine = engine(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder());

        engine.onVisibilityChanged(true);
        idleFor(1000);
        assertTrue(ReflectionHelpers.<MyRenderer>getField(engine, "_glRenderer").isVisible());
        // Polls up to 100 times at 20 ms, about two seconds in all, because the GL thread runs
        // outside the looper that the test controls.
        for (int i = 0; i < 100 && !Jni.calls.contains("gl start"); i++) {
            Thread.sleep(20);
        }
        assertTrue("the restart's GL setup runs on the GL thread", Jni.calls.contains("gl start"));
    }

    @Test
    public void chooserFindsTheServiceAsALiveWallpaper() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Asks the package manager for services that handle the wallpaper interface intent, as the
        // chooser does, and takes the first match.
        ServiceInfo service = pm.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0).serviceInfo;

        assertEquals(LiveWallpaperService.class.getName(), service.name);
        assertEquals(android.Manifest.permission.BIND_WALLPAPER, service.permission);
        // The metadata under the wallpaper key must point at the app's wallpaper XML resource.
        assertEquals(R.xml.wallpaper, service.metaData.getInt(WallpaperService.SERVICE_META_DATA));
    }
}
