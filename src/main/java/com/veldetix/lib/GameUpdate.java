/*
 * Updates the cached game packs and then lets the game start. checkGame runs on a new thread. It
 * downloads version.json and md5.json into GameActivity's static fields and compares each pack's
 * version with the one recorded in the "setting" preferences. A changed pack is downloaded,
 * checked against its MD5, unzipped into <cache>/<game_name>/, and only then recorded. init must
 * run before checkGame, and H5Sdk's cache path must already be set, because both are read when
 * checkGame starts.
 */
package com.veldetix.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.veldetix.game.qwls.R;
import com.veldetix.lib.h5sdk.H5Sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.ByteString;

/**
 * Brings the game's packs (gmx, gmc) in the cache up to date with the server's version.json and
 * md5.json, then lets the game start.
 */
public class GameUpdate {
    /**
     * One shared updater; init points it at the current activity.
     */
    private static final GameUpdate sInstance = new GameUpdate();
    private static final String[] PACKS = {"gmx", "gmc"};

    private final OkHttpClient mClient = new OkHttpClient();
    private GameActivity mActivity;

    public static GameUpdate getInstance() {
        return sInstance;
    }

    public GameUpdate init(GameActivity activity) {
        mActivity = activity;
        return this;
    }

    /** The app's configured value for that string resource. */
    public String getMetaData(int resId) {
        return mActivity.getString(resId);
    }

    public void checkGame() {
        final String gameName = getMetaData(R.string.game_name);
        final String base = getMetaData(R.string.game_url) + gameName + "/";
        final File dir = new File(H5Sdk.shared().getCachePath(), gameName);
        final SharedPreferences setting = mActivity.getSharedPreferences("setting", Context.MODE_PRIVATE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GameActivity.gameVersion = new JSONObject(get(base + "version.json").utf8());
                    GameActivity.gameMd5 = new JSONObject(get(base + "md5.json").utf8());
                    for (String pack : PACKS) {
                        String version = GameActivity.gameVersion.getString(pack);
                        // The pack is skipped only when the server's version string equals the
                        // recorded one. A pack that was never recorded (null) is always
                        // downloaded.
                        if (version.equals(setting.getString(pack + ".version", null))) {
                            continue;
                        }
                        ByteString zip = get(base + pack + ".zip");
                        // The hex digest is compared without regard to case, so md5.json may use
                        // upper or lower case.
                        if (!zip.md5().hex().equalsIgnoreCase(GameActivity.gameMd5.getString(pack))) {
                            throw new IOException(pack + ".zip: MD5 mismatch");
                        }
                        unzip(zip, dir);
                        // The version is recorded only after the unzip succeeds, so a failed or
                        // interrupted pack is downloaded again on the next launch. If gmx succeeds
                        // and gmc fails, gmx keeps its new version and gmc keeps its old one.
                        setting.edit().putString(pack + ".version", version).apply();
                    }
                } catch (IOException | JSONException e) {
                    Log.e(GameActivity.LOG_TAG, "checkGame", e);
                    // The game can still start on older packs as long as both have been installed
                    // at least once. On a first install with no network, it stops here and the
                    // game is never started.
                    if (!setting.contains("gmx.version") || !setting.contains("gmc.version")) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.showToastTips("游戏资源更新失败，请检查网络后重新打开游戏！");
                            }
                        });
                        return;
                    }
                }
                // Reached on success, or after a failure when both packs already exist. Either way
                // the game is marked ready to start.
                GameActivity.newgmx = true;
                GameActivity.gamecode = true;
                mActivity.checkReady();
            }
        }).start();
    }

    private ByteString get(String url) throws IOException {
        try (Response response = mClient.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(url + ": HTTP " + response.code());
            }
            // The whole body is read into memory before the try block closes the response. Any
            // non-2xx status becomes an IOException instead.
            return response.body().source().readByteString();
        }
    }

    private static void unzip(ByteString zip, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entry names are resolved against dir, and an existing file at that path is
                // overwritten.
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read stops at the end of the current entry, after which getNextEntry moves
                    // on to the next one.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
