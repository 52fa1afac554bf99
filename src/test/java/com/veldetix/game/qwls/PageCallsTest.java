package com.veldetix.game.qwls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.veldetix.lib.GameActivity;
import com.veldetix.lib.activity.Live2dActivity;
import com.veldetix.lib.activity.NormalLive2dActivity;
import com.veldetix.lib.bean.BgBean;
import com.veldetix.lib.bean.Live2dBean;
import com.veldetix.lib.h5sdk.H5Sdk;
import com.veldetix.lib.moc3.JniBridgeJava;
import com.veldetix.stubs.Device;
import com.veldetix.stubs.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The page's gmcall:// calls, from MainActivity started as a user does. */
public class PageCallsTest extends GameTest {
    /** The page's Live2D data calls (the sample calls, only the fields the code reads; ' stands for %22). */
    private static final String[] LIVE2D_DATA = ("gmcall://setActionBaseData?[{'id':1,'suit_id':101,'action':'1#2#3','catalog':'yuki','png':'yuki_head'},"
            + "{'id':2,'suit_id':102,'action':'1#2#3','catalog':'hana','png':'hana_head'}]"
            + " gmcall://setActionListData?[{'id':1,'unlock_way':-1},{'id':2,'unlock_way':2},{'id':3,'unlock_way':2}]"
            + " gmcall://setActionBaseSuitList?[101]"
            + " gmcall://setActionBgData?[{'id':1,'static_Image':'bg1','unlock_type':-1},{'id':2,'static_Image':'bg2','unlock_type':2},{'id':3,'static_Image':'bg3','unlock_type':2}]"
            + " gmcall://Live2dActionList?{'result':false,'num':5,'actionlist':[2],'live2dBackground':[2]}").replace("'", "%22").split(" ");
    /**
     * The folder the test server serves Live2D files from; cached copies are compared with these
     * files byte for byte.
     */
    private static final File SERVED = new File(GameServer.GAME, "avgq/Live2d");

    /**
     * Resolves a path inside H5Sdk's cache, which the clean test shows is the activity's external
     * cache directory.
     */
    private static File cache(String path) {
        return new File(H5Sdk.shared().getCachePath(), path);
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /** What the page has been sent after its first `from` scripts. */
    private static List<String> sentSince(int from) {
        List<String> scripts = Device.scripts();
        return scripts.subList(from, scripts.size());
    }

    /**
     * Needs at least one sent script: with none, subList gets a start index of -1 and throws.
     */
    private static String lastSent() {
        return sentSince(Device.scripts().size() - 1).get(0);
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Applies edit to each of the five data calls, so a test can rename a model or background
     * before sending.
     */
    private static void sendLive2dData(MainActivity activity, UnaryOperator<String> edit) {
        sendLive2dData(activity, Arrays.stream(LIVE2D_DATA).map(edit).collect(Collectors.toList()));
    }

    private static void sendLive2dData(MainActivity activity, List<String> calls) {
        for (String call : calls) {
            Device.pageCalls(activity, call);
        }
        // Waits for bg3.png to be cached, for up to 20 settle rounds, then settles once more so
        // the work that follows the last download also finishes.
        File last = cache("live2dBg/bg3.png");
        for (int i = 0; i < 20 && !last.exists(); i++) { // downloads run one after another; bg3 is the last
            Device.settle();
        }
        Device.settle();
    }

    @Test
    public void shareOpensTheChooserWithTheDecodedTextsAndTellsThePage() throws Exception {
        MainActivity activity = startGame().get();
        // GameActivity hands args 0, 2, 1 to Share(title, url, content): the page sends title&content&url.
        Device.pageCalls(activity, "gmcall://share?" + URLEncoder.encode("青蛙 旅行", "UTF-8") + "&"
                + URLEncoder.encode("一起玩 & 赢", "UTF-8") + "&" + URLEncoder.encode("http://games.example/s?a=1&b=2", "UTF-8"));

        // Reads the application's shadow, which records activities started from any context.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("青蛙 旅行", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Content and url are joined with one space; their ampersands survive because each
        // argument was URL-encoded on its own, and only the separating ampersands are bare.
        assertEquals("一起玩 & 赢 http://games.example/s?a=1&b=2", send.getStringExtra(Intent.EXTRA_TEXT));
        // Success is reported to the page as soon as the chooser starts, before any share target
        // is picked.
        assertEquals("window._apk_share_suc && window._apk_share_suc();", lastSent());
    }

    @Test
    public void picshareSharesThePagesPictureAsAnImage() throws Exception {
        MainActivity activity = startGame().get();
        // Any real PNG serves; NO_WRAP keeps the base64 on one line so the data URL has no line
        // breaks.
        String png = Base64.encodeToString(bytes(new File(SERVED, "bg/bg1.png")), Base64.NO_WRAP);
        Device.pageCalls(activity, "gmcall://picshare?" + URLEncoder.encode("data:image/png;base64," + png, "UTF-8"));

        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The image is handed over as a content URI rather than a file path.
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertEquals("window._apk_share_suc && window._apk_share_suc();", lastSent());
    }

    @Test
    public void payIsAnsweredUnpaidAndAPaidResultSendsTheOrderCallback() {
        MainActivity activity = startGame().get();
        int sent = Device.scripts().size();
        // The first script shows pay is answered as a failed charge, with the order id placed
        // before the goods id in the callback arguments.
        Device.pageCalls(activity, "gmcall://pay?goods7&order42");
        // A paid result sends the OrderIdCallback script, whose SendMsgRecharge part runs in the
        // page 2500 ms later.
        activity.onPayResult("sn1", "ok", true);
        Device.settle();

        assertEquals(Arrays.asList(
                "window.game && game.scripts[\"al_scr_ChargeFailCallback\"] && game.scripts[\"al_scr_ChargeFailCallback\"].call(game, null, null, \"order42\",\"goods7\");",
                "window.game && game.scripts[\"al_scr_OrderIdCallback\"] && game.scripts[\"al_scr_OrderIdCallback\"].call(game, null, null, \"sn1\",\"ok\"); setTimeout(function () { window.game && game.scripts[\"al_scr_SendMsgRecharge\"] && game.scripts[\"al_scr_SendMsgRecharge\"].call(game, null, null, \"sn1\",\"ok\"); }, 2500);"),
                sentSince(sent));
    }

    @Test
    public void pictureFromAlbumOrCameraReachesThePageAsOneLineJpegAndCancelSendsFalse() {
        MainActivity activity = startGame().get();
        // Four rounds, album then camera, first with a picked picture and then cancelled.
        for (boolean cancel : new boolean[]{false, true}) {
            for (boolean album : new boolean[]{true, false}) {
                Device.pageCalls(activity, "gmcall://pic?" + (album ? 0 : 1));
                IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
                // The album request uses code 103 and the camera request uses 101; the result is
                // matched to its source by these codes.
                assertEquals(album ? 103 : 101, request.requestCode);
                assertEquals(album ? Intent.ACTION_GET_CONTENT : MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
                Device.pick(activity, request, cancel);
                Device.settle();

                String script = lastSent();
                if (cancel) {
                    assertEquals("window.getLocalPictureCallback(false,\"\")", script);
                } else {
                    // The pattern allows no line breaks inside the base64, which is what one line
                    // means here.
                    assertTrue(script, script.matches("window\\.getLocalPictureCallback\\(true,\"[A-Za-z0-9+/=]+\"\\)"));
                    // 37 is the length of window.getLocalPictureCallback(true," with its opening
                    // quote, and length minus 2 drops the closing quote and parenthesis, leaving
                    // only the base64.
                    byte[] jpeg = Base64.decode(script.substring(37, script.length() - 2), Base64.DEFAULT);
                    // Checks the two bytes every JPEG file starts with, so the picture reaches the
                    // page as JPEG whatever was picked.
                    assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
                }
            }
        }
    }

    @Test
    public void dyjsSendsFlagsChannelQQGroupAndLastServerAtOnceAndDeviceInfoAfterFiveSeconds() throws Exception {
        // Saved before start so the last-server script can echo s3 back to the page.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putString("AVGServName", "s3").commit();
        MainActivity activity = startGame().get();
        int sent = Device.scripts().size();
        Device.pageCalls(activity, "gmcall://dyjs"); // 3 s pass

        // Six scripts are sent at once, in this order; the channel line appears twice.
        assertEquals(Arrays.asList(
                "window.__uswitch=true;window.__goodlist=false;window.__shared=true;window.getServerList=function(){return \"\"}",
                "window.adapt.isCanJoinQQGroup = true;window.adapt.JoinQQGroup = function(idkey){ location.href = 'gmcall://JoinQQGroup?' + (idkey||''); };",
                "window.noNotch = true;",
                "window.adapt.app_channel = \"official\";",
                "window.adapt.app_channel = \"official\";",
                "window.localStorage.setItem(\"AVGServName\", 's3' );"), sentSince(sent));
        Device.settle(); // 6 s
        // Skips the six immediate scripts; exactly one more, the device info, follows after the
        // delay.
        List<String> later = sentSince(sent + 6);
        assertEquals(1, later.size());
        // Strips the assignment and parses the rest as JSON; a JSONException fails the test if the
        // device info is not a valid object.
        new JSONObject(later.get(0).replaceFirst("^window\\.adapt\\.deviceInfo = (.+);$", "$1")); // a script the page can run
    }

    @Test
    public void cleanForgetsThePackVersionsDeletesTheCacheAndToasts() {
        MainActivity activity = startGame().get();
        File cacheDir = new File(H5Sdk.shared().getCachePath());
        // H5Sdk's cache is the activity's external cache, so clean deletes that whole folder.
        assertEquals(activity.getExternalCacheDir(), cacheDir);
        assertTrue(cache("qwls/app.html").isFile());

        Device.pageCalls(activity, "gmcall://clean");

        // The pack versions are kept in the "setting" preferences under gmx.version and
        // gmc.version.
        Map<String, ?> setting = activity.getSharedPreferences("setting", Context.MODE_PRIVATE).getAll();
        assertFalse(setting.containsKey("gmx.version"));
        assertFalse(setting.containsKey("gmc.version"));
        assertFalse(cacheDir.exists());
        assertEquals("清除缓存成功，请重新打开游戏！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webviewAndJoinQQGroupOpenTheirLinksAndWithoutQQAToastShows() {
        MainActivity activity = startGame().get();
        // Everything after webview? is taken as the link, ampersands included.
        Device.pageCalls(activity, "gmcall://webview?http://games.example/news?a=1&b=2&c=3");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://games.example/news?a=1&b=2&c=3"), view.getData());

        Device.pageCalls(activity, "gmcall://JoinQQGroup?abc123");
        view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The group key ends up URL-encoded inside a link in the mqqopensdkapi scheme.
        assertEquals("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3Dabc123",
                view.getDataString());

        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the path that shows the toast runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes the link
        Device.pageCalls(activity, "gmcall://JoinQQGroup?abc123");
        assertNull(nextStarted());
        assertEquals("未安装手机QQ或安装的版本不支持", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showRewardAdSendsPlayFinishAndCloseForItsIndex() {
        MainActivity activity = startGame().get();
        int sent = Device.scripts().size();
        Device.pageCalls(activity, "gmcall://showRewardAd?3");
        // Three scripts for index 3, play then finish then close; each is guarded so a missing
        // handler does nothing in the page.
        assertEquals(Stream.of("play", "finish", "close").map(e -> "window[\"_ad\"][\"3\"][\"" + e + "\"] && window[\"_ad\"][\"3\"][\"" + e + "\"]()")
                .collect(Collectors.toList()), sentSince(sent));
    }

    @Test
    public void switchDismissesTheGameAndShowsItAgainAfterTwoSecondsForTheSameGuest() {
        MainActivity activity = startGame().get();
        WebView webView = Device.webView(activity);
        String first = shadowOf(webView).getLastLoadedUrl();

        // switch goes through the WebView client's URL hook and removes the game's web view at
        // once.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "gmcall://switch");
        assertNull(Device.webView(activity));
        // At 1.9 s the game is still gone; the following settle passes the two-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(Device.webView(activity));
        Device.settle();

        String second = shadowOf(Device.webView(activity)).getLastLoadedUrl();
        assertNotEquals(first, second);
        // Only the d parameter differs between the two loads, so the same guest is shown again
        // with a new d value.
        assertEquals(first.replaceAll("&d=\\d+", ""), second.replaceAll("&d=\\d+", ""));
    }

    @Test
    public void getHuDongPicTypeAnswersOne() {
        MainActivity activity = startGame().get();
        Device.pageCalls(activity, "gmcall://getHuDongPicType");
        assertEquals("window.game && game.scripts[\"al_scr_setHuDongPicType\"] && game.scripts[\"al_scr_setHuDongPicType\"].call(game, null, null, \"1\");", lastSent());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void live2dDataIsCachedAndOpensTheViewersWithItsStatesAndWithoutDataOnlyToasts() throws Exception {
        MainActivity activity = startGame().get();
        Device.pageCalls(activity, "gmcall://live2d");
        Device.pageCalls(activity, "gmcall://live2dDialog?101");
        // Without data, both calls only toast (two toasts, the later one the maintenance message)
        // and start nothing.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size());
        assertEquals("动态壁纸功能正在维护", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(nextStarted());

        sendLive2dData(activity, call -> call);
        // Walks every served file: model files are cached under live2d/ with their folders kept,
        // backgrounds under live2dBg/ by file name only.
        try (Stream<Path> files = Files.walk(SERVED.toPath())) { // each model's files and each background
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String path = SERVED.toPath().relativize(file).toString();
                assertArrayEquals(path, Files.readAllBytes(file), bytes(cache(path.startsWith("bg/") ? "live2dBg/" + file.getFileName() : "live2d/" + path)));
            }
        }

        Device.pageCalls(activity, "gmcall://live2d");
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // 104 is the request code for Live2dActivity.
        assertEquals(104, request.requestCode);
        assertEquals(Live2dActivity.class.getName(), request.intent.getComponent().getClassName());
        List<Live2dBean> models = (List<Live2dBean>) request.intent.getSerializableExtra("live2d");
        assertEquals(cache("live2d/yuki/yuki.model3.json").getPath(), models.get(0).getModelJsonPath());
        assertEquals(cache("live2d/hana/hana.model3.json").getPath(), models.get(1).getModelJsonPath());
        // Only suit 101 is listed in setActionBaseSuitList, so yuki alone is unlocked, and
        // Live2dActionList's num gives it a love number of 5.
        assertTrue(models.get(0).isUnLock());
        assertFalse(models.get(1).isUnLock());
        assertEquals(5, models.get(0).getLoveNum());
        // Action 2 was sent with unlock_way 2, but it is listed in Live2dActionList's actionlist,
        // so it ends up -1.
        assertEquals(-1, models.get(0).getMotionList().get(1).getUnlock_way());
        // The array given to the renderer has -1 for actions 1 and 2, and action 3 keeps 2.
        assertArrayEquals(new int[]{-1, -1, 2}, models.get(0).getActionUnlock()); // what the renderer is given
        List<BgBean> bgs = (List<BgBean>) request.intent.getSerializableExtra("bg");
        // The first background is marked selected; bg2 ends with unlock type -1 because it is
        // listed in live2dBackground, while bg3 keeps 2.
        assertTrue(bgs.get(0).isSelected());
        assertEquals(cache("live2dBg/bg1.png").getPath(), bgs.get(0).getPath());
        assertEquals(-1, bgs.get(1).getUnlock_type());
        assertEquals(2, bgs.get(2).getUnlock_type());

        // Drains the Live2dActivity start so that the next call returns the viewer's intent.
        nextStarted(); // the Live2dActivity start
        Device.pageCalls(activity, "gmcall://live2dDialog?101");
        Intent viewer = nextStarted();
        assertEquals(NormalLive2dActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(cache("live2d/yuki/yuki.model3.json").getPath(), viewer.getStringExtra("path"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void live2dDataSentInReverseOrderKeepsItsStates() {
        MainActivity activity = startGame().get();
        // Cloned because Arrays.asList writes through to its array, and reversing it would
        // otherwise reorder the shared constant.
        List<String> reversed = Arrays.asList(LIVE2D_DATA.clone());
        Collections.reverse(reversed);
        // The states match the in-order test, so the result does not depend on which call arrives
        // first.
        sendLive2dData(activity, reversed);

        Device.pageCalls(activity, "gmcall://live2d");
        List<Live2dBean> models = (List<Live2dBean>) shadowOf(activity).getNextStartedActivityForResult().intent.getSerializableExtra("live2d");
        assertTrue(models.get(0).isUnLock());
        assertFalse(models.get(1).isUnLock());
        assertEquals(5, models.get(0).getLoveNum());
        assertArrayEquals(new int[]{-1, -1, 2}, models.get(0).getActionUnlock());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void live2dModelAndBackgroundMissingOnTheServerKeepNoPath() {
        MainActivity activity = startGame().get();
        // Renames yuki's catalog to nobody and the first background to bg9, neither of which the
        // server has; the png names change with them.
        sendLive2dData(activity, call -> call.replace("yuki", "nobody").replace("bg1", "bg9"));
        // Both missing files are requested, yet the checks below show nothing is cached for them
        // and their paths stay null.
        assertTrue(server.requests().containsAll(Arrays.asList("/avgq/Live2d/bg/bg9.png", "/avgq/Live2d/nobody/nobody.model3.json")));

        Device.pageCalls(activity, "gmcall://live2d");
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        List<Live2dBean> models = (List<Live2dBean>) intent.getSerializableExtra("live2d");
        assertNull(models.get(0).getModelJsonPath());
        assertFalse(cache("live2d/nobody").exists());
        assertEquals(cache("live2d/hana/hana.model3.json").getPath(), models.get(1).getModelJsonPath());
        List<BgBean> bgs = (List<BgBean>) intent.getSerializableExtra("bg");
        assertNull(bgs.get(0).getPath());
        assertFalse(cache("live2dBg/bg9.png").exists());
        assertEquals(cache("live2dBg/bg2.png").getPath(), bgs.get(1).getPath());
    }

    @Test
    public void gameFilesAreServedFromTheCacheFetchedWhenMissingAndIgnoredOrUnknownOnesPassThrough() throws Exception {
        MainActivity activity = startGame().get();
        WebView webView = Device.webView(activity);
        // Cleared so that only this test's fetches are counted.
        server.requests().clear();

        // app.html was cached at start, so it is answered from the cache without a request, with
        // the query string ignored in the lookup.
        WebResourceResponse cached = intercept(webView, "http://games.example/qwls/app.html?nickname=x&d=1");
        assertEquals("text/html", cached.getMimeType());
        assertArrayEquals(bytes(cache("qwls/app.html")), cached.getData().readAllBytes());
        assertEquals(Collections.emptyList(), server.requests());

        byte[] bg3 = bytes(new File(SERVED, "bg/bg3.png"));
        // bg3.png is not yet under avgq in the cache, so it is fetched once, returned, and saved
        // at the same relative path.
        assertArrayEquals(bg3, intercept(webView, "http://games.example/avgq/Live2d/bg/bg3.png").getData().readAllBytes());
        assertArrayEquals(bg3, bytes(cache("avgq/Live2d/bg/bg3.png")));
        assertEquals(Collections.singletonList("/avgq/Live2d/bg/bg3.png"), server.requests());

        // A file the server lacks gives null and leaves nothing cached.
        assertNull(intercept(webView, "http://games.example/avgq/none.png"));
        assertFalse(cache("avgq/none.png").exists());
        server.requests().clear();
        // qwls_new_server paths and other hosts pass through with null, with no request made and
        // nothing cached.
        assertNull(intercept(webView, "http://games.example/qwls_new_server/list.json"));
        assertNull(intercept(webView, "http://other.example/x.png"));
        assertFalse(cache("qwls_new_server").exists());
        assertEquals(Collections.emptyList(), server.requests());
    }

    /** The system WebView's client (X5's fallback) hands the request on to H5Sdk's X5 client. */
    private static WebResourceResponse intercept(WebView webView, String url) {
        // A bare GET request with no headers; only the URL differs from call to call.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    @Test
    public void shareUrlReplacesBarsAndUsesShareHtmlWhenTheServerMarksTheChannelInReview() throws Exception {
        startGame();
        // Bars in the invite code become underscores, and the default server data gives the plain
        // avg_share path.
        assertEquals("http://games.example/avg_share/?c=c1&inviteCode=a_b_c", GameActivity.getShareUrl("a|b|c", "c1"));

        // The packs are cached at these versions, so none is fetched and md5.json is not used.
        server.stop();
        // A fresh server serving only version.json and md5.json from a temporary qwls folder; the
        // _rofficial key set to 1 is the change that matters.
        Path game = Files.createDirectories(Files.createTempDirectory("game").resolve("qwls"));
        Files.write(game.resolve("version.json"), "{\"gmx\":\"3\",\"gmc\":\"7\",\"_rofficial\":1}".getBytes());
        Files.write(game.resolve("md5.json"), "{}".getBytes());
        server = new GameServer(game.getParent().toFile());
        // Starting again makes the activity read the new version.json.
        startGame();

        assertEquals("http://games.example/avg_share/share.html?c=c1&inviteCode=a_b", GameActivity.getShareUrl("a|b", "c1"));
    }

    @Test
    public void loadFileReadsTheFileThenTheAppsAssetsElseNull() throws Exception {
        File file = File.createTempFile("model", ".json");
        Files.write(file.toPath(), "{\"Version\":3}".getBytes());
        // SetContext comes first so that LoadFile can fall back to the app's assets.
        JniBridgeJava.SetContext(RuntimeEnvironment.getApplication());

        assertArrayEquals("{\"Version\":3}".getBytes(), JniBridgeJava.LoadFile(file.getPath()));
        // A relative path that is not a file is read from the assets and compared with the asset's
        // source file.
        assertArrayEquals(bytes(new File("src/main/assets/image/pop_live2d_bg.png")), JniBridgeJava.LoadFile("image/pop_live2d_bg.png"));
        // A path that is neither a file nor an asset gives null.
        assertNull(JniBridgeJava.LoadFile("image/none.png"));
    }
}
