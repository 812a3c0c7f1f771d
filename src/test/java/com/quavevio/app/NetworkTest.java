/*
 * Drives the network features through the bridge against local stub servers: dictionary lookup, AI
 * chat, translation, update checks and mirror lists. up() writes a release tree once per class and
 * points the stubs at it through stubs.releases. stubs.refuse lists hosts the stubs turn away;
 * tests set it to force fallbacks, and open() clears it after each test. Each request carries an
 * id that the page callback echoes back, and result() checks it before parsing the result JSON.
 */
package com.quavevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavevio.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 查词、AI、翻译、检查更新、镜像列表:从桥上按网页的样子调,连的是 stubs/ 里的本机替身。 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * Expected download URL base; checkUpdate URLs add the tag folder and file name.
     */
    private static final String DL = "https://github.com/example-dev/IdleRead/releases/download/";
    /**
     * Body of mirrors/mirrors.json; a successful sync or check returns it unchanged.
     */
    private static final String MIRRORS = "{\"mirrors\":[\"https://gh-proxy.com/\"]}";
    private static File releases;
    private static byte[] apk;

    @BeforeClass
    public static void up() throws Exception {
        StubServer.start();
        releases = Files.createTempDirectory("releases").toFile();
        System.setProperty("stubs.releases", releases.getPath());
        put("v1.2.0/notes.md", "修了翻页");
        put("v1.2.0/a.apk", "other");
        // The update check must pick this file over a.apk and report this content's SHA-256 and
        // length.
        apk = put("v1.2.0/IdleRead-1.2.0.apk", "apk 1.2.0");
        put("mirrors/mirrors.json", MIRRORS);
    }

    @After
    public void open() {
        // Resets after every test so a refusal cannot leak into the next one.
        System.clearProperty("stubs.refuse");
    }

    @Test
    public void dictWord() throws Exception {
        MainActivity activity = AppHarness.launch(null);
        // Capitalised input still finds the stub entry with its phonetic and two translations.
        AppHarness.call(activity, "dictWord", "d1", "Book");
        JSONObject r = result("window.__dictResult", "d1");
        assertTrue(r.getBoolean("ok"));
        JSONObject content = new JSONObject(r.getString("content"));
        assertEquals("bʊk", content.getString("phon"));
        JSONArray trs = content.getJSONArray("trs");
        assertEquals("n.", trs.getJSONObject(0).getString("pos"));
        assertEquals("预订", trs.getJSONObject(1).getString("tran"));

        // 空词不发请求:词典被拒也还是"空的"
        System.setProperty("stubs.refuse", "dict.youdao.com");
        AppHarness.call(activity, "dictWord", "d2", "  ");
        assertError(result("window.__dictResult", "d2"), "要查的词是空的");
        System.clearProperty("stubs.refuse");
        AppHarness.call(activity, "dictWord", "d3", "qwzx");
        // An unknown word yields a not-found error instead of ok with empty content.
        assertError(result("window.__dictResult", "d3"), "词典里没收录这个词");
    }

    @Test
    public void aiChatAndTranslate() throws Exception {
        MainActivity activity = AppHarness.launch(null);
        String ask = "{\"model\":\"deepseek-chat\",\"messages\":[{\"role\":\"user\",\"content\":\"idle 是什么意思\"}]}";
        AppHarness.call(activity, "aiChat", "a1", ask, "sk-1");
        JSONObject r = result("window.__aiResult", "a1");
        assertTrue(r.getBoolean("ok"));
        assertTrue(r.getString("content").contains("idle 是什么意思"));
        // An empty key gets a 401, which is passed through in the error text.
        AppHarness.call(activity, "aiChat", "a2", ask, "");
        assertError(result("window.__aiResult", "a2"), "接口返回 401");

        AppHarness.call(activity, "translate", "t1",
            "{\"source\":{\"lang\":\"en\",\"text_list\":[\"a good book\"]},\"target\":{\"lang\":\"zh\"}}");
        r = result("window.__tcResult", "t1");
        assertTrue(r.getBoolean("ok"));
        // The content field is the response JSON; its first auto_translation entry is compared.
        assertEquals("一个 好的 书", new JSONObject(r.getString("content")).getJSONArray("auto_translation").get(0));
        AppHarness.call(activity, "translate", "t2", "not json");
        // A body that is not JSON gets a 400, reported as an error.
        assertError(result("window.__tcResult", "t2"), "接口返回 400");
    }

    @Test
    public void checkUpdateFallsBack() throws Exception {
        MainActivity activity = AppHarness.launch(null);
        AppHarness.call(activity, "checkUpdate", "u1");
        JSONObject api = result("window.__updateResult", "u1");
        assertTrue(api.getBoolean("ok"));
        assertEquals("1.2.0", api.getString("version"));
        assertEquals("修了翻页", api.getString("notes"));
        assertEquals(DL + "v1.2.0/IdleRead-1.2.0.apk", api.getString("url"));
        // Lowercase hex after sha256:, the same form DownloadTest passes to downloads.
        assertEquals("sha256:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)),
            api.getString("sha"));
        assertEquals(apk.length, api.getLong("size"));

        // 接口不通走镜像,结果一样
        System.setProperty("stubs.refuse", "api.github.com");
        AppHarness.call(activity, "checkUpdate", "u2");
        // With the API refused, the mirror path must give a result that is identical field for
        // field.
        assertEquals(api.toString(), result("window.__updateResult", "u2").toString());

        // 镜像也不通:从 /releases/latest 的跳转取版本号
        System.setProperty("stubs.refuse", "api.github.com,gh-proxy.com");
        AppHarness.call(activity, "checkUpdate", "u3");
        JSONObject tag = result("window.__updateResult", "u3");
        assertTrue(tag.getBoolean("ok"));
        assertEquals("1.2.0", tag.getString("version"));
        // The redirect path is checked only for ok, version and URL.
        assertEquals(DL + "v1.2.0/IdleRead-1.2.0.apk", tag.getString("url"));

        System.setProperty("stubs.refuse", "api.github.com,gh-proxy.com,github.com");
        AppHarness.call(activity, "checkUpdate", "u4");
        // With every source refused, the error starts with the update-failed text.
        assertError(result("window.__updateResult", "u4"), "检查更新失败");
    }

    @Test
    public void syncAndCheckMirrors() throws Exception {
        MainActivity activity = AppHarness.launch(null);
        // 第一个前缀不通,直连拿到
        System.setProperty("stubs.refuse", "gh-proxy.com");
        AppHarness.call(activity, "syncMirrors", "[\"https://gh-proxy.com/\"]");
        // With its only prefix refused, the sync falls back to the direct link. The callback gets
        // [mirrors JSON, ""], and an empty second argument carries no error.
        assertEquals("[" + JSONObject.quote(MIRRORS) + ",\"\"]", AppHarness.await("window.__mirrorSync").toString());
        System.clearProperty("stubs.refuse");
        // This prefix has no trailing slash and still succeeds.
        AppHarness.call(activity, "checkMirrors", "[\"https://gh-proxy.com\"]");
        assertEquals(MIRRORS, AppHarness.await("window.__mirrorCheck").getString(0));

        System.setProperty("stubs.refuse", "gh-proxy.com,github.com");
        AppHarness.call(activity, "syncMirrors", "[\"https://gh-proxy.com/\"]");
        // With every host refused, the sync error also advises switching networks, while
        // checkMirrors reports only that no source is reachable.
        assertEquals("连不上任何一个源，换网络再试", AppHarness.await("window.__mirrorSync").getString(1));
        AppHarness.call(activity, "checkMirrors", "[\"https://gh-proxy.com/\"]");
        assertEquals("连不上任何一个源", AppHarness.await("window.__mirrorCheck").getString(1));
    }

    private static byte[] put(String path, String text) throws Exception {
        File f = new File(releases, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        // Returns the bytes written so callers can hash them.
        return text.getBytes("UTF-8");
    }

    /** 等网页收到 prefix 开头的回调,核对 id,取出结果 JSON。 */
    private static JSONObject result(String prefix, String id) throws Exception {
        JSONArray args = AppHarness.await(prefix);
        // A different id means the callback answered another request.
        assertEquals(id, args.getString(0));
        return new JSONObject(args.getString(1));
    }

    private static void assertError(JSONObject r, String start) throws Exception {
        assertFalse(r.getBoolean("ok"));
        // The error text is the assertion message, so a failure shows what came back.
        assertTrue(r.getString("error"), r.getString("error").startsWith(start));
    }
}
