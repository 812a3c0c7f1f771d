/*
 * Downloads one URL into a target file. First every source prefix is probed at once for
 * reachability, Range support, length and speed. Then the file is either streamed whole, when no
 * source gives both Range support and a known length, or split into chunks that part threads claim
 * from a shared cursor and write by offset through one FileChannel. Static volatile flags
 * (cancelled, paused, worker) mark the current run, and every loop checks them and whether it
 * still owns the run. Finished chunk indexes go to a sibling ".part" text file so a later run can
 * resume, and each Listener callback is wrapped so listener exceptions are swallowed.
 */
package com.quavevio.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 分段下载引擎。先探测所有下载源的连通与测速，再用多个线程按 Range 分块
 * 并发拉取并写入目标文件；分块失败时轮换到下一个源重试，支持暂停后续传。
 */
public final class RangeDownloader {

    /**
     * Callbacks run on download threads, and onProgress may come from several part threads at
     * once, subject to the shared throttle in safeReport.
     */
    public interface Listener {
        void onProbe(int aliveSources, String bestHost);
        void onProgress(long done, long total);
        void onPause(long done, long total);
        void onDone(File target);
        void onError(String message);
    }

    private static final String UA =
            "Mozilla/5.0 (Linux; Android 12; IdleRead) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36";
    /**
     * Each probe asks for bytes=0-98303, and speed is measured over whatever of these 98304 bytes
     * arrive.
     */
    private static final int PROBE_BYTES = 96 * 1024;
    /**
     * Bounds both the wait for the whole probe phase and the read loop of each single measurement.
     */
    private static final int PROBE_WAIT_MS = 6000;
    /**
     * Chunk size is the larger of this and total/48, so files under 12 MiB (48 × 256 KiB) get
     * fewer than 48 chunks.
     */
    private static final long MIN_CHUNK = 256 * 1024;
    /**
     * Caps both the part threads of one download and the probe thread pool.
     */
    private static final int MAX_WORKERS = 8;
    private static final int MAX_REDIRECT = 6;
    /**
     * One chunk fails for good on its fifth failed attempt.
     */
    private static final int MAX_RETRY = 4;
    private static final int BUFFER = 64 * 1024;

    /**
     * These flags are shared by every run and thread, and are volatile so part threads see a
     * change without locking.
     */
    private static volatile boolean cancelled;
    private static volatile boolean paused;
    /**
     * The run thread that is current; any thread that finds another value here treats its run as
     * superseded.
     */
    private static volatile Thread worker;
    /**
     * Time of the last delivered progress callback, shared by all threads for throttling.
     */
    private static volatile long lastReport;
    /**
     * Serializes writes of the state file, since several part threads call saveState.
     */
    private static final Object STATE_LOCK = new Object();

    private RangeDownloader() {
    }

    /**
     * Cleared by pause and cancel, so this returns false right after them even while old threads
     * are still finishing.
     */
    public static boolean busy() {
        Thread t = worker;
        return t != null && t.isAlive();
    }

    public static void cancel() {
        cancelled = true;
        // Clearing paused keeps the run's pause branches from firing, so it takes the cancel path
        // instead.
        paused = false;
        stopWorker();
    }

    /**
     * Acts only while a worker is alive, so pausing when idle leaves the flags unchanged.
     */
    public static void pause() {
        Thread t = worker;
        if (t != null && t.isAlive()) {
            paused = true;
            stopWorker();
        }
    }

    /**
     * The interrupt wakes a run thread blocked in latch.await or join. Nulling worker makes every
     * loop that compares worker with its owner see a mismatch and stop.
     */
    private static void stopWorker() {
        Thread t = worker;
        if (t != null) {
            t.interrupt();
        }
        worker = null;
    }

    /**
     * 启动下载。{@code prefixes} 为下载源前缀列表（为空时直连 GitHub）。
     * 所有结果通过 {@code listener} 在后台线程回调（请自行切回主线程）。
     */
    public static void start(
            final String rawUrl,
            final String[] prefixes,
            final File target,
            final boolean resume,
            final boolean singleSource,
            final Listener listener) {
        // Any earlier run is interrupted before the shared static flags are reset, because all
        // downloads share these flags and only one runs at a time. The earlier run then sees that
        // it is no longer the worker, stops, and ends without touching files or reporting.
        stopWorker();
        // Reset only after the old worker is detached, so the old run sees worker != itself rather
        // than fresh flags it could act on.
        cancelled = false;
        paused = false;
        lastReport = 0L;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RangeDownloader.run(rawUrl, prefixes, target, resume, singleSource, listener);
                } catch (Throwable e) {
                    // An exception caused by pause, cancel or a newer run is expected, so it neither
                    // deletes files nor reports an error.
                    if (!cancelled && !paused && worker == Thread.currentThread()) {
                        // A real failure of the current run discards the partial file and its
                        // state, so the next start begins from byte zero.
                        deleteQuietly(target);
                        deleteQuietly(stateFile(target));
                        safeError(listener, message(e));
                    }
                }
            }
        }, "range-download");
        // Daemon, so an unfinished download does not keep the JVM alive.
        t.setDaemon(true);
        // Assigned before start so the new thread's first ownership check already holds.
        worker = t;
        t.start();
    }

    private static void run(
            String rawUrl,
            String[] prefixes,
            File target,
            boolean resume,
            boolean singleSource,
            Listener listener) throws Exception {
        File dir = target.getParentFile();
        if (dir != null && !dir.exists()) {
            // The mkdirs result is not checked; a failure surfaces when the file is opened.
            dir.mkdirs();
        }

        // Blocks for up to PROBE_WAIT_MS and returns only sources that answered, ordered with
        // ranged sources first, then faster.
        List<Source> sources = probe(rawUrl, prefixes, listener);
        if (paused) {
            // 测速时就暂停了：这一轮还没写数据，盘上的文件和续传状态原样留着，续传时重新测速。
            safePause(listener, 0, 0);
            return;
        }
        if (!cancelled && worker != Thread.currentThread()) {
            // 测速时被新的下载顶掉：静静收尾，不碰新下载的标记和文件。
            return;
        }
        // Reaching here means the run is current and not paused; with no live source it fails
        // through start's catch.
        if (sources.isEmpty()) {
            throw new Exception("所有下载源都连不上，换个网络再试");
        }

        // 单源模式下只用排序最靠前的那一个 Range 源。
        List<Source> ranged = new ArrayList<Source>();
        for (Source src : sources) {
            // Kept only if the source answered 206 and its Content-Range gave a numeric total; a
            // missing or "*" total leaves -1.
            if (src.ranged && src.total > 0) {
                ranged.add(src);
            }
        }
        if (singleSource && ranged.size() > 1) {
            ranged = new ArrayList<Source>(ranged.subList(0, 1));
        }
        if (ranged.isEmpty()) {
            // 没有任何源支持 Range：退化为整段流式下载
            deleteQuietly(target);
            deleteQuietly(stateFile(target));
            // Uses the first live source, the fastest one left after sorting. Its total is the
            // probe's Content-Length, or -1 when that is unknown.
            streamToFile(sources.get(0).prefix + rawUrl, target, sources.get(0).total, listener);
            if (cancelled) {
                return;
            }
            if (paused) {
                // A streamed file cannot be resumed, so the partial bytes are dropped and the
                // pause is reported with zeros.
                deleteQuietly(target);
                safePause(listener, 0, 0);
                return;
            }
            if (worker != Thread.currentThread()) {
                // 被新的下载顶掉：静静收尾。
                return;
            }
            // 整段下载也要核对长度：连接提前断开时不能当成下完。
            if (sources.get(0).total > 0 && target.length() != sources.get(0).total) {
                throw new Exception("下载不完整");
            }
            // Forced, so the final progress is delivered even within the throttle window.
            safeReport(listener, target.length(), target.length(), true);
            safeDone(listener, target);
            return;
        }

        // Every ranged source is later checked in fetchChunk against this length through its
        // Content-Range.
        final long total = ranged.get(0).total;
        // For example, a 104857600-byte file gives 104857600/48 = 2184533, which is above 256 KiB,
        // so chunk = 2184533. A 1000000-byte file gives 20833, so chunk = 262144.
        final long chunk = Math.max(MIN_CHUNK, total / 48);
        // Ceiling division: 2184533 × 48 = 104857584 leaves 16 bytes, so count = 49. For 1000000
        // bytes, count = 4, and the last chunk is 213568 bytes.
        final int count = (int) ((total + chunk - 1) / chunk);

        Set<Integer> initialDone = new HashSet<Integer>();
        if (resume) {
            // Returns an empty set when the state is absent, unreadable, or was saved for another
            // total, chunk size or URL.
            initialDone = loadState(target, rawUrl, total, chunk);
        }
        // Saved progress counts only if at least one chunk is recorded and the file already has
        // the full length; otherwise every chunk is fetched again.
        boolean reusable = !initialDone.isEmpty()
                && target.exists()
                && target.length() == total;
        // Mode "rw" creates the file when it does not exist.
        final RandomAccessFile raf = new RandomAccessFile(target, "rw");
        final FileChannel channel = raf.getChannel();
        if (!reusable) {
            initialDone.clear();
            try {
                // Truncating first drops any earlier content. The file is then sized to total so
                // each chunk can be written at its own offset in any order.
                channel.truncate(0);
                raf.setLength(total);
            } catch (Exception e) {
                // Nothing else would close the file on this path, so it is closed before
                // rethrowing.
                raf.close();
                throw e;
            }
        }
        final boolean[] done = new boolean[count];
        for (Integer idx : initialDone) {
            // Indexes from the state file that fall outside the current chunk range are ignored.
            if (idx >= 0 && idx < count) {
                done[idx] = true;
            }
        }

        // getAndIncrement hands each index to exactly one thread. A chunk whose thread fails is
        // not picked up by another thread.
        final AtomicInteger cursor = new AtomicInteger(0);
        // Starts at the size of chunks already done. In the 1000000-byte case, a restored last
        // chunk alone contributes 213568.
        final AtomicLong downloaded = new AtomicLong(completedBytes(done, chunk, total));
        final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
        // Two threads per ranged source, at least 2 and at most 8, then no more than the chunk
        // count. Three sources give 6, a single source gives 2, and five sources with 4 chunks
        // give 4.
        int workers = Math.min(MAX_WORKERS, Math.max(2, ranged.size() * 2));
        workers = Math.min(workers, count);
        final List<Source> pool = ranged;
        final List<Thread> threads = new ArrayList<Thread>();
        // Part threads compare worker against the run thread, because worker holds the run thread,
        // not them.
        final Thread owner = Thread.currentThread();
        for (int w = 0; w < workers; w++) {
            // Passed as the starting source index, so threads spread over sources as slot % size.
            final int slot = w;
            Thread wt = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!cancelled && !paused && worker == owner) {
                        int idx = cursor.getAndIncrement();
                        if (idx >= count) {
                            return;
                        }
                        if (done[idx]) {
                            continue;
                        }
                        // idx is widened to long by chunk, so offsets past 2 GiB do not overflow.
                        long s = idx * chunk;
                        // Clamps the last chunk to the final byte; for the 49th chunk above this
                        // gives a 16-byte range.
                        long e = Math.min(total - 1, s + chunk - 1);
                        try {
                            fetchChunk(rawUrl, pool, slot, s, e, channel, downloaded, total, listener);
                            // 中途暂停、取消或被新的一轮顶掉时分块可能不完整，不能记为已完成。
                            if (cancelled || paused || worker != owner) {
                                return;
                            }
                            done[idx] = true;
                            // Persisted after each completed chunk, so a crash loses at most the
                            // chunks in flight.
                            saveState(target, rawUrl, total, chunk, done);
                        } catch (Throwable ex) {
                            // Only this thread stops; the others keep draining the cursor, and the
                            // first recorded message is thrown after all have joined.
                            errors.add(message(ex));
                            return;
                        }
                    }
                }
            }, "range-part-" + w);
            wt.setDaemon(true);
            threads.add(wt);
            wt.start();
        }
        for (Thread wt : threads) {
            try {
                // An interrupt here is swallowed and the loop moves on to join the remaining
                // threads.
                wt.join();
            } catch (InterruptedException ignored) {
            }
        }
        try {
            channel.close();
        } catch (Exception ignored) {
        }
        try {
            raf.close();
        } catch (Exception ignored) {
        }
        if (cancelled) {
            deleteQuietly(target);
            deleteQuietly(stateFile(target));
            return;
        }
        if (paused) {
            // Writes a final snapshot so every chunk finished before the pause is on disk for
            // resume.
            saveState(target, rawUrl, total, chunk, done);
            safePause(listener, downloaded.get(), total);
            return;
        }
        if (worker != owner) {
            // 被新的一轮顶掉：文件和续传状态归新的一轮，这里不删也不报。
            return;
        }
        if (!errors.isEmpty()) {
            deleteQuietly(target);
            deleteQuietly(stateFile(target));
            // The whole download fails with the first recorded chunk error, and its file and state
            // are removed so a resume starts over.
            throw new Exception(errors.get(0));
        }
        if (target.length() != total) {
            deleteQuietly(target);
            deleteQuietly(stateFile(target));
            throw new Exception("下载不完整");
        }
        // A complete file no longer needs resume data.
        deleteQuietly(stateFile(target));
        safeReport(listener, total, total, true);
        safeDone(listener, target);
    }

    /**
     * Adds the inclusive length of each done chunk, clamping the last one to total.
     */
    private static long completedBytes(boolean[] done, long chunk, long total) {
        long bytes = 0;
        for (int i = 0; i < done.length; i++) {
            if (done[i]) {
                long start = i * chunk;
                long end = Math.min(total - 1, start + chunk - 1);
                bytes += end - start + 1;
            }
        }
        return bytes;
    }

    private static File stateFile(File target) {
        // Stored beside the target as its absolute path plus ".part".
        return new File(target.getAbsolutePath() + ".part");
    }

    /**
     * Rewrites the whole file as four key=value lines; done true at 0 and 2 gives "done=0,2".
     * Write failures are ignored, leaving older or no resume data.
     */
    private static void saveState(File target, String rawUrl, long total, long chunk, boolean[] done) {
        synchronized (STATE_LOCK) {
            StringBuilder sb = new StringBuilder();
            sb.append("total=").append(total).append('\n');
            sb.append("chunk=").append(chunk).append('\n');
            sb.append("url=").append(rawUrl).append('\n');
            sb.append("done=");
            boolean first = true;
            for (int i = 0; i < done.length; i++) {
                if (done[i]) {
                    if (!first) {
                        sb.append(',');
                    }
                    sb.append(i);
                    first = false;
                }
            }
            sb.append('\n');
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(stateFile(target));
                fos.write(sb.toString().getBytes("UTF-8"));
                fos.flush();
            } catch (Exception ignored) {
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    private static Set<Integer> loadState(File target, String rawUrl, long total, long chunk) {
        Set<Integer> done = new HashSet<Integer>();
        File f = stateFile(target);
        if (!f.exists()) {
            return done;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            // Reads the whole file into memory before parsing.
            while ((n = in.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            String[] lines = new String(bos.toByteArray(), "UTF-8").split("\n");
            long savedTotal = -1;
            long savedChunk = -1;
            String savedUrl = "";
            String savedDone = "";
            for (String line : lines) {
                int eq = line.indexOf('=');
                // Skips lines with no '=' or an empty key.
                if (eq <= 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if ("total".equals(key)) {
                    savedTotal = parseLong(value, -1);
                } else if ("chunk".equals(key)) {
                    savedChunk = parseLong(value, -1);
                } else if ("url".equals(key)) {
                    savedUrl = value;
                } else if ("done".equals(key)) {
                    savedDone = value;
                }
            }
            // A saved state applies only to the same URL and the same chunk layout; any difference
            // means starting fresh.
            if (savedTotal != total || savedChunk != chunk || !rawUrl.equals(savedUrl)) {
                return done;
            }
            if (!savedDone.isEmpty()) {
                for (String item : savedDone.split(",")) {
                    long idx = parseLong(item.trim(), -1);
                    // Entries that are negative or do not parse are dropped; run checks the upper
                    // bound.
                    if (idx >= 0) {
                        done.add((int) idx);
                    }
                }
            }
        } catch (Exception ignored) {
            // 状态文件损坏时按首次下载处理。
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        return done;
    }

    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (Exception ignored) {
            // Any parse failure, including null, maps to the fallback.
            return fallback;
        }
    }

    /** 探测全部源，可用源先按是否支持 Range、再按速度降序排序，并回调 onProbe。 */
    private static List<Source> probe(String rawUrl, String[] prefixes, final Listener listener) {
        List<Source> sources = new ArrayList<Source>();
        // Null prefixes are skipped and the others trimmed.
        if (prefixes != null) {
            for (String p : prefixes) {
                if (p != null) {
                    sources.add(new Source(p.trim()));
                }
            }
        }
        if (sources.isEmpty()) {
            // An empty prefix means rawUrl is requested as given.
            sources.add(new Source(""));
        }
        final CountDownLatch latch = new CountDownLatch(sources.size());
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(MAX_WORKERS, sources.size()));
        for (final Source src : sources) {
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        measure(src, rawUrl);
                    } catch (Throwable ignored) {
                        src.dead = true;
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }
        try {
            // Waits at most PROBE_WAIT_MS; a source that has not set a positive speed by then is
            // dropped by the filter below.
            latch.await(PROBE_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // 暂停、取消或新的下载打断了测速，由 run() 按各自的标记收尾。
        }
        // Interrupts any measurement still running.
        pool.shutdownNow();

        List<Source> alive = new ArrayList<Source>();
        for (Source src : sources) {
            if (!src.dead && src.speed > 0) {
                alive.add(src);
            }
        }
        // Ranged sources come first, then higher speed. A ranged source at 200 KB/s, an unranged
        // one at 900 KB/s and a ranged one at 500 KB/s sort as 500, 200, 900.
        Collections.sort(alive, new Comparator<Source>() {
            @Override
            public int compare(Source a, Source b) {
                if (a.ranged != b.ranged) {
                    return a.ranged ? -1 : 1;
                }
                if (b.speed > a.speed) {
                    return 1;
                }
                if (b.speed < a.speed) {
                    return -1;
                }
                return 0;
            }
        });
        // An empty label is reported when no source is alive.
        String best = alive.isEmpty() ? "" : alive.get(0).label();
        if (listener != null) {
            try {
                listener.onProbe(alive.size(), best);
            } catch (Throwable ignored) {
            }
        }
        return alive;
    }

    /** 用同一源拉取头部一段字节，测出 Range 支持、真实长度和实测吞吐。 */
    private static void measure(Source src, String rawUrl) {
        HttpURLConnection conn = null;
        InputStream in = null;
        // The timer starts before connecting, so connect and redirect time count against the
        // measured speed.
        long start = System.currentTimeMillis();
        try {
            conn = open(src.prefix + rawUrl, "bytes=0-" + (PROBE_BYTES - 1));
            int code = conn.getResponseCode();
            // 206 proves Range support; without a usable Content-Range total the length stays -1
            // and run will not use the source for chunks.
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                src.ranged = true;
                long[] range = parseContentRange(conn.getHeaderField("Content-Range"));
                if (range != null) {
                    src.total = range[2];
                }
            } else if (code == HttpURLConnection.HTTP_OK) {
                src.ranged = false;
                src.total = conn.getContentLength();
            } else {
                src.dead = true;
                return;
            }
            in = conn.getInputStream();
            byte[] buf = new byte[16 * 1024];
            long got = 0;
            int n;
            // Stops at 98304 bytes, end of stream or the time limit, whichever comes first; with a
            // 200 answer the rest of the body is not read.
            while (got < PROBE_BYTES && (n = in.read(buf)) >= 0) {
                got += n;
                if (System.currentTimeMillis() - start > PROBE_WAIT_MS) {
                    break;
                }
            }
            // At least 1 ms avoids division by zero.
            long cost = Math.max(1, System.currentTimeMillis() - start);
            // Bytes per second: 98304 bytes in 800 ms give 122880.
            src.speed = got * 1000 / cost;
            if (got <= 0) {
                src.dead = true;
            }
        } catch (Throwable e) {
            src.dead = true;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Fetches the inclusive range [start, end] and writes it at its own offsets. On a short or
     * failed response it moves to the next source and asks only for the bytes still missing. It
     * returns normally once the range is complete or a pause or cancel is seen, and throws once
     * retries are used up.
     */
    private static void fetchChunk(
            String rawUrl,
            List<Source> sources,
            int base,
            long start,
            long end,
            FileChannel channel,
            AtomicLong downloaded,
            long total,
            Listener listener) throws Exception {
        byte[] buf = new byte[BUFFER];
        long pos = start;
        long want = end - start + 1;
        // Starting at the thread's slot makes different threads try different sources first.
        int tried = base;
        int retry = 0;
        while (pos <= end && !cancelled && !paused) {
            Source src = sources.get(tried % sources.size());
            HttpURLConnection conn = null;
            InputStream in = null;
            try {
                // pos has advanced past bytes already written, so a retry asks only for the
                // remainder.
                conn = open(src.prefix + rawUrl, "bytes=" + pos + "-" + end);
                int code = conn.getResponseCode();
                // Any answer other than 206 is rejected, because a 200 would send the file from
                // byte 0.
                if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new Exception("分块被拒绝 HTTP " + code);
                }
                long[] range = parseContentRange(conn.getHeaderField("Content-Range"));
                // The file was sized from total, so a source reporting another length could write
                // content that does not match.
                if (range != null && range[2] > 0 && range[2] != total) {
                    throw new Exception("源内容长度不一致");
                }
                in = conn.getInputStream();
                want = end - pos + 1;
                long got = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (cancelled) {
                        return;
                    }
                    if (paused) {
                        return;
                    }
                    // Drops any bytes a server sends past the requested end.
                    if (pos + n > end + 1) {
                        n = (int) (end + 1 - pos);
                    }
                    if (n <= 0) {
                        break;
                    }
                    // Positional writes leave the channel position unchanged, so several threads
                    // can share the channel.
                    channel.write(ByteBuffer.wrap(buf, 0, n), pos);
                    pos += n;
                    got += n;
                    // Reports the shared running total, not this chunk's count.
                    safeReport(listener, downloaded.addAndGet(n), total, false);
                }
                // Want is reset to the rest of the chunk at the start of each attempt, so got >= want
                // means this attempt finished it, even after earlier attempts threw midway.
                if (got >= want) {
                    return;
                }
                want -= got;
                // 不完整就地切换到下一个源续传剩余部分。
                tried++;
                if (++retry > MAX_RETRY) {
                    throw new Exception("下载断流");
                }
            } catch (Exception e) {
                // Any failure also rotates the source, so the same source is not hit again at
                // once.
                tried++;
                retry++;
                if (cancelled || paused) {
                    return;
                }
                if (retry > MAX_RETRY) {
                    throw e;
                }
                try {
                    // Back-off grows linearly: 400, 800, 1200, 1600 ms; the fifth failure is
                    // rethrown.
                    Thread.sleep(400 * retry);
                } catch (InterruptedException ignored) {
                    return;
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Plain GET without a Range header into a fresh file; it returns early without error on pause,
     * cancel or loss of ownership, and run checks those flags.
     */
    private static void streamToFile(String url, File target, long declared, Listener listener)
            throws Exception {
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            conn = open(url, null);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new Exception("服务器返回 " + code);
            }
            // The probe's length is preferred; otherwise Content-Length is used, which may be -1.
            long total = declared > 0 ? declared : conn.getContentLength();
            in = conn.getInputStream();
            // Opening the stream truncates any existing file.
            out = new FileOutputStream(target);
            byte[] buf = new byte[BUFFER];
            long got = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                if (cancelled || worker != Thread.currentThread()) {
                    return;
                }
                if (paused) {
                    return;
                }
                out.write(buf, 0, n);
                got += n;
                safeReport(listener, got, total, false);
            }
            out.flush();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** 手动跟随跳转，最多 MAX_REDIRECT 次；以 "/" 开头的地址按原主机补全。 */
    private static HttpURLConnection open(String url, String range) throws Exception {
        // Each hop opens a new connection with the same headers, so a Range request stays a Range
        // request across redirects.
        for (int hop = 0; hop < MAX_REDIRECT; hop++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are followed by hand so the Range header and a relative Location are
            // handled here.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10000);
            c.setReadTimeout(25000);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", UA);
            // Asks for an unencoded body so byte counts and offsets match the stored file.
            c.setRequestProperty("Accept-Encoding", "identity");
            if (range != null) {
                c.setRequestProperty("Range", range);
            }
            // Sends the request; callers asking for the code again get the response already
            // received.
            int code = c.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                String location = c.getHeaderField("Location");
                c.disconnect();
                if (location == null || location.isEmpty()) {
                    throw new Exception("跳转地址丢了");
                }
                if (location.startsWith("/")) {
                    URL base = new URL(url);
                    int port = base.getPort();
                    url = base.getProtocol() + "://" + base.getHost() + (port > 0 ? ":" + port : "") + location;
                } else {
                    url = location;
                }
                continue;
            }
            return c;
        }
        // Reached after 6 redirect responses in a row.
        throw new Exception("跳转太多次");
    }

    /** 解析 {@code Content-Range} 中 "/" 之后的总长度，返回 {0, 0, total}。 */
    private static long[] parseContentRange(String header) {
        // "bytes 0-98303/5242880" gives {0, 0, 5242880}. No header, no slash, "*" or a non-number
        // gives null; callers read only the third element.
        if (header == null) {
            return null;
        }
        int slash = header.lastIndexOf('/');
        if (slash < 0) {
            return null;
        }
        String totalStr = header.substring(slash + 1).trim();
        if (totalStr.isEmpty() || "*".equals(totalStr)) {
            return null;
        }
        try {
            return new long[]{0, 0, Long.parseLong(totalStr)};
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static void safeReport(Listener listener, long done, long total, boolean force) {
        if (listener == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Unforced reports are held to one per 180 ms across all threads, since the timestamp is
        // shared; forced ones always pass.
        if (!force && now - lastReport < 180) {
            return;
        }
        lastReport = now;
        try {
            listener.onProgress(done, total);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Listener exceptions are swallowed here and in the sibling wrappers so a faulty callback
     * cannot end a download thread.
     */
    private static void safePause(Listener listener, long done, long total) {
        if (listener == null) {
            return;
        }
        try {
            listener.onPause(done, total);
        } catch (Throwable ignored) {
        }
    }

    private static void safeDone(Listener listener, File target) {
        if (listener == null) {
            return;
        }
        try {
            listener.onDone(target);
        } catch (Throwable ignored) {
        }
    }

    private static void safeError(Listener listener, String message) {
        if (listener == null) {
            return;
        }
        try {
            listener.onError(message);
        } catch (Throwable ignored) {
        }
    }

    private static String message(Throwable e) {
        String msg = e.getMessage();
        // Falls back to the exception's simple class name when there is no message.
        return msg == null || msg.isEmpty() ? e.getClass().getSimpleName() : msg;
    }

    private static void deleteQuietly(File f) {
        if (f != null && f.exists()) {
            try {
                // The delete result is ignored, so a file that cannot be deleted stays in place.
                f.delete();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Holds one source's probe results, written by a probe pool thread and read by the run thread
     * after the wait.
     */
    private static final class Source {
        final String prefix;
        boolean ranged;
        boolean dead;
        /**
         * -1 means the length is unknown.
         */
        long total = -1;
        /**
         * Measured bytes per second; 0 means not measured.
         */
        long speed;

        Source(String prefix) {
            this.prefix = prefix;
        }

        String label() {
            if (prefix == null || prefix.isEmpty()) {
                return "直连 GitHub";
            }
            String p = prefix;
            int i = p.indexOf("://");
            if (i > 0) {
                p = p.substring(i + 3);
            }
            while (p.endsWith("/")) {
                p = p.substring(0, p.length() - 1);
            }
            return p;
        }
    }
}
