/*
 * Drives RangeDownloader against a local HttpServer whose first path letter picks how each request
 * is answered. It then checks the finished file, the .part state file and the Range requests
 * recorded in LOG. The server starts once through base() and is shared by every test, so run()
 * clears LOG and out before each start, and settle() waits for the downloader's threads to exit.
 * run() blocks on a latch that onDone or onError releases. The exception is the slow s source,
 * where run() returns at once so the test can pause or cancel mid-download.
 */
package com.quavevio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** 分段下载的规则,用本机自己的小服务器造各种源。 */
public class RangeDownloaderTest {

    /**
     * One megabyte of fixed pseudo-random bytes from seed 7, so every source serves the same
     * content and a byte-wise compare catches zeroed or misplaced blocks.
     */
    static final byte[] DATA = new byte[1000000];
    /**
     * Each request is logged as "<mode> <Range header>", with "null" when no Range was sent.
     * Entries are appended from the server's pool threads, hence the synchronized list.
     */
    static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());
    static String base;

    static {
        new Random(7).nextBytes(DATA);
    }

    /**
     * 路径第一段的首字母定源的脾气:r 正常(略慢)、n 不认 Range、f 分块中途断、t 分块报别的总长且给错字节,
     * 其余每 16 KiB 停 40 ms(拿来暂停和取消)。
     */
    static HttpServer serve(HttpServer server) throws Exception {
        server.createContext("/", ex -> {
            char m = ex.getRequestURI().getPath().charAt(1);
            String r = ex.getRequestHeaders().getFirst("Range");
            LOG.add(m + " " + r);
            // Mode n answers even a Range request with status 200 and the whole file.
            boolean part = r != null && m != 'n';
            int s = 0, e = DATA.length - 1;
            if (part) {
                // substring(6) drops "bytes=", so "bytes=262144-524287" gives s=262144 and
                // e=524287.
                String[] a = r.substring(6).split("-");
                s = Integer.parseInt(a[0]);
                e = Integer.parseInt(a[1]);
            }
            int len = e - s + 1;
            // Only ranges over 96 KiB count as real chunks. The 0-98303 probe is exactly 98304
            // bytes and is served normally, while the 256 KiB chunks and the 213568-byte tail get
            // the f and t behaviour.
            boolean chunk = part && len > 98304;
            // For a t chunk the reported total is the chunk length plus one, e.g. 262145 for a
            // 262144-byte chunk, which never matches the 1000000 that the other sources report.
            if (part) ex.getResponseHeaders().set("Content-Range", "bytes " + s + "-" + e + "/" + (m == 't' && chunk ? len + 1 : DATA.length));
            ex.sendResponseHeaders(part ? 206 : 200, len);
            OutputStream out = ex.getResponseBody();
            int nap = m == 'r' ? 5 : "nft".indexOf(m) >= 0 ? 0 : 40;
            try {
                for (int i = s; i <= e; i += 16384) {
                    // For a chunk starting at 0, i passes s + 131072 at 147456, so nine 16 KiB
                    // blocks are sent before the exchange fails.
                    if (m == 'f' && chunk && i > s + len / 2) throw new Exception("断流");
                    // For a t chunk the source array is all zeros, sized len + i so that offset i
                    // plus at most len bytes stays in bounds.
                    out.write(m == 't' && chunk ? new byte[len + i] : DATA, i, Math.min(16384, e + 1 - i));
                    Thread.sleep(nap);
                }
            } catch (Exception x) {
                // The handler leaves with an exception before the declared length has been
                // written, so the client's read of that body ends early.
                throw new java.io.IOException(x);
            }
            ex.close();
        });
        // A cached pool lets several chunk requests be served in parallel instead of one after
        // another on the dispatch thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /**
     * Synchronized so that concurrent first calls start only one server. Port 0 takes any free
     * port, and the URL is then reused by every test.
     */
    static synchronized String base() throws Exception {
        if (base == null) base = "http://127.0.0.1:" + serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)).getAddress().getPort() + "/";
        return base;
    }

    /**
     * JUnit 4 makes a new instance per test method, so each test gets its own target name in the
     * temp directory.
     */
    final File file = new File(System.getProperty("java.io.tmpdir"), System.nanoTime() + ".apk");
    final File part = new File(file.getPath() + ".part");
    /**
     * Set by listener callbacks on downloader threads and read by the test thread, hence volatile.
     * null means neither onDone nor onError has fired.
     */
    volatile String out;

    String run(boolean resume, String... modes) throws Exception {
        final CountDownLatch end = new CountDownLatch(1);
        out = null;
        LOG.clear();
        String[] prefixes = new String[modes.length];
        // Each prefix is the base URL plus the mode letter and a slash. The "x" passed to start is
        // what the resume test writes as url= in the state file.
        for (int i = 0; i < modes.length; i++) prefixes[i] = base() + modes[i] + "/";
        RangeDownloader.start("x", prefixes, file, resume, false, new RangeDownloader.Listener() {
            public void onProbe(int alive, String best) { }
            public void onProgress(long done, long total) { }
            public void onPause(long done, long total) { }
            public void onDone(File target) { out = "done"; end.countDown(); }
            public void onError(String message) { out = message; end.countDown(); }
        });
        // An s run is left going so the caller can pause or cancel it; the empty string is not a
        // result.
        if (modes[0].equals("s")) return "";
        assertTrue(end.await(20, TimeUnit.SECONDS));
        return out;
    }

    @Test
    public void wholeFromSeveralSourcesDespiteBrokenAndForeignOnes() throws Exception {
        // Only r serves correct chunks, so an exact match with DATA means the chunks tried on f
        // and t were fetched again from r.
        assertEquals("done", run(false, "r", "f", "t"));
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertFalse(part.exists());
        // 1 MB 分成 4 块 256 KiB,最后一块截到文件尾
        for (String range : new String[]{"0-262143", "262144-524287", "524288-786431", "786432-999999"}) {
            assertTrue(range, LOG.toString().contains("bytes=" + range));
        }
        // 断流和报错总长的源都被派到过分块
        for (char m : "ft".toCharArray()) assertTrue(LOG.toString().matches(".*" + m + " bytes=\\d+-\\d{6}\\b.*"));
    }

    @Test
    public void sourceIgnoringRangeGivesOneStreamedDownload() throws Exception {
        assertEquals("done", run(false, "n"));
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        // The whole log is one probe for the first 98304 bytes, which n answers with 200, then a
        // single request without Range. No chunk requests follow.
        assertEquals(Arrays.asList("n bytes=0-98303", "n null"), LOG);
    }

    @Test
    public void resumeTrustsMatchingStateAndCancelDeletes() throws Exception {
        // 状态对得上:0、1 两块当已完成(盘上留着的零不再重下);地址不同就不认,整个重下
        byte[] want = DATA.clone();
        // Blocks 0 and 1 span bytes 0 to 524287 (2 × 262144), and they stay zero when the state is
        // trusted.
        Arrays.fill(want, 0, 524288, (byte) 0);
        for (String url : new String[]{"x", "y"}) {
            Files.write(file.toPath(), new byte[DATA.length]);
            Files.write(part.toPath(), ("total=1000000\nchunk=262144\nurl=" + url + "\ndone=0,1\n").getBytes("UTF-8"));
            assertEquals("done", run(true, "r"));
            // With url x the state matches, so the zeros on disk are kept. With url y the state is
            // rejected and every byte is fetched again.
            assertArrayEquals(url.equals("x") ? want : DATA, Files.readAllBytes(file.toPath()));
        }

        // 取消:第一块落进状态文件后取消,文件和状态都删掉
        run(false, "s");
        // Waits up to 5 seconds for the state file to appear.
        for (int i = 0; i < 500 && !part.exists(); i++) Thread.sleep(10);
        assertTrue(part.exists());
        RangeDownloader.cancel();
        // Gives the cancel up to 3 seconds to remove both the target and the state file.
        for (int i = 0; i < 300 && (file.exists() || part.exists()); i++) Thread.sleep(10);
        assertFalse(file.exists() || part.exists());
        // A cancelled run reports nothing: neither onDone nor onError has set out.
        assertEquals(null, out);
        settle();
    }

    @Test
    public void quickResumeAfterPauseLeavesOldRunQuiet() throws Exception {
        // 暂停后马上续传:旧一轮的线程还卡在慢源的读上,它得停手,不再报完成或出错、不再写状态
        run(false, "s");
        for (int i = 0; i < 500 && !part.exists(); i++) Thread.sleep(10);
        // The pause lands while the s threads are still sleeping 40 ms between writes, and the new
        // run starts before they return.
        RangeDownloader.pause();
        assertEquals("done", run(true, "r"));
        // Reset so that any late callback from the paused run shows up after settle().
        out = null;
        settle();
        assertEquals(null, out);
        // The finished new run has removed the state file, and the old run must not write it back.
        assertFalse(part.exists());
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
    }

    /** 等上一次下载的线程都退掉,免得它们搅到下一个用例(标志是静态共用的)。 */
    static void settle() throws Exception {
        // Polls up to 5 seconds for threads whose names start with range-, then carries on whether
        // or not they have gone.
        for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("range-")); i++) Thread.sleep(10);
    }
}
