package com.quavevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsPageWithBridge() throws Exception {
        MainActivity activity = AppHarness.launch(null);
        WebView web = AppHarness.webView(activity);
        assertEquals("https://app.local/index.html", shadowOf(web).getLastLoadedUrl());
        // The page's bridge object is registered under the name Android.
        assertNotNull(shadowOf(web).getJavascriptInterface("Android"));
        AppHarness.call(activity, "onReady");
        Field ready = MainActivity.class.getDeclaredField("pageReady");
        ready.setAccessible(true);
        // The page's onReady call through the bridge sets the private pageReady flag.
        assertTrue((Boolean) ready.get(activity));
    }

    @Test
    public void servesAssetsAndRefusesOthers() throws Exception {
        MainActivity activity = AppHarness.launch(null);
        WebView web = AppHarness.webView(activity);
        WebResourceResponse page = serve(web, "https://app.local/index.html");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        // The response must carry the asset www/index.html byte for byte, read here directly from
        // the app's assets.
        byte[] expected = read(RuntimeEnvironment.getApplication().getAssets().open("www/index.html"));
        assertEquals(new String(expected, "UTF-8"), new String(read(page.getData()), "UTF-8"));
        // A path climbing out with .. is refused with 403, while an unknown file gives 404.
        assertEquals(403, serve(web, "https://app.local/../secret").getStatusCode());
        assertEquals(404, serve(web, "https://app.local/missing.js").getStatusCode());

        Field f = MainActivity.class.getDeclaredField("importFiles");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, byte[]> imports = (Map<String, byte[]>) f.get(activity);
        // importFiles maps an id to bytes that /import/<id> serves.
        imports.put("t1", "hello".getBytes("UTF-8"));
        assertEquals("hello", new String(read(serve(web, "https://app.local/import/t1").getData()), "UTF-8"));
        // The second fetch of the same id gives 404, so serving an import removes its entry.
        assertEquals(404, serve(web, "https://app.local/import/t1").getStatusCode());
    }

    @Test
    public void webPageActivityLoadsUrl() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebPageActivity.class)
            .putExtra("url", "https://example.org/page");
        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
        // The WebView is the first child of the content view.
        WebView web = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.org/page", shadowOf(web).getLastLoadedUrl());
    }

    static WebResourceResponse serve(WebView web, String url) {
        final Uri uri = Uri.parse(url);
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            // Only the URL and the GET method are supplied; the headers are null.
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8 KiB steps until -1, then closes the stream, so each response body can be read
        // only once.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
