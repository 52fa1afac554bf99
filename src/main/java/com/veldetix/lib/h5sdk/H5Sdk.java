package com.veldetix.lib.h5sdk;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.veldetix.lib.bean.Live2dBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * The game's H5 container: one WebView (X5, which falls back to the system WebView) that shows the
 * game, hands the page's gmcall:// calls to the listeners, and serves game files from the cache.
 */
public class H5Sdk {
    private static final String TAG = "H5Sdk";
    private static final String SCHEME = "gmcall://";
    /**
     * One instance; init rebuilds its WebView and listener state for each activity.
     */
    private static final H5Sdk sInstance = new H5Sdk();

    private final OkHttpClient mClient = new OkHttpClient();
    // Downloads run one after another off the UI thread.
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Every listener sees every call, in the order it was added.
     */
    private final List<H5SdkListener> mListeners = new ArrayList<>();
    private final List<String> mIgnores = new ArrayList<>();
    /**
     * Insertion order is kept, so when prefixes overlap the first added link that matches wins.
     */
    private final Map<String, String> mLinks = new LinkedHashMap<>();
    private Live2dListener mLive2dListener;
    private Activity mActivity;
    private WebView mWebView;
    private ViewGroup mParent;
    /**
     * False by default; until setCacheEnabled(true), every request goes to the network.
     */
    private boolean mCacheEnabled;
    private String mCachePath;

    public interface ICacheResult {
        void onSuccess(String localPath);

        void onFailed(String reason);
    }

    public static H5Sdk shared() {
        return sInstance;
    }

    /**
     * Makes a new WebView for this activity; an earlier one is dismissed, and its listeners, links
     * and ignores are dropped.
     */
    public void init(Activity activity) {
        // Detaches the old WebView first, so a previous activity's parent no longer holds it.
        dismiss();
        mActivity = activity;
        mListeners.clear();
        mLive2dListener = null;
        mIgnores.clear();
        mLinks.clear();
        mWebView = new WebView(activity);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets any other URL load normally in the WebView.
                if (!url.startsWith(SCHEME)) {
                    return false;
                }
                String call = url.substring(SCHEME.length());
                int query = call.indexOf('?');
                String method = query < 0 ? call : call.substring(0, query);
                String[] args = query < 0 ? new String[0] : call.substring(query + 1).split("&", -1);
                dispatch(method, args);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Lets listeners react to page loads through the same path as the page's own
                // calls.
                dispatch("pageFinished", new String[0]);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                File file = getCacheFile(url);
                // Returning null lets the WebView fetch the resource itself. That happens when the
                // URL is not mapped, or when a missing file cannot be downloaded synchronously
                // here.
                if (file == null || (!file.exists() && !download(url, file))) {
                    return null;
                }
                try {
                    // The MIME type is guessed from the file's extension, for example "main.js"
                    // from the URL's path.
                    return new WebResourceResponse(URLConnection.guessContentTypeFromName(file.getName()), "UTF-8", new FileInputStream(file));
                } catch (FileNotFoundException e) {
                    return null;
                }
            }
        });
    }

    private void dispatch(String method, String[] args) {
        // Iterating over a copy lets a listener add listeners during dispatch without disturbing
        // this loop.
        for (H5SdkListener listener : new ArrayList<>(mListeners)) {
            listener.onHandler(method, args);
        }
        if (mLive2dListener != null) {
            mLive2dListener.onHandler(method, args);
        }
    }

    public void show(ViewGroup parent, String url, int x, int y, int width, int height) {
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        mParent = parent;
        // Margins place the view at (x, y) with the given size. The WebView must be detached,
        // through dismiss, before it is shown again.
        parent.addView(mWebView, params);
        Log.i(TAG, "show: " + url);
        mWebView.loadUrl(url);
    }

    public void dismiss() {
        if (mParent != null) {
            // The WebView is only detached, not destroyed, so a later show reuses it. isShow
            // depends on mParent being cleared here.
            mParent.removeView(mWebView);
            mParent = null;
        }
    }

    public boolean isShow() {
        return mParent != null;
    }

    public void evalJs(final String js) {
        Log.i(TAG, "evalJs: " + js);
        // Scripts can be evaluated from any thread, such as a download callback, because the call
        // is posted to the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(js, null);
            }
        });
    }

    public void onPause() {
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    public void onResume() {
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    public void setBackgroundColor(int color) {
        mWebView.setBackgroundColor(color);
    }

    public void addListener(H5SdkListener listener) {
        mListeners.add(listener);
    }

    public void setLive2dListener(Live2dListener listener) {
        mLive2dListener = listener;
    }

    public void setCacheEnabled(boolean enabled) {
        mCacheEnabled = enabled;
    }

    public void setCachePath(String path) {
        mCachePath = path;
    }

    public String getCachePath() {
        return mCachePath;
    }

    /** Requests whose URL starts with prefix are never served from the cache. */
    public void addIgnore(String prefix) {
        mIgnores.add(prefix);
    }

    /** Requests whose URL starts with prefix are served from <cache>/<dir>/<rest of the path>. */
    public void addLink(String prefix, String dir) {
        mLinks.put(prefix, dir);
    }

    private File getCacheFile(String url) {
        if (!mCacheEnabled) {
            return null;
        }
        // Ignore prefixes are checked before links, so an ignore overrides a matching link.
        for (String ignore : mIgnores) {
            if (url.startsWith(ignore)) {
                return null;
            }
        }
        for (Map.Entry<String, String> link : mLinks.entrySet()) {
            if (url.startsWith(link.getKey())) {
                String rest = url.substring(link.getKey().length()).split("[?#]")[0];
                return new File(new File(mCachePath, link.getValue()), rest);
            }
        }
        return null;
    }

    /** Stores url at <cache>/<relPath>, unless it is there already. */
    public void cacheResource(final String url, final String relPath, final ICacheResult result) {
        final File file = new File(mCachePath, relPath);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // An existing file counts as cached with no freshness check. The result callback
                // runs on the executor thread, not the UI thread.
                if (file.exists() || download(url, file)) {
                    result.onSuccess(file.getPath());
                } else {
                    result.onFailed("download failed: " + url);
                }
            }
        });
    }

    /**
     * Caches a Live2D model: <game_url>avgq/Live2d/<catalog>/<catalog>.model3.json, every file
     * its FileReferences name and the bean's pngs go to <cache>/<dir>/<catalog>/; then the bean's
     * modelJsonPath and pngPath are set.
     */
    public void saveLive2DRes(String game_url, final Live2dBean bean, String dir) {
        // For example, catalog "cat" is fetched from "<game_url>avgq/Live2d/cat/" into
        // <cache>/<dir>/cat/.
        final String base = game_url + "avgq/Live2d/" + bean.getCatalog() + "/";
        final File folder = new File(new File(mCachePath, dir), bean.getCatalog());
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File model = new File(folder, bean.getCatalog() + ".model3.json");
                try {
                    if (!model.exists() && !download(base + model.getName(), model)) {
                        throw new IOException("download failed: " + model.getName());
                    }
                    // The model JSON is needed first, because its FileReferences list the
                    // remaining files.
                    List<String> files = getModelFiles(new JSONObject(Okio.buffer(Okio.source(model)).readUtf8()).getJSONObject("FileReferences"));
                    if (bean.getPngArray() != null) {
                        for (String png : bean.getPngArray()) {
                            files.add(png);
                        }
                    }
                    for (String name : files) {
                        File file = new File(folder, name);
                        // The first file that fails aborts the model. Files already present are
                        // kept, so a later call downloads only the ones still missing.
                        if (!file.exists() && !download(base + name, file)) {
                            throw new IOException("download failed: " + name);
                        }
                    }
                    // Both paths are set only after every file exists, on the executor thread.
                    // Until then HeadAdapter finds pngPath null and shows no head.
                    bean.setModelJsonPath(model.getPath());
                    bean.setPngPath(folder.getPath() + "/");
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "saveLive2DRes " + bean.getCatalog(), e);
                }
            }
        });
    }

    /**
     * Collects the model-relative paths listed in the model JSON. Moc, Physics and Pose are single
     * names, Textures is an array of names, and Expressions and each Motions group hold objects
     * with a "File". For example, Motions {"Idle":[{"File":"m/i.motion3.json"}]} adds
     * "m/i.motion3.json".
     */
    private static List<String> getModelFiles(JSONObject refs) throws JSONException {
        List<String> files = new ArrayList<>();
        for (String key : new String[]{"Moc", "Physics", "Pose"}) {
            if (refs.has(key)) {
                files.add(refs.getString(key));
            }
        }
        JSONArray textures = refs.optJSONArray("Textures");
        for (int i = 0; textures != null && i < textures.length(); i++) {
            files.add(textures.getString(i));
        }
        JSONArray expressions = refs.optJSONArray("Expressions");
        for (int i = 0; expressions != null && i < expressions.length(); i++) {
            files.add(expressions.getJSONObject(i).getString("File"));
        }
        JSONObject motions = refs.optJSONObject("Motions");
        if (motions != null) {
            JSONArray groups = motions.names();
            for (int i = 0; groups != null && i < groups.length(); i++) {
                JSONArray group = motions.getJSONArray(groups.getString(i));
                for (int j = 0; j < group.length(); j++) {
                    files.add(group.getJSONObject(j).getString("File"));
                }
            }
        }
        return files;
    }

    /** Fetches url into file (through a temporary file, so no half file is left); false on failure. */
    private boolean download(String url, File file) {
        Request request = new Request.Builder().url(url).build();
        try (Response response = mClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.e(TAG, "download " + url + ": HTTP " + response.code());
                return false;
            }
            file.getParentFile().mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            try (BufferedSink sink = Okio.buffer(Okio.sink(tmp))) {
                sink.writeAll(response.body().source());
            }
            return tmp.renameTo(file);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "download " + url, e);
            return false;
        }
    }

    public static void RecursionDeleteFile(File file) {
        // Children are deleted first, because File.delete cannot remove a directory that still has
        // contents. For a plain file, listFiles returns null and only the file itself is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                RecursionDeleteFile(child);
            }
        }
        file.delete();
    }
}
