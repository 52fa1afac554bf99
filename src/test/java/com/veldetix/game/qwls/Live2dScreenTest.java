/*
 * Robolectric tests of Live2dActivity as the game opens it and of the result it hands back.
 * openScreen starts the game, feeds the page's Live2D data through Device.pageCalls, waits for the
 * downloads, then launch makes the page call live2d, takes the intent MainActivity starts for
 * request 104 and builds the screen from it, with RecordService bound by hand and MediaPlayer
 * shadowed. Assertions read the screen's views, the scripts sent to the page, the shared
 * preferences and the result intent, which must carry the same bg and live2d lists the game sent.
 * The fields game, request, controller, recordService and music are set by openScreen and launch
 * and read by the helpers, so each test opens the screen first.
 */
package com.veldetix.game.qwls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.veldetix.lib.activity.Live2dActivity;
import com.veldetix.lib.adapter.EditAdapter;
import com.veldetix.lib.bean.BgBean;
import com.veldetix.lib.bean.Live2dBean;
import com.veldetix.lib.bean.MotionBean;
import com.veldetix.lib.dialog.EditDialogFragment;
import com.veldetix.lib.dialog.PlayVideoDialogFragment;
import com.veldetix.lib.dialog.UnLockDialogFragment;
import com.veldetix.lib.dialog.UnLockLive2dDialogFragment;
import com.veldetix.lib.h5sdk.H5Sdk;
import com.veldetix.lib.moc3.LiveWallpaperService;
import com.veldetix.lib.moc3.MyRenderer;
import com.veldetix.lib.serivce.RecordService;
import com.veldetix.lib.util.Moc3Utils;
import com.veldetix.lib.util.SharedPreferencesUtils;
import com.veldetix.stubs.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The Live2D screen, opened by the game's live2d call, and its result back to the game. */
@Config(shadows = Live2dScreenTest.NoWallpaperSet.class)
public class Live2dScreenTest extends GameTest {
    /** No wallpaper set. Robolectric 4.18.1's own WallpaperManager shadow names a class sdk 35 lacks
     *  (android.app.wallpaper.WallpaperDescription): getSystemService(WALLPAPER_SERVICE) would throw. */
    @Implements(WallpaperManager.class)
    public static class NoWallpaperSet {
        /**
         * A null WallpaperInfo means no live wallpaper is set.
         */
        @Implementation
        protected WallpaperInfo getWallpaperInfo() {
            return null;
        }
    }

    // The page's Live2D data (README): yuki (101) unlocked, hana (102) locked; motion 3 and bg3 locked.
    private static final String[] DATA = page(
            "setActionBaseData?[{'id':1,'suit_id':101,'suit_name':'%E9%9B%AA%E5%A5%88','action':'1#2#3','catalog':'yuki','png':'yuki_head'},{'id':2,'suit_id':102,'suit_name':'%E8%8A%B1%E9%9F%B3','action':'1#2#3','catalog':'hana','png':'hana_head'}]",
            "setActionListData?[{'id':1,'name':'wave','unlock_way':-1,'unlock_price':'0|0|0'},{'id':2,'name':'dance','unlock_way':2,'unlock_price':'1|2|20'},{'id':3,'name':'sing','unlock_way':2,'unlock_price':'1|2|40'}]",
            "setActionBaseSuitList?[101]",
            "setActionBgData?[{'id':1,'static_Image':'bg1','unlock_type':-1,'pirce_num':'0|0|0'},{'id':2,'static_Image':'bg2','unlock_type':2,'pirce_num':'1|2|30'},{'id':3,'static_Image':'bg3','unlock_type':2,'pirce_num':'1|2|30'}]",
            "Live2dActionList?{'result':false,'num':5,'actionlist':[2],'live2dBackground':[2]}");

    /** Page calls as the page sends them: ' stands for %22, the quote. */
    private static String[] page(String... calls) {
        for (int i = 0; i < calls.length; i++) {
            calls[i] = "gmcall://" + calls[i].replace("'", "%22");
        }
        return calls;
    }

    /**
     * The game activity whose page sends the calls and which receives the screen's result.
     */
    private MainActivity game;
    /**
     * The start-for-result request 104; its intent is both the screen's input and the source of
     * bgs() and models().
     */
    private ShadowActivity.IntentForResult request;
    private ActivityController<Live2dActivity> controller;
    /**
     * Service instance bound by hand in launch; its file name is checked after a recording.
     */
    private RecordService recordService;
    /**
     * The player captured when the screen creates it, for the music check.
     */
    private MediaPlayer music;

    /** Starts the game; the page sends its Live2D data and extra calls; the downloads end; the screen opens. */
    private Live2dActivity openScreen(String... extra) {
        game = startGame().get();
        // DATA is sent before the extra calls, so an extra call can override it, such as a later
        // setActionBaseSuitList.
        Stream.concat(Arrays.stream(DATA), Arrays.stream(extra)).forEach(call -> Device.pageCalls(game, call));
        // bg3 is the last download queued (one worker): once it is there, the models are cached too.
        for (int i = 0; i < 20 && !new File(H5Sdk.shared().getCachePath(), "live2dBg/bg3.png").exists(); i++) {
            Device.settle();
        }
        Device.settle();
        Live2dActivity screen = launch();
        // Each model's json path must have been filled in by the downloads before the screen is
        // tested.
        for (Live2dBean model : models()) {
            assertNotNull(model.getModelJsonPath());
        }
        return screen;
    }

    /** The page calls live2d; the screen is built from the intent the game starts for request 104. */
    private Live2dActivity launch() {
        Device.pageCalls(game, "gmcall://live2d");
        request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(104, request.requestCode);
        Application app = RuntimeEnvironment.getApplication();
        // The RecordService instance is created here and its binder is registered for the
        // component, so the screen's bindService connects to this same instance.
        recordService = Robolectric.buildService(RecordService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecordService.class), recordService.onBind(null));
        // The music lasts an hour: ShadowMediaPlayer spins without end once a looping track ends.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // The hour-long duration keeps the looping track from ending during a test; the listener
        // keeps the player the screen creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> music = player);
        controller = Robolectric.buildActivity(Live2dActivity.class, request.intent).setup();
        idle();
        return controller.get();
    }

    private void returnToGame(Live2dActivity screen) {
        // Delivers the screen's result code and data to the game with the original request intent,
        // as a finished activity's result would arrive.
        shadowOf(game).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The screen's lists: the game's own, handed over in the intent. */
    @SuppressWarnings("unchecked")
    private List<BgBean> bgs() {
        return (List<BgBean>) request.intent.getSerializableExtra("bg");
    }

    @SuppressWarnings("unchecked")
    private List<Live2dBean> models() {
        return (List<Live2dBean>) request.intent.getSerializableExtra("live2d");
    }

    /** The screen's result: OK with both its lists. */
    private Intent result(Live2dActivity screen) {
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // Equality with the request's lists means the result hands back the lists the game sent,
        // with any selection or unlock changes made on them.
        assertEquals(bgs(), result.getSerializableExtra("bg"));
        assertEquals(models(), result.getSerializableExtra("live2d"));
        return result;
    }

    /** The last script sent to the page calls script with arg. */
    private static void assertSent(String script, String arg) {
        // E.g. assertSent("al_scr_SendMsgHuDongPicUp", "101") needs the last script to contain
        // al_scr_SendMsgHuDongPicUp"].call(game, null, null, "101").
        String last = Device.scripts().get(Device.scripts().size() - 1);
        assertTrue(last, last.contains(script + "\"].call(game, null, null, \"" + arg + "\")"));
    }

    private static void idle() {
        // Runs every message already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Moves the main looper's clock forward, running the delayed messages that fall due;
        // timers, delays and animations in the screen move only this way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The item view at position, once the list is laid out. */
    private static View item(RecyclerView list, int position) {
        // 20 ms lets a layout pass run; before it the RecyclerView has no view holder for the
        // position.
        idleFor(20);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void opensOnTheSelectedModelWithTitleLikesAndMusic() {
        Live2dActivity screen = openScreen();

        // The title is yuki's suit_name (suit 101) decoded, and 5 is the num in the
        // Live2dActionList call.
        assertEquals("雪奈", text(screen, R.id.live_title));
        assertEquals("5", text(screen, R.id.live_love));
        assertSent("al_scr_SendMsgHuDongPicUp", "101");
        assertTrue(music.isPlaying());
    }

    private static void tapHana(Activity screen) {
        ListView heads = screen.findViewById(R.id.live_head);
        // Position 1 is hana (102); the click goes through the list's item-click path as a tap
        // would.
        heads.performItemClick(heads.getAdapter().getView(1, null, heads), 1, 1);
    }

    @Test
    public void headTapSwitchesModelAndTellsThePage() {
        // The extra call makes 102 unlocked, so the tap switches models instead of opening the
        // preview.
        Live2dActivity screen = openScreen("gmcall://setActionBaseSuitList?[102]");

        tapHana(screen);

        assertEquals("花音", text(screen, R.id.live_title));
        assertSent("al_scr_SendMsgHuDongPicUp", "102");
        // The selection is written into the game's own beans, which the screen later returns.
        assertTrue(models().get(1).isSelect());
        assertFalse(models().get(0).isSelect());
    }

    @Test
    public void lockedHeadOpensThePreviewWhoseUnlockReturnsToTheGame() {
        Live2dActivity screen = openScreen();

        tapHana(screen);
        idle();
        Fragment preview = screen.getSupportFragmentManager().findFragmentById(R.id.live_container);
        assertTrue(preview instanceof UnLockLive2dDialogFragment);
        assertEquals("花音", text(preview.requireView(), R.id.unlock_title));
        // The locked model is only previewed; the screen still shows yuki.
        assertEquals("雪奈", text(screen, R.id.live_title));

        preview.requireView().findViewById(R.id.unlock_confirm).performClick();
        // Confirming the unlock sends the page 102, sets the result and finishes the screen, so
        // the unlock happens in the game.
        assertSent("al_scr_openLive2dToHuanHuaAvg", "102");
        result(screen);
        assertTrue(screen.isFinishing());
    }

    /** In the picker: previews the background at position (the native side gets it), then confirms. */
    private void pickAndConfirm(Live2dActivity screen, int position) {
        click(screen, R.id.live_select);
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(picker.isShowing());
        item(picker.getContentView().findViewById(R.id.bg_recycler), position).performClick();
        // The native side gets the background's path as soon as the item is tapped, before
        // confirm.
        assertEquals(bgs().get(position).getPath(), Moc3Utils.bgPath);
        picker.getContentView().findViewById(R.id.bg_confirm).performClick();
        assertFalse(picker.isShowing());
    }

    /** Picks bg3 (locked): the price is asked; yes asks the page to unlock it. */
    private void askToUnlockBg3(Live2dActivity screen) {
        pickAndConfirm(screen, 2);
        idle();
        UnLockDialogFragment ask = (UnLockDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("unlock");
        // 30 is the last field of bg3's pirce_num, 1|2|30.
        assertEquals("解锁该背景需要30个钻石", text(ask.requireView(), R.id.dialog_unlock_text));
        ask.requireView().findViewById(R.id.dialog_unlock_confirm).performClick();
        assertSent("al_scr_clickActionBgUnlock", "3");
    }

    @Test
    public void pickerCommitsAnUnlockedBackgroundAndALockedOneOnlyOnceThePageUnlocksIt() {
        Live2dActivity screen = openScreen();
        List<BgBean> bgs = bgs();

        pickAndConfirm(screen, 1);
        assertTrue(bgs.get(1).isSelected());
        assertFalse(bgs.get(0).isSelected());

        askToUnlockBg3(screen);
        // Code 13 is a refusal: only a toast, and bg2 stays both the native path and the selected
        // background.
        Device.pageCalls(game, "gmcall://Live2dUnlockBackground?{%22code%22:13}");
        assertEquals("钻石不足", ShadowToast.getTextOfLatestToast());
        assertEquals(bgs.get(1).getPath(), Moc3Utils.bgPath);
        assertTrue(bgs.get(1).isSelected());
        assertFalse(bgs.get(2).isSelected());

        askToUnlockBg3(screen);
        // A live2dBackground list holding "3" unlocks bg3: its unlock_type becomes -1 like the
        // free backgrounds and it becomes the selection.
        Device.pageCalls(game, "gmcall://Live2dUnlockBackground?{%22live2dBackground%22:[%223%22]}");
        assertEquals("解锁成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, bgs.get(2).getUnlock_type());
        assertTrue(bgs.get(2).isSelected());
        assertFalse(bgs.get(1).isSelected());
    }

    private EditDialogFragment openEditor(Live2dActivity screen) {
        // The first motion's guide pulses until a motion is tapped; Robolectric's Choreographer would
        // draw its frames with no time passing (idle() never returns): frames follow the clock here.
        ShadowChoreographer.setPaused(true);
        click(screen, R.id.live_edit);
        // 100 ms lets the editor fragment attach and lay out its views.
        idleFor(100);
        Fragment editor = screen.getSupportFragmentManager().findFragmentById(R.id.live_container);
        assertTrue(editor instanceof EditDialogFragment);
        return (EditDialogFragment) editor;
    }

    @Test
    public void editorPausedBeforeItsRebuildStaysStoppedUntilResumed() {
        Live2dActivity screen = openScreen();
        // The editor's renderer is read by reflection to check whether the model is visible.
        MyRenderer model = ReflectionHelpers.getField(openEditor(screen), "_glRenderer");

        // The pause comes before the editor's rebuild has finished; 500 ms later the model must
        // still be hidden, and only the resume shows it.
        controller.pause();
        idleFor(500);
        assertFalse(model.isVisible());
        controller.resume();
        idleFor(500);
        assertTrue(model.isVisible());
    }

    @Test
    public void editorPlaysAnUnlockedMotionAndAsksThePriceOfALockedOne() {
        Live2dActivity screen = openScreen();
        RecyclerView motions = openEditor(screen).requireView().findViewById(R.id.edit_recycler);

        // Three motions, one for each entry of setActionListData.
        assertEquals(3, motions.getAdapter().getItemCount());
        item(motions, 0).performClick();
        idleFor(100);
        // wave has unlock_way -1, so it plays and no unlock question opens.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("unlock"));

        item(motions, 2).performClick();
        idleFor(100);
        UnLockDialogFragment ask = (UnLockDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("unlock");
        // 40 is the last field of sing's unlock_price, 1|2|40.
        assertEquals("解锁该动作需要40个钻石", text(ask.requireView(), R.id.dialog_unlock_text));
    }

    /** A long press on the item at from, then a drag rightwards by one and a half items. */
    private static void drag(RecyclerView list, int from) {
        View item = item(list, from);
        // Starts at the item's center; moves 1 to 6 go to x + width * i / 4, and the up (i = 7)
        // stays at x + 1.5 widths, past the middle of the next item.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout is what starts the drag.
        idleFor(ViewConfiguration.getLongPressTimeout() + 100);
        for (int i = 1; i <= 7; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), i < 7 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x + item.getWidth() * Math.min(i, 6) / 4f, y, 0));
            idleFor(20);
        }
        idleFor(500);
    }

    private static void assertOrder(String ids, List<MotionBean> motions) {
        // Joins the ids in order, e.g. motions 2, 1, 3 give "213".
        assertEquals(ids, motions.stream().map(motion -> "" + motion.getId()).collect(Collectors.joining()));
    }

    @Test
    public void draggingSwapsBothMotionListsButAnInviteMotionIsPinned() {
        // The page's motion list with sing (3) unlocked by invitation (unlock_way 1).
        Live2dActivity screen = openScreen(DATA[1].replace("2,%22unlock_price%22:%221|2|40", "1,%22unlock_price%22:%221|2|40"));
        RecyclerView motions = openEditor(screen).requireView().findViewById(R.id.edit_recycler);
        List<MotionBean> shown = ((EditAdapter) motions.getAdapter()).getMotionBeans();

        // Dragging wave over dance turns 123 into 213, both in the adapter's list and in the
        // model's list the game gets back.
        drag(motions, 0);
        assertOrder("213", shown);
        assertOrder("213", models().get(0).getMotionList());

        // wave, now at 1, is dragged onto sing, which is pinned by its invite unlock, so neither
        // list changes.
        drag(motions, 1);
        assertOrder("213", shown);
        assertOrder("213", models().get(0).getMotionList());
    }

    @Test
    public void likeAsksThePageShowsTheNewCountAndOnlyOnce() {
        Live2dActivity screen = openScreen();
        TextView love = screen.findViewById(R.id.live_love);

        love.performClick();
        assertSent("al_scr_clickHuDongPicUpView", "101");
        // The page answers with the new count, and the screen shows it.
        Device.pageCalls(game, "gmcall://Live2dUpView?{%22up%22:true,%22num%22:6}");
        assertEquals("6", love.getText().toString());

        int sent = Device.scripts().size();
        love.performClick();
        assertEquals("您已点过赞啦！", ShadowToast.getTextOfLatestToast());
        // The second like is refused on the screen alone: no script is sent to the page.
        assertEquals(sent, Device.scripts().size());
    }

    private static String now() {
        Calendar c = Calendar.getInstance();
        // Hours and minutes, two digits each, e.g. 09:05.
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test
    public void clockShowsTheTimeAndBackHidesItAndLeavingStopsIt() throws InterruptedException {
        Live2dActivity screen = openScreen();

        click(screen, R.id.live_save);
        assertEquals(View.VISIBLE, shown(screen, R.id.live_time_layout));
        assertEquals(View.GONE, shown(screen, R.id.live_normal_layout));
        String before = now();
        // The clock thread reads the real time, so the loop sleeps in real time, up to 50 times 20
        // ms; a minute can turn meanwhile, hence either reading passes.
        for (int i = 0; i < 50 && !text(screen, R.id.time_time).equals(now()); i++) {
            Thread.sleep(20);
            idle();
        }
        String time = text(screen, R.id.time_time);
        assertTrue(time, time.equals(before) || time.equals(now()));

        click(screen, R.id.time_back);
        assertEquals(View.GONE, shown(screen, R.id.live_time_layout));
        assertEquals(View.VISIBLE, shown(screen, R.id.live_normal_layout));

        click(screen, R.id.live_save);
        // The clock thread is read by reflection; after destroy it must end within 2 s.
        Thread clock = ReflectionHelpers.getField(screen, "mTimeThread");
        controller.pause().stop().destroy();
        clock.join(2000);
        assertFalse(clock.isAlive());
    }

    /** The system's answer to the capture prompt: a granted projection (IMediaProjection played here). */
    private static Intent projectionGranted() {
        Binder token = new Binder();
        // Methods named asBinder return the token, any boolean method returns true and the rest
        // null; this is enough for the screen to build a projection from the result.
        token.attachInterface((IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? token : method.getReturnType() == boolean.class ? true : null),
                IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        // The extra key under which a granted projection's binder arrives in the result intent.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** RecordService's virtual displays: the screen being recorded. */
    private static long recordings(Context context) {
        // Counts virtual displays named as in startRecord, so 1 means a recording is running.
        return Arrays.stream(context.getSystemService(DisplayManager.class).getDisplays()).filter(d -> "RecordService".equals(d.getName())).count();
    }

    private static int shownImage(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recordAsksForTheMicThenTheCaptureCountsDownRecordsStopsAndPlaysTheFile() {
        Live2dActivity screen = openScreen();
        // The system keeps MEDIA_PROJECTION_REQUIRE_CALLBACK (Android 14) off for this targetSdk 28 app;
        // Robolectric turns every compat change on, so it is turned off here.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
        try {
            click(screen, R.id.live_record);
            ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
            String[] mic = {Manifest.permission.RECORD_AUDIO};
            // The mic permission is asked for first, with request code 1; the capture prompt
            // follows only once it is granted.
            assertEquals(1, asked.requestCode);
            assertArrayEquals(mic, asked.requestedPermissions);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(mic);
            screen.onRequestPermissionsResult(1, mic, new int[]{PackageManager.PERMISSION_GRANTED});

            ShadowActivity.IntentForResult prompt = shadowOf(screen).getNextStartedActivityForResult();
            // Request 2 is the capture prompt; its OK result carries the projection.
            assertEquals(2, prompt.requestCode);
            shadowOf(screen).receiveResult(prompt.intent, Activity.RESULT_OK, projectionGranted());

            ImageView number = screen.findViewById(R.id.live_countdown_number);
            assertEquals(View.VISIBLE, shown(screen, R.id.live_countdown));
            // 3 shows at once, 2 after 500 ms, 1 one second later, and after a further second the
            // recording's virtual display exists.
            assertEquals(R.mipmap.live_3, shownImage(number));
            idleFor(500);
            assertEquals(R.mipmap.live_2, shownImage(number));
            idleFor(1000);
            assertEquals(R.mipmap.live_1, shownImage(number));
            idleFor(1000);
            assertEquals(1L, recordings(screen));
            View jump = screen.findViewById(R.id.live_jump_text);
            assertEquals(View.VISIBLE, jump.getVisibility());

            jump.performClick();
            // The jump stops the recording, which releases the virtual display, and the play
            // layout shows.
            assertEquals(0L, recordings(screen));
            assertEquals(View.VISIBLE, shown(screen, R.id.live_play_layout));

            click(screen, R.id.live_play);
            idle();
            PlayVideoDialogFragment player = (PlayVideoDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("tag");
            VideoView video = player.requireView().findViewById(R.id.play_video);
            assertTrue(recordService.getFileName().endsWith(".mp4"));
            // The player shows the file the service recorded to.
            assertEquals(recordService.getFileName(), shadowOf(video).getVideoPath());
        } finally {
            // Cleared in finally so the override does not outlast this test.
            Compatibility.clearOverrides();
        }
    }

    @Test
    public void setWallpaperSavesTheModelAndOpensTheLiveWallpaperChooser() throws Exception {
        Live2dActivity screen = openScreen();
        // Seeded with {} so the values read after the click prove the click wrote the model.
        SharedPreferencesUtils.saveString(screen, "moc3", "{}");

        click(screen, R.id.live_setting);

        JSONObject moc3 = new JSONObject(SharedPreferencesUtils.getString(screen, "moc3", null));
        assertEquals(models().get(0).getModelJsonPath(), moc3.getString("path"));
        assertEquals("yuki", moc3.getString("catalog"));
        assertEquals(bgs().get(0).getPath(), moc3.getString("bgPath"));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        // The chooser opens with LiveWallpaperService already named as the live wallpaper.
        assertEquals(new ComponentName(screen, LiveWallpaperService.class), chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    @Test
    public void wallpaperChangeConfirmsOnTheScreenAndAgainInTheGame() {
        Live2dActivity screen = openScreen();
        controller.pause().resume(); // heard once however often the screen resumes

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        // The confirm is not shown at once; it appears within 1000 ms, and the result already
        // records the wallpaper.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("confirm"));
        idleFor(1000);
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("confirm"));
        assertTrue(result(screen).getBooleanExtra("setWallpaper", false));

        returnToGame(screen);
        idle();
        // The game shows its own confirm after the same delay once it gets the result.
        assertNull(game.getSupportFragmentManager().findFragmentByTag("confirm"));
        idleFor(1000);
        assertNotNull(game.getSupportFragmentManager().findFragmentByTag("confirm"));
    }

    @Test
    public void afterTheWallpaperShowsAPausedScreenReloadsOnlyOnceResumed() throws Exception {
        Live2dActivity screen = openScreen();
        // The broadcast named showService tells the screen the wallpaper has shown.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("showService"));
        idle();

        controller.pause();
        SharedPreferencesUtils.saveString(screen, "moc3", "{}"); // each reload saves the model
        // 21 s paused: the model is not saved again, so no reload ran while paused.
        idleFor(21000);
        assertEquals("{}", SharedPreferencesUtils.getString(screen, "moc3", null));
        controller.resume();
        idleFor(1000);
        // Within a second of resuming, the reload saves the model with catalog yuki.
        assertEquals("yuki", new JSONObject(SharedPreferencesUtils.getString(screen, "moc3", null)).optString("catalog"));
    }

    @Test
    public void backAndScreenOffReturnBothListsAndFinish() {
        Live2dActivity screen = openScreen();

        click(screen, R.id.live_back);
        result(screen);
        assertTrue(screen.isFinishing());
        returnToGame(screen);
        // Destroyed with no recording made, the screen's stopRecord does nothing and it unbinds.
        controller.pause().stop().destroy();
        // The screen unbinds RecordService once on destroy.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());

        // A second screen is opened on the same game for the screen-off case.
        screen = launch();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Screen off finishes the screen with the same OK result as back.
        result(screen);
        assertTrue(screen.isFinishing());
    }

    private static void tap(Activity screen, long gap) {
        idleFor(gap);
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, the up 50 ms after the down; the clock then advances
        // those 50 ms.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 240, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 240, 0));
        idleFor(50);
    }

    @Test
    public void doubleTapTogglesTheZoomAndASingleTapDoesNot() {
        Live2dActivity screen = openScreen();
        View model = ((ViewGroup) screen.findViewById(R.id.live_frame)).getChildAt(0);

        // The second down comes 100 ms after the first up, well within the double-tap timeout:
        // zoom to 2; the next pair zooms back to 1. A tap after 1000 ms is over the timeout and
        // changes nothing, but the 100 ms tap after it pairs with it and zooms to 2.
        tap(screen, 1000);
        tap(screen, 100);
        assertEquals(2f, model.getScaleX(), 0);
        tap(screen, 1000);
        tap(screen, 100);
        assertEquals(1f, model.getScaleY(), 0);
        tap(screen, 1000);
        assertEquals(1f, model.getScaleX(), 0);
        tap(screen, 100);
        assertEquals(2f, model.getScaleX(), 0);
    }
}
