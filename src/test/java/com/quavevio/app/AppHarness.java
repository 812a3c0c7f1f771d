/*
 * Test helpers that start MainActivity under Robolectric and invoke methods on the object it
 * registers as the Android JavaScript interface. They also wait for the scripts the activity sends
 * back to the page. The Scripts shadow records every evaluateJavascript call in a shared log.
 * launch empties that log, and await polls it and removes each matching entry once it is returned.
 */
package com.quavevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** 测试共用:启动 MainActivity、按网页的样子调 Android 桥、等网页收到的回调脚本。 */
public final class AppHarness {

    /** 记下 WebView 执行过的每一段脚本(robolectric.properties 里登记)。 */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        /**
         * A synchronized list, so any iteration must hold the list's own lock, as await does.
         */
        static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            LOG.add(script);
        }
    }

    private AppHarness() {
    }

    public static MainActivity launch(Intent intent) {
        // Cleared first so scripts from an earlier launch in the same JVM cannot satisfy a later
        // await.
        Scripts.LOG.clear();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static WebView webView(MainActivity activity) throws Exception {
        Field f = MainActivity.class.getDeclaredField("webView");
        f.setAccessible(true);
        return (WebView) f.get(activity);
    }

    /** 调桥上的方法,和网页里 Android.xxx(...) 一样。 */
    public static Object call(MainActivity activity, String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("Android");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            // Matches on name and argument count only. The first declared method with that count
            // wins, so args must fit its parameter types.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** 等到网页收到以 prefix 开头的脚本(最多 20 秒),取出并返回它的参数。 */
    public static JSONArray await(String prefix) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Drains the main looper each round so posted work runs and produces its scripts.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (Scripts.LOG) {
                for (String s : Scripts.LOG) {
                    if (s.startsWith(prefix)) {
                        Scripts.LOG.remove(s);
                        // The arguments are the text between the first ( after the prefix and the
                        // last ), wrapped as a JSON array. For example window.__x("d1", {...})
                        // yields ["d1", {...}].
                        return new JSONArray("[" + s.substring(s.indexOf('(', prefix.length()) + 1, s.lastIndexOf(')')) + "]");
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("网页没等到 " + prefix + ",收到的是 " + Scripts.LOG);
    }
}
