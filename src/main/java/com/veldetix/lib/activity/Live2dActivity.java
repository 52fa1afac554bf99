/*
 * Runs the full-screen Live2D viewer: a GLSurfaceView with MyRenderer and the native JniBridgeJava
 * calls draws the model picked from a head list over a background picked in a popup, and the
 * screen also offers an edit dialog, likes, a clock view, screen recording through a bound
 * RecordService, and a hand-off to the system live wallpaper chooser. The background and model
 * lists arrive as serializable intent extras and go back through setResult when the screen leaves
 * by back, screen-off, model unlock or a wallpaper change. mHandler drives the timing: message 4
 * rebuilds the native model and re-posts itself every 20 seconds, messages 3, 2 and 1 step a
 * recording countdown, and message 0 refreshes the clock fed by TimeThread. The current choices
 * live in mLive2dBean, mBgBean and mRealSelectBgBean, and updateMoc3Data mirrors them into
 * Moc3Utils statics and a saved preference. Replies from the web page, requested through H5Sdk
 * script calls, come back through MyLive2DListener.
 */
package com.veldetix.lib.activity;

import android.Manifest;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.veldetix.game.qwls.R;
import com.veldetix.lib.adapter.BgAdapter;
import com.veldetix.lib.adapter.HeadAdapter;
import com.veldetix.lib.bean.BgBean;
import com.veldetix.lib.bean.Live2dBean;
import com.veldetix.lib.bean.Moc3Bean;
import com.veldetix.lib.bean.MotionBean;
import com.veldetix.lib.dialog.ConfirmDialogFragment;
import com.veldetix.lib.dialog.EditDialogFragment;
import com.veldetix.lib.dialog.PlayVideoDialogFragment;
import com.veldetix.lib.dialog.UnLockDialogFragment;
import com.veldetix.lib.dialog.UnLockLive2dDialogFragment;
import com.veldetix.lib.h5sdk.H5Sdk;
import com.veldetix.lib.h5sdk.Live2dListener;
import com.veldetix.lib.moc3.JniBridgeJava;
import com.veldetix.lib.moc3.LiveWallpaperService;
import com.veldetix.lib.moc3.MyRenderer;
import com.veldetix.lib.serivce.RecordService;
import com.veldetix.lib.util.Moc3Utils;
import com.veldetix.lib.util.ScreenUtil;
import com.veldetix.lib.util.SharedPreferencesUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import net.frakbot.jumpingbeans.JumpingBeans;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles every button click itself through onClick, including the clicks on buttons inside the
 * background popup, so one switch on the view id serves both the main layout and the popup.
 */
public class Live2dActivity extends FragmentActivity implements View.OnClickListener {

    private GLSurfaceView _glSurfaceView;
    private MyRenderer _glRenderer;

    private TextView mTitle;
    private FrameLayout mFrameLayout;
    private ListView mHead;
    private HeadAdapter mHeadAdapter;
    private ArrayList<Live2dBean> mLive2dList;
    private View mSetting;
    private View mSelect;
    private View mSave;
    private View mRecord;
    private RecyclerView mRecycler;
    private BgAdapter mBgAdapter;
    private ArrayList<BgBean> mBgList;
    private PopupWindow mPopupWindow;
    /**
     * Passed to the edit dialog on each open and then cleared, so the dialog sees true only the
     * first time it is opened during this screen's life.
     */
    private boolean isFirst = true;
    private UnLockDialogFragment mUnLockDialogFragment;
    private WallpaperReceiver mWallpaperReceiver;
    /**
     * Set just before this screen clears a live wallpaper itself, so the ACTION_WALLPAPER_CHANGED
     * broadcast caused by that clear is skipped once by WallpaperReceiver instead of being treated
     * as the user setting a wallpaper.
     */
    private boolean isClear;
    private EditDialogFragment mEditDialogFragment;
    private TextView mLove;
    private ConfirmDialogFragment mConfirmDialogFragment;
    /**
     * Both this list and mStaticList are filled in getIntentData with every entry of mBgList, so
     * each holds the same full set of backgrounds.
     */
    private ArrayList<BgBean> mActiveList;
    private ArrayList<BgBean> mStaticList;
    private View mBtnStatic;
    private View mBtnActive;
    private ImageView mBtnStaticIv;
    private ImageView mBtnActiveIv;
    private View mConfirm;
    /**
     * True from a tap on record until the permission or screen-capture result, or the next
     * onResume; while it is true onPause returns early and leaves the model drawing under the
     * system dialogs.
     */
    private boolean isRecord;
    /**
     * Only ever set to true, by the showService broadcast; once set, onPause stops at the early
     * return and never tears down the native side again for this screen.
     */
    private boolean isSetting;
    private ImageView mConfirmText;
    private MediaProjection mediaProjection;
    private View mBg;
    private View mBtnLayout;
    private View mCountDownLayout;
    private ImageView mNumber;
    private View mRecordDone;
    private View mRecordSetting;
    private View mPlay;
    private View mPlayLayout;
    private TextView mJumpText;
    private PlayVideoDialogFragment mPlayVideoDialogFragment;
    private FrameLayout mContainer;
    private ImageView mLevel;
    private View mDialog;
    private Moc3Bean moc3Bean;
    /**
     * True while the background previewed in the popup still needs unlocking; bg_confirm then
     * opens the unlock dialog instead of committing the choice.
     */
    private boolean mIsBgLock;
    private MediaProjectionManager mProjectionManager;
    private RecordService recordService;
    private View mBack;
    /**
     * Background currently previewed; it can differ from mRealSelectBgBean while the popup is open
     * and a locked background is being tried.
     */
    private BgBean mBgBean;
    /**
     * Last confirmed background; the popup's cancel path and a failed unlock both roll the preview
     * back to this bean.
     */
    private BgBean mRealSelectBgBean;
    private Live2dBean mLive2dBean;
    private TextView mTime;
    private TimeThread mTimeThread;
    private UnLockLive2dDialogFragment mUnLockLive2dDialogFragment;
    private MediaPlayer mMediaPlayer;
    private WallpaperManager wpm;
    /**
     * The recordService reference arrives asynchronously after bindService in onCreate, so it
     * stays null until onServiceConnected runs; the countdown's final step, live_play,
     * live_jump_text and onDestroy all call into it.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            recordService = ((RecordService.RecordBinder) service).getRecordService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    private boolean isFrist = true;
    /**
     * Gates the edit and unlock dialogs: cleared when the edit dialog opens and when onPause tears
     * down rendering, and set again only by the reload message 4.
     */
    private boolean isDraw = true;
    // 0: clock tick, 1-3: recording countdown, 4: reload the model
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:
                    // Formats the current time as zero-padded HH:mm; for example 9 hours and 5
                    // minutes gives "0" + 9 + ":" + "0" + 5 = "09:05", while 14 and 30 gives
                    // "14:30".
                    Calendar c = Calendar.getInstance();
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int min = c.get(Calendar.MINUTE);
                    StringBuilder sb = new StringBuilder();
                    if (hour < 10) {
                        sb.append("0");
                    }
                    sb.append(hour);
                    sb.append(":");
                    if (min < 10) {
                        sb.append("0");
                    }
                    sb.append(min);
                    mTime.setText(sb.toString());
                    break;
                // Final countdown step: the countdown overlay is hidden, capture starts on the
                // bound service, and the jumping stop text appears so the user can end the
                // recording.
                case 1:
                    mCountDownLayout.setVisibility(View.INVISIBLE);
                    recordService.startRecord();
                    mCountDownLayout.setVisibility(View.INVISIBLE);
                    mJumpText.setVisibility(View.VISIBLE);
                    break;
                // The countdown runs backwards through the handler: onActivityResult shows image 3
                // and posts message 3 after 500 ms, message 3 shows image 2 and posts 2 after 1 s,
                // and message 2 shows image 1 and posts 1 after 1 s, so recording starts about 2.5
                // s after capture is granted.
                case 2:
                    mNumber.setImageResource(R.mipmap.live_1);
                    mHandler.sendEmptyMessageDelayed(1, 1000);
                    break;
                case 3:
                    mNumber.setImageResource(R.mipmap.live_2);
                    mHandler.sendEmptyMessageDelayed(2, 1000);
                    break;
                // Reload step: persists the current choices, reapplies the background, restarts
                // the native lifecycle with the current model path and catalog, reattaches the
                // surface view if the edit dialog removed it, resumes GL and restores unlocked
                // actions. It then re-posts itself, so while nothing removes message 4 the model
                // is rebuilt every 20 seconds.
                case 4:
                    Log.i("Live2d", "RELOAD");
                    updateMoc3Data();
                    setBg(mBgBean.getPath());
                    _glRenderer.setVisible(true);
                    JniBridgeJava.nativeOnStart();
                    JniBridgeJava.nativeOnSurfaceCreated();
                    JniBridgeJava.setPathAndName(mLive2dBean.getModelJsonPath(), mLive2dBean.getCatalog());
                    _glRenderer.setName(mLive2dBean.getCatalog());
                    _glRenderer.setPath(mLive2dBean.getModelJsonPath());
                    // The edit dialog detaches the surface view, so it is added back here at index
                    // 0, which keeps it beneath every other child of mFrameLayout.
                    if (_glSurfaceView.getParent() == null) {
                        mFrameLayout.addView(_glSurfaceView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    _glSurfaceView.onResume();
                    JniBridgeJava.setActionUnLock(mLive2dBean.getActionUnlock());
                    isDraw = true;
                    mHandler.sendEmptyMessageDelayed(4, 20000);
                    break;
            }
            return true;
        }
    });
    private HomeKeyEventBroadCastReceiver mShowServiceReceiver;
    /**
     * Copies taken with MotionEvent.obtain of the latest down and up events, kept so the next down
     * can be checked for a double tap.
     */
    private MotionEvent mCurrentDownEvent;
    private MotionEvent mPreviousUpEvent;
    private boolean isScale = false;
    boolean isMove = false;

    /**
     * Order matters here: getIntentData must run before initPop and the GL setup, because both
     * read mBgList, mBgBean, mRealSelectBgBean and mLive2dBean, which it fills.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);

        // Keeps the display awake for as long as the viewer is open; onDestroy clears the flag
        // again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mBack = findViewById(R.id.live_back);
        mFrameLayout = findViewById(R.id.live_frame);
        mHead = findViewById(R.id.live_head);
        mDialog = findViewById(R.id.live_dialog);
        mEdit = findViewById(R.id.live_edit);
        mLove = findViewById(R.id.live_love);
        mRecord = findViewById(R.id.live_record);
        mSave = findViewById(R.id.live_save);
        mSelect = findViewById(R.id.live_select);
        mSetting = findViewById(R.id.live_setting);
        mTitle = findViewById(R.id.live_title);
        mLevel = findViewById(R.id.live_level);
        mBg = findViewById(R.id.live_bg_layout);
        mBtnLayout = findViewById(R.id.live_btn_layout);
        mPlayLayout = findViewById(R.id.live_play_layout);
        mCountDownLayout = findViewById(R.id.live_countdown);
        mNumber = findViewById(R.id.live_countdown_number);
        mRecordDone = findViewById(R.id.live_record_done);
        mRecordSetting = findViewById(R.id.live_record_setting);
        mPlay = findViewById(R.id.live_play);
        mJumpText = findViewById(R.id.live_jump_text);
        mContainer = findViewById(R.id.live_container);

        View timeBack = findViewById(R.id.time_back);
        timeBack.setOnClickListener(this);
        mTime = findViewById(R.id.time_time);

        getIntentData();

        initPop();

        mBack.setOnClickListener(this);
        mEdit.setOnClickListener(this);
        mLove.setOnClickListener(this);
        mRecord.setOnClickListener(this);
        mSave.setOnClickListener(this);
        mSelect.setOnClickListener(this);
        mSetting.setOnClickListener(this);
        mRecordDone.setOnClickListener(this);
        mRecordSetting.setOnClickListener(this);
        mPlay.setOnClickListener(this);
        mJumpText.setOnClickListener(this);
        mDialog.setOnClickListener(this);

        // Animates the whole stop-recording text as a wave: each character starts 500 ms after the
        // previous one and the loop repeats every 1500 ms.
        JumpingBeans.with(mJumpText)
                .makeTextJump(0, mJumpText.getText().length())
                .setIsWave(true)
                .setWavePerCharDelay(500)
                .setLoopDuration(1500)
                .build();

        // The native bridge gets this activity as its context before any other native call made
        // below.
        JniBridgeJava.SetContext(this);
        _glSurfaceView = new GLSurfaceView(this);
        // The renderer needs an OpenGL ES 2 context, and continuous mode redraws every frame so
        // the model keeps animating without explicit render requests.
        _glSurfaceView.setEGLContextClientVersion(2);
        _glRenderer = new MyRenderer();
        _glSurfaceView.setRenderer(_glRenderer);
        _glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        // The native side and the renderer are both told the same model path and catalog; every
        // later model switch repeats this pair of updates in the same way.
        JniBridgeJava.setPathAndName(mLive2dBean.getModelJsonPath(), mLive2dBean.getCatalog());
        _glRenderer.setName(mLive2dBean.getCatalog());
        _glRenderer.setPath(mLive2dBean.getModelJsonPath());
        JniBridgeJava.setBg(mBgBean.getPath());

        wpm = (WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE);

        // When the system's current live wallpaper is this app's LiveWallpaperService (matched by
        // a substring of the service name), the native side is stopped and destroyed before this
        // screen's own surface is added.
        if (null != wpm) {
            WallpaperInfo wi = wpm.getWallpaperInfo();
            if (wi != null && wi.getServiceName().contains("LiveWallpaperService")) {
                JniBridgeJava.nativeOnStop();
                JniBridgeJava.nativeOnDestroy();
            }
        }

        // The suit name is stored URL-encoded, so it is decoded before display.
        mTitle.setText(Uri.decode(mLive2dBean.getSuit_name()));
        Bitmap smallBitmap = BitmapFactory.decodeFile(mBgBean.getPath());

        // Index 0 places the model under the buttons and overlays already inflated into
        // mFrameLayout.
        mFrameLayout.addView(_glSurfaceView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mHeadAdapter = new HeadAdapter(this, mLive2dList);
        // mLive2dBean comes from mLive2dList itself (see getIntentData), so indexOf finds it.
        mHeadAdapter.setIndex(mLive2dList.indexOf(mLive2dBean));
        mHead.setAdapter(mHeadAdapter);
        // Clicks are ignored while the background popup is open. An unlocked entry switches the
        // model; a locked one opens the unlock dialog only when drawing is active and neither
        // dialog is already added.
        mHead.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mPopupWindow.isShowing())
                    return;
                if (mLive2dList.get(position).isUnLock()) {
                    // Identity comparison: tapping the model already shown does nothing.
                    if (mLive2dBean == mLive2dList.get(position))
                        return;
                    mLive2dBean = mLive2dList.get(position);
                    mLive2dBean.setSelect(true);
                    // Only the previously selected entry is cleared, so exactly one bean keeps its
                    // select flag set.
                    if (mHeadAdapter.getIndex() != position) {
                        mLive2dList.get(mHeadAdapter.getIndex()).setSelect(false);
                    }
                    mHeadAdapter.setIndex(position);
                    _glRenderer.setName(mLive2dBean.getCatalog());
                    _glRenderer.setPath(mLive2dBean.getModelJsonPath());
                    JniBridgeJava.setPathAndName(mLive2dBean.getModelJsonPath(), mLive2dBean.getCatalog());
                    updateMoc3Data();
                    // Tells the renderer to swap to the new path and name set just above; after
                    // the switch the page is asked for the new suit's like status, which comes
                    // back as Live2dUpView.
                    _glRenderer.setChange(true);
                    mTitle.setText(Uri.decode(mLive2dBean.getSuit_name()));
                    mHeadAdapter.notifyDataSetChanged();
                    H5Sdk.shared().evalJs(String.format("window.game && game.scripts[\"al_scr_SendMsgHuDongPicUp\"] && game.scripts[\"al_scr_SendMsgHuDongPicUp\"].call(game, null, null, \"%s\");", mLive2dBean.getSuit_id()));
                } else {
                    if (isDraw) {
                        if (!mUnLockLive2dDialogFragment.isAdded() && !mEditDialogFragment.isAdded()) {
                            // Rendering and the native lifecycle are stopped, and the pending
                            // reload cancelled, so the model does not rebuild under the unlock
                            // dialog.
                            _glRenderer.setVisible(false);
                            _glSurfaceView.onPause();
                            JniBridgeJava.nativeOnPause();
                            JniBridgeJava.nativeOnStop();
                            mHandler.removeMessages(4);
                            Live2dBean live2dBean = mLive2dList.get(position);
                            mUnLockLive2dDialogFragment.setLive2dBean(live2dBean);
                            mUnLockLive2dDialogFragment.setUnlockListener(new UnLockLive2dDialogFragment.UnlockListener() {
                                @Override
                                public void unLock() {
                                    _glRenderer.setVisible(false);
                                    JniBridgeJava.nativeOnStop();
                                    JniBridgeJava.nativeOnDestroy();
                                    mHandler.removeCallbacksAndMessages(null);
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("bg", mBgList);
                                    bundle.putSerializable("live2d", mLive2dList);
                                    intent.putExtras(bundle);
                                    setResult(RESULT_OK, intent);
                                    H5Sdk.shared().evalJs(String.format("window.game && game.scripts[\"al_scr_openLive2dToHuanHuaAvg\"] && game.scripts[\"al_scr_openLive2dToHuanHuaAvg\"].call(game, null, null, \"%s\");", live2dBean.getSuit_id()));
                                    finish();
                                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                                }

                                @Override
                                public void onDismiss() {
                                    getSupportFragmentManager().beginTransaction().remove(mUnLockLive2dDialogFragment).commit();
                                    mHandler.sendEmptyMessage(4);
                                }
                            });
                            getSupportFragmentManager().beginTransaction().replace(R.id.live_container, mUnLockLive2dDialogFragment).commit();
                        }
                    }
                }
            }
        });
        mEditDialogFragment = new EditDialogFragment();
        // On dismiss the fragment is removed, window alpha returns to fully opaque, the choices
        // are saved, and the immediate reload reattaches the surface view that live_edit removed.
        mEditDialogFragment.setOnDismissListener(new EditDialogFragment.onDimissListner() {
            @Override
            public void onDismiss() {
                getSupportFragmentManager().beginTransaction().remove(mEditDialogFragment).commit();
                setBackgroundAlpha(1.0f);
                updateMoc3Data();
                mHandler.sendEmptyMessage(4);
            }
        });

        Intent intent = new Intent(this, RecordService.class);
        // BIND_AUTO_CREATE creates RecordService if it is not running; the binder comes back later
        // through connection.
        bindService(intent, connection, BIND_AUTO_CREATE);

        mPlayVideoDialogFragment = new PlayVideoDialogFragment();

        mUnLockDialogFragment = new UnLockDialogFragment();

        mUnLockLive2dDialogFragment = new UnLockLive2dDialogFragment();

        mConfirmDialogFragment = new ConfirmDialogFragment();

        MyLive2DListener myLive2DListener = new MyLive2DListener();
        // Page replies are routed to this screen through the shared H5Sdk instance until onDestroy
        // clears the listener; the first request fetches the like status for the starting suit.
        H5Sdk.shared().setLive2dListener(myLive2DListener);
        H5Sdk.shared().evalJs(String.format("window.game && game.scripts[\"al_scr_SendMsgHuDongPicUp\"] && game.scripts[\"al_scr_SendMsgHuDongPicUp\"].call(game, null, null, \"%s\");", mLive2dBean.getSuit_id()));

        mShowServiceReceiver = new HomeKeyEventBroadCastReceiver();
        // The custom showService action feeds HomeKeyEventBroadCastReceiver; this receiver and the
        // two below are all unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("showService");
        registerReceiver(mShowServiceReceiver,filter);

        mWallpaperReceiver = new WallpaperReceiver();
        registerReceiver(mWallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));

        // mScreenOffReceiver is a field initializer, so it already exists when onCreate registers
        // it.
        registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // MediaPlayer.setDataSource with an AssetFileDescriptor needs API 24, so below Nougat no
        // player is created and mMediaPlayer stays null; every later use checks for null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mMediaPlayer = new MediaPlayer();
            try {
                AssetFileDescriptor fileDescriptor = getAssets().openFd("mp3/live2d.mp3");
                mMediaPlayer.setDataSource(fileDescriptor);
                fileDescriptor.close();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setLooping(true);
                // The asset is prepared synchronously and set to loop; onResume and onPause start
                // and pause it with the screen.
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                mMediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Logs the system gesture insets on Android 10 and later and returns the insets with the
        // system window part consumed, so the frame's children are not padded for the system bars.
        mFrameLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                Log.i("tag", "onApplyWindowInsets");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Insets systemGestureInsets = insets.getSystemGestureInsets();
                    Log.i("tag", systemGestureInsets.top + "..." + systemGestureInsets.bottom + "..." + systemGestureInsets.left + "..." + systemGestureInsets.right);
                }
                return insets.consumeSystemWindowInsets();
            }
        });

        // moc3Bean is created last, but every updateMoc3Data call comes from the reload message,
        // clicks, dialogs or onDestroy, all of which run after onCreate returns.
        moc3Bean = new Moc3Bean();

    }

    /**
     * Reads the two serialized lists and picks the current entries. The background list must
     * contain an entry marked selected, since mBgBean is dereferenced without a check in onCreate;
     * the model list must be non-empty, because when no model is marked selected the first one is
     * chosen and marked.
     */
    private void getIntentData() {
        mStaticList = new ArrayList<>();
        mActiveList = new ArrayList<>();

        Intent intent = getIntent();
        mBgList = (ArrayList<BgBean>) intent.getSerializableExtra("bg");
        for (BgBean bgBean : mBgList) {
            if (bgBean.isSelected()) {
                mBgBean = bgBean;
                break;
            }
        }

        // Both references start on the same bean; they only diverge while a locked background is
        // previewed.
        mRealSelectBgBean = mBgBean;

        mStaticList.addAll(mBgList);
        mActiveList.addAll(mBgList);

        mLive2dList = (ArrayList<Live2dBean>) intent.getSerializableExtra("live2d");
        for (Live2dBean live2dBean : mLive2dList) {
            if (live2dBean.isSelect()) {
                mLive2dBean = live2dBean;
                break;
            }
        }

        if (mLive2dBean == null) {
            mLive2dBean = mLive2dList.get(0);
            mLive2dBean.setSelect(true);
        }

        setLoveStatus();
    }

    /**
     * Dispatches clicks from the main layout, the clock layout and the background popup by view
     * id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Ignored while the popup is open; otherwise both lists, with any select, like or
            // unlock changes made here, go back with RESULT_OK.
            case R.id.live_back:
                if (mPopupWindow.isShowing())
                    return;
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("bg", mBgList);
                bundle.putSerializable("live2d", mLive2dList);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.live_dialog:
                mDialog.setVisibility(View.GONE);
                break;
            case R.id.time_back:
                findViewById(R.id.live_time_layout).setVisibility(View.GONE);
                findViewById(R.id.live_normal_layout).setVisibility(View.VISIBLE);
                // Stops the clock thread started by live_save.
                mTimeThread.interrupt();
                break;
            // Opens the edit dialog only while drawing is active and no dialog is up. The surface
            // view is detached and GL plus native paused before the fragment goes into
            // live_container; the fragment gets the same bean objects this screen holds.
            case R.id.live_edit:
                Log.i("tag", "" + isDraw);
                if (isDraw) {
                    if (mEditDialogFragment.isAdded() || mUnLockLive2dDialogFragment.isAdded())
                        return;
                    isDraw = false;
                    try {
                        updateMoc3Data();
                        mFrameLayout.removeView(_glSurfaceView);
                        _glRenderer.setVisible(false);
                        _glSurfaceView.onPause();
                        JniBridgeJava.nativeOnPause();
                        JniBridgeJava.nativeOnStop();
                        mHandler.removeMessages(4);
                        mEditDialogFragment.setBgBean(mBgBean);
                        mEditDialogFragment.setLive2dBean(mLive2dBean);
                        mEditDialogFragment.setFirst(isFirst);
                        isFirst = false;
                        getSupportFragmentManager().beginTransaction().replace(R.id.live_container, mEditDialogFragment).commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.live_love:
                // Sends a like request only if the model is not liked yet; the result comes back
                // as Live2dUp, otherwise a toast says the like was already given.
                if (!mLive2dBean.isLove()) {
                    H5Sdk.shared().evalJs(String.format("window.game && game.scripts[\"al_scr_clickHuDongPicUpView\"] && game.scripts[\"al_scr_clickHuDongPicUpView\"].call(game, null, null, \"%s\");", mLive2dBean.getSuit_id()));
                } else {
                    Toast.makeText(this, "您已点过赞啦！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.live_save:
                findViewById(R.id.live_normal_layout).setVisibility(View.GONE);
                findViewById(R.id.live_time_layout).setVisibility(View.VISIBLE);
                // A new clock thread starts each time the clock layout is shown; time_back and
                // onDestroy interrupt it.
                mTimeThread = new TimeThread();
                mTimeThread.start();
                break;
            // Request code 1 ties the audio permission request to onRequestPermissionsResult; with
            // permission already granted it goes straight to the capture prompt.
            case R.id.live_record:
                isRecord = true;
                int statusCode = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.RECORD_AUDIO
                );
                if (statusCode != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                } else {
                    initRecord();
                }
                break;
            // Opens the background popup with the adapter on the current background and the
            // confirm button in its plain state; edit and setting are hidden until the popup's
            // dismiss listener shows them again.
            case R.id.live_select:
                mConfirmText.setImageResource(R.mipmap.confirm_text);
                mEdit.setVisibility(View.GONE);
                mSetting.setVisibility(View.GONE);
                mBgAdapter.setIndex(mBgList.indexOf(mBgBean));
                mIsBgLock = false;
                if (!mPopupWindow.isShowing()){
                    mPopupWindow.showAtLocation(mFrameLayout,Gravity.BOTTOM,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                break;
            // Does nothing while the surface view is detached by the edit dialog. Otherwise the
            // choices are saved and rendering torn down, an existing LiveWallpaperService
            // wallpaper is cleared with isClear set, and the system live wallpaper chooser opens
            // on LiveWallpaperService.
            case R.id.live_setting:
            case R.id.live_record_setting:
                if (_glSurfaceView.getParent() == null)
                    break;
                updateMoc3Data();
                _glRenderer.setVisible(false);
                _glSurfaceView.onPause();
                JniBridgeJava.nativeOnStop();
                JniBridgeJava.nativeOnDestroy();
                mHandler.removeMessages(4);
                if (wpm != null) {
                    try {
                        WallpaperInfo wi = wpm.getWallpaperInfo();
                        if (wi.getServiceName().contains("LiveWallpaperService")) {
                            isClear = true;
                            wpm.clear();
                        }
                        Intent paperIntent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                        paperIntent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, LiveWallpaperService.class));
                        startActivity(paperIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Intent paperIntent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                        paperIntent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, LiveWallpaperService.class));
                        startActivity(paperIntent);
                    }
                }
                break;
            // Restores the normal controls after recording and hides the play/done bar.
            case R.id.live_record_done:
                setLayoutVisibility(false);
                mPlayLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.live_play:
                // Plays back the file the bound service reports as the last recording.
                mPlayVideoDialogFragment.setFileName(recordService.getFileName());
                mPlayVideoDialogFragment.show(getSupportFragmentManager(), "tag");
                break;
            // Ends the recording and swaps the jumping stop text for the play bar.
            case R.id.live_jump_text:
                recordService.stopRecord();
                mPlayLayout.setVisibility(View.VISIBLE);
                mJumpText.setVisibility(View.INVISIBLE);
                break;
            // The static and active buttons only swap their highlight images; the list shown in
            // the recycler is not changed by them.
            case R.id.bg_static:
                mBtnStatic.setBackgroundResource(R.mipmap.bg_check);
                mBtnStaticIv.setImageResource(R.mipmap.title_static_check);
                mBtnActive.setBackgroundResource(R.mipmap.title_bg);
                mBtnActiveIv.setImageResource(R.mipmap.title_active);
                break;
            case R.id.bg_active:
                mBtnStatic.setBackgroundResource(R.mipmap.title_bg);
                mBtnStaticIv.setImageResource(R.mipmap.title_static);
                mBtnActive.setBackgroundResource(R.mipmap.bg_check);
                mBtnActiveIv.setImageResource(R.mipmap.title_active_check);
                break;
            case R.id.bg_confirm:
                // For a locked background, the price is the third '|' field of getPirce_num, for
                // example "1|2|30" gives "30", and a string with fewer than three fields throws
                // here. Cancel rolls the preview back to the confirmed background; confirm asks
                // the page to unlock, and the answer arrives as Live2dUnlockBackground.
                if (mIsBgLock) {
                    String[] split = this.mBgBean.getPirce_num().split("\\|");
                    mUnLockDialogFragment.setTextView("解锁该背景需要" + split[2] + "个钻石");
                    mUnLockDialogFragment.setUnlockDialogListener(new UnLockDialogFragment.UnlockDialogListener() {
                        @Override
                        public void onCancel() {
                            mBgBean.setSelected(false);
                            mRealSelectBgBean.setSelected(true);
                            mBgBean = mRealSelectBgBean;
                            mBgAdapter.notifyDataSetChanged();
                            setBg(mRealSelectBgBean.getPath());
                        }

                        @Override
                        public void onConfirm() {
                            H5Sdk.shared().evalJs(String.format("window.game && game.scripts[\"al_scr_clickActionBgUnlock\"] && game.scripts[\"al_scr_clickActionBgUnlock\"].call(game, null, null, \"%s\");", mBgBean.getId()));
                        }
                    });
                    mUnLockDialogFragment.show(getSupportFragmentManager(), "unlock");
                } else {
                    // An unlocked preview becomes the confirmed background by moving the selected
                    // flag from the old bean to the new one.
                    mRealSelectBgBean.setSelected(false);
                    mBgBean.setSelected(true);
                    mRealSelectBgBean = mBgBean;
                }
                // The popup closes in both cases; the unlock dialog, if shown, stays on screen by
                // itself.
                mPopupWindow.dismiss();
                break;
        }
    }

    /**
     * Copies the current model path, catalog, unlocked actions and background path into Moc3Utils
     * statics and into moc3Bean, then saves the bean as Gson JSON under the "moc3" preference key,
     * including the isDestroy flag onDestroy sets.
     */
    private void updateMoc3Data() {
        Moc3Utils.catalog = mLive2dBean.getCatalog();
        Moc3Utils.bgPath = mBgBean.getPath();
        Moc3Utils.path = mLive2dBean.getModelJsonPath();
        Moc3Utils.unlock = mLive2dBean.getActionUnlock();
        moc3Bean.catalog = mLive2dBean.getCatalog();
        moc3Bean.bgPath = mBgBean.getPath();
        moc3Bean.path = mLive2dBean.getModelJsonPath();
        moc3Bean.unlock = mLive2dBean.getActionUnlock();
        SharedPreferencesUtils.saveString(this, "moc3", new Gson().toJson(moc3Bean));
    }

    /**
     * Changes the whole window's opacity, from 0 (transparent) to 1 (opaque).
     */
    private void setBackgroundAlpha(float alpha) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = alpha;
        window.setAttributes(lp);
    }

    /**
     * Opens system settings only when notifications are off: on Android 8 and later the app
     * details page for this package, and on older versions the notification settings page with the
     * package name and uid as extras.
     */
    private void notificationPermission(Context context) {
        boolean isOpened = NotificationManagerCompat.from(context).areNotificationsEnabled();
        if (!isOpened) {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
            } else {
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Request code 1 comes from live_record; a grant continues to the capture prompt, while a
     * denial shows a toast and clears isRecord so pausing tears down rendering again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initRecord();
                } else {
                    Toast.makeText(this, "没有获得录制权限", Toast.LENGTH_SHORT).show();
                    isRecord = false;
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Asks the system for screen-capture consent; the result returns to onActivityResult with
     * request code 2.
     */
    private void initRecord() {
        mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mProjectionManager.createScreenCaptureIntent(), 2);
    }

    /**
     * On consent the projection is handed to the bound service, image 3 is shown and the countdown
     * begins after 500 ms with the normal controls hidden; a refusal clears isRecord.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                mediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
                recordService.setMediaProject(mediaProjection);
                mNumber.setImageResource(R.mipmap.live_3);
                mHandler.sendEmptyMessageDelayed(3, 500);
                setLayoutVisibility(true);
            } else {
                isRecord = false;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Music restarts on every resume. After a screen-off the flag is only cleared. With no dialog
     * up, the resume that follows the record dialogs just consumes isRecord, and any other resume
     * schedules a reload after 1 s.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("Live2d", "onResume");
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
        if (!isScreenOff) {
            if (!mEditDialogFragment.isAdded() && !mUnLockLive2dDialogFragment.isAdded()) {
                if (isRecord) {
                    isRecord = false;
                } else {
                    mHandler.sendEmptyMessageDelayed(4, 1000);
                }
            }
        } else {
            isScreenOff = false;
        }
    }

    /**
     * While recording dialogs are up nothing is torn down; the GL view is paused and the reload
     * cancelled before the isSetting check, and the full native stop below runs only when
     * isSetting is false.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("tag", "onPause");
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
        if (isRecord )
            return;
        _glSurfaceView.onPause();
        mHandler.removeMessages(4);
        // isSetting is set by the "showService" broadcast; after that only the GL view is paused
        // and the reload stopped (onResume queues it again), and the native side is left running.
        if (isSetting)
            return;
        try {

            // Clearing isDraw keeps edit and unlock from opening until the next reload has rebuilt
            // the model.
            isDraw = false;
            _glSurfaceView.onPause();
            _glRenderer.setVisible(false);
            JniBridgeJava.nativeOnStop();
            JniBridgeJava.nativeOnDestroy();
            mHandler.removeMessages(4);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Releases the player, saves the choices once more with isDestroy set, and undoes every
     * registration made in onCreate: the H5Sdk listener, the service binding and the three
     * receivers. recordService must be bound by now, as stopRecord is called on it without a
     * check.
     */
    @Override
    protected void onDestroy() {
        Log.i("tag", "onDestroy");
        super.onDestroy();
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        moc3Bean.isDestroy = true;
        updateMoc3Data();
        // Dropping every message stops the reload loop, the clock ticks and any pending countdown
        // step; the clock thread is stopped and the page's replies no longer reach this screen.
        mHandler.removeCallbacksAndMessages(null);
        if (mTimeThread != null)
            mTimeThread.interrupt();
        H5Sdk.shared().setLive2dListener(null);
        recordService.stopRecord();
        unbindService(connection);
        unregisterReceiver(mWallpaperReceiver);
        unregisterReceiver(mScreenOffReceiver);
        unregisterReceiver(mShowServiceReceiver);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * The native side is started each time the screen becomes visible; its stop and destroy happen
     * in onPause and the teardown paths, not in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        JniBridgeJava.nativeOnStart();
    }

    @Override
    protected void onStop() {
        Log.i("tag", "onStop");
        super.onStop();
    }

    /**
     * True shows the countdown and hides the title, buttons, head list, level, hint and back
     * button; INVISIBLE keeps their layout space so nothing shifts while recording.
     */
    private void setLayoutVisibility(boolean isVisible) {
        mCountDownLayout.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        mTitle.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
        mEdit.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
        mSetting.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
        mLevel.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
        mHead.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
        mDialog.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
        mBtnLayout.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
        mBack.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
    }


    /**
     * Builds the background popup once. It is neither focusable nor dismissed by outside touches,
     * so it closes only through bg_confirm, and its dismiss listener brings back the edit and
     * setting buttons that live_select hid.
     */
    private void initPop() {
        View view = LayoutInflater.from(this).inflate(R.layout.pop_select_bg, null, false);
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(false);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mEdit.setVisibility(View.VISIBLE);
                mSetting.setVisibility(View.VISIBLE);
            }
        });

        mBtnActive = view.findViewById(R.id.bg_active);
        mBtnActiveIv = view.findViewById(R.id.bg_active_iv);
        mBtnStatic = view.findViewById(R.id.bg_static);
        mBtnStaticIv = view.findViewById(R.id.bg_static_iv);
        mRecycler = view.findViewById(R.id.bg_recycler);
        mConfirm = view.findViewById(R.id.bg_confirm);
        mConfirmText = view.findViewById(R.id.bg_confirm_text);
        mBtnActive.setOnClickListener(this);
        mBtnStatic.setOnClickListener(this);
        mConfirm.setOnClickListener(this);

        mBgAdapter = new BgAdapter(this, mBgList);
        mRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mRecycler.setAdapter(mBgAdapter);
        mBgAdapter.setIndex(mBgList.indexOf(mRealSelectBgBean));
        mBgAdapter.setOnBgItemClick(new BgAdapter.OnBgItemClick() {
            @Override
            public void onClick(int position) {
                // Picking an item previews it at once through setBg; an unlock_type other than -1
                // marks it locked and turns the confirm button into an unlock button.
                BgBean bgBean = mBgList.get(position);
                mIsBgLock = bgBean.getUnlock_type() != -1;
                mBgBean = bgBean;
                if (bgBean.getUnlock_type() == -1) {
                    mConfirmText.setImageResource(R.mipmap.confirm_text);
                    Bitmap smallBitmap = BitmapFactory.decodeFile(bgBean.getPath());
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(smallBitmap);
                } else {
                    mConfirmText.setImageResource(R.mipmap.edit_btn_unlock);
                }
                setBg(bgBean.getPath());
            }
        });
    }

    /**
     * While a dialog fragment is added, touches are forwarded to it and the model gets none.
     * Otherwise down, move and up go to the native touch handlers, and a down that
     * ScreenUtil.isConsideredDoubleTap pairs with the previous up toggles a zoom.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mUnLockLive2dDialogFragment.isAdded() ) {
            mUnLockLive2dDialogFragment.setEvent(event);
            return super.onTouchEvent(event);
        }
        if (mEditDialogFragment.isAdded()) {
            mEditDialogFragment.setEvent(event);
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mPreviousUpEvent != null && mCurrentDownEvent != null) {
                    // a double tap toggles the model zoom
                    if (ScreenUtil.isConsideredDoubleTap(mPreviousUpEvent,event)) {
                        // Successive double taps alternate between scale 2 and scale 1; since
                        // isScale starts false, the first double tap zooms in.
                        if (!isScale) {
                            // The pivot is derived from the view's current y position, a third of
                            // it when zooming in and half of it when zooming out; a zero duration
                            // makes the scale change instant.
                            _glSurfaceView.setPivotY(_glSurfaceView.getY() / 3);
                            _glSurfaceView.animate().scaleX(2).scaleY(2).setDuration(0).start();
                        } else {
                            _glSurfaceView.setPivotY(_glSurfaceView.getY() / 2);
                            _glSurfaceView.animate().scaleX(1).scaleY(1).setDuration(0).start();
                        }
                        isScale = !isScale;
                    }
                }
                mCurrentDownEvent = MotionEvent.obtain(event);
                JniBridgeJava.nativeOnTouchesBegan(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                isMove = true;
                JniBridgeJava.nativeOnTouchesMoved(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // Any finger lift hides the hint dialog view.
                mDialog.setVisibility(View.GONE);
                mPreviousUpEvent = MotionEvent.obtain(event);
                isMove = false;
                JniBridgeJava.nativeOnTouchesEnded(x, y);
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Changes the native background and the Moc3Utils path only; the saved preference follows at
     * the next updateMoc3Data.
     */
    private void setBg(String path) {
        JniBridgeJava.setBg(path);
        Moc3Utils.bgPath = path;
    }

    /**
     * setCompoundDrawables needs bounds set first, so the icon gets its minimum size before being
     * placed above the text; the like count is shown as the text.
     */
    private void setLoveStatus() {
        Drawable drawable;
        if (mLive2dBean.isLove()) {
            drawable = getResources().getDrawable(R.mipmap.live_love_check);
        } else {
            drawable = getResources().getDrawable(R.mipmap.live_love);
        }
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        mLove.setCompoundDrawables(null, drawable, null, null);
        mLove.setText(mLive2dBean.getLoveNum() + "");
    }

    /**
     * Returns the third '|'-separated field, for example "a|b|25" gives "25"; fewer than three
     * fields throws ArrayIndexOutOfBoundsException.
     */
    private String getPrice(String priceString) {
        return priceString.split("\\|")[2];
    }

    /**
     * On screen-off the screen leaves: both lists are attached to the received intent, which
     * becomes the result, every pending message is dropped, and the activity finishes. isScreenOff
     * makes an onResume that still arrives skip its reload.
     */
    private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case Intent.ACTION_SCREEN_OFF:
                        Log.i("tag","ACTION_SCREEN_OFF");
                        isScreenOff = true;
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("bg", mBgList);
                        bundle.putSerializable("live2d", mLive2dList);
                        intent.putExtras(bundle);
                        Live2dActivity.this.setResult(RESULT_OK, intent);
                        mHandler.removeCallbacksAndMessages(null);
                        finish();
                        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                        break;
                }
            }
        }

    };

    /**
     * Reacts to system wallpaper changes that this screen did not cause itself.
     */
    public class WallpaperReceiver extends BroadcastReceiver {

        /**
         * The first broadcast after isClear is swallowed. Otherwise the result gains
         * setWallpaper=true alongside both lists, and after 1 s the confirm dialog is shown once;
         * showAllowingStateLoss lets it show even after the activity state has been saved.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("tag", "WallpaperReceiver");
            if (isClear) {
                isClear = false;
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("bg", mBgList);
            bundle.putSerializable("live2d", mLive2dList);
            bundle.putBoolean("setWallpaper", true);
            intent.putExtras(bundle);
            Live2dActivity.this.setResult(RESULT_OK, intent);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mConfirmDialogFragment.isAdded()) {
                        Log.i("TAG", "showConfirm");
                        mConfirmDialogFragment.setCancelable(true);
                        mConfirmDialogFragment.showAllowingStateLoss(getSupportFragmentManager(), "confirm");
                    }

                }
            }, 1000);
        }
    }

    /**
     * Handles the showService broadcast; the name does not match the action it checks.
     */
    public class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {

        /**
         * isSetting is set before the action is checked. When ServiceIsVisible is true, which is
         * also the default when the extra is missing, each dialog fragment currently added has its
         * onDismiss called.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            isSetting = true;
            if (intent.getAction().equals("showService")) {
                boolean isVisible = intent.getBooleanExtra("ServiceIsVisible",true);
                Log.i("tag","serviceIsVisible:"+isVisible);
                if (isVisible) {
                    if (mEditDialogFragment.isAdded()) {
                        mEditDialogFragment.onDismiss();
                    }

                    if (mUnLockLive2dDialogFragment.isAdded())
                        mUnLockLive2dDialogFragment.onDismiss();
                }
            }
        }
    }

    /**
     * Posts message 0 once a second. An interrupt during sleep throws InterruptedException and
     * ends the loop; an interrupt that lands during sendEmptyMessage leaves the flag set, so the
     * next sleep throws at once.
     */
    class TimeThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (true) {
                try {
                    mHandler.sendEmptyMessage(0);
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

            }
        }
    }

    /**
     * Set by the screen-off receiver and cleared by the next onResume in place of scheduling a
     * reload.
     */
    private boolean isScreenOff;
    private View mEdit;

    /**
     * Receives page replies. f_type names map to cases 0 to 3, and any other name stays -1 and is
     * ignored. params[0] carries JSON with quotes written as %22, for example
     * {%22up%22:true,%22num%22:5} becomes {"up":true,"num":5} before parsing.
     */
    public class MyLive2DListener implements Live2dListener {

        @Override
        public void onHandler(String f_type, String[] params) {
            int f_type_int = -1;
            switch (f_type) {
                case "Live2dUpView":
                    f_type_int = 0;
                    break;
                case "Live2dUp":
                    f_type_int = 1;
                    break;
                case "Live2dUnlockAction":
                    f_type_int = 2;
                    break;
                case "Live2dUnlockBackground":
                    f_type_int = 3;
                    break;
            }
            switch (f_type_int) {
                // Like status for the current model: stores liked and count, then redraws the like
                // button.
                case 0:
                    try {
                        String decode = params[0].replaceAll("%22", "\"");
                        JSONObject jsonObject = new JSONObject(decode);
                        boolean up = jsonObject.getBoolean("up");
                        int num = jsonObject.getInt("num");
                        mLive2dBean.setLove(up);
                        mLive2dBean.setLoveNum(num);
                        setLoveStatus();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Like result: stores liked, asks the page again for the status so the count is
                // refreshed through case 0, and redraws the button.
                case 1:
                    try {
                        String decode = params[0].replaceAll("%22", "\"");
                        JSONObject jsonObject = new JSONObject(decode);
                        boolean up = jsonObject.getBoolean("up");
                        mLive2dBean.setLove(up);
                        H5Sdk.shared().evalJs(String.format("window.game && game.scripts[\"al_scr_SendMsgHuDongPicUp\"] && game.scripts[\"al_scr_SendMsgHuDongPicUp\"].call(game, null, null, \"%s\");", mLive2dBean.getSuit_id()));
                        setLoveStatus();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Action unlock: each id in live2dAction, sent as strings and parsed to int, marks
                // matching motions with unlock_way -1, then the model recomputes its unlocked
                // actions and the edit dialog refreshes. Without that array the reply is read for
                // a code, and codes 13 and 370 each show their own toast.
                case 2:
                    try {
                        String decode = params[0].replaceAll("%22", "\"");
                        JSONObject jsonObject = new JSONObject(decode);
                        JSONArray action = jsonObject.getJSONArray("live2dAction");
                        for (int i = 0; i < action.length(); i++) {
                            int actionId = Integer.parseInt(action.getString(i));
                            for (MotionBean motionBean : mLive2dBean.getMotionList()) {
                                if (motionBean.getId() == actionId) {
                                    motionBean.setUnlock_way(-1);
                                }
                            }
                        }
                        mLive2dBean.setActionUnlock();
                        Toast.makeText(Live2dActivity.this, "解锁成功！", Toast.LENGTH_SHORT).show();
                        mEditDialogFragment.notifyAdapter();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            String decode = params[0].replaceAll("%22", "\"");
                            JSONObject jsonObject = new JSONObject(decode);
                            int code = jsonObject.getInt("code");
                            if (code == 13) {
                                Toast.makeText(Live2dActivity.this, "钻石不足", Toast.LENGTH_SHORT).show();
                            } else if (code == 370) {
                                Toast.makeText(Live2dActivity.this, "该动作已解锁", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    break;
                // Background unlock: matching backgrounds get unlock_type -1 and the previewed one
                // becomes the confirmed choice. Without the live2dBackground array the reply is
                // read for a code: 13 re-locks and rolls the preview, adapter index and background
                // back to the confirmed one, and 370 only clears the lock flag.
                case 3:
                    try {
                        String decode = params[0].replaceAll("%22", "\"");
                        JSONObject jsonObject = new JSONObject(decode);
                        JSONArray bg = jsonObject.getJSONArray("live2dBackground");
                        for (int i = 0; i < bg.length(); i++) {
                            int bgId = Integer.parseInt(bg.getString(i));
                            for (BgBean bgBean : mBgList) {
                                if (bgBean.getId() == bgId) {
                                    bgBean.setUnlock_type(-1);
                                }
                            }
                        }
                        mIsBgLock = false;
                        Toast.makeText(Live2dActivity.this, "解锁成功！", Toast.LENGTH_SHORT).show();
                        mRealSelectBgBean.setSelected(false);
                        mBgBean.setSelected(true);
                        mRealSelectBgBean = mBgBean;
                        mBgAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            String decode = params[0].replaceAll("%22", "\"");
                            JSONObject jsonObject = new JSONObject(decode);
                            int code = jsonObject.getInt("code");
                            if (code == 13) {
                                mIsBgLock = true;
                                Toast.makeText(Live2dActivity.this, "钻石不足", Toast.LENGTH_SHORT).show();
                                mBgBean.setSelected(false);
                                mRealSelectBgBean.setSelected(true);
                                mBgBean = mRealSelectBgBean;
                                mBgList.get(mBgAdapter.getIndex()).setSelected(false);
                                mBgAdapter.setIndex(mBgList.indexOf(mRealSelectBgBean));
                                mBgAdapter.notifyDataSetChanged();
                                setBg(mRealSelectBgBean.getPath());
                            } else if (code == 370) {
                                mIsBgLock = false;
                                Toast.makeText(Live2dActivity.this, "该背景已解锁", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }
}
