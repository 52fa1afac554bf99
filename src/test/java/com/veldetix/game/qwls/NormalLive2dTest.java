/*
 * Checks the full-screen Live2D viewer both when the game page's live2dDialog call starts it and
 * when it is opened directly with a model path. It shares LiveWallpaperTest's shadowed native
 * bridge and its call log, which is cleared before each test. Each activity is opened through
 * setup plus half a second of looper time, so delayed renderer work has run before anything is
 * read. The second test covers the three ways the viewer finishes: its close button, the wallpaper
 * becoming visible, and the system closing its dialogs.
 */
package com.veldetix.game.qwls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.veldetix.lib.activity.NormalLive2dActivity;
import com.veldetix.lib.moc3.MyRenderer;
import com.veldetix.stubs.Device;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** The full-screen Live2D viewer that the page opens with live2dDialog. */
@Config(shadows = LiveWallpaperTest.Jni.class)
public class NormalLive2dTest extends GameTest {

    @Before
    public void clearCalls() {
        LiveWallpaperTest.Jni.calls.clear();
    }

    /**
     * setup runs create through resume; the 500 ms idle lets posted renderer setup finish before a
     * test reads the renderer.
     */
    private static NormalLive2dActivity open(Intent intent) {
        NormalLive2dActivity activity = Robolectric.buildActivity(NormalLive2dActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    @Test
    public void live2dDialogOpensTheViewerOnThatSuitsCachedModel() {
        MainActivity game = startGame().get();
        // Sends the suit and action lists the page would send, as URL-encoded JSON; the catalogs
        // yuki and hana name the model folders that get downloaded.
        Device.pageCalls(game, "gmcall://setActionBaseData?[{%22id%22:1,%22suit_id%22:101,%22suit_name%22:%22%E9%9B%AA%E5%A5%88%22,%22action%22:%221#2#3%22,%22catalog%22:%22yuki%22,%22png%22:%22yuki_head%22},{%22id%22:2,%22suit_id%22:102,%22suit_name%22:%22%E8%8A%B1%E9%9F%B3%22,%22action%22:%221#2#3%22,%22catalog%22:%22hana%22,%22png%22:%22hana_head%22}]");
        Device.pageCalls(game, "gmcall://setActionListData?[{%22id%22:1,%22name%22:%22wave%22,%22unlock_way%22:-1,%22unlock_price%22:%220|0|0%22},{%22id%22:2,%22name%22:%22dance%22,%22unlock_way%22:2,%22unlock_price%22:%221|2|20%22},{%22id%22:3,%22name%22:%22sing%22,%22unlock_way%22:2,%22unlock_price%22:%221|2|40%22}]");

        // The models download in the background; until then the viewer would get no path.
        Intent started = null;
        // Repeats the call up to 20 times and stops once a started intent carries a path, because
        // the path is only filled in after suit 102's model is cached.
        for (int i = 0; i < 20 && (started == null || started.getStringExtra("path") == null); i++) {
            assertTrue(Device.pageCalls(game, "gmcall://live2dDialog?102"));
            started = shadowOf(game).getNextStartedActivity();
        }
        assertNotNull("live2dDialog starts an activity", started);
        assertEquals(NormalLive2dActivity.class.getName(), started.getComponent().getClassName());
        // Suit 102 has catalog hana, so the expected path is hana's model file under the live2d
        // folder of the external cache.
        String path = new File(game.getExternalCacheDir(), "live2d/hana/hana.model3.json").getPath();
        assertEquals(path, started.getStringExtra("path"));
        assertTrue(new File(path).isFile());

        NormalLive2dActivity viewer = open(started);
        MyRenderer renderer = ReflectionHelpers.getField(viewer, "_glRenderer");
        assertTrue(renderer.isVisible());
        assertEquals(path, renderer.getPath());
        // containsAll rather than equals, since other native calls such as the start are logged
        // too; the model name is guixiangbaomao, not the catalog, and the background is a bundled
        // asset path.
        assertTrue(LiveWallpaperTest.Jni.calls.toString(), LiveWallpaperTest.Jni.calls.containsAll(Arrays.asList(
                "model " + path + " guixiangbaomao", "bg image/pop_live2d_bg.png", "unlock [-1, -1, 1, 1]")));
    }

    @Test
    public void closeButtonVisibleWallpaperAndSystemDialogsCloseTheViewer() {
        Application app = RuntimeEnvironment.getApplication();
        // The same intent is reused to open a fresh viewer for each of the three closing cases.
        Intent intent = new Intent(app, NormalLive2dActivity.class).putExtra("path", "/cache/live2d/yuki/yuki.model3.json");

        NormalLive2dActivity closed = open(intent);
        closed.findViewById(R.id.pop_close).performClick();
        assertTrue(closed.isFinishing());

        NormalLive2dActivity wallpaper = open(intent);
        // A "showService" broadcast with ServiceIsVisible false leaves the viewer open, while true
        // finishes it, so the viewer closes only when the wallpaper shows.
        app.sendBroadcast(new Intent("showService").putExtra("ServiceIsVisible", false));
        // Broadcasts are delivered on the main looper, so it is idled before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("a hidden wallpaper leaves it open", wallpaper.isFinishing());
        app.sendBroadcast(new Intent("showService").putExtra("ServiceIsVisible", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wallpaper.isFinishing());

        NormalLive2dActivity home = open(intent);
        // ACTION_CLOSE_SYSTEM_DIALOGS, which the system sends when the home key is pressed, also
        // finishes the viewer.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }
}
