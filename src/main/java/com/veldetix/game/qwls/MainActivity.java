/*
 * Hosts the game in this screen and connects it to the channel SDK. onCreate installs
 * MainGameListener before the GameActivity base runs, and then inflates the layout whose root
 * later receives the signed-in user. initSdk asks once for privacy consent and keeps the answer in
 * this activity's own preferences. Login and switching user both go through ChannelSdk.login,
 * which reports back through onAuthSuccess. MainGameListener turns the game's share, pay, ad,
 * QQ-group and page statistics calls into Android intents or ChannelSdk calls, and reports their
 * outcomes back through onShareResult and onPayResult.
 */
package com.veldetix.game.qwls;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;

import com.channelsdk.ChannelSdk;
import com.veldetix.lib.GameActivity;
import com.veldetix.lib.GameListener;
import com.veldetix.lib.dialog.PrivacyDialog;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The launcher: the game shown in this screen's root, the channel SDK behind sign-in, pay, ads
 * and statistics.
 */
public class MainActivity extends GameActivity {
    /**
     * Filled in onCreate, then handed to onAuthSuccess each time a login succeeds.
     */
    private ViewGroup mRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the listener already exists while the superclass's
        // onCreate runs.
        mListener = new MainGameListener();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mRoot = findViewById(R.id.main_root);
    }

    @Override
    protected void initSdk() {
        initX5Environment();
        // Once the flag is true, later launches skip the dialog. initSdk returns right after show,
        // without waiting for the user to answer.
        if (!getPreferences(MODE_PRIVATE).getBoolean("privacy_agreed", false)) {
            final PrivacyDialog dialog = new PrivacyDialog();
            // Not cancelable, so back or an outside tap cannot close the dialog; only one of the
            // two buttons can.
            dialog.setCancelable(false);
            dialog.setOnButtonClickListener(new PrivacyDialog.OnButtonClickListener() {
                @Override
                public void onDisagree() {
                    dialog.dismiss();
                    // Declining closes the screen. The flag stays false, so the dialog comes back
                    // on the next launch.
                    finish();
                }

                @Override
                public void onAgree() {
                    // apply writes the flag asynchronously. The dialog closes at once either way.
                    getPreferences(MODE_PRIVATE).edit().putBoolean("privacy_agreed", true).apply();
                    dialog.dismiss();
                }
            });
            dialog.show(getSupportFragmentManager(), "privacy");
        }
    }

    @Override
    public void onAutoLoginAndLogin() {
        ChannelSdk.login(this, new ChannelSdk.LoginCallback() {
            @Override
            public void onLogin(String nickname, String openid) {
                onAuthSuccess(nickname, openid, mRoot);
            }
        });
    }

    @Override
    public void onSwitchUser() {
        // Switching user runs the same login flow; the new account's result goes through
        // onAuthSuccess as well.
        onAutoLoginAndLogin();
    }

    @Override
    public String getDeviceInfo() {
        Map<String, String> info = new HashMap<>();
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        info.put("system", "Android " + Build.VERSION.RELEASE);
        // The result is a JSON object with brand, model and system keys, for example system
        // "Android 11". HashMap leaves the key order unfixed.
        return new JSONObject(info).toString();
    }

    private class MainGameListener extends GameListener {

        @Override
        public void Share(Activity activity, String title, String url, String content) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, content + " " + url);
            activity.startActivity(Intent.createChooser(intent, title));
            // Success is reported as soon as the chooser opens, not after the user picks a target
            // or sends anything.
            onShareResult(true);
        }

        /** The picture comes as Base64, possibly as a data: URL. */
        @Override
        public void picShare(Activity activity, String picture) {
            // The prefix before the first comma is dropped. If there is no comma, indexOf gives -1
            // and the substring starts at 0, so the whole string is decoded as Base64.
            String data = Uri.decode(picture);
            byte[] bytes = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // If the bytes are not an image, bitmap is null. Otherwise the image is saved to the
            // media store, and the returned content uri is what gets shared.
            String uri = bitmap == null ? null : MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "share", null);
            if (uri == null) {
                onShareResult(false);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
            activity.startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
            onShareResult(true);
        }

        @Override
        public void Pay(Activity activity, final String goodsId, final String orderId) {
            ChannelSdk.pay(goodsId, orderId, new ChannelSdk.PayCallback() {
                @Override
                public void onPayResult(boolean paid) {
                    // The callback passes orderId before goodsId, which is the reverse of Pay's
                    // own parameter order.
                    MainActivity.this.onPayResult(orderId, goodsId, paid);
                }
            });
        }

        @Override
        public String channel() {
            try {
                // Reads the "channel" meta-data entry of this app's manifest.
                return getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("channel");
            } catch (PackageManager.NameNotFoundException e) {
                return "";
            }
        }

        /** QQ's join-group link; without QQ there is nothing to open it. */
        @Override
        public void JoinQQGroup(Activity activity, String key) {
            // The key is appended at the very end of the encoded link.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // This toast is the only feedback when no app handles the link; no result is sent
                // to the game.
                showToastTips("未安装手机QQ或安装的版本不支持");
            }
        }

        @Override
        public void showInsertAd(Activity activity, String adId) {
            // Each ad method passes the same adId, tagged with its kind: "insert", "banner" or
            // "rewarded".
            ChannelSdk.showAd("insert", adId);
        }

        @Override
        public void showBannerAd(Activity activity, String adId) {
            ChannelSdk.showAd("banner", adId);
        }

        @Override
        public void showRewardedAd(Activity activity, String adId) {
            ChannelSdk.showAd("rewarded", adId);
        }

        @Override
        public void pageStart(String page, String intent) {
            // The page and intent strings go to the channel SDK's statistics unchanged.
            ChannelSdk.onPageStart(page, intent);
        }

        @Override
        public void pageEnd(String page) {
            ChannelSdk.onPageEnd(page);
        }
    }
}
