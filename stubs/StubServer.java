// 本机替身(local stand-in),测试用:代替 api.github.com、github.com、objects / release-assets.githubusercontent.com、
// 镜像前缀 gh-proxy.com / ghproxy.net、dict.youdao.com、api.deepseek.com、transmart.qq.com,只答应用调的路径。
// stubs/hosts 把这些名字指到本机,target/stubs.p12 是证书也是信任库。每次请求重读两个系统属性:
// stubs.releases(发布目录,默认 stubs/releases)、stubs.refuse(逗号分隔的主机,一律答 403)。
package com.quavevio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    private static final String REPO = "/example-dev/IdleRead/releases";
    private static final String JSON = "application/json; charset=utf-8";

    private StubServer() {
    }

    /** 在 127.0.0.1:443 起服务。整个 JVM 只起一次(Robolectric 的各个类加载器也算),系统属性作记号。 */
    public static synchronized void start() throws Exception {
        if (System.getProperty("stubs.started") != null) return;
        char[] pass = "stubpass".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.store"))) {
            store.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        // 趁 Robolectric 还没把 Conscrypt 排到最前面,先让 JDK 的 TLS 把曲线表初始化好,否则握手时它初始化失败、连接挂住
        ssl.createSSLEngine();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            try {
                if (Arrays.asList(System.getProperty("stubs.refuse", "").split(",")).contains(host)) {
                    send(ex, 403, "text/plain", "refused (stubs.refuse)");
                } else {
                    serve(ex, host, ex.getRequestURI().toString());
                }
            } catch (Exception e) {
                // 请求体不是 JSON 之类答 400,别的答 500
                send(ex, e instanceof JSONException ? 400 : 500, "text/plain", String.valueOf(e));
            } finally {
                ex.close();
            }
        });
        server.start();
        System.setProperty("stubs.started", "1");
    }

    private static void serve(HttpExchange ex, String host, String uri) throws Exception {
        String at = host + uri.replaceFirst("\\?.*", "");
        Matcher proxy = Pattern.compile("/https://([^/]+)(/.*)").matcher(uri);
        if (host.matches("gh-proxy\\.com|ghproxy\\.net") && proxy.matches()) {
            serve(ex, proxy.group(1), proxy.group(2)); // 前缀镜像:路径是整个 https 地址,就地转给那台主机答
        } else if (at.matches("(github\\.com|(objects|release-assets)\\.githubusercontent\\.com)" + REPO + "/download/.+")) {
            file(ex, new File(releases(), at.substring(at.indexOf("/download/") + 10)));
        } else if (at.equals("github.com" + REPO + "/latest")) {
            // Redirects to the newest release folder found on disk, given as a path without host.
            ex.getResponseHeaders().set("Location", REPO + "/tag/" + newest().getName());
            send(ex, 302, null, "");
        } else if (at.equals("api.github.com/repos" + REPO + "/latest")) {
            File tag = newest();
            JSONArray assets = new JSONArray();
            String notes = "";
            for (File f : tag.listFiles()) {
                byte[] data = Files.readAllBytes(f.toPath());
                if (f.getName().startsWith("notes")) {
                    notes = new String(data, StandardCharsets.UTF_8);
                } else {
                    assets.put(new JSONObject().put("name", f.getName()).put("size", data.length)
                        .put("digest", "sha256:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)))
                        .put("browser_download_url", "https://github.com" + REPO + "/download/" + tag.getName() + "/" + f.getName()));
                }
            }
            // Only tag_name, body and assets with name, size, digest and browser_download_url are
            // returned, whereas the real GitHub releases API sends many more fields.
            send(ex, 200, JSON, new JSONObject().put("tag_name", tag.getName()).put("body", notes).put("assets", assets).toString());
        } else if (at.equals("dict.youdao.com/jsonapi_s")) {
            dict(ex, URLDecoder.decode(uri.replaceFirst(".*[?&]q=([^&]*).*", "$1"), "UTF-8"));
        } else if (at.equals("api.deepseek.com/chat/completions")) {
            chat(ex);
        } else if (at.equals("transmart.qq.com/api/imt")) {
            translate(ex);
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private static File releases() {
        return new File(System.getProperty("stubs.releases", "stubs/releases"));
    }

    /** 版本号最大的发布目录(mirrors 不算);数字段补齐位数再比,v1.10.0 排在 v1.9.0 后面。 */
    private static File newest() {
        File best = null;
        String bestKey = "";
        for (File d : releases().listFiles()) {
            String key = Pattern.compile("\\d+").matcher(d.getName()).replaceAll(m -> String.format("%012d", Long.parseLong(m.group())));
            if (d.isDirectory() && !d.getName().equals("mirrors") && key.compareTo(bestKey) > 0) {
                best = d;
                bestKey = key;
            }
        }
        return best;
    }

    /** 发文件,认 Range:有 Range 答 206 + Content-Range,没有答 200 整个文件。 */
    private static void file(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        byte[] all = Files.readAllBytes(f.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        if (!m.matches()) {
            send(ex, 200, "application/octet-stream", all);
            return;
        }
        int start = Integer.parseInt(m.group(1));
        int end = m.group(2).isEmpty() ? all.length - 1 : (int) Math.min(Long.parseLong(m.group(2)), all.length - 1);
        if (start >= all.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
            send(ex, 416, "text/plain", "");
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
        send(ex, 206, "application/octet-stream", Arrays.copyOfRange(all, start, end + 1));
    }

    /** 查词:有道 jsonapi_s 的样子,ec.word 给音标和释义,simple.word 也给音标;没收录的词不给 ec。 */
    private static void dict(HttpExchange ex, String q) throws Exception {
        String[] w = words().get(q.trim().toLowerCase());
        JSONObject root = new JSONObject().put("input", q);
        if (w != null) {
            JSONArray trs = new JSONArray();
            for (int i = 3; i < w.length; i++) {
                String[] sense = w[i].split(" ", 2);
                trs.put(new JSONObject().put("pos", sense[0]).put("tran", sense[1]));
            }
            root.put("ec", new JSONObject().put("word",
                new JSONObject().put("ukphone", w[1]).put("usphone", w[2]).put("trs", trs)));
            root.put("simple", new JSONObject().put("word",
                new JSONArray().put(new JSONObject().put("ukphone", w[1]).put("usphone", w[2]))));
        }
        send(ex, 200, JSON, root.toString());
    }

    /** AI:没带 key 答 401;否则拿最后一条 user 消息拼出回答。 */
    private static void chat(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.replaceFirst("^Bearer", "").trim().isEmpty()) {
            send(ex, 401, JSON, "{\"error\":{\"message\":\"Authentication Fails (no api key)\","
                + "\"type\":\"authentication_error\"}}");
            return;
        }
        JSONArray messages = new JSONObject(body(ex)).getJSONArray("messages");
        String asked = "";
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if ("user".equals(m.optString("role"))) asked = m.optString("content");
        }
        // Any non-empty bearer token is accepted, and the answer just echoes the last user message
        // after a fixed prefix. The real chat API checks the key and returns model-written text.
        JSONObject message = new JSONObject().put("role", "assistant").put("content", "(本机替身)你问的是:" + asked);
        send(ex, 200, JSON, new JSONObject().put("object", "chat.completion").put("choices",
            new JSONArray().put(new JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop")))
            .toString());
    }

    /** 翻译:source.text_list 里每段按词表逐词换成中文,词表里没有的词原样留着。 */
    private static void translate(HttpExchange ex) throws Exception {
        JSONArray texts = new JSONObject(body(ex)).getJSONObject("source").getJSONArray("text_list");
        Map<String, String[]> words = words();
        JSONArray out = new JSONArray();
        for (int i = 0; i < texts.length(); i++) {
            out.put(Pattern.compile("[A-Za-z]+").matcher(texts.getString(i)).replaceAll(m -> {
                String[] w = words.get(m.group().toLowerCase());
                // Translation is word by word from stubs/words.txt, taking the first sense before
                // the full-width semicolon. Unknown words stay in English, unlike the real
                // service, which translates whole sentences.
                return w == null ? m.group() : w[3].split(" ", 2)[1].split("；")[0];
            }));
        }
        send(ex, 200, JSON, new JSONObject().put("header", new JSONObject().put("ret_code", "succ"))
            .put("auto_translation", out).toString());
    }

    /** stubs/words.txt:词|英音|美音|词性 释义|…,# 开头的是注释。 */
    private static Map<String, String[]> words() throws IOException {
        Map<String, String[]> words = new HashMap<>();
        for (String line : Files.readAllLines(new File("stubs/words.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) words.put(line.split("\\|")[0], line.split("\\|"));
        }
        return words;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
