/*
 * Robolectric tests of the app's start in MainActivity against the local game server set up by
 * GameTest. A first start downloads the packs, unpacks them into the external cache, keeps their
 * versions in the "setting" preferences and loads the game page with guest credentials; a second
 * start with the same versions fetches no pack and keeps the same guest. Other tests cover a pack
 * whose md5 does not match, no network, the privacy dialog until it is agreed to, and the exit
 * question on back. cache and setting point at the files and preferences the app writes, which the
 * assertions read.
 */
package com.veldetix.game.qwls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.veldetix.lib.h5sdk.H5Sdk;
import com.veldetix.stubs.Device;
import com.veldetix.stubs.GameServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/** The start, from MainActivity to the game shown. */
public class GameStartTest extends GameTest {

    private static File cache(String path) {
        return new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), path);
    }

    private static SharedPreferences setting() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    @Test
    public void firstStartUnpacksThePacksSignsInAndShowsTheGame() {
        MainActivity activity = startGame().get();

        String url = shadowOf(Device.webView(activity)).getLastLoadedUrl();
        // The page URL carries a guest nickname (guest plus six word characters), a 32-character
        // openid and a numeric d parameter.
        assertTrue(url, url.matches("http://games\\.example/qwls/app\\.html\\?nickname=guest\\w{6}&openid=\\w{32}&d=\\d+"));
        assertTrue(cache("qwls/app.html").isFile());
        assertTrue(cache("qwls/js/game.js").isFile());
        assertEquals("3", setting().getString("gmx.version", null));
        assertEquals("7", setting().getString("gmc.version", null));
        // The server logs each request path, so this proves the gmx pack was downloaded and not
        // taken from elsewhere.
        assertTrue(server.requests().contains("/qwls/gmx.zip"));
    }

    @Test
    public void nicknameAndOpenidReachThePageWhole() {
        MainActivity activity = startGame().get();
        H5Sdk.shared().dismiss();

        // A raw &, space, # or = would split or cut the query; getting both values back whole
        // through getQueryParameter proves they were encoded.
        activity.onAuthSuccess("Tom & Jerry #1", "id=1", activity.findViewById(R.id.main_root));
        Device.settle();
        Uri url = Uri.parse(shadowOf(Device.webView(activity)).getLastLoadedUrl());
        assertEquals("Tom & Jerry #1", url.getQueryParameter("nickname"));
        assertEquals("id=1", url.getQueryParameter("openid"));
    }

    @Test
    public void secondStartWithTheSameVersionsFetchesNoPackAndKeepsTheGuest() {
        String first = shadowOf(Device.webView(startGame().get())).getLastLoadedUrl();
        server.requests().clear();

        String second = shadowOf(Device.webView(startGame().get())).getLastLoadedUrl();

        assertTrue(server.requests().contains("/qwls/version.json"));
        // Only version.json may be requested; any .zip path would mean a pack was downloaded
        // again.
        assertFalse(server.requests().toString(), server.requests().stream().anyMatch(path -> path.endsWith(".zip")));
        // d differs from load to load, so it is stripped first; the rest being equal means the
        // same nickname and openid were reused.
        assertEquals(first.replaceAll("&d=\\d+", ""), second.replaceAll("&d=\\d+", ""));
    }

    @Test
    public void packWhoseMd5DoesNotMatchIsNotUnpackedAndTheGameDoesNotStart() throws Exception {
        // The default server is replaced by one serving a copy of the stub game tree in which only
        // md5.json is rewritten.
        server.stop();
        Path root = Files.createTempDirectory("game");
        try (Stream<Path> files = Files.walk(GameServer.GAME.toPath())) {
            // Files.walk yields a directory before its contents, so each directory exists before
            // files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = root.resolve(GameServer.GAME.toPath().relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        // Digests of "00" match neither the gmx nor the gmc pack, so both checks fail.
        Files.write(root.resolve("qwls/md5.json"), "{\"gmx\":\"00\",\"gmc\":\"00\"}".getBytes());
        server = new GameServer(root.toFile());

        // startGame is not used here because it asserts that the game is shown; three settles let
        // the downloads, the check and the failure toast run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 3; i++) {
            Device.settle();
        }

        assertNull(Device.webView(activity));
        assertFalse(cache("qwls/app.html").exists());
        assertFalse(setting().contains("gmx.version"));
        assertEquals("游戏资源更新失败，请检查网络后重新打开游戏！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutNetworkOnlyTheAlertShows() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app sees no connection.
        shadowOf(manager).setActiveNetworkInfo(null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.settle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.net_exp), shadowOf(alert).getMessage().toString());
        assertEquals(activity.getString(R.string.app_name), shadowOf(alert).getTitle().toString());
        // Without a network the start stops at the alert: no privacy dialog, no server request, no
        // web view.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("privacy"));
        assertTrue(server.requests().isEmpty());
        assertNull(Device.webView(activity));
    }

    @Test
    public void privacyDialogShowsOnTheFirstStartOnlyAndDisagreeCloses() {
        MainActivity first = startGame().get();
        DialogFragment privacy = (DialogFragment) first.getSupportFragmentManager().findFragmentByTag("privacy");
        TextView text = privacy.getDialog().findViewById(R.id.privacy_text);
        List<String> links = new ArrayList<>();
        // Each link span is clicked in turn; the chooser it starts carries the link title as
        // EXTRA_TITLE and wraps a VIEW intent for the URL.
        for (ClickableSpan link : ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)) {
            link.onClick(text);
            Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            links.add(chooser.getStringExtra(Intent.EXTRA_TITLE) + " " + view.getAction() + " " + view.getData());
        }
        assertEquals(Arrays.asList("隐私政策 android.intent.action.VIEW " + first.getString(R.string.privacy),
                "用户协议 android.intent.action.VIEW " + first.getString(R.string.user_agreement)), links);
        privacy.getDialog().findViewById(R.id.privacy_agree).performClick();
        Device.settle();
        assertNull(first.getSupportFragmentManager().findFragmentByTag("privacy"));

        // Once agreed, a second start shows no dialog.
        assertNull(startGame().get().getSupportFragmentManager().findFragmentByTag("privacy"));

        // Clearing the MainActivity preferences forgets the agreement, so the third start asks
        // again; there disagree finishes the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().clear().commit();
        MainActivity third = startGame().get();
        privacy = (DialogFragment) third.getSupportFragmentManager().findFragmentByTag("privacy");
        privacy.getDialog().findViewById(R.id.privacy_disagree).performClick();
        Device.settle();
        assertTrue(third.isFinishing());
    }

    @Test
    public void backAsksToExitAndYesCloses() {
        MainActivity activity = startGame().get();

        activity.onBackPressed();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_game), shadowOf(alert).getMessage().toString());
        // The positive button is yes; the test expects it to finish the activity.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle();

        assertTrue(activity.isFinishing());
    }
}
