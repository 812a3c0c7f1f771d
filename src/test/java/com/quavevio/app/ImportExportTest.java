/*
 * Checks how MainActivity brings files in and sends text out: VIEW and SEND intents naming another
 * app's document, the page's file chooser, saving to the Downloads collection, and copying to the
 * clipboard. Imports read from Docs, a provider that serves a cached file under a display name
 * only its query reveals. The page then fetches the imported content once from an app.local URL.
 * Toasts raised off the main thread are read through toast(), which idles the main looper until
 * one appears.
 */
package com.quavevio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

    /** 后台线程弹的提示要等它回到主线程。 */
    static String toast() throws Exception {
        // Up to 500 rounds of 10 ms; returns null if no toast appears within about five seconds.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** 别的应用的文档提供者:content://docs/doc/1 是缓存里的书,真名只在查询里。 */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same cached file doc1, whatever its path.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "doc1"), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            // The display name differs from both the URI path and the cached file name, so the
            // correct import name can only come from this query.
            cursor.addRow(new Object[]{"novel.txt"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    static Uri book(String text) throws Exception {
        // Rewrites doc1 on each call and registers the provider under the docs authority, so each
        // test reads its own text.
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "doc1").toPath(), text.getBytes("UTF-8"));
        Robolectric.setupContentProvider(Docs.class, "docs");
        return Uri.parse("content://docs/doc/1");
    }

    static String fetchOnce(WebView web, JSONArray got) throws Exception {
        // The second callback argument is a path on the app.local origin, served through the
        // WebView client like a page request.
        String url = "https://app.local" + got.getString(1);
        String body = new String(StartTest.read(StartTest.serve(web, url).getData()), "UTF-8");
        // A second request for the same URL gets 404, so the imported content is handed out only
        // once.
        assertEquals(404, StartTest.serve(web, url).getStatusCode());
        return body;
    }

    @Test
    public void importsViewAndSendIntents() throws Exception {
        Uri uri = book("Chapter 1");
        MainActivity a = AppHarness.launch(new Intent(Intent.ACTION_VIEW, uri));
        WebView web = AppHarness.webView(a);
        AppHarness.call(a, "onReady");
        JSONArray got = AppHarness.await("window.__nativeImport");
        // The page receives the provider's display name, not the URI's last segment.
        assertEquals("novel.txt", got.getString(0));
        assertEquals("Chapter 1", fetchOnce(web, got));

        // A SEND intent with EXTRA_STREAM, delivered to a running activity, imports the same way.
        a.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
        assertEquals("Chapter 1", fetchOnce(web, AppHarness.await("window.__nativeImport")));
    }

    @Test
    public void emptyFileIsRefused() throws Exception {
        MainActivity a = AppHarness.launch(new Intent(Intent.ACTION_VIEW, book("")));
        AppHarness.call(a, "onReady");
        // An empty document is refused with a toast and never reaches the page.
        assertEquals("这个文件是空的", toast());
        assertFalse(AppHarness.Scripts.LOG.toString().contains("__nativeImport"));
    }

    @Test
    public void pickerResultsReachPage() throws Exception {
        MainActivity a = AppHarness.launch(null);
        WebView web = AppHarness.webView(a);
        Uri uri = Uri.parse("content://docs/novel.txt");
        Intent clip = new Intent();
        clip.setClipData(ClipData.newRawUri("", uri));
        List<Uri[]> got = new ArrayList<>();
        // Three chooser rounds: a data URI, a clip-data URI, and a cancel with no intent.
        for (Intent result : new Intent[]{new Intent().setData(uri), clip, null}) {
            assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, got::add, null));
            Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The cancel arrives as RESULT_CANCELED with a null intent, and the page callback then
            // receives null.
            shadowOf(a).receiveResult(chooser, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        }
        assertArrayEquals(new Uri[]{uri}, got.get(0));
        assertArrayEquals(new Uri[]{uri}, got.get(1));
        assertNull(got.get(2));
    }

    @Test
    public void exportGoesToDownloads() throws Exception {
        MainActivity a = AppHarness.launch(null);
        ShadowContentResolver resolver = shadowOf(a.getContentResolver());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first insert is expected at id 1 in Downloads, and its output stream is captured
        // here.
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), out);
        AppHarness.call(a, "saveText", "shelf", "{\"books\":[]}");
        // A name without an extension is saved with .json added.
        assertEquals("已保存到「下载」/shelf.json", toast());
        ContentValues v = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("shelf.json", v.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        // The content is written while IS_PENDING is 1. A later update sets it to 0, so the file
        // is published only after its content is written.
        assertEquals(1, (int) v.getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertEquals("{\"books\":[]}", out.toString("UTF-8"));
        v = resolver.getUpdateStatements().get(0).getContentValues();
        assertEquals(0, (int) v.getAsInteger(MediaStore.Downloads.IS_PENDING));

        // The second save gets id 2, and every write to its stream fails.
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/2"), new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("磁盘已满"); }
        });
        AppHarness.call(a, "saveText", "shelf.json", "{}");
        // The write failure's message is shown in the toast.
        assertEquals("保存失败:磁盘已满", toast());
    }

    @Test
    public void copyPutsTextOnClipboard() throws Exception {
        MainActivity a = AppHarness.launch(null);
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        AppHarness.call(a, "copyText", "  ");
        // Whitespace-only text leaves the clipboard untouched and shows no toast.
        assertFalse(cb.hasPrimaryClip());
        assertNull(ShadowToast.getTextOfLatestToast());
        AppHarness.call(a, "copyText", "serendipity");
        assertEquals("serendipity", cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制", toast());
    }
}
