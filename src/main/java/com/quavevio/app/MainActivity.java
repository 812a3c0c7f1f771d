/*
 * Hosts a single WebView whose whole interface is a bundled web app, and acts as that page's
 * native backend. Requests to the fixed host are answered from assets or from a one-shot map of
 * imported file bytes, and other navigations are kept out of the WebView. The page calls into the
 * Bridge object, which hands network work (dictionary, translation, chat, update checks, mirror
 * lists) to one single-thread executor. Each answer is posted back on the main thread through
 * window.__* callbacks keyed by a request id. The class also downloads, hash-checks and installs
 * update packages and a speech-engine package through RangeDownloader and ApkProvider, persisting
 * update state in preferences, and drives system text-to-speech with progress reported to the
 * page.
 */
package com.quavevio.app;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主界面。只有一个 WebView,全部界面是 assets/www 里那套网页。
 *
 * 网页一律从 assets 读,地址固定成假域名 https://app.local/ 。
 * 这样网页的来源(origin)永远固定,IndexedDB 和 localStorage 的作用域不会因为换网址而丢失。
 */
public class MainActivity extends Activity {

    /** WebView 和系统栏的底色。浅色与网页主题同色。 */
    private static final int LIGHT_BG = Color.rgb(246, 246, 242);
    /**
     * Used for night mode. applySystemBarTheme paints the status bar, the navigation bar and the
     * WebView background with it.
     */
    private static final int DARK_BG  = Color.rgb(19, 21, 25);
    /**
     * Request code that ties onActivityResult back to the chooser started in onShowFileChooser;
     * results with any other code are ignored there.
     */
    private static final int FILE_REQUEST = 1001;
    /**
     * Request code for the storage permission that saveToDownloads asks for before Android 10.
     * onRequestPermissionsResult replays the stashed save under this code.
     */
    private static final int WRITE_PERMISSION_REQUEST = 1002;
    /**
     * Fake host the page is loaded from. shouldInterceptRequest answers only requests to this
     * host, and openExternal lets only URLs under it stay in the WebView.
     */
    private static final String APP_HOST = "app.local";

    /** 自己定的广播 action,语音引擎的安装结果从这里回来 */
    private static final String TTS_INSTALL_ACTION = "com.quavevio.app.TTS_INSTALL_DONE";

    /**
     * Set in onCreate and nulled in onDestroy. Every helper that posts to the page checks it
     * before and again after switching to the main thread, because the Activity can be torn down
     * in between.
     */
    private WebView webView;
    /**
     * Chooser result still owed to the page. At most one is kept, and it must be answered, even
     * with null, or the page's file input stays waiting.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Single-thread executor, so dictionary, translation, chat, update, import and mirror tasks
     * run one at a time in submission order, and a slow chat call delays everything queued behind
     * it. It is shut down in onDestroy, after which Bridge methods answer that the app has quit.
     */
    private ExecutorService network;
    /**
     * Becomes true only when the page calls Bridge.onReady. Imports that arrive earlier wait in
     * pendingImport until then.
     */
    private boolean pageReady;
    /**
     * Volatile because the TTS init callback writes it while Bridge calls read it on the
     * JavaScript thread. It is true only after an English voice or language was set.
     */
    private volatile boolean ttsReady = false;
    /**
     * Empty while initializing or once ready. After init gives up it holds the user-facing reason,
     * which ttsStatus returns.
     */
    private volatile String ttsFail = "";
    /**
     * Counter for utterance ids, prefixed p for passages and w for single words, so start and done
     * events can be matched to what the page asked for.
     */
    private int ttsSeq = 0;

    /** 从设置回来要不要重新绑定语音引擎 */
    private boolean ttsNeedsRefresh = false;
    /** 最近一次请求安装的语音包,回来时好找文件 */
    private String ttsPackPending = "";
    /**
     * Set when installTtsSingle sent the user to the unknown-sources settings page. onResume
     * clears it and retries the install of ttsPackPending if that file still exists.
     */
    private boolean ttsPermOpened = false;
    private BroadcastReceiver ttsPackReceiver;
    private volatile boolean ttsPackPolling = false;
    private long ttsPackId = -1;
    /**
     * Normalized expected hash of the speech-engine package. It is empty when no valid hash was
     * given, and onTtsPackFileReady then skips the comparison.
     */
    private String ttsPackSha = "";
    /**
     * File name of the current engine download. It is kept with ttsRawUrl and ttsMirrors so
     * resumeTtsPackDownload can restart the same transfer.
     */
    private String ttsPackName = "";
    /**
     * Original URL and sanitized mirror prefixes of the engine download, reused for resume and for
     * the single-source re-download after a hash mismatch.
     */
    private String ttsRawUrl = "";
    private String[] ttsMirrors = null;
    /**
     * Set by the downloader's pause callback and cleared whenever a download starts.
     * resumeTtsPackDownload does nothing unless it is set.
     */
    private boolean ttsPaused = false;
    /**
     * Allows at most one single-source re-download after a mismatch. It is reset after a matching
     * hash or after the final mismatch.
     */
    private boolean ttsHashRetried = false;


    /**
     * Bytes of files handed in by other apps, keyed by a hex token. loadAsset removes an entry
     * when the page fetches /import/<token>, so each file is served once. It is a concurrent map
     * because executor tasks write it while the WebView's request thread reads it.
     */
    private final ConcurrentHashMap<String, byte[]> importFiles = new ConcurrentHashMap<>();
    /**
     * Preferences file that holds id, sha and name while a download runs, and ready once a package
     * has passed its check, so this state survives the process being killed.
     */
    private static final String APK_PREFS = "apk_download";
    private BroadcastReceiver apkReceiver;
    /** ====== 更新源 ====== */
    private static final String GH_API = "https://api.github.com/repos/example-dev/IdleRead/releases/latest";
    private static final String GH_RELEASES = "https://github.com/example-dev/IdleRead/releases";
    /**
     * The latest-release page answers with a redirect whose Location carries the tag.
     * tagFromRedirect reads that header without following it.
     */
    private static final String GH_LATEST = GH_RELEASES + "/latest";
    /**
     * Mirror prefix. The second update attempt in requestUpdate prepends it to the whole API URL.
     */
    private static final String GH_MIRROR = "https://gh-proxy.com/";
    /**
     * MIME type sent with the package Uri so the view intent is routed to the system package
     * installer.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";


    /** Google 语音引擎的包名,用来判断装没装。 */
    private static final String TTS_PKG = "com.google.android.tts";

    private static final String TTS_PACK_DIR = "tts";

    /**
     * Fixed location of the mirror list. fetchMirrorList requests it through each sanitized
     * prefix, and the empty prefix means a direct request.
     */
    private static final String MIRROR_LIST_URL =
            "https://github.com/example-dev/IdleRead/releases/download/mirrors/mirrors.json";

    /**
     * Chat-completion endpoint. requestDeepSeek posts the page's payload unchanged and returns
     * only the first choice's content.
     */
    private static final String AI_URL = "https://api.deepseek.com/chat/completions";
    /**
     * Translation endpoint. requestTencent passes its raw 2xx body through to the page unparsed.
     */
    private static final String TC_URL = "https://transmart.qq.com/api/imt";

    private static final String YD_URL = "https://dict.youdao.com/jsonapi_s";
    /**
     * Sent as the dicts parameter, asking for the ec and simple sections that requestYoudao reads.
     */
    private static final String YD_DICTS = "{\"count\":99,\"dicts\":[[\"ec\",\"simple\"]]}";

    /**
     * Upper bound on threads for fetchMirrorList: with 3 prefixes the pool has 3 threads, with 17
     * it has 6 and the rest queue.
     */
    private static final int DOWNLOAD_THREADS = 6;

    // 允许应用内下载安装包的主机(含 gh-proxy 镜像),别的一律不放
    private static boolean isApkHost(String host) {
        // Exact host comparison with no subdomain matching, so a URL on a subdomain of an allowed
        // host is refused. Both package download entry points call this before any network
        // request.
        return host.equals("github.com")
            || host.equals("objects.githubusercontent.com")
            || host.equals("release-assets.githubusercontent.com")
            || host.equals("gh-proxy.com")
            || host.equals("ghproxy.net");
    }

    // 当前下载的原始地址和镜像,暂停后接着下要用。
    private String apkRawUrl = "";
    /**
     * Sanitized mirror prefixes for the current update download, always ending with the empty
     * direct prefix. Having more than one entry is what enables the hash-mismatch retry.
     */
    private String[] apkMirrors = null;
    /**
     * Set by the downloader's pause callback. resumeApkDownload refuses to run unless it is set
     * and apkRawUrl is known.
     */
    private boolean apkPaused = false;

    // ===== 语音导读(系统 TTS) =====
    private TextToSpeech tts;

    /**
     * Builds the WebView, locks down its settings, wires the clients and the Bridge, restores
     * update state and starts TTS, and loads the page last. By then the interceptor and the bridge
     * are in place for the page's first request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because Bridge calls and imports submit work to it as soon as the page is
        // up.
        network = Executors.newSingleThreadExecutor();

        webView = new WebView(this);
        setContentView(webView);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        // 书架存在 IndexedDB 里,这些存储必须打开。
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // 不需要网页读本机文件,也不需要它从别的来源跳转过来读。
        s.setAllowFileAccess(false);
        // Content URLs stay loadable while file URLs and cross-origin access from them stay off.
        // Imported files reach the page through the /import/ path of the fake host, not as file or
        // content URLs.
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        // 阅读用和缩放都由网页自己控制,这里关掉系统缩放,免得两套手势打架。
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Pinned at 100 so the system font-size setting does not rescale the page's own layout.
        s.setTextZoom(100);
        // 媒体不能自己开始出声,听书必须是在用户操作之后。
        s.setMediaPlaybackRequiresUserGesture(true);
        // 网页和图片都来自 assets,没有混合内容,收紧。
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 允许 WebView 在系统深色模式下自动给网页调暗。
            s.setAlgorithmicDarkeningAllowed(true);
        }
        // 网页能看到自己跑在 App 里,行为不一样的地方靠这个区分。
        s.setUserAgentString(s.getUserAgentString() + " XianRead/1.0");
        // Initial background. applySystemBarTheme below replaces it with the dark color when the
        // system is in night mode.
        webView.setBackgroundColor(LIGHT_BG);

        webView.setWebViewClient(new AppWebViewClient());
        webView.setWebChromeClient(new AppWebChromeClient());
        // Exposed to the page as window.Android. Each public method of Bridge marked with
        // JavascriptInterface becomes callable from JavaScript.
        webView.addJavascriptInterface(new Bridge(), "Android");
        // 长按交给网页自己处理,不弹系统菜单。
        webView.setOnLongClickListener(v -> true);

        // initTts starts asynchronous engine binding. restoreApkDownload reloads persisted update
        // state so onReady can tell the page a verified package is waiting. The install-result
        // receiver is registered before any split install can commit.
        initTts();
        restoreApkDownload();
        registerTtsReceivers();
        applySystemBarTheme(isNightMode());
        // Goes to the fixed host so shouldInterceptRequest serves index.html from assets.
        webView.loadUrl("https://" + APP_HOST + "/index.html");

        // A file handed in at launch lands in pendingImport. takePendingImport returns early until
        // the page is ready, and onReady picks the file up.
        handleViewIntent(getIntent());
        // Route from a restart or a shortcut. deliverRoute consumes it once the page reports
        // ready.
        if (getIntent() != null) pendingRoute = getIntent().getStringExtra("open");
    }

    /** 别的应用用"打开方式"把 TXT/EPUB 送过来时,带过来的地址。 */
    private Uri pendingImport;
    /**
     * Used when the running Activity gets another open-with intent. setIntent keeps getIntent
     * current, and because pageReady is usually already true here, the import starts at once.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleViewIntent(intent);
    }

    @Override
    protected void onResume() {
        if (webView != null) webView.onResume();
        super.onResume();
        // Set after a visit to speech settings or an engine install, so rebinding picks up a newly
        // chosen or newly installed engine.
        if (ttsNeedsRefresh) {
            ttsNeedsRefresh = false;
            // 没在读才重绑,免得打断正在播的语音。
            if (tts == null || !tts.isSpeaking()) initTts();
        }
        // Acts only if the user already confirmed installation; this covers returning from the
        // unknown-sources settings page.
        if (!apkPendingInstall.isEmpty()) retryPendingInstall();
        // 安装结果的广播没到也能知道装上没:装上就删掉安装包,给网页一个结果。
        if (!ttsPackPending.isEmpty() && isPackageInstalled(TTS_PKG)) { deleteTtsPack(); ttsNeedsRefresh = true; notifyTts("ok", "语音引擎已安装"); }
        // 从「安装未知应用」设置页回来,接着装。
        if (ttsPermOpened) {
            ttsPermOpened = false;
            // ttsPackPending is set only for a single-file package, so this retry never applies to
            // a split install.
            if (!ttsPackPending.isEmpty()) { File f = new File(ttsPackPending); if (f.exists()) installTtsSingle(f); }
        }
    }

    /**
     * Removes the single-file engine package once it is installed and clears the path, so onResume
     * stops treating it as awaiting install.
     */
    private void deleteTtsPack() {
        if (ttsPackPending.isEmpty()) return;
        File f = new File(ttsPackPending);
        if (f.exists()) f.delete();
        ttsPackPending = "";
    }

    /**
     * Speech stops whenever the Activity leaves the foreground, and the keep-screen-on flag set by
     * ttsSpeak or a download is dropped here.
     */
    @Override
    protected void onPause() {
        if (tts != null) tts.stop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (webView != null) webView.onPause();
        super.onPause();
    }

    /**
     * Receivers go first, then the TTS engine, then the WebView. Nulling the WebView makes every
     * notify and deliver helper return early. The executor goes last and its running tasks are
     * interrupted.
     */
    @Override
    protected void onDestroy() {
        if (apkReceiver != null) {
            try { unregisterReceiver(apkReceiver); } catch (Exception ignored) {}
            apkReceiver = null;
        }
        ttsPackPolling = false;
        if (ttsPackReceiver != null) {
            try { unregisterReceiver(ttsPackReceiver); } catch (Exception ignored) {}
            ttsPackReceiver = null;
        }
        if (ttsInstallReceiver != null) {
            try { unregisterReceiver(ttsInstallReceiver); } catch (Exception ignored) {}
            ttsInstallReceiver = null;
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (webView != null) {
            webView.removeJavascriptInterface("Android");
            webView.destroy();
            webView = null;
        }
        if (network != null) {
            network.shutdownNow();
        }
        // Drops any imported file the page never fetched.
        importFiles.clear();
        super.onDestroy();
    }

    /**
     * Asks the page first; window.appBack returning true means the page handled Back itself.
     */
    @Override
    public void onBackPressed() {
        if (webView == null) {
            finish();
            return;
        }
        webView.evaluateJavascript("String(window.appBack && window.appBack())", value -> {
            // evaluateJavascript returns the JSON encoding of the result, so a handled Back
            // arrives as the quoted string "true". Anything else, including "undefined" when
            // appBack is missing, finishes the Activity.
            if (!"\"true\"".equals(value)) finish();
        });
    }

    /**
     * Only one document is returned: the one from getData, or else the first clip item. The
     * callback is cleared before it is answered so a new chooser cannot be answered twice, and a
     * cancelled pick sends null, which cancels the page's request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != FILE_REQUEST) return;
        ValueCallback<Uri[]> callback = fileCallback;
        Uri[] result = null;
        fileCallback = null;
        if (resultCode == RESULT_OK && data != null) {
            Uri one = data.getData();
            if (one != null) {
                result = new Uri[]{one};
            } else if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                result = new Uri[]{data.getClipData().getItemAt(0).getUri()};
            }
        }
        if (callback != null) {
            callback.onReceiveValue(result);
        }
    }

    /**
     * Replays the save stashed by saveToDownloads when the storage permission was missing. The
     * pending fields are cleared first so a repeated result cannot write twice. When the
     * permission is granted, saveToDownloads runs again and now passes its permission check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == WRITE_PERMISSION_REQUEST) {
            String name = pendingSaveName;
            String text = pendingSaveText;
            pendingSaveName = null;
            pendingSaveText = null;
            if (granted && text != null) saveToDownloads(name, text);
            else if (!granted) toast("没有存储权限,导出没完成");
        }
    }

    /** 处理"用其他应用打开"传进来的文件,交给网页去导书。 */
    private void handleViewIntent(Intent intent) {
        // Takes the file from the intent data, or else from EXTRA_STREAM as share intents carry
        // it. about: URIs are ignored. Only one pending import is kept, so a second intent before
        // the page is ready replaces the first.
        if (intent == null) return;
        Uri uri = intent.getData();
        if (uri == null) {
            Parcelable extra = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (extra instanceof Uri) uri = (Uri) extra;
        }
        if (uri == null || uri.toString().startsWith("about:")) return;
        pendingImport = uri;
        takePendingImport();
    }

    /** 从快捷方式这类入口打开时,想直接落到哪一页。 */
    private String pendingRoute;


    /**
     * One-shot: the route is cleared before use. Only voice is recognized, and any other value is
     * dropped without effect.
     */
    private void deliverRoute() {
        String route = pendingRoute;
        if (route == null || webView == null) return;
        pendingRoute = null;
        if ("voice".equals(route)) {
            webView.evaluateJavascript(
                "window.__nativeRoute && window.__nativeRoute('voice');", null);
        }
    }

    /**
     * pendingImport is cleared only after the ready and executor checks pass, so a call made too
     * early leaves it for onReady. The executor reads the file and parks the bytes under a token.
     * The page then gets the name and the /import/<token> path, fetches that path, and loadAsset
     * serves and removes the bytes.
     */
    private void takePendingImport() {
        Uri uri = pendingImport;
        if (uri == null || !pageReady || webView == null) return;
        ExecutorService pool = network;
        if (pool == null) return;
        pendingImport = null;
        pool.execute(() -> {
            try {
                byte[] data = readUri(uri);
                // readUri stops once more than 40 MB are buffered, so a larger file comes back
                // just over the limit and is rejected here instead of being read in full.
                if (data.length == 0) { toast("这个文件是空的"); return; }
                if (data.length > 40 * 1024 * 1024) { toast("文件超过 40 MB,导不进书架"); return; }
                // nanoTime in hex, for example 1a2b3c4d5e; it only has to be unique among the
                // files waiting in importFiles.
                String token = Long.toHexString(System.nanoTime());
                importFiles.put(token, data);
                // JSONObject.quote escapes the name and path, so quotes or backslashes in a file
                // name cannot break out of the script string.
                final String script = "window.__nativeImport(" + JSONObject.quote(displayName(uri))
                    + "," + JSONObject.quote("/import/" + token) + ")";
                runOnUiThread(() -> { if (webView != null) webView.evaluateJavascript(script, null); });
            } catch (Exception e) {
                // 读失败就读失败说清楚,不要让网页空等。
                toast("读不到这个文件:" + message(e));
            }
        });
    }

    /**
     * openInputStream can return null for some providers, and that is reported as an error. The
     * size is checked before each read, so at most one 16 KB chunk past 40 MB is buffered: at
     * exactly 40 MB one more read runs and brings it to 40 MB plus 16 KB, then the loop stops.
     */
    private byte[] readUri(Uri uri) throws Exception {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) throw new Exception("系统没有给出可读的内容");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] temp = new byte[16 * 1024];
            int n;
            // 超过 40 MB 就不往下读,交给调用方报太大,免得把整个大文件读进内存。
            while (out.size() <= 40 * 1024 * 1024 && (n = in.read(temp)) != -1) out.write(temp, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** 取文件名。content 地址的真名在查询里,最后一段路径往往不是文件名。 */
    private String displayName(Uri uri) {
        // The fallback is the last path segment, or book.txt when there is none or it still
        // contains a slash. For content URIs the provider's display name wins, and new
        // File(name).getName() strips any directory part so the page only sees a base name. Query
        // failures fall back silently.
        String fallback = uri.getLastPathSegment();
        if (fallback == null || fallback.contains("/")) fallback = "book.txt";
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return fallback;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    String name = cursor.getString(index);
                    if (name != null && !name.trim().isEmpty()) return new File(name).getName();
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return fallback;
    }

    /**
     * Reads the system configuration only; the page can override the look later through
     * Bridge.setTheme.
     */
    private boolean isNightMode() {
        return (getResources().getConfiguration().uiMode
            & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
            == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /** 系统栏换色,文字深浅跟着主题走,不能只换底色。 */
    private void applySystemBarTheme(boolean night) {
        // Called at startup from onCreate and later from Bridge.setTheme on the main thread.
        int bg = night ? DARK_BG : LIGHT_BG;
        getWindow().setStatusBarColor(bg);
        getWindow().setNavigationBarColor(bg);
        // 主体底色也要跟。
        if (webView != null) webView.setBackgroundColor(bg);


        View decor = getWindow().getDecorView();
        // Starts from the current flags so unrelated bits survive, and only the light-bar bits are
        // set or cleared. The light flag asks for dark icons, which suit the light background.
        int visibility = decor.getSystemUiVisibility();
        if (night) {
            visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        // The light navigation-bar flag exists only from Android 8.1, so older systems keep their
        // default icons there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (night) {
                visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                visibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }
        decor.setSystemUiVisibility(visibility);
    }

    // ======================================================================
    //  读 assets。网页、图片都走这里。
    // ======================================================================

    private WebResourceResponse loadAsset(String path) {
        // The root maps to index.html. Any other path is URL-decoded and looked up under www/ in
        // assets, except import/ paths, which come from importFiles. Decoding happens before the
        // .. check, so an encoded %2e%2e is caught too.
        String name;
        if (path == null || path.isEmpty() || "/".equals(path)) {
            name = "index.html";
        } else {
            name = Uri.decode(path.substring(1));
        }
        // 只允许读 www/ 下面的文件,挡住 .. 跳出目录。
        if (name.contains("..") || name.startsWith("/")) {
            return errorResponse(403, "禁止访问");
        }
        // The token is whatever follows the 7-character import/ prefix, so /import/1a2b gives key
        // 1a2b. A second fetch of the same token gets 404 because remove has already taken the
        // bytes.
        if (name.startsWith("import/")) {
            // 导入的文件只给取一次。
            byte[] data = importFiles.remove(name.substring(7));
            if (data == null) return errorResponse(404, "文件已失效");
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            return new WebResourceResponse(
                "application/octet-stream", null, 200, "OK", headers, new ByteArrayInputStream(data));
        }
        try {
            // The stream is handed to the WebView to read. A missing asset throws here and becomes
            // a 404.
            InputStream in = getAssets().open("www/" + name);
            String mime = mimeFor(name);
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            // no-store on every response makes each load read the asset again instead of a cached
            // copy.
            return new WebResourceResponse(mime, charsetFor(mime), 200, "OK", headers, in);
        } catch (Exception e) {
            return errorResponse(404, "找不到文件");
        }
    }

    /**
     * Plain-text error body. The reason phrase is Forbidden for 403 and Not Found for every other
     * code.
     */
    private WebResourceResponse errorResponse(int code, String text) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        return new WebResourceResponse(
            "text/plain", "UTF-8", code, code == 403 ? "Forbidden" : "Not Found", headers,
            new ByteArrayInputStream(text.getBytes()));
    }

    /**
     * Chosen by extension, ignoring case. Anything not listed, including other image or font
     * types, is served as application/octet-stream.
     */
    private String mimeFor(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".js")) return "application/javascript";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".woff2")) return "font/woff2";
        return "application/octet-stream";
    }

    /**
     * Only the textual types get UTF-8. Binary types pass null so no text charset is applied.
     */
    private String charsetFor(String mime) {
        if ("text/html".equals(mime) || "text/css".equals(mime)
            || "application/javascript".equals(mime) || "application/json".equals(mime)) {
            return "UTF-8";
        }
        return null;
    }

    // ======================================================================
    //  网络。原样转发,响应体拼成字符串交给网页。
    // ======================================================================

    private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    /** 导出书架,存到公共「下载」目录,用户在文件管理器里能看到。 */
    private String pendingSaveName;
    /**
     * Hold one export while the storage permission dialog is open; they are only set on systems
     * before Android 10.
     */
    private String pendingSaveText;
    /**
     * The name is cut to its base name and gets .json if it lacks that suffix: books becomes
     * books.json, and a/b.JSON stays b.JSON. On Android 10 and later a MediaStore entry is
     * inserted as pending, written, then released, so the file only becomes visible once it is
     * complete.
     */
    private void saveToDownloads(String name, String text) {
        String fileName = (name == null || name.trim().isEmpty()) ? "quaveVio.json" : new File(name).getName();
        if (!fileName.toLowerCase(Locale.US).endsWith(".json")) fileName += ".json";
        byte[] data = text.getBytes();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10 以上走系统下载目录,无需任何权限,用户直接在「下载」里能看到。
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                values.put(MediaStore.Downloads.MIME_TYPE, "application/json");
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                Uri uri = getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new Exception("系统没有给出保存位置");
                OutputStream out = getContentResolver().openOutputStream(uri);
                try { out.write(data); out.close(); }
                catch (Exception e) {
                    // 写到一半失败:关掉流,删掉没写完的条目。
                    try { out.close(); } catch (Exception ig) {}
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
                values.clear();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                getContentResolver().update(uri, values, null, null);
            } else {
                // 更早的系统要先请求存储权限,再写到公共下载目录。
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // The method returns here and runs again from onRequestPermissionsResult after
                    // the user answers.
                    pendingSaveName = fileName;
                    pendingSaveText = text;
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_PERMISSION_REQUEST);
                    return;
                }
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!dir.exists() && !dir.mkdirs()) throw new Exception("无法创建下载目录");
                // An existing file with the same name in Downloads is overwritten.
                File file = new File(dir, fileName);
                FileOutputStream out = new FileOutputStream(file);
                out.write(data);
                out.close();
            }
            toast("已保存到「下载」/" + fileName);
        } catch (Exception e) {
            toast("保存失败:" + message(e));
        }
    }

    /**
     * Posts the page's JSON unchanged with the key as a bearer token. The reply is reduced to
     * {ok,content} holding the first choice's message content, or to {ok:false,error} built by
     * errorJson.
     */
    private String requestDeepSeek(String payload, String key) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(AI_URL).openConnection();
            connection.setRequestMethod("POST");
            // AI 生成比翻译/查词慢,读响应多等一会儿。
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(180000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + key);
            OutputStream out = connection.getOutputStream();
            out.write(payload.getBytes("UTF-8"));
            out.flush();
            out.close();
            int status = connection.getResponseCode();
            // For a failing status the error stream is read so the page sees the server's own
            // message. That stream can be null, and readAll turns null into an empty string.
            String raw = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status < 200 || status >= 300) {
                return errorJson("接口返回 " + status + " " + trim(raw));
            }
            JSONObject root = new JSONObject(raw);
            JSONArray choices = root.optJSONArray("choices");
            if (choices == null || choices.length() == 0) {
                return errorJson("接口没有返回内容");
            }
            JSONObject message = choices.getJSONObject(0).optJSONObject("message");
            String content = message == null ? null : message.optString("content");
            if (content == null || content.trim().isEmpty()) {
                return errorJson("接口没有返回内容");
            }
            return new JSONObject().put("ok", true).put("content", content).toString();
        } catch (Exception e) {
            return errorJson(message(e));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** 腾讯交互翻译。按浏览器的样子发请求头。 */
    private String requestTencent(String payload) {
        // Unlike the chat request, a 2xx body is not parsed but wrapped as content for the page to
        // parse. Error bodies are cut to 200 characters here, not the 300 used by trim.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(TC_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(90000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Origin", "https://transmart.qq.com");
            connection.setRequestProperty("Referer", "https://transmart.qq.com/zh-CN/index");
            connection.setRequestProperty("User-Agent", UA);
            OutputStream out = connection.getOutputStream();
            out.write(payload.getBytes("UTF-8"));
            out.flush();
            out.close();
            int status = connection.getResponseCode();
            String raw = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status < 200 || status >= 300) {
                String brief = raw == null ? "" : raw.trim();
                if (brief.length() > 200) brief = brief.substring(0, 200) + "…";
                return errorJson("接口返回 " + status + " " + brief);
            }
            return new JSONObject().put("ok", true).put("content", raw).toString();
        } catch (Exception e) {
            return errorJson(message(e));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }


    /** 有道词典查词。取一个音标 + 全部释义,拼成 {phon,trs:[{pos,tran}]} 交给网页。 */
    private String requestYoudao(String word) {
        // The word is trimmed and URL-encoded with spaces as %20 instead of +, so ice cream
        // becomes ice%20cream. ec.word, an object or the first item of an array, supplies the
        // meanings. The phonetic is the UK one, else the US one, else the UK one from the simple
        // section.
        HttpURLConnection connection = null;
        try {
            String query = URLEncoder.encode(word == null ? "" : word.trim(), "UTF-8").replace("+", "%20");
            // A null or blank word encodes to an empty string and stops here before any request.
            if (query.isEmpty()) return errorJson("要查的词是空的");
            String url = YD_URL + "?doctype=json&jsonversion=4&q=" + query
                + "&dicts=" + URLEncoder.encode(YD_DICTS, "UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Referer", "https://dict.youdao.com/");
            connection.setRequestProperty("User-Agent", UA);
            int status = connection.getResponseCode();
            String raw = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status < 200 || status >= 300) {
                return errorJson("词典接口返回 " + status + " " + trim(raw));
            }
            JSONObject root = new JSONObject(raw);
            JSONObject ec = root.optJSONObject("ec");
            // ec.word 可能是对象,也可能是数组。
            JSONObject w = null;
            if (ec != null) {
                Object value = ec.opt("word");
                if (value instanceof JSONObject) {
                    w = (JSONObject) value;
                } else if (value instanceof JSONArray && ((JSONArray) value).length() > 0) {
                    w = ((JSONArray) value).optJSONObject(0);
                }
            }
            if (w == null) return errorJson("词典里没收录这个词");
            JSONArray trs = w.optJSONArray("trs");
            JSONArray out = new JSONArray();
            String phon = nz(w.optString("ukphone", ""));
            if (phon.isEmpty()) phon = nz(w.optString("usphone", ""));
            if (phon.isEmpty()) {
                // 没有音标时退到 simple 词典里找。
                JSONObject simple = root.optJSONObject("simple");
                JSONArray simpleWords = simple == null ? null : simple.optJSONArray("word");
                JSONObject sw = simpleWords == null ? null : simpleWords.optJSONObject(0);
                if (sw != null) phon = nz(sw.optString("ukphone", ""));
            }
            if (trs != null) {
                for (int i = 0; i < trs.length(); i++) {
                    JSONObject t = trs.optJSONObject(i);
                    if (t == null) continue;
                    String tran = nz(t.optString("tran", ""));
                    if (tran.isEmpty()) continue;
                    out.put(new JSONObject().put("pos", nz(t.optString("pos", ""))).put("tran", tran));
                }
            }
            // An entry that was found but has no usable meanings is reported as an error, not as
            // an empty list.
            if (out.length() == 0) return errorJson("词典没给出释义");
            JSONObject payload = new JSONObject().put("phon", phon).put("trs", out);
            return new JSONObject().put("ok", true).put("content", payload.toString()).toString();
        } catch (Exception e) {
            return errorJson(message(e));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Null becomes an empty string, and anything else is trimmed.
     */
    private static String nz(String s) { return s == null ? "" : s.trim(); }

    /** 把结果送回网页。走 runOnUiThread,ExecutorService 的回调不在主线程。 */
    private void deliverUpdateResult(final String id, final String payload) {
        // Both id and payload are quoted as JavaScript strings, so the page receives the result
        // JSON as text and parses it itself.
        if (webView == null) return;
        runOnUiThread(() -> {
            if (webView == null) return;
            String script = "window.__updateResult(" + JSONObject.quote(id)
                + "," + JSONObject.quote(payload) + ")";
            webView.evaluateJavascript(script, null);
        });
    }

    /** 检查更新:先 API,不通走镜像,再不通就从 latest 的跳转里取版本号。都不行才报"检查失败"。 */
    private String requestUpdate() {
        // err is a one-element array so updateFromApi can leave its failure reason; the mirror
        // attempt overwrites the direct one's. The redirect fallback has no asset list, so it
        // builds the download URL from the tag: tag v1.4.2 gives version 1.4.2 and a package file
        // named after 1.4.2 under download/v1.4.2, with no hash or size.
        String[] err = new String[]{""};
        String json = updateFromApi(GH_API, err);
        if (json == null) json = updateFromApi(GH_MIRROR + GH_API, err); // 走镜像
        if (json != null) return json;
        String tag = tagFromRedirect();
        if (tag != null && !tag.isEmpty()) {
            String version = tag.startsWith("v") || tag.startsWith("V") ? tag.substring(1) : tag;
            if (!version.isEmpty()) {
                try {
                    return new JSONObject()
                        .put("ok", true)
                        .put("version", version)
                        .put("notes", "")
                        .put("url", GH_RELEASES + "/download/" + tag + "/IdleRead-" + version + ".apk")
                        .toString();
                } catch (Exception ignored) {}
            }
        }
        // When both API attempts failed, err holds the mirror attempt's reason. A failed redirect
        // step adds no reason of its own.
        return errorJson("检查更新失败" + (err[0].isEmpty() ? ",请稍后重试" : ":" + err[0]));
    }

    /** 走 api.github.com。成功返回结果,失败返回 null 并留下原因。 */
    private String updateFromApi(String apiUrl, String[] err) {
        // tag_name becomes the version with one leading v or V removed, body becomes the notes,
        // and the chosen asset supplies url, its digest as sha, and size. A release without any
        // package asset still counts as success, with an empty url and size 0.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(apiUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            connection.setRequestProperty("User-Agent", UA);
            int status = connection.getResponseCode();
            String raw = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status < 200 || status >= 300) {
                err[0] = "接口返回 " + status + " " + trim(raw);
                return null;
            }
            JSONObject release = new JSONObject(raw);
            String tag = nz(release.optString("tag_name", ""));
            if (tag.isEmpty()) { err[0] = "接口没返回版本号"; return null; }
            String version = tag.startsWith("v") || tag.startsWith("V") ? tag.substring(1) : tag;
            JSONObject apk = pickApk(release.optJSONArray("assets"));
            return new JSONObject()
                .put("ok", true)
                .put("version", version)
                .put("notes", nz(release.optString("body", "")))
                .put("url", apk == null ? "" : nz(apk.optString("browser_download_url", "")))
                .put("sha", apk == null ? "" : nz(apk.optString("digest", "")))
                .put("size", apk == null ? 0 : apk.optLong("size", 0))
                .toString();
        } catch (Exception e) {
            err[0] = message(e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** 从 assets 里挑安装包:优先 IdleRead-*.apk,没有再退到第一个 .apk。 */
    private static JSONObject pickApk(JSONArray assets) {
        // Matching ignores case and must cover the whole name. A name matching the preferred
        // pattern returns at once, even if a generic .apk came earlier; otherwise the first
        // generic .apk found is returned, or null if there is none.
        if (assets == null) return null;
        JSONObject firstApk = null;
        for (int i = 0; i < assets.length(); i++) {
            JSONObject a = assets.optJSONObject(i);
            if (a == null) continue;
            String name = nz(a.optString("name", ""));
            if (name.isEmpty()) continue;
            if (name.matches("(?i)idleread-.*\\.apk")) return a;
            if (firstApk == null && name.matches("(?i).*\\.apk")) firstApk = a;
        }
        return firstApk;
    }

    /** 走 github.com/releases/latest 的跳转,从 Location 里 /tag/ 后面取版本号。 */
    private String tagFromRedirect() {
        // Redirects are not followed, so the 3xx Location header can be read. The tag is the text
        // after the last /tag/ with any query or fragment removed: a Location ending in
        // /tag/v2.1?x=1 gives v2.1. Any status outside 3xx, or any failure, returns null.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(GH_LATEST).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", UA);
            int status = connection.getResponseCode();
            if (status < 300 || status >= 400) return null;
            String loc = connection.getHeaderField("Location");
            if (loc == null || loc.isEmpty()) return null;
            int i = loc.lastIndexOf("/tag/");
            if (i < 0) return null;
            String tag = loc.substring(i + 5);
            int cut = tag.indexOf('?');
            if (cut >= 0) tag = tag.substring(0, cut);
            cut = tag.indexOf('#');
            if (cut >= 0) tag = tag.substring(0, cut);
            return nz(tag);
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Normalized 64-hex-digit hash expected for the current download. It is empty when none was
     * supplied or it was malformed, and onApkFileReady then accepts the file without comparing.
     */
    private String apkExpectedSha = "";
    private String apkFileName = "";
    /**
     * Persisted with the hash and name. It is 0 while a download runs through RangeDownloader and
     * -1 otherwise.
     */
    private long apkDownloadId = -1;
    /**
     * Base name of a verified package in ApkProvider.dir that waits for the user's confirmation;
     * empty when there is none. apkReady returns it to the page.
     */
    private String apkPendingInstall = "";
    /**
     * True only after the page called installVerified. retryPendingInstall does nothing without
     * it, so a finished download never opens the installer by itself.
     */
    private boolean apkInstallArmed = false;
    /**
     * Keeps the unknown-sources settings page to one automatic opening per confirmation.
     * downloadApk and installVerified reset it.
     */
    private boolean apkPermOpened = false;

    /** 下载安装包。resume 为 true 时接着上次的下;singleSource 为 true 时只用单一源。 */
    private void startApkDownload(String url, String fileName, String sha, String[] mirrors,
            boolean resume, boolean singleSource) {
        // A fresh download first deletes every other .apk in the directory. The state is reset and
        // persisted, then RangeDownloader takes over, and its listener updates the page and ends
        // in onApkFileReady or in a cleared state.
        try {
            File dir = ApkProvider.dir(this);
            File target = new File(dir, fileName);
            if (!resume) cleanOldApks(dir, fileName);
            apkRawUrl = url;
            apkMirrors = mirrors;
            apkFileName = fileName;
            // normalizeSha turns a missing or malformed hash into an empty string, which later
            // means the comparison is skipped.
            apkExpectedSha = normalizeSha(sha);
            apkDownloadId = 0;
            apkInstallArmed = false;
            apkPaused = false;
            saveApkState();
            notifyApk("downloading", resume ? "正在接着下载" : "正在测速选源");
            if (!resume) toast("开始下载，完成后自动校验");
            // Stays on until the pause, done or error callback turns it off.
            keepScreenOn(true);
            RangeDownloader.start(url, mirrors, target, resume, singleSource,
                new RangeDownloader.Listener() {
                    @Override public void onProbe(int live, String fastest) {
                        if (live <= 0) return;
                        notifyApk("downloading", "已选 " + live + " 个源（最快 " + fastest + "）");
                    }
                    @Override public void onProgress(long done, long total) { notifyApkProgress(done, total); }
                    // Only the paused flag changes. URL, name, hash and mirrors stay in fields so
                    // resumeApkDownload can restart with resume set to true.
                    @Override public void onPause(long done, long total) {
                        apkPaused = true;
                        keepScreenOn(false);
                        notifyApk("paused", "已暂停，已下 " + percent(done, total) + "%，可以接着下");
                    }
                    @Override public void onDone(File out) { keepScreenOn(false); onApkFileReady(out); }
                    // Clears the persisted state, and apkPaused is still false from the start, so
                    // resumeApkDownload refuses and the page has to start a new download.
                    @Override public void onError(String message) {
                        keepScreenOn(false);
                        clearApkState();
                        notifyApk("fail", "下载失败：" + message);
                        toast("下载失败:" + message);
                    }
                });
        } catch (Exception e) {
            keepScreenOn(false);
            apkDownloadId = -1;
            clearApkState();
            notifyApk("fail", "下载失败：" + message(e));
            toast("下载失败:" + message(e));
        }
    }

    /**
     * Whole percent clamped to 0..100, and an unknown or zero total gives 0. For example,
     * 3,500,000 of 7,000,000 bytes gives 50.
     */
    private static int percent(long done, long total) {
        if (total <= 0) return 0;
        long p = done * 100 / total;
        if (p < 0) p = 0;
        return (int) Math.min(p, 100);
    }

    /** 下载期间亮着屏。 */
    private void keepScreenOn(final boolean on) {
        // Posted to the main thread so it can be called from any thread, including executor tasks
        // and downloader callbacks.
        runOnUiThread(() -> {
            if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    /** 去残包:只清同目录下其它 apk。 */
    private static void cleanOldApks(File dir, String keepName) {
        // Only regular files whose name ends in .apk, ignoring case, are removed. A .apks bundle
        // or a subdirectory in the same place is left alone.
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (!f.isFile()) continue;
            if (!f.getName().toLowerCase(Locale.US).endsWith(".apk")) continue;
            if (f.getName().equals(keepName)) continue;
            f.delete();
        }
    }

    /** 状态落盘:进程被杀还能接着校验、接着装。 */
    private SharedPreferences apkPrefs() {
        return getSharedPreferences(APK_PREFS, MODE_PRIVATE);
    }

    /** 下载中,把指纹和句柄存下。校验过了交给 markApkReady 换成文件名。 */
    private void saveApkState() {
        // Written at the start of each download. apply is asynchronous, so the write may land
        // shortly after this returns.
        apkPrefs().edit()
            .putLong("id", apkDownloadId)
            .putString("sha", apkExpectedSha)
            .putString("name", apkFileName)
            .apply();
    }

    /**
     * Drops the in-progress record but leaves ready alone, so a verified package that waits for
     * confirmation survives a failed new download.
     */
    private void clearApkState() {
        apkDownloadId = -1;
        apkExpectedSha = "";
        apkFileName = "";
        apkPrefs().edit().remove("id").remove("sha").remove("name").apply();
    }

    /**
     * Swaps the in-progress keys for ready=name in a single edit, so preferences never hold both
     * at once.
     */
    private void markApkReady(String name) {
        apkPendingInstall = name;
        apkInstallArmed = false;
        // 校验都过了,指纹不该再留着。
        apkDownloadId = -1;
        apkExpectedSha = "";
        apkFileName = "";
        apkPrefs().edit().remove("id").remove("sha").remove("name").putString("ready", name).apply();
    }

    /**
     * Runs in onCreate. A ready name is restored only if its file still exists in ApkProvider.dir;
     * otherwise apkPendingInstall stays empty.
     */
    private void restoreApkDownload() {
        SharedPreferences p = apkPrefs();
        apkDownloadId = p.getLong("id", -1);
        apkExpectedSha = p.getString("sha", "");
        apkFileName = p.getString("name", "");
        String ready = p.getString("ready", "");
        if (!ready.isEmpty()) apkPendingInstall = new File(ApkProvider.dir(this), ready).exists() ? ready : "";
    }

    /**
     * Hashes the finished file on the executor, away from the main thread. An empty expected hash
     * or a match that ignores case marks the package ready. A mismatch with more than one source
     * deletes the file and restarts once from a single source, and a second mismatch deletes the
     * file and clears the state.
     */
    private void onApkFileReady(final File file) {
        ExecutorService pool = network;
        if (pool == null || pool.isShutdown()) return;
        pool.execute(new Runnable() { @Override public void run() {
        if (!file.exists()) {
            clearApkState();
            notifyApk("fail", "安装包不见了，请重新下载");
            return;
        }
        notifyApk("verifying", "正在校验安装包");
        String actual;
        try { actual = sha256(file); }
        catch (Exception e) { notifyApk("fail", "校验失败：" + message(e)); return; }
        String exp = apkExpectedSha;
        if (exp.isEmpty() || exp.equalsIgnoreCase(actual)) {
            apkHashRetried = false; markApkReady(file.getName());
            notifyApk("ok", exp.isEmpty() ? "下载完成（这次没拿到官方哈希，建议自行核对）" : "SHA-256 校验通过");
        } else {
            // 哈希不同:有多个源就换单一源重下一遍,仍不同才报错。
            if (!apkHashRetried && apkMirrors != null && apkMirrors.length > 1) {
                apkHashRetried = true;
                file.delete();
                final String retryUrl = apkRawUrl;
                final String[] retryMirrors = apkMirrors;
                final String retryName = file.getName();
                final String retrySha = exp;
                // Restarted through runOnUiThread. The values are captured into finals first
                // because startApkDownload resets the fields.
                runOnUiThread(new Runnable() { @Override public void run() {
                    notifyApk("verifying", "校验不一致，换单一源重下一遍");
                    startApkDownload(retryUrl, retryName, retrySha, retryMirrors, false, true);
                }});
                return;
            }
            file.delete();
            apkHashRetried = false;
            clearApkState();
            notifyApk("badhash", "哈希值不同，可能存在风险，已删除，请换源下载");
            toast("哈希值不同，可能存在风险，已删除，请换源下载");
        }
        }});
    }

    private volatile boolean apkPolling = false;
    /**
     * Limits the single-source retry to once per download chain. It is cleared after a match or a
     * final mismatch.
     */
    private boolean apkHashRetried = false;

    /** 用户点过确认安装后才跳去安装界面;没有安装权限就先领去设置页。 */
    private void retryPendingInstall() {
        // Called from onResume and installVerified. On Android 8 and later without install
        // permission it opens settings once and returns, and the next onResume tries again.
        // Otherwise the pending state and the ready key are cleared before launching, so coming
        // back from the installer does not launch it a second time.
        if (!apkInstallArmed || apkPendingInstall.isEmpty()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            // 设置页只主动打开一次。
            if (!apkPermOpened) {
                apkPermOpened = true;
                toast("请在设置里允许「安装未知应用」，返回后会自动继续");
                notifyApk("permission", "需要允许「安装未知应用」");
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
                } catch (Exception ignored) { toast("请到系统设置里手动允许安装"); }
            }
            return;
        }
        // If the file has vanished, the pending state is dropped and the page is told to download
        // again.
        File file = new File(ApkProvider.dir(this), apkPendingInstall);
        if (!file.exists()) {
            apkPendingInstall = ""; apkInstallArmed = false;
            apkPrefs().edit().remove("ready").apply();
            notifyApk("fail", "安装包不见了，请重新下载");
            return;
        }
        apkPendingInstall = ""; apkInstallArmed = false;
        apkPrefs().edit().remove("ready").apply();
        installApk(file);
    }

    /**
     * Sends the Uri from ApkProvider.uriFor with a read grant so the receiving installer can open
     * a file in the app's storage. NEW_TASK starts it in its own task.
     */
    private void installApk(File file) {
        try {
            Uri uri = ApkProvider.uriFor(this, file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, APK_MIME);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            notifyApk("installing", "已打开安装界面");
        } catch (Exception e) {
            toast("打不开安装界面：" + message(e));
            notifyApk("fail", "打不开安装界面，请到文件管理器手动安装");
        }
    }

    /** 把安装进度推给页面,网页用来刷新提示。 */
    private void notifyApk(String state, String text) {
        // Calls window.__apkResult(state,text) only if the page defines it. The states used
        // include downloading, paused, verifying, ok, badhash, permission, installing and fail.
        if (webView == null) return;
        final String t = text == null ? "" : text;
        runOnUiThread(new Runnable() { @Override public void run() {
            if (webView == null) return;
            webView.evaluateJavascript("window.__apkResult && window.__apkResult("
                + JSONObject.quote(state) + "," + JSONObject.quote(t) + ")", null);
        }});
    }

    /**
     * A negative done is sent as 0, and total is passed as given.
     */
    private void notifyApkProgress(final long done, final long total) {
        if (webView == null) return;
        final long d = done < 0 ? 0 : done;
        runOnUiThread(new Runnable() { @Override public void run() {
            if (webView == null) return;
            webView.evaluateJavascript("window.__apkProgress && window.__apkProgress("
                + d + "," + total + ")", null);
        }});
    }

    /**
     * Accepts an optional sha256: prefix and any letter case, and returns exactly 64 lowercase hex
     * digits or an empty string. A prefixed upper-case 64-digit value comes back lowercased and
     * unprefixed. 63 digits, or a g anywhere, give an empty string.
     */
    private static String normalizeSha(String s) {
        s = nz(s).toLowerCase(Locale.US);
        if (s.startsWith("sha256:")) s = s.substring(7);
        if (s.length() != 64) return "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return "";
        }
        return s;
    }

    /**
     * Streams the file in 16 KB chunks and writes the digest as 64 lowercase hex digits, two per
     * byte with the high nibble first; byte 0x0f becomes 0f.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) md.update(buf, 0, n);
        } finally { in.close(); }
        byte[] d = md.digest();
        StringBuilder sb = new StringBuilder(d.length * 2);
        for (byte b : d) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /** 下载语音引擎安装包(.apks 或单个 .apk),下完先校验 sha 再装。 */
    private void startTtsPackDownload(final String url, final String fileName,
            final String sha, final String[] mirrors,
            final boolean resume, final boolean singleSource) {
        // Works like startApkDownload for the speech-engine package, but its state lives only in
        // fields, not preferences, so it does not survive a restart. A fresh download deletes
        // earlier .apks bundles, extracted splits and the target before it starts.
        try {
            File dir = ttsPackDir();
            File target = new File(dir, fileName);
            if (!resume) {
                // 新下,别复用上次的半截。
                clearFiles(dir, ".apks");
                clearFiles(new File(dir, "splits"), ".apk");
                if (target.exists()) target.delete();
            }
            ttsRawUrl = url;
            ttsMirrors = mirrors;
            ttsPackName = fileName;
            ttsPackSha = normalizeSha(sha);
            ttsPackId = 0;
            ttsPaused = false;
            notifyTts("downloading", resume ? "正在接着下载" : "正在测速选源");
            keepScreenOn(true);
            RangeDownloader.start(url, mirrors, target, resume, singleSource,
                new RangeDownloader.Listener() {
                    @Override public void onProbe(int live, String fastest) {
                        if (live <= 0) return;
                        notifyTts("downloading", "已选 " + live + " 个源（最快 " + fastest + "）");
                    }
                    @Override public void onProgress(long done, long total) { notifyTtsProgress(done, total); }
                    @Override public void onPause(long done, long total) {
                        ttsPaused = true;
                        keepScreenOn(false);
                        notifyTts("paused", "已暂停，已下 " + percent(done, total) + "%，可以接着下");
                    }
                    @Override public void onDone(File out) { keepScreenOn(false); onTtsPackFileReady(out); }
                    // Fields are kept here, but ttsPaused is still false from the start, so
                    // resumeTtsPackDownload refuses.
                    @Override public void onError(String message) { keepScreenOn(false); notifyTts("fail", "下载失败：" + message); }
                });
        } catch (Exception e) {
            keepScreenOn(false);
            ttsPackId = -1;
            notifyTts("fail", "下载失败：" + message(e));
        }
    }

    /**
     * Runs on the executor. The hash is checked first, and an empty expected hash skips the
     * comparison; the single retry works as in onApkFileReady. A .apks bundle is then unpacked
     * into splits and installed in one session, and any other file goes to the system installer as
     * one package.
     */
    private void onTtsPackFileReady(final File file) {
        ExecutorService pool = network;
        if (pool == null || pool.isShutdown()) return;
        pool.execute(new Runnable() { @Override public void run() {
            if (!file.exists()) { notifyTts("fail", "下载的文件不见了，请重试"); return; }
            // 先核对 sha256,对不上就删,不解不装;有多个源时先换单一源重下一遍。
            notifyTts("verifying", "正在校验安装包");
            try {
                String actual = sha256(file);
                if (!ttsPackSha.isEmpty() && !ttsPackSha.equalsIgnoreCase(actual)) {
                    if (!ttsHashRetried && ttsMirrors != null && ttsMirrors.length > 1) {
                        ttsHashRetried = true;
                        final String retryUrl = ttsRawUrl;
                        final String[] retryMirrors = ttsMirrors;
                        final String retryName = file.getName();
                        final String retrySha = ttsPackSha;
                        file.delete();
                        runOnUiThread(new Runnable() { @Override public void run() {
                            notifyTts("verifying", "校验不一致，换单一源重下一遍");
                            startTtsPackDownload(retryUrl, retryName,
                                retrySha, retryMirrors, false, true);
                        }});
                        return;
                    }
                    file.delete();
                    ttsHashRetried = false;
                    notifyTts("badhash", "哈希值不同，可能存在风险，已删除，请重试");
                    return;
                }
                ttsHashRetried = false;
            } catch (Exception e) { notifyTts("fail", "校验失败：" + message(e)); return; }
            // The suffix test ignores case, so a name ending in .APKS is unpacked too.
            if (file.getName().toLowerCase(Locale.US).endsWith(".apks")) {
                notifyTts("extracting", "正在解包");
                List<File> splits;
                try {
                    splits = extractSplits(file, new File(ttsPackDir(), "splits"));
                    // The bundle is deleted only after extraction succeeds; on failure it stays on
                    // disk.
                    file.delete();
                } catch (Exception e) {
                    notifyTts("fail", "解包失败：" + message(e)); return;
                }
                if (splits.isEmpty()) { notifyTts("fail", "这个包里没有安装文件"); return; }
                installTtsSplits(splits);
            } else {
                notifyTts("installing", "正在安装语音引擎");
                // Remembered so onResume can detect the finished install, delete the file, and
                // retry after a trip to settings.
                ttsPackPending = file.getAbsolutePath();
                runOnUiThread(new Runnable() { @Override public void run() { installTtsSingle(file); } });
            }
        }});
    }

    /**
     * Without install permission it marks ttsPermOpened and opens settings, and onResume calls
     * back here on return. After the installer opens, ttsNeedsRefresh makes the engine rebind when
     * the user comes back.
     */
    private void installTtsSingle(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            ttsPermOpened = true;
            notifyTts("permission", "需要允许「安装未知应用」");
            openInstallSettings();
            return;
        }
        try {
            Uri uri = ApkProvider.uriFor(this, file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, APK_MIME);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            ttsNeedsRefresh = true;
        } catch (Exception e) { notifyTts("fail", "打不开安装界面：" + message(e)); }
    }

    /**
     * outDir is cleared of old .apk files first. Every .apk entry of the bundle, at any depth, is
     * copied flat into outDir under its base name, and directories and other entries are skipped.
     * Taking only the base name keeps a name like ../x.apk inside outDir.
     */
    private List<File> extractSplits(File apks, File outDir) throws Exception {
        if (!outDir.exists()) outDir.mkdirs();
        clearFiles(outDir, ".apk");
        List<File> result = new ArrayList<File>();
        ZipInputStream zis = new ZipInputStream(new FileInputStream(apks));
        try {
            byte[] buf = new byte[64 * 1024];
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                if (e.isDirectory()) { zis.closeEntry(); continue; }
                String name = e.getName();
                if (!name.toLowerCase(Locale.US).endsWith(".apk")) { zis.closeEntry(); continue; }
                File out = new File(outDir, new File(name).getName());
                FileOutputStream fos = new FileOutputStream(out);
                try {
                    int n;
                    while ((n = zis.read(buf)) != -1) fos.write(buf, 0, n);
                } finally { fos.close(); }
                result.add(out);
                zis.closeEntry();
            }
        } finally { zis.close(); }
        return result;
    }

    /**
     * Writes each split into one PackageInstaller session under its file name and commits. The
     * commit only starts the install; the outcome arrives later as a TTS_INSTALL_ACTION broadcast
     * handled by onTtsInstallResult. The session id is the PendingIntent request code, so separate
     * sessions get distinct intents.
     */
    private void installTtsSplits(final List<File> splits) {
        notifyTts("installing", "正在安装语音引擎");
        network.execute(new Runnable() { @Override public void run() {
                PackageInstaller installer = getPackageManager().getPackageInstaller();
                PackageInstaller.Session session = null;
                try {
                    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    params.setAppPackageName(TTS_PKG);
                    int sessionId = installer.createSession(params);
                    session = installer.openSession(sessionId);
                    for (File split : splits) {
                        InputStream in = new FileInputStream(split);
                        try {
                            OutputStream out = session.openWrite(split.getName(), 0, split.length());
                            try {
                                byte[] buf = new byte[64 * 1024];
                                int n;
                                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                                // Flushes the written split to storage before its stream is
                                // closed.
                                session.fsync(out);
                            } finally { out.close(); }
                        } finally { in.close(); }
                    }
                    Intent i = new Intent(TTS_INSTALL_ACTION).setPackage(getPackageName());
                    // From Android 12 a mutability flag is required. It is mutable here so the
                    // installer can add its status extras to the broadcast.
                    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT;
                    PendingIntent pi = PendingIntent.getBroadcast(MainActivity.this, sessionId, i, flags);
                    session.commit(pi.getIntentSender());
                } catch (Exception e) {
                    notifyTts("fail", "安装失败：" + message(e));
                } finally {
                    if (session != null) try { session.close(); } catch (Exception ig) {}
                }
            }});
    }

    private BroadcastReceiver ttsInstallReceiver;

    /**
     * Registered once in onCreate and kept until onDestroy, so results that arrive while the
     * Activity is paused are still handled.
     */
    private void registerTtsReceivers() {
        if (ttsInstallReceiver == null) {
            ttsInstallReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    onTtsInstallResult(intent);
                }
            };
            IntentFilter filter = new IntentFilter(TTS_INSTALL_ACTION);
            // 安装结果只来自自己的 PendingIntent,不收别的应用发来的广播。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(ttsInstallReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // 低版本没有 RECEIVER_NOT_EXPORTED:要求发送方持有本应用的签名级权限,别的应用发不进来。
                registerReceiver(ttsInstallReceiver, filter, "com.quavevio.app.permission.INSTALL_RESULT", null);
            }
        }
    }

    /** PackageInstaller 的 commit 不等于装完,结果在这里回来。 */
    private void onTtsInstallResult(Intent intent) {
        // A missing status counts as failure. PENDING_USER_ACTION carries the system confirmation
        // screen in EXTRA_INTENT, which is started here, and the final result then arrives as a
        // second broadcast. Success deletes any single-file package and marks the engine for
        // rebinding on resume.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            ttsNeedsRefresh = true;
            deleteTtsPack();
            notifyTts("ok", "语音引擎已安装");
            toast("语音引擎已安装，去选为首选引擎");
        } else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { startActivity(confirm); } catch (Exception ignored) {}
            }
            notifyTts("confirm", "请在系统弹窗里点「安装」");
        } else {
            String detail = (msg == null || msg.trim().isEmpty()) ? "（代码 " + status + "）" : "：" + msg;
            notifyTts("fail", "安装失败" + detail);
        }
    }

    /**
     * Same pattern as notifyApk, through window.__ttsPackResult. Additional states here include
     * extracting, confirm and unsupported.
     */
    private void notifyTts(final String state, final String text) {
        if (webView == null) return;
        final String t = text == null ? "" : text;
        runOnUiThread(new Runnable() { @Override public void run() {
            if (webView == null) return;
            webView.evaluateJavascript("window.__ttsPackResult && window.__ttsPackResult("
                + JSONObject.quote(state) + "," + JSONObject.quote(t) + ")", null);
        }});
    }

    private void notifyTtsProgress(final long done, final long total) {
        if (webView == null) return;
        final long d = done < 0 ? 0 : done;
        runOnUiThread(new Runnable() { @Override public void run() {
            if (webView == null) return;
            webView.evaluateJavascript("window.__ttsPackProgress && window.__ttsPackProgress("
                + d + "," + total + ")", null);
        }});
    }

    /**
     * getPackageInfo throws for an absent package, and that is read as not installed. On Android
     * 11 and later the answer also depends on which packages this app can see.
     */
    private boolean isPackageInstalled(String pkg) {
        try {
            getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void openInstallSettings() {
        try {
            startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            toast("请到系统设置里手动允许安装");
        }
    }

    /**
     * Same directory as the update packages, created on demand.
     */
    private File ttsPackDir() {
        File dir = ApkProvider.dir(this);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Deletes regular files whose lowercased name ends with ext. A missing directory makes
     * listFiles return null, and that is ignored.
     */
    private static void clearFiles(File dir, String ext) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isFile() && f.getName().toLowerCase(Locale.US).endsWith(ext)) f.delete();
        }
    }

    // ======================================================================
    //  镜像
    // ======================================================================

    /** 网页给的镜像前缀只收 https、不带怪字符的;最后补一个空前缀表示直连。 */
    private static String[] sanitizeMirrors(String json) {
        // Keeps at most 16 prefixes from a JSON array. Each must be https, at most 120 characters,
        // and free of spaces, control characters, quotes, backslashes and angle brackets, and it
        // gets a trailing slash. The empty prefix is always appended, so null or invalid JSON
        // still yields one entry. An array of one valid https prefix and one http entry yields
        // two: that prefix plus a slash, then the empty prefix.
        List<String> list = new ArrayList<>();
        try {
            String text = json == null ? "" : json.trim();
            JSONArray array = new JSONArray(text.isEmpty() ? "[]" : text);
            for (int i = 0; i < array.length() && list.size() < 16; i++) {
                String prefix = nz(array.optString(i, "")).trim();
                if (prefix.isEmpty() || !prefix.toLowerCase(Locale.US).startsWith("https://")
                        || prefix.length() > 120) continue;
                boolean bad = false;
                for (int j = 0; j < prefix.length(); j++) {
                    char c = prefix.charAt(j);
                    if (c <= ' ' || c == '"' || c == '\\' || c == '<' || c == '>') { bad = true; break; }
                }
                if (bad) continue;
                if (!prefix.endsWith("/")) prefix += "/";
                list.add(prefix);
            }
        } catch (Exception ignored) {}
        list.add("");
        return list.toArray(new String[0]);
    }

    /** 所有源同时去取镜像列表,按顺序取第一个像 JSON 的结果,总共最多等 15 秒。 */
    private String fetchMirrorList(String[] prefixes) {
        // One request per prefix runs in a pool of at most DOWNLOAD_THREADS threads. The futures
        // are then awaited in list order, so an earlier prefix wins over a faster later one, and
        // the direct empty prefix is tried last. The 15-second budget is shared by all the waits.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(DOWNLOAD_THREADS, Math.max(1, prefixes.length)));
        List<Future<String>> futures = new ArrayList<>();
        for (final String prefix : prefixes) {
            futures.add(pool.submit(new Callable<String>() {
                @Override public String call() {
                    try {
                        return httpText(prefix + MIRROR_LIST_URL);
                    } catch (Exception e) {
                        return null;
                    }
                }
            }));
        }
        long deadline = System.currentTimeMillis() + 15000;
        String found = null;
        for (Future<String> future : futures) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) break;
            try {
                String text = future.get(left, TimeUnit.MILLISECONDS);
                // Only a body whose trimmed text starts with { counts. An HTML page, or the null
                // that a non-200 status gives, moves on to the next source.
                if (text != null && text.trim().startsWith("{")) { found = text; break; }
            } catch (Exception ignored) {}
        }
        // Interrupts the requests still running once a result is chosen or the budget runs out.
        pool.shutdownNow();
        return found;
    }

    /**
     * Returns null for any status other than 200. Reading stops once more than 256 KB have
     * arrived, and the chunk that crosses the limit is dropped, so the text is at most 256 KB and
     * may be cut short.
     */
    private String httpText(String url) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("User-Agent", UA);
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] temp = new byte[8192];
                int total = 0;
                int n;
                while ((n = in.read(temp)) != -1) {
                    total += n;
                    // 超过 256 KB 就不再往下读。
                    if (total > 256 * 1024) break;
                    out.write(temp, 0, n);
                }
            } finally {
                in.close();
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Null json or error becomes an empty string. The page gets either the list text with an empty
     * error, or an empty list with a message.
     */
    private void notifyMirrorSync(final String json, final String error) {
        if (webView == null) return;
        runOnUiThread(() -> {
            if (webView == null) return;
            webView.evaluateJavascript("window.__mirrorSync && window.__mirrorSync("
                + JSONObject.quote(json == null ? "" : json) + ","
                + JSONObject.quote(error != null ? error : "") + ")", null);
        });
    }

    private void notifyMirrorCheck(final String json, final String error) {
        if (webView == null) return;
        runOnUiThread(() -> {
            if (webView == null) return;
            webView.evaluateJavascript("window.__mirrorCheck && window.__mirrorCheck("
                + JSONObject.quote(json == null ? "" : json) + ","
                + JSONObject.quote(error != null ? error : "") + ")", null);
        });
    }

    /**
     * Unlike the notify helpers, the deliver helpers call their page function without first
     * checking that it exists.
     */
    private void deliverTcResult(final String id, final String payload) {
        if (webView == null) return;
        runOnUiThread(() -> {
            if (webView == null) return;
            String script = "window.__tcResult(" + JSONObject.quote(id)
                + "," + JSONObject.quote(payload) + ")";
            webView.evaluateJavascript(script, null);
        });
    }

    private void deliverDictResult(final String id, final String payload) {
        if (webView == null) return;
        runOnUiThread(() -> {
            if (webView == null) return;
            String script = "window.__dictResult(" + JSONObject.quote(id)
                + "," + JSONObject.quote(payload) + ")";
            webView.evaluateJavascript(script, null);
        });
    }

    private void deliverAiResult(final String id, final String payload) {
        if (webView == null) return;
        runOnUiThread(() -> {
            if (webView == null) return;
            String script = "window.__aiResult(" + JSONObject.quote(id)
                + "," + JSONObject.quote(payload) + ")";
            webView.evaluateJavascript(script, null);
        });
    }

    // ======================================================================
    //  语音
    // ======================================================================

    private void initTts() { initTtsWith(null, 0); }

    /**
     * Shuts down any earlier engine and creates a new TextToSpeech on the default engine, or on
     * enginePkg if given. If init fails or no English voice works, the first attempt switches once
     * to another installed engine. attempt stops a second switch, and a second failure records the
     * reason in ttsFail and reports it to the page.
     */
    private void initTtsWith(final String enginePkg, final int attempt) {
        // 新引擎初始化完之前不算就绪。
        ttsReady = false;
        if (tts != null) {
            try { tts.shutdown(); } catch (Exception ignored) {}
            tts = null;
        }
        TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS && pickEnglishVoice()) {
                    attachTtsListener();
                    ttsReady = true;
                    ttsFail = "";
                    return;
                }
                if (attempt == 0) {
                    String next = nextEnginePackage(enginePkg);
                    if (next != null) {
                        initTtsWith(next, 1);
                        return;
                    }
                }
                ttsReady = false;
                // Zero installed engines give the no-engine message whatever the init status;
                // otherwise a successful init means English is missing, and a failed one means
                // init itself failed.
                if (engineCount() == 0) ttsFail = "手机上没有安装任何语音引擎";
                else if (status == TextToSpeech.SUCCESS) ttsFail = "语音引擎里没有英文语音包";
                else ttsFail = "语音引擎初始化失败";
                callJsTts("error", ttsFail);
            }
        };
        tts = (enginePkg == null) ? new TextToSpeech(this, listener)
            : new TextToSpeech(this, listener, enginePkg);
    }

    /**
     * Four steps in order: keep the current voice if it is English and installed; else pick the
     * best installed English voice; else setLanguage for US, generic English, then UK; else the
     * first English locale among the available languages.
     */
    private boolean pickEnglishVoice() {
        if (tts == null) return false;
        try {
            Voice current = tts.getVoice();
            if (current != null && current.getLocale() != null
                    && "en".equals(current.getLocale().getLanguage())
                    && !(current.getFeatures() != null && current.getFeatures().contains("notInstalled"))) {
                return true;
            }
        } catch (Exception ignored) {}
        try {
            Voice best = null;
            int bestQuality = -1;
            for (Voice voice : tts.getVoices()) {
                if (voice == null) continue;
                Locale locale = voice.getLocale();
                if (locale == null || !"en".equals(locale.getLanguage())) continue;
                // notInstalled is the feature a voice reports when its data is not on the device
                // yet.
                if (voice.getFeatures() != null && voice.getFeatures()
                    .contains("notInstalled")) continue;
                // Score is quality plus 60 for US, 40 for GB and 25 for an offline voice. A US
                // offline voice of quality 300 scores 385, beating 365 for an offline GB voice of
                // the same quality.
                int quality = voice.getQuality();
                if ("US".equals(locale.getCountry())) quality += 60;
                else if ("GB".equals(locale.getCountry())) quality += 40;
                if (!voice.isNetworkConnectionRequired()) quality += 25;
                if (quality > bestQuality) {
                    bestQuality = quality;
                    best = voice;
                }
            }
            if (best != null && tts.setVoice(best) == TextToSpeech.SUCCESS) return true;
        } catch (Exception ignored) {}
        for (Locale locale : new Locale[]{Locale.US, Locale.ENGLISH, Locale.UK}) {
            int rc = tts.setLanguage(locale);
            if (rc == TextToSpeech.LANG_COUNTRY_AVAILABLE
                || rc == TextToSpeech.LANG_AVAILABLE
                || rc == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                return true;
            }
        }
        try {
            for (Locale locale : tts.getAvailableLanguages()) {
                if (locale != null && "en".equals(locale.getLanguage())) {
                    tts.setLanguage(locale);
                    return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Counts installed engines through the current instance; no instance or a failure counts as
     * zero.
     */
    private int engineCount() {
        try {
            List<TextToSpeech.EngineInfo> engines = tts == null ? null : tts.getEngines();
            return engines == null ? 0 : engines.size();
        } catch (Exception e) {
            return 0;
        }
    }

    /** 换下一个引擎。引擎装了但没英文语音包时,试试别的。 */
    private String nextEnginePackage(String current) {
        // Returns the first listed engine that differs from the one just tried, which is the
        // default engine when current is null. Returns null when that engine is the only one.
        try {
            if (tts == null) return null;
            for (TextToSpeech.EngineInfo info : tts.getEngines()) {
                if (info == null || info.name == null) continue;
                // 第一次用的是默认引擎,换引擎时跳过它。
                if (!info.name.equals(current == null ? tts.getDefaultEngine() : current)) return info.name;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** 绑定朗读进度回调,转给网页。 */
    private void attachTtsListener() {
        // Rate 0.9 and pitch 1.0 are applied on every successful init, so values the page set
        // earlier are replaced after each rebind.
        tts.setSpeechRate(0.9f);
        tts.setPitch(1.0f);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) { callJsTts("start", utteranceId); }

            @Override
            public void onDone(String utteranceId) { callJsTts("done", utteranceId); }

            @Override
            public void onError(String utteranceId) { callJsTts("error", "朗读出错"); }
        });
    }

    /**
     * start and done pass the utterance id as text, and error passes a message, through
     * window.onTTS when the page defines it.
     */
    private void callJsTts(final String state, final String text) {
        if (webView == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView == null) return;
                String script = "window.onTTS && window.onTTS("
                    + JSONObject.quote(state) + "," + JSONObject.quote(text == null ? "" : text) + ")";
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * A null stream gives an empty string, which covers a missing error stream. The whole body is
     * decoded as UTF-8 and the stream is closed.
     */
    private String readAll(InputStream input) throws Exception {
        if (input == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] temp = new byte[8192];
        int n;
        while ((n = input.read(temp)) != -1) out.write(temp, 0, n);
        input.close();
        return new String(out.toByteArray(), "UTF-8");
    }

    /** 组装失败 JSON,不能靠手写字符串——错误里有引号就会把 JSON 弄坏。 */
    private static String errorJson(String message) {
        // A blank message becomes a generic text; any other is cut by trim to 300 characters plus
        // an ellipsis.
        try {
            return new JSONObject()
                .put("ok", false)
                .put("error", message == null || message.trim().isEmpty() ? "请求失败" : trim(message))
                .toString();
        } catch (Exception e) {
            return "{\"ok\":false,\"error\":\"请求失败\"}";
        }
    }

    /**
     * For example, a 500-character server body becomes its first 300 characters followed by an
     * ellipsis.
     */
    private static String trim(String s) {
        if (s == null) return "";
        s = s.trim();
        if (s.length() > 300) return s.substring(0, 300) + "…";
        return s;
    }

    /**
     * Falls back to the exception's simple class name, such as SocketTimeoutException, when there
     * is no message.
     */
    private static String message(Exception e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    /**
     * Posts to the main thread, so executor tasks and bridge methods can call it directly.
     */
    private void toast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() { Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT).show(); }
        });
    }

    // ======================================================================
    //  页面端
    // ======================================================================

    private final class AppWebViewClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Called on a WebView background thread for every request. Other hosts get null and
            // load normally, which matters for subresources, since navigations away are blocked in
            // openExternal.
            Uri uri = request.getUrl();
            if (uri == null || !APP_HOST.equals(uri.getHost())) return null;
            return loadAsset(uri.getPath());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return openExternal(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return openExternal(request.getUrl().toString());
        }

        /**
         * Returns false only for pages under the fake host and for about: URLs, so only those load
         * in the WebView. intent, mailto and tel links go to other apps, and every other URL,
         * including plain https links, is swallowed.
         */
        private boolean openExternal(String url) {
            if (url == null) return true;
            if (url.startsWith("https://" + APP_HOST + "/") || url.startsWith("about:")) {
                return false; // 自己人,让 WebView 自己加载
            }
            if (url.startsWith("intent://") || url.startsWith("mailto:") || url.startsWith("tel:")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (url.startsWith("intent://")) {
                        // intent 链接按 intent 语法解开;网页给的只当浏览器链接打开,不许点名组件。
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                    }
                    startActivity(intent);
                }
                catch (Exception e) { toast("手机里没有能打开这个链接的应用"); }
            }
            return true; // 其余一律不让 WebView 带走,书架页不该变地址。
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            super.onReceivedError(view, request, error);
        }
    }

    private final class AppWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            // An earlier unanswered request is cancelled with null first, so every callback the
            // WebView hands over is answered exactly once.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = callback;

            // 走系统文件选择器,只取一个可打开的文件。
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "text/plain", "application/epub+zip", "application/octet-stream"
            });
            try {
                startActivityForResult(Intent.createChooser(intent, "选择 TXT 或 EPUB"), FILE_REQUEST);
            } catch (Exception e) {
                fileCallback = null;
                callback.onReceiveValue(null);
                toast("无法打开文件选择器");
            }
            // Returning true tells the WebView the chooser is handled here and the callback will
            // be answered.
            return true;
        }
    }

    /**
     * 送进 WebView 的接口。
     * 所有方法都从另一个线程回来,要碰网页就自己切回主线程。
     */
    private class Bridge {

        /**
         * Called by the page once it is loaded. On the main thread, pageReady is set before the
         * pending import and route are delivered. A package verified before the page existed is
         * announced again so the page can show its install prompt.
         */
        @JavascriptInterface
        public void onReady() {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    pageReady = true;
                    takePendingImport();
                    deliverRoute();
                // 页面就绪前安装包已经校验好的,补推一次
                if (!apkPendingInstall.isEmpty()) notifyApk("ok", "安装包已就绪");
                }
            });
        }

        @JavascriptInterface
        public void setTheme(final boolean dark) {
            runOnUiThread(new Runnable() { @Override public void run() { applySystemBarTheme(dark); } });
        }

        /**
         * Runs on the bridge thread rather than the main thread, so the file write happens away
         * from the UI thread.
         */
        @JavascriptInterface
        public void saveText(String name, String text) {
            saveToDownloads(name, text);
        }

        /**
         * Blank text is ignored without feedback.
         */
        @JavascriptInterface public void copyText(final String t) {
            runOnUiThread(new Runnable() { @Override public void run() {
                if (t == null || t.trim().isEmpty()) return;
                ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cb == null) return;
                cb.setPrimaryClip(ClipData.newPlainText("quaveVio", t));
                toast("已复制");
            }});
        }

        @JavascriptInterface
        public void dictWord(final String id, final String word) {
            // Even when the executor is gone, the page gets an answer under its id, so its pending
            // request can settle.
            if (network == null || network.isShutdown()) { deliverDictResult(id, errorJson("应用已退出")); return; }
            network.execute(new Runnable() { @Override public void run() { deliverDictResult(id, requestYoudao(word)); } });
        }

        /**
         * The key comes from the page on each call and is used only in the Authorization header of
         * the chat request.
         */
        @JavascriptInterface
        public void aiChat(final String id, final String payload, final String key) {
            if (network == null || network.isShutdown()) {
                deliverAiResult(id, errorJson("应用已退出"));
                return;
            }
            network.execute(new Runnable() {
                @Override
                public void run() { deliverAiResult(id, requestDeepSeek(payload, key)); }
            });
        }

        @JavascriptInterface
        public void translate(final String id, final String payload) {
            if (network == null || network.isShutdown()) {
                deliverTcResult(id, errorJson("应用已退出"));
                return;
            }
            network.execute(new Runnable() {
                @Override
                public void run() { deliverTcResult(id, requestTencent(payload)); }
            });
        }

        @JavascriptInterface
        public void checkUpdate(final String id) {
            if (network == null || network.isShutdown()) {
                deliverUpdateResult(id, errorJson("应用已退出"));
                return;
            }
            network.execute(new Runnable() {
                @Override
                public void run() { deliverUpdateResult(id, requestUpdate()); }
            });
        }

        /** 开始下载 APK。{@code url} 必须是 https 且是发布渠道的主机;
         *  {@code mirrors} 是镜像前缀的 JSON 列表。
         *  进度走 {@code window.__apkProgress(done,total)}，结果走 {@code window.__apkResult(state,text)}。 */
        @JavascriptInterface
        public void downloadApk(final String url, final String fileName,
                final String sha, final String mirrors) {
            // Checks come before any work. The name is cut to its base name, replaced by a default
            // if it holds anything but letters, digits, dot, underscore or dash, and given .apk.
            // The URL must be https on an allowed host. For example, ../x y.apk falls back to the
            // default because of the space, and beta becomes beta.apk.
            final String u = nz(url);
            // 文件名只许安全字符,免得路径被搅。
            String name = (fileName == null || fileName.trim().isEmpty())
                ? "IdleRead.apk" : new File(fileName.trim()).getName();
            if (!name.matches("[A-Za-z0-9._-]+")) name = "IdleRead.apk";
            if (!name.toLowerCase(Locale.US).endsWith(".apk")) name += ".apk";

            Uri uri = Uri.parse(u);
            // 只给 https，且只给发布渠道的主机。
            String scheme = uri.getScheme() == null ? "" : uri.getScheme();
            String host = uri.getHost() == null ? "" : uri.getHost();
            if (!"https".equals(scheme)) { toast("只能下载 https 链接"); return; }
            if (!isApkHost(host)) { toast("这个地址不是官方发布链接"); return; }

            // A new download cancels any earlier confirmation and forgets a verified package that
            // waits for install.
            apkPermOpened = false;
            apkPendingInstall = ""; apkInstallArmed = false;
            startApkDownload(u, name, sha, sanitizeMirrors(mirrors), false, false);
        }

        @JavascriptInterface
        public void pauseApkDownload() {
            // RangeDownloader is shared, so this pauses whichever download is running, update or
            // engine package.
            if (RangeDownloader.busy()) RangeDownloader.pause();
        }

        @JavascriptInterface
        public void resumeApkDownload() {
            // resume set to true keeps the partly written file. singleSource is false again, even
            // if the paused run was a single-source retry.
            if (!apkPaused || apkRawUrl.isEmpty()) return;
            startApkDownload(apkRawUrl, apkFileName, apkExpectedSha, apkMirrors, true, false);
        }

        /** 用户点确认，才允许跳去系统安装界面。下载从不自动装。 */
        @JavascriptInterface
        public void installVerified() {
            // This is the only path that arms installation. It runs on the main thread because
            // retryPendingInstall may start activities.
            runOnUiThread(new Runnable() { @Override public void run() {
                if (apkPendingInstall.isEmpty()) { notifyApk("fail", "安装包还没准备好，请重新下载"); return; }
                apkInstallArmed = true;
                apkPermOpened = false;
                retryPendingInstall();
            }});
        }

        /** 已下载并校验过、等着确认安装的文件名;没有就是空串。 */
        @JavascriptInterface
        public String apkReady() {
            return apkPendingInstall;
        }

        /** 下载语音引擎安装包,规则同 downloadApk。 */
        @JavascriptInterface
        public void downloadTtsPack(final String url, final String fileName,
                final String sha, final String mirrors) {
            // Same checks as downloadApk, except no suffix is forced, so the name may end in .apk
            // or .apks and that suffix later chooses between a single install and a split install.
            // It also refuses systems older than Android 12L and asks for install permission
            // before downloading rather than after.
            final String u = nz(url);
            String name = (fileName == null || fileName.trim().isEmpty())
                ? "GoogleTTS.apks" : new File(fileName.trim()).getName();
            if (!name.matches("[A-Za-z0-9._-]+")) name = "GoogleTTS.apks";

            Uri uri = Uri.parse(u);
            String s = uri.getScheme() == null ? "" : uri.getScheme();
            String h = uri.getHost() == null ? "" : uri.getHost();
            if (!"https".equals(s)) { toast("只能下载 https 链接"); return; }
            if (!isApkHost(h)) { toast("这个地址不是官方发布链接"); return; }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2) { notifyTts("unsupported", "这个引擎包要求 Android 12L 及以上，你的系统版本太低"); return; }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !getPackageManager().canRequestPackageInstalls()) {
                notifyTts("permission", "需要允许「安装未知应用」");
                toast("请允许「安装未知应用」，再点一次下载");
                openInstallSettings();
                return;
            }
            startTtsPackDownload(u, name, sha, sanitizeMirrors(mirrors), false, false);
        }

        @JavascriptInterface
        public void pauseTtsPackDownload() {
            if (RangeDownloader.busy()) RangeDownloader.pause();
        }

        @JavascriptInterface
        public void resumeTtsPackDownload() {
            if (!ttsPaused || ttsRawUrl.isEmpty()) return;
            startTtsPackDownload(ttsRawUrl, ttsPackName, ttsPackSha, ttsMirrors, true, false);
        }

        /** 在 Play 商店里打开 Google 语音引擎;没装 Play 商店就提示用镜像下载。 */
        @JavascriptInterface
        public void openTtsStore() {
            // Checks first that the store app is installed, so the page can point the user to the
            // mirror download instead. The intent is pinned to the store package.
            runOnUiThread(new Runnable() { @Override public void run() {
                if (!isPackageInstalled("com.android.vending")) {
                    notifyTts("fail", "这台手机没装 Google Play 商店，请用上面的镜像下载");
                    toast("没装 Google Play 商店，请用镜像下载");
                    return;
                }
                try {
                    Intent play = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + TTS_PKG));
                    play.setPackage("com.android.vending");
                    play.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(play);
                } catch (Exception e) {
                    toast("打不开 Google Play 商店，请用镜像下载");
                }
            }});
        }

        @JavascriptInterface
        public String ttsPackInstalled() {
            // Returns "1" or an empty string, which JavaScript reads as true and false.
            return isPackageInstalled(TTS_PKG) ? "1" : "";
        }

        @JavascriptInterface
        public void syncMirrors(final String prevJson) {
            // The page's previous mirror list becomes the set of sources for fetching the new
            // list, plus one direct request. When the executor is gone the call returns without
            // answering.
            if (network == null || network.isShutdown()) return;
            final String[] prefixes = sanitizeMirrors(prevJson);
            network.execute(new Runnable() { @Override public void run() {
                String json = fetchMirrorList(prefixes);
                if (json == null) { notifyMirrorSync("", "连不上任何一个源，换网络再试"); return; }
                notifyMirrorSync(json, "");
            } });
        }

        // 行为同 syncMirrors,结果走另一个回调。
        @JavascriptInterface
        public void checkMirrors(final String prevJson) {
            if (network == null || network.isShutdown()) return;
            final String[] prefixes = sanitizeMirrors(prevJson);
            network.execute(new Runnable() { @Override public void run() {
                String json = fetchMirrorList(prefixes);
                if (json == null) { notifyMirrorCheck("", "连不上任何一个源"); return; }
                notifyMirrorCheck(json, "");
            } });
        }

        /** 用外部应用打开链接,只放 https。 */
        @JavascriptInterface
        public void openUrl(final String url) {
            // Only the scheme is checked; any https link is handed to another app.
            final String u = nz(url);
            Uri uri = Uri.parse(u);
            String s = uri.getScheme() == null ? "" : uri.getScheme();
            if (!"https".equals(s)) { toast("只能打开 https 链接"); return; }
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
                } catch (Exception e) {
                    toast("打不开链接");
                }
            } });
        }

        // ===== 语音导读(系统 TTS) =====

        @JavascriptInterface
        public void ttsSpeak(String text) {
            // A blank text or a missing engine is ignored without feedback, while an engine that
            // is not ready is reported. QUEUE_FLUSH drops whatever is still being spoken, so each
            // call replaces the previous passage.
            if (tts == null || text == null || text.trim().isEmpty()) return;
            if (!ttsReady) {
                callJsTts("error", "语音引擎还没准备好，稍等一下再点");
                return;
            }
            runOnUiThread(new Runnable() { @Override public void run() {
                // 朗读期间亮着屏;onPause 解除。
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "p" + (++ttsSeq));
            }});
        }

        @JavascriptInterface
        public void ttsSayWord(String word) {
            // Same flush behavior as ttsSpeak, but it does not keep the screen on and the id is
            // prefixed with w.
            if (!ttsReady || tts == null || word == null || word.trim().isEmpty()) return;
            runOnUiThread(new Runnable() { @Override public void run() {
                tts.speak(word, TextToSpeech.QUEUE_FLUSH, null, "w" + (++ttsSeq));
            }});
        }

        @JavascriptInterface
        public void ttsStop() {
            // Also releases the keep-screen-on flag that ttsSpeak set.
            if (tts == null) return;
            runOnUiThread(new Runnable() { @Override public void run() {
                tts.stop();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }});
        }

        @JavascriptInterface
        public void ttsSetRate(float rate) {
            // Clamped to 0.5..2.0, so 3 becomes 2.0 and 0.1 becomes 0.5. A later rebind resets the
            // rate to 0.9 in attachTtsListener.
            if (tts == null) return;
            runOnUiThread(new Runnable() { @Override public void run() {
                tts.setSpeechRate(Math.max(0.5f, Math.min(2.0f, rate)));
            }});
        }

        @JavascriptInterface public void ttsSetVoice(float rate, float pitch) {
            if (tts == null) return;
            runOnUiThread(new Runnable() { @Override public void run() {
                tts.setSpeechRate(Math.max(0.5f, Math.min(2.0f, rate)));
                tts.setPitch(Math.max(0.5f, Math.min(2.0f, pitch)));
                        }});
        }

        @JavascriptInterface
        public String ttsStatus() {
            // Three kinds of answer: ok; initializing while no failure is recorded; or the failure
            // text itself.
            if (ttsReady) return "ok";
            return ttsFail.isEmpty() ? "initializing" : ttsFail;
        }

        @JavascriptInterface
        public String ttsVoiceInfo() {
            // The engine reported is the system default, which can differ from the one bound after
            // a fallback. An exception leaves only the fields filled so far.
            JSONObject out = new JSONObject();
            try {
                out.put("engine", tts == null ? "" : String.valueOf(tts.getDefaultEngine()));
                Voice voice = tts == null ? null : tts.getVoice();
                out.put("voice", voice == null ? "" : String.valueOf(voice.getName()));
                out.put("locale", voice == null ? "" : String.valueOf(voice.getLocale()));
                out.put("quality", voice == null ? 0 : voice.getQuality());
                out.put("network", voice != null && voice.isNetworkConnectionRequired());
                out.put("ready", ttsReady);
                out.put("google", isPackageInstalled(TTS_PKG));
                out.put("googleSelected", tts != null && TTS_PKG.equals(String.valueOf(tts.getDefaultEngine())));
            } catch (Exception ignored) {}
            return out.toString();
        }

        /** 把用户领去语音设置页,换完回来 onResume 自己再绑一次。 */
        @JavascriptInterface
        public void ttsOpenSettings() {
            // The refresh flag is set before leaving, so onResume rebinds unless speech is
            // playing. If the speech settings action is unavailable, the install-voice-data screen
            // is tried next.
            ttsNeedsRefresh = true;
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
                } catch (Exception e) {
                    try {
                        startActivity(new Intent("android.speech.tts.engine.INSTALL_TTS_DATA"));
                    } catch (Exception e2) {
                        toast("打不开语音设置，请到系统设置里搜索「语音」");
                    }
                }
            }});
        }

        /** 在 Play 商店打开指定包;打不开就退到内置网页的下载页。 */
        @JavascriptInterface
        public void openStore(final String pkg) {
            // 包名只许安全字符。
            final String token = pkg == null ? "" : pkg.trim();
            // The package token must contain only letters, digits, dots and underscores before it
            // goes into the market URI; otherwise the call is ignored. If the store cannot open,
            // an in-app page shows one fixed download site whatever package was asked for.
            if (!token.matches("[A-Za-z0-9._]+")) return;
            runOnUiThread(new Runnable() { @Override public void run() {
                Intent play = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + token));
                play.setPackage("com.android.vending");
                try {
                    startActivity(play); return;
                } catch (Exception ignored) {}

                try {
                    Intent web = new Intent(MainActivity.this, WebPageActivity.class);
                    web.putExtra("url", "https://www.apkmirror.com/apk/google-inc/google-speech-services/");
                    startActivity(web);
                } catch (Exception ignored2) {
                    toast("打不开下载页");
                }
            }});
        }

        /** 结束当前 Activity 再起一个新的,可带上要直接打开的页面。 */
        @JavascriptInterface
        public void restartApp(final String route) {
            // CLEAR_TASK with NEW_TASK starts a fresh task without this Activity. A route of at
            // most 24 characters rides along as the open extra and reaches deliverRoute through
            // onCreate.
            runOnUiThread(new Runnable() { @Override public void run() {
                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                if (route != null && route.length() <= 24) intent.putExtra("open", route);
                MainActivity.this.finish();
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    toast("重启失败");
                }
            }});
        }
    }

}
