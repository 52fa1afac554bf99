/*
 * Hosts an HTML5 game in the shared H5Sdk web view and links it to native Android code. onCreate
 * sets full screen and checks the network, then runs initSdk and checkRes either directly or
 * through the permission step. checkRes sets up the H5Sdk cache, registers a listener that
 * dispatches page calls by method name, and adds ignore and link rules under the game URL. Page
 * calls go to native hooks or to the GameListener in mListener, and native results go back by
 * evaluating JavaScript against window. Live2d data arrives in four pieces in any order, and
 * setLive2dActionList runs once all four are present.
 */
package com.veldetix.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ifmvo.togetherad.core.helper.AdHelperReward;
import com.ifmvo.togetherad.core.listener.RewardListener;
import com.veldetix.game.qwls.R;
import com.veldetix.lib.activity.Live2dActivity;
import com.veldetix.lib.activity.NormalLive2dActivity;
import com.veldetix.lib.bean.BgBean;
import com.veldetix.lib.bean.Live2dBean;
import com.veldetix.lib.bean.MotionBean;
import com.veldetix.lib.dialog.ConfirmDialogFragment;
import com.veldetix.lib.h5sdk.H5Sdk;
import com.veldetix.lib.h5sdk.H5SdkListener;
import com.veldetix.lib.notch.NotchTools;
import com.tencent.smtt.sdk.QbSdk;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GameActivity extends NotchBaseActivity  {
    /**
     * Static flags shared by every instance and by subclass code; uSwitch, goodlist, shared and
     * sList are written into page globals when the page sends "dyjs".
     */
    protected static boolean uSwitch = true;
    protected static boolean goodlist = false;
    protected static boolean shared = true;
    protected static boolean picshared = false;
    /**
     * appzip, newgmx and gamecode gate checkReady, which starts login only when all three are
     * true.
     */
    protected static boolean appzip = false;
    protected static boolean newgmx = false;
    protected static boolean gamecode = false;
    protected static boolean sJoinQQGroup = true;
    protected static String sList = "";
    /**
     * On API 23 and above this flag decides whether onCreate goes through
     * checkAndRequestPermission instead of starting the SDK directly.
     */
    protected static boolean needPermission = true;

    public static String LOG_TAG = "qwlsLog";

    /**
     * The most recently created instance, set in onCreate; the static getShareUrl reads its
     * listener through this field.
     */
    static protected GameActivity activity;


    /**
     * This is the unlock state for Live2d; together with mLive2dList, mMotionList and mBgList it
     * forms the four pieces that setLive2dActionList needs before it can run.
     */
    private JSONObject mActionjsonObject;

    /**
     * Key into the page's window._ad table used by every reward-ad callback; it is set by
     * "showRewardAd" only when an ad has to be loaded first.
     */
    private String mAdIndex;

    private ArrayList<BgBean> mBgList;
    private ArrayList<Live2dBean> mLive2dList;
    private ArrayList<MotionBean> mMotionList;
    /**
     * Raw arguments of the last "setActionBaseSuitList" call, kept so the unlock list can be
     * replayed once the models arrive.
     */
    private String[] mBaseSuitList;

    /**
     * Content URI read back when request 102 returns OK, so whatever starts that request must set
     * it first.
     */
    protected Uri uri;
    ProgressDialog mDialog;

    /**
     * Loading overlay; it is detached from its parent and nulled on "pageFinished" or in
     * hideGifLoad.
     */
    View mLoadView;
    AlertDialog mAuthDialog;
    /**
     * getShareUrl checks gameVersion for a "_r" plus channel key to pick review mode.
     */
    protected static JSONObject gameMd5;
    protected static JSONObject gameVersion;
    /**
     * If the manifest says the app is not an appzip build, the appzip flag is forced true;
     * otherwise its current value is kept. For example, with newgmx and gamecode true and a
     * non-appzip build, login starts; with an appzip build it waits until appzip is set true
     * elsewhere and checkReady is called again.
     */
    protected void checkReady(){
        appzip = isAppzip() ? GameActivity.appzip : true;
        if(newgmx && gamecode && appzip){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onAutoLoginAndLogin();
                }
            });
        }
    }
    /**
     * Every layout set through this activity is followed by showGifLoad, which is empty here and
     * acts as a subclass hook for a loading overlay.
     */
    @Override
    public void setContentView(int layoutResId){
        super.setContentView(layoutResId);
        showGifLoad();
    }

    protected GameListener mListener = null;

    /**
     * Passes an empty settings map before initialising the X5 environment; both init callbacks
     * only log.
     */
    public void initX5Environment(){
        QbSdk.initTbsSettings(new HashMap<>());
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                Log.i(LOG_TAG, "onCoreInitFinished: " );
            }

            @Override
            public void onViewInitFinished(boolean b) {
                Log.i(LOG_TAG, "onViewInitFinished: " + b);
            }
        });
    }

    //X5 webview 提前加载
    public void preinitX5WebCore()
    {
        // Preinitialises only when the core is not yet initialised, with no completion callback.
        if (!QbSdk.isTbsCoreInited()) {

            Log.e("haha", "预加载中...preinitX5WebCore");
            QbSdk.preInit(getApplicationContext(),null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requesting the no-title feature has to happen before any content view is set, which is
        // why it comes right after super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Assigned before the network check, so the static reference exists even when startup
        // stops early.
        activity = this;

        // Without a network, startup stops here: no SDK init, no resource check and no reward-ad
        // helper, so mAdHelperReward stays null on this path; the dialog's only button exits the
        // process.
        if (!checkNetWorkState()) {
            return;
        }
        //判断android版本是否是6.0以上 如果是 则需要请求权限
        //否则  直接释放静态资源

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M && GameActivity.needPermission) {
            checkAndRequestPermission();
        } else {
            initSdk();
            checkRes();
        }
        // The reward helper shows the ad as soon as it has loaded, so a "showRewardAd" call that
        // triggers load() ends in playback without a second page call.
        mAdHelperReward = new AdHelperReward(this, "ad_reward", null, new RewardListener() {
            @Override
            public void onAdLoaded(String adPlatform) {//广告加载成功回调
                mAdHelperReward.show();
            }

            @Override
            public void onAdShow(String adPlatform) {//广告展示回调
                // Each callback calls window._ad[mAdIndex].play (or finish, close, err) only if
                // the page defined it; JSONObject.quote turns the index into an escaped JS string,
                // so index 3 becomes window["_ad"]["3"]["play"].
                H5Sdk.shared().evalJs("window[\"_ad\"][" + JSONObject.quote(mAdIndex) + "][\"play\"] && window[\"_ad\"][" + JSONObject.quote(mAdIndex) + "][\"play\"]()");
            }

            @Override
            public void onAdExpose(String adPlatform) {//广告曝光回调
            }

            @Override
            public void onAdClicked(String adPlatform) {//广告点击回调
            }

            @Override
            public void onAdRewardVerify(String adPlatform) {//激励视频播放完毕后，会回调此方法来验证奖励
                H5Sdk.shared().evalJs("window[\"_ad\"][" + JSONObject.quote(mAdIndex) + "][\"finish\"] && window[\"_ad\"][" + JSONObject.quote(mAdIndex) + "][\"finish\"]()");
            }

            @Override
            public void onAdClose(String adPlatform) {//广告关闭回调
                H5Sdk.shared().evalJs("window[\"_ad\"][" + JSONObject.quote(mAdIndex) + "][\"close\"] && window[\"_ad\"][" + JSONObject.quote(mAdIndex) + "][\"close\"]()");
            }

            @Override
            public void onAdVideoCached(String adPlatform) {//广告视频素材缓存成功回调
            }

            @Override
            public void onAdVideoComplete(String adPlatform) {//广告视频素材播放完成回调
            }

            @Override
            public void onAdStartRequest(String adPlatform) {
                Log.e("TogetherAd", adPlatform);
            }

            @Override
            public void onAdFailedAll(String adPlatform) {
                Log.e("TogetherAd", adPlatform);
                H5Sdk.shared().evalJs("window[\"_ad\"][" + JSONObject.quote(mAdIndex) + "][\"err\"] && window[\"_ad\"][" + JSONObject.quote(mAdIndex) + "][\"err\"]()");
            }

            @Override
            public void onAdFailed(String adPlatform, String errorMsg) {
                Log.e("TogetherAd", adPlatform + "..." + errorMsg);
            }
        });
    }


    public void onWindowFocusChanged(boolean hasFocus) {
        // Reapplies the full-screen layout each time the window regains focus.
        if (hasFocus) {
            NotchTools.getFullScreenTools().fullScreenDontUseStatusForOnWindowFocusChanged(this);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    //释放静态资源
    protected void checkRes() {
        H5Sdk.shared().setCacheEnabled(true);
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache directory is used instead.
        if (getExternalCacheDir() != null) {
            H5Sdk.shared().setCachePath(getExternalCacheDir().getPath());
        } else {
            H5Sdk.shared().setCachePath(getCacheDir().getPath());
        }

        GameUpdate.getInstance().init(this).checkGame();

        H5Sdk.shared().init(this);
        H5Sdk.shared().setBackgroundColor(Color.WHITE);
        H5Sdk.shared().addListener(new H5SdkListener() {
            @Override
            public void onHandler(final String method, final String[] args) {
                // Runs for every page-to-native call; method selects the branch and args holds the
                // page's parameters, which most branches index without a length check, so the page
                // must send them all.
                Log.i("js", method + "..." + Arrays.toString(args));
                if(method.equals("share")){
                    // Share needs at least three arguments and passes them to the listener in the
                    // order 0, 2, 1 after URL-decoding; a decoding failure is only printed.
                    if (args.length >= 3) {
                        try {
                            mListener.Share(GameActivity.this, URLDecoder.decode(args[0], "UTF-8"), URLDecoder.decode(args[2], "UTF-8"), URLDecoder.decode(args[1], "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }else if(method.equals("picshare")){
                    mListener.picShare(GameActivity.this, args[0]);
                }else if(method.equals("switch")){
                    // The web view is dismissed before the subclass switches user, so the next
                    // login shows a fresh page.
                    H5Sdk.shared().dismiss();
                    onSwitchUser();
                }else if(method.equals("pay")){
                    mListener.Pay(GameActivity.this, args[0], args[1]);
                }else if(method.equals("pic")){
                    // "0" opens the album, and any other value opens the camera; the picture comes
                    // back through onActivityResult and onPictureResult.
                    if(args[0].equals("0"))
                        GameListener.openAlbum(GameActivity.this);
                    else
                        GameListener.openCamera(GameActivity.this);
                }else if(method.equals("pageFinished")) {
                    // The overlay is removed only when it is still attached, then onPageFinish
                    // runs and the reference is dropped so hideGifLoad does nothing later.
                    if(mLoadView != null && mLoadView.getParent() != null){
                        ((ViewGroup)mLoadView.getParent()).removeView(mLoadView);
                    }
                    onPageFinish();
                    mLoadView = null;
                }else if(method.equals("dyjs")) {
                    // Booleans become bare JS literals through %s, and sList is wrapped in double
                    // quotes; for example, uSwitch true and goodlist false give
                    // "window.__uswitch=true;window.__goodlist=false;...".
                    String cmd = String.format("window.__uswitch=%s;window.__goodlist=%s;window.__shared=%s;window.getServerList=function(){return \"%s\"}", uSwitch, goodlist, shared, sList);
                    H5Sdk.shared().evalJs(cmd);
                    if(sJoinQQGroup) {
                        H5Sdk.shared().evalJs("window.adapt.isCanJoinQQGroup = true;window.adapt.JoinQQGroup = function(idkey){ location.href = 'gmcall://JoinQQGroup?' + (idkey||''); };");
                    }
                    if(picshared) {
                        H5Sdk.shared().evalJs("window.isSharePic = function(){return true;}");
                    }
                    // 隐藏异形屏
                    H5Sdk.shared().evalJs("window.noNotch = true;");

                    String cmd2 = String.format("window.adapt.app_channel = \"%s\";", mListener.channel());
                    H5Sdk.shared().evalJs(cmd2);
                    // Device info is pushed 5000 ms after "dyjs" on the current thread's looper;
                    // getDeviceInfo is inserted raw after "=", so an override must return a valid
                    // JS expression such as JSON text.
                    Handler.Callback callBack = new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message msg) {
                            String json = getDeviceInfo();
                            Log.i("getDeviceInfo",json);
                            H5Sdk.shared().evalJs("window.adapt.deviceInfo = " + json + ";");
                            return false;
                        }
                    };
                    Handler handler = new Handler(callBack);
                    handler.sendEmptyMessageDelayed(0, 5000);



                    String cmd3 = String.format("window.adapt.app_channel = \"%s\";", mListener.channel());
                    H5Sdk.shared().evalJs(cmd3);

                    // 获取上次选的服务器，然后给H5那边赋值
                    SharedPreferences preference = GameActivity.this.getPreferences(MODE_PRIVATE);
                    String SName = preference.getString("AVGServName", "");
                    Log.i("tao", "AVGServName: " + SName);
                    if(!TextUtils.isEmpty(SName)){
                        String format = String.format("window.localStorage.setItem(\"AVGServName\", '%s' );", SName);
                        Log.i("tao", "AVGServName " + "cmd= "+ format );
                        H5Sdk.shared().evalJs(format);
                    }
                }else if(method.equals("user")){
                    onUserInfo(args[0], args[1]);
                }else if(method.equals("JoinQQGroup")){
                    mListener.JoinQQGroup(GameActivity.this, args[0]);
                }else if(method.equals("clean")){
                    // Removing both version keys and deleting the whole cache directory together
                    // means no cached file or version record survives; the toast asks the user to
                    // reopen the game.
                    getSharedPreferences("setting", MODE_PRIVATE).edit().remove("gmx.version").remove("gmc.version").apply();
                    String path = H5Sdk.shared().getCachePath();
                    H5Sdk.RecursionDeleteFile(new File(path));
                    showToastTips("清除缓存成功，请重新打开游戏！");
                }else if(method.equals("goodlist")){
                    onGoodList(args[0]);
                }else if(method.equals("goodrmb")){
                    onGoodRmb(args[0]);
                }
                else if(method.equals("webview")){
                    Intent intent = new Intent();
                    // 指定intent的action为"android.intent.action.VIEW"
                    intent.setAction("android.intent.action.VIEW");
                    // 创建Uri对象
                    Uri data = Uri.parse(TextUtils.join("&", args));
                    // 设置intent的data属性。
                    intent.setData(data);
                    // 启动intent对应的Activity
                    GameActivity.this.startActivity(intent);
                }else if (method.equals("showAd")) {
                    String adType = args[0];
                    String adId = args[1];

                    // Ad types other than insert, banner and rewarded are ignored.
                    switch (adType) {
                        case "insert": {
                            mListener.showInsertAd(GameActivity.this, adId);
                            break;
                        }

                        case "banner": {
                            mListener.showBannerAd(GameActivity.this, adId);
                            break;
                        }
                        case "rewarded": {
                            mListener.showRewardedAd(GameActivity.this, adId);
                            break;
                        }
                    }
                } else if (method.equals("pageStart")){
                    mListener.pageStart(args[0], args[1]);
                } else if (method.equals("pageEnd")){
                    mListener.pageEnd(args[0]);
                }  else if (method.equals("webviewend"))
                {
                    onLoadFinish();
                }else if (method.equals("webviewlog"))
                {
                    Log.i("HTML_LOGCAT",args[0]);

                } else if (method.equals("clickStartGame")){
                    //开始游戏按钮回调
                    onClickStartGame();
                }else if (method.equals("live2d")){
                    //跳转live2d列表
                    if (mLive2dList == null || mLive2dList.size() == 0 || mBgList == null || mBgList.size() == 0) {
                        Toast.makeText(GameActivity.this,"动态壁纸功能正在维护",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent intent = new Intent(GameActivity.this, Live2dActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bg",mBgList);
                    bundle.putSerializable("live2d",mLive2dList);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 104);
                } else if (method.equals("live2dDialog")) {
                    if (mLive2dList == null || mLive2dList.size() == 0) {
                        Toast.makeText(GameActivity.this,"动态壁纸功能正在维护",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A non-numeric suit id throws here; only the first model with a matching suit
                    // id is opened, and no match does nothing.
                    int suitId = Integer.parseInt(args[0]);
                    for (Live2dBean live2dBean : mLive2dList) {
                        if(live2dBean.getSuit_id() == suitId){
                            Intent intent = new Intent(GameActivity.this, NormalLive2dActivity.class);
                            intent.putExtra("path", live2dBean.getModelJsonPath());
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                            break;
                        }
                    }
                } else if (method.equals("setActionBgData")){
                    Type bgType =new TypeToken<ArrayList<BgBean>>(){}.getType();
                    // The payload arrives with its quotes percent-encoded as %22, so they are
                    // restored before Gson parses it; the first background starts selected, and
                    // the images are cached in the background.
                    String bgData = args[0].replaceAll("%22","\"");
                    Gson gson = new Gson();
                    mBgList = gson.fromJson(bgData, bgType);
                    mBgList.get(0).setSelected(true);
                    cacheLive2dBgRes(mBgList);

                    if (mLive2dList != null && mMotionList != null && mBgList != null && mActionjsonObject != null)
                        setLive2dActionList();

                } else if (method.equals("setActionBaseData")){
                    Type live2dType =new TypeToken<ArrayList<Live2dBean>>(){}.getType();
                    String live2dData = args[0].replaceAll("%22","\"");
                    Gson gson = new Gson();
                    mLive2dList = gson.fromJson(live2dData, live2dType);
                    // Caching needs the motion list, because each model's motions are looked up in
                    // it by id.
                    if (mMotionList != null)
                        cacheLive2dRes();
                    // The states the page sent before these models are applied to them now.
                    if (mBaseSuitList != null)
                        onHandler("setActionBaseSuitList", mBaseSuitList);
                    if (mMotionList != null && mBgList != null && mActionjsonObject != null)
                        setLive2dActionList();
                } else if (method.equals("setActionListData")){
                    Type motionType =new TypeToken<ArrayList<MotionBean>>(){}.getType();
                    String motionData = args[0].replaceAll("%22","\"");
                    Gson gson = new Gson();
                    mMotionList = gson.fromJson(motionData, motionType);
                    // The same pairing in the other order: whichever of models or motions arrives
                    // second triggers the caching.
                    if (mLive2dList != null)
                        cacheLive2dRes();

                    if (mLive2dList != null && mBgList != null && mActionjsonObject != null)
                        setLive2dActionList();
                } else if (method.equals("setActionBaseSuitList")){
                    // The raw args are stored before the model check so the list can be replayed
                    // later; a suit id array such as [2,5] unlocks the models with suit ids 2 and
                    // 5.
                    mBaseSuitList = args;
                    if (mLive2dList == null)
                        return;
                    try {
                        String baseSuitList = args[0].replaceAll("%22","\"");
                        JSONArray jsonArray = new JSONArray(baseSuitList);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            for (Live2dBean live2dBean : mLive2dList) {
                                if (live2dBean.getSuit_id() == jsonArray.getInt(i)) {
                                    live2dBean.setUnLock(true);
                                    break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (method.equals("Live2dActionList")){
                    try {
                        String actionList = args[0].replaceAll("%22","\"");
                        // The unlock object is expected to hold "result", "num", "actionlist" and
                        // "live2dBackground"; malformed JSON is only printed and leaves the
                        // previous object in place.
                        mActionjsonObject = new JSONObject(actionList);

                        if (mLive2dList != null && mMotionList != null && mBgList != null && mActionjsonObject != null)
                            setLive2dActionList();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (method.equals("showRewardAd")){
                    // show() returning false means nothing is loaded, so the index is recorded and
                    // a load starts; when show() succeeds, the callbacks use the index stored by
                    // the last load.
                    if (!mAdHelperReward.show()) {
                        mAdIndex = args[0];
                        mAdHelperReward.load();
                    }
                } else if (method.equals("getHuDongPicType")) {
                    // Answers the page by calling its setHuDongPicType script with the value 1.
                    H5Sdk.shared().evalJs(String.format("window.game && game.scripts[\"al_scr_setHuDongPicType\"] && game.scripts[\"al_scr_setHuDongPicType\"].call(game, null, null, \"%s\");", 1));
                }
            }
        });
        // Each ignore entry is game_url plus a suffix, so a game_url of "G/" gives
        // "G/qwls_new_server"; the game URL itself is then registered with addLink.
        String game_url = GameUpdate.getInstance().getMetaData(R.string.game_url);

        String[] ignores =new String[]{
                "qwls_new_server",
                "qwls_new_activity",
        };

        for (String ignore : ignores) {
            H5Sdk.shared().addIgnore(String.format("%s%s",game_url,ignore));
        }
        H5Sdk.shared().addLink(game_url,"");

        Log.i(LOG_TAG, "isAppZip:" + isAppzip());
    }

    /**
     * Applies the unlock object to the parsed lists. The first model gets the love flag and count
     * from "result" and "num". In every model, motions whose id is listed in "actionlist" get
     * unlock_way -1, and setActionUnlock recomputes the model's state. Backgrounds listed in
     * "live2dBackground" get unlock_type -1. A missing key throws, and changes made before it stay
     * applied.
     */
    private void setLive2dActionList() {
        try {
            mLive2dList.get(0).setLove(mActionjsonObject.getBoolean("result"));
            mLive2dList.get(0).setLoveNum(mActionjsonObject.getInt("num"));
            JSONArray actionlist = mActionjsonObject.getJSONArray("actionlist");
            for (Live2dBean live2dBean : mLive2dList) {

                ArrayList<MotionBean> motionList = live2dBean.getMotionList();
                for (int i = 0; i < actionlist.length(); i++) {
                    for (MotionBean motionBean:motionList) {
                        if(motionBean.getId() == actionlist.getInt(i)){
                            motionBean.setUnlock_way(-1);
                            break;
                        }
                    }
                }
                live2dBean.setActionUnlock();
            }

            JSONArray live2dBackgrounds = mActionjsonObject.getJSONArray("live2dBackground");
            for (int i = 0; i < live2dBackgrounds.length(); i++) {
                for (BgBean bean : mBgList) {
                    if (bean.getId() == live2dBackgrounds.getInt(i)){
                        bean.setUnlock_type(-1);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each model is initialised, given its motion list built from its action ids, and has its
     * resources saved under "live2d" relative to the game URL.
     */
    private void cacheLive2dRes() {
        String game_url = getResources().getString(R.string.game_url);
        for (Live2dBean live2dBean : mLive2dList) {
            live2dBean.init();
            ArrayList<MotionBean> motionList = new ArrayList<>();

            // 动作id从1开始
            for (int actionId : live2dBean.getActionIds()) {
                // Action ids [1,4] pick mMotionList entries 0 and 3.
                motionList.add(mMotionList.get(actionId-1));
            }
            live2dBean.setMotionList(motionList);
            live2dBean.setActionUnlock();

            H5Sdk.shared().saveLive2DRes(game_url, live2dBean, "live2d");
        }
    }

    private void cacheLive2dBgRes(ArrayList<BgBean> list) {
        String game_url = getResources().getString(R.string.game_url);
        for (int i = 0; i < list.size(); i++) {

            BgBean bgBean = list.get(i);
            // A background with static image "b1" is fetched from game_url +
            // "avgq/Live2d/bg/b1.png" and cached as "live2dBg/b1.png".
            String url = String.format("%savgq/Live2d/bg/%s", game_url, bgBean.getStatic_Image()+".png");
            H5Sdk.shared().cacheResource(url, "live2dBg/"+bgBean.getStatic_Image()+".png", new H5Sdk.ICacheResult() {
                @Override
                public void onSuccess(String s) {
                    // The local path is set only when caching succeeds; after a failure the bean
                    // keeps whatever path it had.
                    bgBean.setPath(H5Sdk.shared().getCachePath()+"/live2dBg/"+bgBean.getStatic_Image()+".png");
                }

                @Override
                public void onFailed(String s) {

                }
            });
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap = null;
        switch (requestCode) {
            case 103:
                if (resultCode == RESULT_OK) {
                    // Picking from the gallery needs different URI handling on KitKat and later,
                    // so the listener has a separate decoder for each.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        bitmap = GameListener.handleImageOnKitKat(this, data);
                    } else {
                        bitmap = GameListener.handleImageBeforeKitKat(this, data);
                    }

                    if (bitmap == null) {
                        onPictureResult(false, "");
                    } else {
                        String base64 = GameListener.BitmapToBase64(bitmap);
                        Log.i("Base64", base64);
                        onPictureResult(true, base64);
                    }
                } else
                    onPictureResult(false, "");
                break;
            case 102:
                // The full image is read back from the uri field set before the request started,
                // not from the result intent.
                if (resultCode == RESULT_OK) {
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(uri);
                        Bitmap bitmapImage = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        String base64 = GameListener.BitmapToBase64(bitmapImage);
                        Log.i("Base64", base64);
                        onPictureResult(true, base64);
                    } catch (IOException e) {
                        e.printStackTrace();
                        onPictureResult(false, "");
                    }
                } else
                    onPictureResult(false, "");
                break;
            case 100:
                // This request ignores the result code and depends only on data being present; an
                // IOException falls through to the failure result.
                if (data != null) {
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(data.getData());
                        String base64 = GameListener.BitmapToBase64(BitmapFactory.decodeStream(inputStream));
                        inputStream.close();

                        onPictureResult(true, base64);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                onPictureResult(false, "");
                break;
            case 101:
                // Only a small bitmap under the "data" extra is read here; a cancelled result or
                // missing extras reports failure.
                if (resultCode != RESULT_CANCELED) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap photo = (Bitmap) extras.get("data");
                        String base64 = GameListener.BitmapToBase64(photo);

                        onPictureResult(true, base64);
                        return;
                    }
                }
                onPictureResult(false, "");
                break;
            case 104:
                if (data !=null){
                    // The lists returned by Live2dActivity replace the activity's own, so unlocks
                    // and selections made there are kept.
                    mBgList = (ArrayList<BgBean>) data.getSerializableExtra("bg");
                    mLive2dList = (ArrayList<Live2dBean>) data.getSerializableExtra("live2d");

                    boolean setWallpaper = data.getBooleanExtra("setWallpaper", false);
                    if (setWallpaper) {
                        // The confirm dialog appears 1000 ms after returning, and
                        // showAllowingStateLoss keeps it from failing if state has already been
                        // saved.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
                                confirmDialogFragment.setCancelable(true);
                                confirmDialogFragment.showAllowingStateLoss(getSupportFragmentManager(), "confirm");
                            }
                        }, 1000);

                    }
                }
                break;
            default:
                break;
        }
        // super runs last for every request code, including the early return paths that skip it.
        super.onActivityResult(requestCode, resultCode, data);
    }
    private AdHelperReward mAdHelperReward;
    @Override
    public void onBackPressed() {
        // A subclass returns true from onExitGame to handle back itself; otherwise a confirm
        // dialog runs exitSdk and then finish.
        if(!onExitGame()) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.exit_game);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    exitSdk();
                    finish();
                }
            });
            builder.setNegativeButton(R.string.no, null).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The shared web view outlives the activity unless it is dismissed here.
        H5Sdk.shared().dismiss();
    }


    /**
     * Empty hooks for the page calls "goodlist", "goodrmb" and "clickStartGame"; subclasses
     * override them as needed.
     */
    public void onGoodList(String str) {}
    public void onGoodRmb(String str) {}
    protected void onClickStartGame(){}

    /**
     * Called on the UI thread from checkReady once the game and zip flags are all set.
     */
    public abstract void onAutoLoginAndLogin();

    public boolean onExitGame() {
        return false;
    }

    /**
     * Called after the web view has been dismissed for a "switch" page call.
     */
    public abstract void onSwitchUser();

    public void onUserInfo(String str1, String str2) {

    }

    protected void onPageFinish(){

    }

    protected void onLoadFinish()
    {

    }

    /**
     * Shows a short toast on this activity.
     */
    public void showToastTips(String tips){


        Toast.makeText(GameActivity.this, tips, Toast.LENGTH_SHORT).show();
    }

    public void onAuthSuccess(final String nickName, final String openid, final ViewGroup view){
        // This runs only when the web view is not yet showing, so repeated auth results are
        // ignored. The URL is game_url + game_name + "/app.html" with the nickname and openid
        // URI-encoded and d set to the current time in milliseconds, so each load gets a distinct
        // URL. The view is offset from the top by the notch height.
        if(!H5Sdk.shared().isShow())
        {
            final int notchHeight = NotchTools.getFullScreenTools().getNotchHeight(getWindow());
            hideGifLoad();
            closeAuthTimeOut();

            final String game_url = GameUpdate.getInstance().getMetaData(R.string.game_url);
            final String game_name = GameUpdate.getInstance().getMetaData(R.string.game_name);

            Log.i("tag", "openid" + openid);
            // The web view opens 2000 ms later, while showGifLoad and closeWaiting run at once.
            Handler handlers = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    H5Sdk.shared().show(view, String.format("%s%s/app.html?nickname=%s&openid=%s&d=%d", game_url, game_name, Uri.encode(nickName), Uri.encode(openid), new Date().getTime()), 0, notchHeight, WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT);
                    return true;
                }
            });
            handlers.sendEmptyMessageDelayed(0, 2000);
            showGifLoad();
            closeWaiting();
        }
    }

    public void onAuthSuccess(final String nickName, final String openid, final ViewGroup view, int timeOut){
        // Same as the two-second variant, but the web view is shown immediately.
        if(!H5Sdk.shared().isShow())
        {
            final int notchHeight = NotchTools.getFullScreenTools().getNotchHeight(getWindow());
            hideGifLoad();
            closeAuthTimeOut();

            final String game_url = GameUpdate.getInstance().getMetaData(R.string.game_url);
            final String game_name = GameUpdate.getInstance().getMetaData(R.string.game_name);

             Log.i(LOG_TAG, "openid" + openid);

            H5Sdk.shared().show(view, String.format("%s%s/app.html?nickname=%s&openid=%s&d=%d", game_url, game_name, Uri.encode(nickName), Uri.encode(openid), new Date().getTime()), 0, notchHeight, WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT);

            showGifLoad();
            closeWaiting();
        }
    }

    /**
     * The Base64 string is placed in a JS double-quoted literal; on failure the page gets false
     * and an empty string.
     */
    public void onPictureResult(boolean success, String result){
        if(success)
            H5Sdk.shared().evalJs(String.format("window.getLocalPictureCallback(true,\"%s\")", result));
        else
            H5Sdk.shared().evalJs(String.format("window.getLocalPictureCallback(false,\"%s\")", ""));
    }

    public void onShareResult(boolean success){
        if(success){
            // Both share callbacks are called only if the page defined them.
            H5Sdk.shared().evalJs("window._apk_share_suc && window._apk_share_suc();");
        }else{
            H5Sdk.shared().evalJs("window._apk_share_faild && window._apk_share_faild();");
        }
    }

    /**
     * On success the page's order-id script runs immediately and its recharge-message script 2500
     * ms later; on failure only the charge-fail script runs. Both receive paySN and payResult as
     * strings.
     */
    public void onPayResult(String paySN, String payResult, boolean success){
        Log.e("onPayResult", paySN + "..." + payResult + "..." + success);
        if(success){
            H5Sdk.shared().evalJs(String.format("window.game && game.scripts[\"al_scr_OrderIdCallback\"] && game.scripts[\"al_scr_OrderIdCallback\"].call(game, null, null, \"%s\",\"%s\"); setTimeout(function () { window.game && game.scripts[\"al_scr_SendMsgRecharge\"] && game.scripts[\"al_scr_SendMsgRecharge\"].call(game, null, null, \"%s\",\"%s\"); }, 2500);", paySN, payResult, paySN, payResult));
        }else{
            H5Sdk.shared().evalJs(String.format("window.game && game.scripts[\"al_scr_ChargeFailCallback\"] && game.scripts[\"al_scr_ChargeFailCallback\"].call(game, null, null, \"%s\",\"%s\");", paySN, payResult));
        }
    }

    public void openLoadingSound() {
        // These helpers call a named game script only when window.game and that script exist, so
        // calling them before the game loads is harmless.
        H5Sdk.shared().evalJs(String.format("window.game && game.scripts[\"al_scr_openLoadingSound\"] && game.scripts[\"al_scr_openLoadingSound\"].call(game, null, null);"));
    }


    public void closeUnmute() {
        H5Sdk.shared().evalJs(String.format("window.game && game.scripts[\"al_scr_closeUnmute\"] && game.scripts[\"al_scr_closeUnmute\"].call(game, null, null);"));
    }

    public void isFirstEnterGame() {
        H5Sdk.shared().evalJs(String.format("window.game && game.scripts[\"al_scr_isFirstEnterGame\"] && game.scripts[\"al_scr_isFirstEnterGame\"].call(game, null, null);"));
    }

    /**
     * Any previous dialog is closed first, so only one waiting dialog is tracked; the new one is
     * not cancelable and is not shown here, so the caller must call show().
     */
    public ProgressDialog waitDialog(Activity activity,String message){
        closeWaiting();
        ProgressDialog dialog = mDialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(message);
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        return dialog;
    }

    public void closeWaiting(){
        // Safe to call repeatedly, because the field is nulled after dismissal.
        if(mDialog != null){
            mDialog.dismiss();
            mDialog = null;
        }
    }

    public void showGifLoad(){
    }

    public void hideGifLoad(){
        // Removes the overlay from its parent and clears the reference; an override of showGifLoad
        // is what sets mLoadView.
        if(mLoadView != null){
            ((ViewGroup)mLoadView.getParent()).removeView(mLoadView);
            mLoadView = null;
        }
    }

    /**
     * Subclass SDK setup; the direct path runs it before checkRes, and checkAndRequestPermission
     * runs it after checkRes, so overrides must not depend on that order.
     */
    protected void initSdk() {
    }

    public boolean checkNetWorkState() {
        // A state of -1 makes the dialog exit the process, and the false result stops onCreate.
        int state = NetBroadcastReceiver.getNetWorkState(this);
        if (state == -1) {
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.net_exp)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    System.exit(0);
                                }
                            }).create().show();
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The web view pauses before the activity does and resumes after it.
        H5Sdk.shared().onPause();
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        H5Sdk.shared().onResume();
    }


    /**
     * Runs just before finish when the user confirms exit.
     */
    protected void exitSdk() {

    }

    public void showAuthTimeOut(long time, DialogInterface.OnClickListener timeoutAuthOnClickListener) {
        // Any pending timeout dialog is replaced, and the new one shows after time milliseconds
        // unless closeAuthTimeOut has nulled it by then; "退出" kills the process.
        closeAuthTimeOut();
        mAuthDialog = new AlertDialog.Builder(GameActivity.this).setMessage("授权超时，请重新授权！")
                .setPositiveButton("确定", timeoutAuthOnClickListener).setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .create();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mAuthDialog!= null)
                    mAuthDialog.show();
            }
        }, time);
    }

    public void closeAuthTimeOut() {
        if(mAuthDialog != null){
            mAuthDialog.dismiss();
            mAuthDialog = null;
        }
    }

    /**
     * Default device info is empty; subclasses return text that is put into page JS as is.
     */
    public String getDeviceInfo(){
       return "";
    }

    public static String getShareUrl(String InvCode, String clientID){
        // Review mode needs a live activity with a listener and a gameVersion key of "_r" plus the
        // channel, for example "_rabc" for channel "abc"; it selects the "share.html" path. Every
        // "|" in the invite code becomes "_", so "A|B" becomes "A_B".
        boolean reviewMode = (activity != null && activity.mListener != null && gameVersion !=null && gameVersion.has(String.format("_r%s", activity.mListener.channel())));
        Log.i(LOG_TAG, "isReviewMode:" + reviewMode);
        return String.format("http://games.example/avg_share/%s?c=%s&inviteCode=%s",
                reviewMode?"share.html" :  "", clientID, InvCode.replace("|", "_"));
    }

    public boolean isAppzip(){
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Only the meta-data value "true" counts, compared as a string; an unknown package
            // name returns false.
            return "true".equals(appInfo.metaData.get("appzip").toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    protected void checkAndRequestPermission() {
        // Builds the list of missing permissions; when it is empty, startup continues at once,
        // otherwise the request result arrives in onRequestPermissionsResult under code 102.
        List<String> lackedPermission = new ArrayList<String>();

        // 权限都已经有了，那么直接调用SDK
        if (lackedPermission.size() == 0) {
            checkRes();
            initSdk();
        } else {
            // 请求所缺少的权限，在onRequestPermissionsResult中再看是否获得权限，如果获得权限就可以调用SDK，否则不要调用SDK。
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            requestPermissions(requestPermissions, 102);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both outcomes run initSdk and then checkRes, so a denied permission does not block
        // startup.
        if (requestCode == 102  && hasAllPermissionsGranted(grantResults)) {
            initSdk();
            checkRes();
        } else {
            initSdk();
            checkRes();
        }
    }

    private boolean hasAllPermissionsGranted(int[] grantResults) {
        // Any denied entry gives false, and an empty result array gives true.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private void openLive2d() {

        String url = "http://games.example/qwnewplayerdata/newuser";
        // The query sends server and uid as "android", dottype 10000 and the listener's channel;
        // the asynchronous response body is only logged.
        String url2 = String.format(url + "?server=%s&uid=%s&dottype=%s&channel=%s", "android", "android", 10000, mListener.channel());
        Request request = new Request.Builder().url(url2).build();
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i("tag", response.body().string());
            }
        });
    }
}
