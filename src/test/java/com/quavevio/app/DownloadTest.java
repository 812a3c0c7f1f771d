/*
 * Tests package and voice-pack downloads through the bridge against local stub servers. It covers
 * source checks, multi-source downloading with SHA-256 verification, a single retry and then
 * deletion on a bad hash, and the unknown-sources permission round trip. It also covers split
 * installs through an installer session and pause/resume that keeps finished chunks. setUp gives
 * each test a fresh release directory, exposed to the stubs through system properties, and a new
 * activity. Tests wait for page callbacks with until and for launched activities with started.
 */
package com.quavevio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import com.quavevio.stubs.StubServer;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Release URL base that gets the file name appended; the other host tried in
     * downloadApkFromAllSources is refused as not an official release link.
     */
    static final String REL = "https://github.com/example-dev/IdleRead/releases/download/v9/";
    /**
     * With these two prefixes the download log reports three sources chosen.
     */
    static final String MIRRORS = "[\"https://gh-proxy.com/\",\"https://ghproxy.net/\"]";
    static final String APK = "window.__apkResult", TTS = "window.__ttsPackResult";
    /**
     * The same bytes RangeDownloaderTest uses, so files written here match what its slow server
     * sends.
     */
    static final byte[] DATA = RangeDownloaderTest.DATA;
    File releases;
    MainActivity a;
    ShadowPackageManager pm;

    /** 记下安装会话收到的分包名和结果回执;提交不自己报结果,结果由测试按系统的样子送。 */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        /**
         * Entry names in the order openWrite received them; static, so the test reads them after
         * the install work ends.
         */
        static final List<String> NAMES = new ArrayList<String>();
        /**
         * Receiver handed to commit. The test polls until it is set, then sends status intents
         * through it in result().
         */
        static IntentSender sender;

        @Implementation
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            NAMES.add(name);
            return super.openWrite(name, offset, length);
        }

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            // Storing the receiver without calling super leaves every session outcome to be sent
            // by the test.
            sender = statusReceiver;
        }
    }

    @Before
    public void setUp() throws Exception {
        // A v9 folder under a temp dir. The stubs get the parent, so .../download/v9/<name> maps
        // to files written here.
        releases = new File(Files.createTempDirectory("rel").toFile(), "v9");
        releases.mkdirs();
        System.setProperty("stubs.releases", releases.getParent());
        // Clears any host refusal a previous slowMirror set.
        System.clearProperty("stubs.refuse");
        StubServer.start();
        a = AppHarness.launch(null);
        pm = shadowOf(a.getPackageManager());
        // Install permission starts granted; tests switch it off to exercise the settings round
        // trip.
        pm.setCanRequestPackageInstalls(true);
    }

    static String sha(byte[] b) throws Exception {
        // Gives sha256: plus 64 lowercase hex digits. %064x restores the leading zeros that
        // BigInteger drops.
        return String.format("sha256:%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(b)));
    }

    /** 收网页的回调直到状态是 end,返回一路上的 "状态 文字";先到 fail 就算失败。 */
    static String until(String callback, String end) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (;;) {
            // Each callback is [status, text], appended as one "status text" line.
            JSONArray r = AppHarness.await(callback);
            sb.append(r.getString(0)).append(' ').append(r.getString(1)).append('\n');
            if (r.getString(0).equals(end)) return sb.toString();
            // Checked after end, so a test that expects fail as its end status still returns
            // normally.
            if (r.getString(0).equals("fail")) throw new AssertionError(sb);
        }
    }

    /** 下一个打开的界面(可能由别的线程排到主线程)。 */
    Intent started() throws Exception {
        // Up to 200 rounds of 10 ms, about two seconds, idling the main looper so work posted from
        // a download thread can start the activity. Returns null if nothing starts.
        for (int n = 0; n < 200; n++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null) return i;
        }
        return null;
    }

    String downloadApk(String sha) throws Exception {
        Files.write(new File(releases, "app.apk").toPath(), DATA);
        AppHarness.call(a, "downloadApk", REL + "app.apk", "app.apk", sha, MIRRORS);
        // A hash that does not match DATA must end in badhash instead of ok.
        return until(APK, sha.equals(sha(DATA)) ? "ok" : "badhash");
    }

    @Test
    public void downloadApkFromAllSources() throws Exception {
        // Plain http is refused with a toast and no download.
        AppHarness.call(a, "downloadApk", "http://github.com/x/app.apk", "app.apk", "", MIRRORS);
        assertEquals("只能下载 https 链接", ShadowToast.getTextOfLatestToast());
        AppHarness.call(a, "downloadApk", "https://example.org/app.apk", "app.apk", "", MIRRORS);
        assertEquals("这个地址不是官方发布链接", ShadowToast.getTextOfLatestToast());
        // Neither refusal may start the downloader or send any apk callback to the page.
        assertFalse(RangeDownloader.busy() || AppHarness.Scripts.LOG.toString().contains("__apk"));

        String log = downloadApk(sha(DATA));
        // The log must show three sources chosen and a passed SHA-256 check.
        assertTrue(log, log.contains("已选 3 个源") && log.contains("SHA-256 校验通过"));
        // A progress callback reports the full DATA length as its second argument.
        assertEquals(DATA.length, AppHarness.await("window.__apkProgress").getLong(1));
        // apkReady returns the verified file name, and the file in ApkProvider.dir holds exactly
        // DATA.
        assertEquals("app.apk", AppHarness.call(a, "apkReady"));
        assertArrayEquals(DATA, Files.readAllBytes(new File(ApkProvider.dir(a), "app.apk").toPath()));
    }

    @Test
    public void wrongShaRetriesOneSourceOncePerDownloadThenDeletes() throws Exception {
        // 每次下载都有一次单源重下,上一次的坏哈希不算数
        for (int i = 0; i < 2; i++) {
            String log = downloadApk(sha(new byte[1]));
            // Splitting on the single-source retry text gives 2 pieces only when it appears
            // exactly once. So every run retries once, not zero or two times, whatever the run
            // before it did.
            assertEquals(log, 2, log.split("换单一源").length);
        }
        assertFalse(new File(ApkProvider.dir(a), "app.apk").exists());
        // After badhash the file is gone and apkReady reports an empty name.
        assertEquals("", AppHarness.call(a, "apkReady"));
        // 语音包同样
        Files.write(new File(releases, "voice.apk").toPath(), DATA);
        for (int i = 0; i < 2; i++) {
            AppHarness.call(a, "downloadTtsPack", REL + "voice.apk", "voice.apk", sha(new byte[1]), MIRRORS);
            String log = until(TTS, "badhash");
            assertEquals(log, 2, log.split("换单一源").length);
        }
        assertFalse(new File(ApkProvider.dir(a), "voice.apk").exists());
    }

    @Test
    public void installAsksPermissionOnceThenOpensInstaller() throws Exception {
        downloadApk(sha(DATA));
        // 换一个 MainActivity,校验过的包还在
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        a = host.get();
        assertEquals("app.apk", AppHarness.call(a, "apkReady"));
        AppHarness.call(a, "onReady");
        assertEquals("ok", AppHarness.await(APK).getString(0));

        // Without install permission, installVerified answers permission and opens the
        // unknown-sources settings screen.
        pm.setCanRequestPackageInstalls(false);
        AppHarness.call(a, "installVerified");
        assertEquals("permission", AppHarness.await(APK).getString(0));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().getAction());
        host.pause().resume();
        // Resuming while permission is still missing opens nothing.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        pm.setCanRequestPackageInstalls(true);
        // Once permission is granted, resuming opens a package view whose content URI reads back
        // DATA.
        host.pause().resume();
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive", view.getAction() + " " + view.getType());
        assertArrayEquals(DATA, a.getContentResolver().openInputStream(view.getData()).readAllBytes());
    }

    @Test
    @Config(shadows = Session.class)
    public void ttsPackSplitsGoToInstallerSession() throws Exception {
        // An empty string means the voice engine package is absent; 1 means it is installed, as
        // the end of this test shows.
        assertEquals("", AppHarness.call(a, "ttsPackInstalled"));
        ByteArrayOutputStream apks = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(apks);
        // toc.pb is not an .apk, so only the two .apk entries may be written into the session.
        for (String n : new String[]{"base.apk", "toc.pb", "split_config.en.apk"}) {
            zip.putNextEntry(new ZipEntry(n));
            zip.write(n.getBytes("UTF-8"));
        }
        zip.close();
        Files.write(new File(releases, "voice.apks").toPath(), apks.toByteArray());
        String[] args = {REL + "voice.apks", "voice.apks", sha(apks.toByteArray()), MIRRORS};

        pm.setCanRequestPackageInstalls(false);
        AppHarness.call(a, "downloadTtsPack", (Object[]) args);
        assertEquals("permission", AppHarness.await(TTS).getString(0));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().getAction());
        // Without permission the download itself never starts.
        assertFalse(RangeDownloader.busy());

        pm.setCanRequestPackageInstalls(true);
        AppHarness.call(a, "downloadTtsPack", (Object[]) args);
        until(TTS, "installing");
        // Commit runs off the test thread, so this waits up to two seconds for the receiver.
        for (int i = 0; i < 200 && Session.sender == null; i++) Thread.sleep(10);
        assertEquals(Arrays.asList("base.apk", "split_config.en.apk"), Session.NAMES);
        // The session is created for the voice engine's package name.
        assertEquals("com.google.android.tts", a.getPackageManager().getPackageInstaller().getAllSessions().get(0).getAppPackageName());

        // Pending user action forwards the confirm intent both to the page and as a started
        // activity.
        result(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, new Intent("confirm")));
        assertEquals("confirm", AppHarness.await(TTS).getString(0));
        assertEquals("confirm", started().getAction());
        result(PackageInstaller.STATUS_FAILURE, new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "空间不足"));
        // A failure status carries its status message into the fail text.
        assertEquals("[\"fail\",\"安装失败：空间不足\"]", AppHarness.await(TTS).toString());
        result(PackageInstaller.STATUS_SUCCESS, new Intent());
        assertEquals("ok", AppHarness.await(TTS).getString(0));

        PackageInfo tts = new PackageInfo();
        tts.packageName = "com.google.android.tts";
        pm.installPackage(tts);
        assertEquals("1", AppHarness.call(a, "ttsPackInstalled"));
    }

    void result(int status, Intent fill) throws Exception {
        // EXTRA_STATUS goes on the fill-in intent, the way a session outcome arrives from the
        // system.
        Session.sender.sendIntent(a, 0, fill.putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
    }

    /** 唯一的源是自己的慢服务器(证书沿用替身的),直连 GitHub 被拒。 */
    static HttpsServer slowMirror() throws Exception {
        // Makes the stubs reject github.com, which the class doc describes as refusing the direct
        // link.
        System.setProperty("stubs.refuse", "github.com");
        HttpsServer hs = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loads the stubs' PKCS12 key store, named by the stubs.store property, so this server
        // presents the same certificate as the stubs.
        ks.load(new FileInputStream(System.getProperty("stubs.store")), "stubpass".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "stubpass".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        hs.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // RangeDownloaderTest.serve installs the handlers that send the release bytes slowly
        // enough to pause mid-download.
        RangeDownloaderTest.serve(hs);
        return hs;
    }

    static String mirror(HttpsServer hs) {
        // The prefix uses the github.com host name with this server's port.
        return "[\"https://github.com:" + hs.getAddress().getPort() + "/\"]";
    }

    @Test
    public void pauseWhileProbingEndsAsPauseThenResumes() throws Exception {
        HttpsServer hs = slowMirror();
        try {
            AppHarness.call(a, "downloadApk", REL + "app.apk", "app.apk", sha(DATA), mirror(hs));
            AppHarness.call(a, "pauseApkDownload");
            String log = until(APK, "paused");
            // Pausing before any source is chosen leaves no selection line, and the keep-screen-on
            // flag is cleared.
            assertFalse(log, log.contains("已选"));
            assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            AppHarness.call(a, "resumeApkDownload");
            // Resume probes again and finishes with a passed hash check.
            assertTrue(until(APK, "ok").contains("SHA-256 校验通过"));
            assertArrayEquals(DATA, Files.readAllBytes(new File(ApkProvider.dir(a), "app.apk").toPath()));
        } finally {
            hs.stop(0);
        }
    }

    @Test
    public void pauseAndResumeReuseFinishedChunks() throws Exception {
        HttpsServer hs = slowMirror();
        String mirror = mirror(hs);
        try {
            pauseResume("Apk", "app.apk", mirror, "ok");
            // A single-.apk voice pack stops at installing, and the installer opens on its
            // ApkProvider URI.
            pauseResume("TtsPack", "voice.apk", mirror, "installing");
            // 单个 .apk 的语音包经 ApkProvider 交给安装器
            assertEquals(ApkProvider.uriFor(a, new File(ApkProvider.dir(a), "voice.apk")), started().getData());
        } finally {
            hs.stop(0);
        }
    }

    void pauseResume(String kind, String name, String mirror, String end) throws Exception {
        String callback = kind.equals("Apk") ? APK : TTS;
        File file = new File(ApkProvider.dir(a), name);
        File part = new File(file.getPath() + ".part");
        AppHarness.call(a, "download" + kind, REL + name, name, sha(DATA), mirror);
        // Waits up to five seconds for the .part file, which shows chunk downloading has begun.
        for (int i = 0; i < 500 && !part.exists(); i++) Thread.sleep(10);
        AppHarness.call(a, "pause" + kind + "Download");
        String log = until(callback, "paused");
        // The pause text must give a two-digit percentage, 10 to 99.
        assertTrue(log, log.matches("(?s).*paused 已暂停，已下 [1-9]\\d%.*"));
        // Pulls the comma list after done= from the .part file. For example done=0,2 yields 0,2,
        // the indexes of finished chunks.
        String done = new String(Files.readAllBytes(part.toPath()), "UTF-8").replaceAll("(?s).*done=([0-9,]+).*", "$1");
        // Settles the slow server and clears its request log, so only requests made after resume
        // are checked.
        RangeDownloaderTest.settle();
        RangeDownloaderTest.LOG.clear();
        AppHarness.call(a, "resume" + kind + "Download");
        log = until(callback, end);
        assertTrue(log, log.contains("verifying"));
        // 暂停前已完成的块不再重下
        for (String i : done.split(",")) {
            // Chunks are 262144 bytes, so chunk 2 covers bytes=524288-786431. No request for that
            // range may appear after resume.
            int s = Integer.parseInt(i) * 262144;
            assertFalse(done, RangeDownloaderTest.LOG.contains("h bytes=" + s + "-" + (s + 262143)));
        }
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
    }
}
