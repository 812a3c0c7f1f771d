/*
 * A smoke run that prints instead of asserting. It starts the stub servers, launches the app with
 * no intent, and serves the page the WebView loaded, printing its status, type, length, title and
 * whether the Android bridge is attached. It then calls onReady, apkReady, an update check, a
 * mirror sync and a dictionary lookup through the bridge and prints what the page receives for
 * each.
 */
package com.quavevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.quavevio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 启动:mvn -B -q test -Dtest=AppStart。在 Robolectric 里打开应用,打印网页看到的东西。 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer.start();
        MainActivity activity = AppHarness.launch(null);
        WebView web = AppHarness.webView(activity);
        String url = shadowOf(web).getLastLoadedUrl();
        WebResourceResponse page = StartTest.serve(web, url);
        String html = new String(StartTest.read(page.getData()), "UTF-8");
        System.out.println("加载地址: " + url);
        // The regex keeps only the text inside <title>. A page without a title prints its whole
        // HTML here, since replaceAll leaves an unmatched string unchanged.
        System.out.println("页面: " + page.getStatusCode() + " " + page.getMimeType() + ", " + html.length() + " 字, 标题 "
            + html.replaceAll("(?s).*<title>(.*?)</title>.*", "$1") + ", 桥 Android " + (shadowOf(web).getJavascriptInterface("Android") != null ? "已接上" : "没接上"));
        // 网页加载完会调这两个
        AppHarness.call(activity, "onReady");
        System.out.println("apkReady() = \"" + AppHarness.call(activity, "apkReady") + "\"");
        AppHarness.call(activity, "checkUpdate", "u1");
        System.out.println("检查更新 -> " + AppHarness.await("window.__updateResult").getString(1));
        AppHarness.call(activity, "syncMirrors", "[]");
        System.out.println("同步镜像 -> " + AppHarness.await("window.__mirrorSync").getString(0));
        AppHarness.call(activity, "dictWord", "d1", "book");
        System.out.println("查词 book -> " + AppHarness.await("window.__dictResult").getString(1));
    }
}
