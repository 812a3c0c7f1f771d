/*
 * Robolectric tests for how MainActivity presents itself: the bar and page colours per theme, the
 * back key handed to the page, where links open, and restarting into a named route. Each test
 * launches the activity through AppHarness and calls bridge methods by name with AppHarness.call.
 * Results are read from Robolectric shadows of the WebView, the activity and toasts.
 */
package com.quavevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void themeColoursBarsAndPage() throws Exception {
        MainActivity a = AppHarness.launch(null);
        WebView web = AppHarness.webView(a);
        int lightBars = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        for (boolean dark : new boolean[]{true, false}) {
            AppHarness.call(a, "setTheme", dark);
            // Dark uses rgb(19,21,25) and light uses rgb(246,246,242). The same colour must reach
            // both system bars and the WebView background.
            int bg = dark ? Color.rgb(19, 21, 25) : Color.rgb(246, 246, 242);
            assertEquals(bg, a.getWindow().getStatusBarColor());
            assertEquals(bg, a.getWindow().getNavigationBarColor());
            assertEquals(bg, shadowOf(web).getBackgroundColor());
            // The light theme sets both light-bar flags and the dark theme clears both.
            assertEquals(dark ? 0 : lightBars, a.getWindow().getDecorView().getSystemUiVisibility() & lightBars);
        }
    }

    @Test
    public void backKeyAsksPage() throws Exception {
        MainActivity a = AppHarness.launch(null);
        WebView web = AppHarness.webView(a);
        // evaluateJavascript callbacks receive JSON, so a JavaScript string true arrives with its
        // quotes.
        for (String answer : new String[]{"\"true\"", "\"false\""}) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals("String(window.appBack && window.appBack())", shadowOf(web).getLastEvaluatedJavascript());
            assertFalse(a.isFinishing());
            // After the "true" answer the next round checks that the activity is still open. The
            // following "false" lets it finish.
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        }
        assertTrue(a.isFinishing());
    }

    @Test
    public void linksOpenOutsideOrNowhere() throws Exception {
        MainActivity a = AppHarness.launch(null);
        AppHarness.call(a, "openUrl", "https://example.org/a");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
        AppHarness.call(a, "openUrl", "file:///sdcard/a.txt");
        // Only https is opened outside. A file: URL starts nothing and shows a toast instead.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("只能打开 https 链接", ShadowToast.getTextOfLatestToast());

        WebView web = AppHarness.webView(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false means the app.local page loads inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://app.local/index.html#shelf"));
        for (String url : new String[]{"mailto:me@example.org", "tel:10086", "intent://scan/#Intent;scheme=zxing;end"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, url));
            assertEquals(url.startsWith("intent:") ? "zxing://scan/" : url, shadowOf(a).getNextStartedActivity().getDataString());
        }
        // Other https pages are kept out of the WebView without starting any activity.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // With checkActivities on, Robolectric throws ActivityNotFoundException when nothing
        // resolves the intent, which leads to the no-app toast.
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        assertEquals("手机里没有能打开这个链接的应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restartOpensRoute() throws Exception {
        MainActivity a = AppHarness.launch(null);
        AppHarness.call(a, "restartApp", "voice");
        assertTrue(a.isFinishing());
        Intent again = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        // CLEAR_TASK together with NEW_TASK replaces the whole task, so only the new instance
        // remains.
        assertEquals(flags, again.getFlags() & flags);
        assertEquals("voice", again.getStringExtra("open"));
        MainActivity b = AppHarness.launch(again);
        AppHarness.call(b, "onReady");
        // After the relaunched page calls onReady, the route from the open extra is given to the
        // page as window.__nativeRoute.
        assertEquals("voice", AppHarness.await("window.__nativeRoute && window.__nativeRoute").getString(0));
    }
}
