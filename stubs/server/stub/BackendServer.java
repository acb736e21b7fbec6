/*
 * Stands in for the app's back end: one HTTP server on 127.0.0.1, started in-process by the tests
 * (and by the start runner) on a free port. It serves files from its data folders, with Range
 * support as the downloaders need it, and routes every other path to the handler registered for it.
 *
 * In a test:
 *   BackendServer server = new BackendServer();
 *   String baseUrl = server.start();          // "http://127.0.0.1:<port>"
 *   server.handle("/grade/GetClass", request -> BackendServer.Reply.json("{\"code\":\"200\"}"));
 *   ...
 *   server.stop();
 */
package stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class BackendServer {

    /** The data folder, relative to the project root (the working directory of Maven's tests). */
    public static final File DATA = new File("stubs/server/data");

    /** Answers the requests sent to the path it is registered for. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** One request as the server received it; handlers (and tests through them) read it. */
    public static final class Request {
        public final String method;
        public final String path;
        /** Query parameters, then urlencoded form fields (first value of each name). */
        public final Map<String, String> params = new LinkedHashMap<>();
        /** Request headers; names are case-insensitive (getFirst("user-agent")). */
        public final Headers headers;
        public final byte[] body;

        Request(String method, String path, String query, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
            parse(query);
            String type = headers.getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.putIfAbsent(name, value);
            }
        }

        /** The address the app reached this server at, e.g. "http://127.0.0.1:40123". */
        public String baseUrl() {
            return "http://" + headers.getFirst("Host");
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** What a handler answers: status, content type and body. */
    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(String json) {
            return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final List<File> folders = new CopyOnWriteArrayList<>();
    /** File bytes answered with 206 (Partial Content), i.e. fetched by ranges. */
    public final AtomicLong partBytes = new AtomicLong();
    /** Pause between 16 KB pieces of a file, so a test can stop a download half-way. */
    public volatile int pieceDelayMs = 0;
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer() {
        folders.add(DATA);
        // each area's endpoints, registered here so that tests and the start runner meet one back end
        ShelfApi.register(this);
        BookApi.register(this);
        HuibenApi.register(this);
        AccountApi.register(this);
        YuWenApi.register(this);
        CidianApi.register(this);
        ZuowenApi.register(this);
        ExamApi.register(this);
        TingxieApi.register(this);
        EnglishApi.register(this);
        VodApi.register(this);
        GoodsApi.register(this);
        DubApi.register(this);
    }

    /** Serves the files of one more folder, after the data folder. */
    public BackendServer serve(File folder) {
        folders.add(folder);
        return this;
    }

    /** True when one of the served folders holds a file at this URL path. */
    public boolean serves(String path) {
        for (File folder : folders) {
            if (new File(folder, path).isFile()) {
                return true;
            }
        }
        return false;
    }

    /** Routes requests for this exact path to the handler. */
    public BackendServer handle(String path, Handler handler) {
        handlers.put(path, handler);
        return this;
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL, e.g. "http://127.0.0.1:40123". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                answer(exchange);
            } catch (Exception e) {
                if (exchange.getResponseCode() == -1) {
                    send(exchange, new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Handler handler = handlers.get(path);
        if (handler != null) {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            Request request = new Request(exchange.getRequestMethod(), path,
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), body);
            send(exchange, handler.handle(request));
            return;
        }
        for (File folder : folders) {
            File file = new File(folder, path);
            if (file.isFile()) {
                sendFile(exchange, file);
                return;
            }
        }
        send(exchange, new Reply(404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8)));
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            exchange.getResponseBody().write(reply.body);
        }
    }

    /** 200 with the whole file, or 206 with Content-Range for "Range: bytes=a-b" / "bytes=a-". */
    private void sendFile(HttpExchange exchange, File file) throws Exception {
        long length = file.length();
        long start = 0;
        long end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Headers out = exchange.getResponseHeaders();
        // a page, an XML file or a picture says so (a web view shows a page only then; the data
        // files are UTF-8); anything else is bytes
        String type;
        try (InputStream head = new BufferedInputStream(new FileInputStream(file))) {
            type = URLConnection.guessContentTypeFromStream(head);
        }
        out.set("Content-Type", type == null ? "application/octet-stream"
                : type.startsWith("text/") ? type + "; charset=utf-8" : type);
        out.set("Accept-Ranges", "bytes");
        boolean ranged = range != null && range.startsWith("bytes=");
        if (ranged) {
            String[] ends = range.substring(6).split("-", -1);
            start = Long.parseLong(ends[0].trim());
            if (!ends[1].trim().isEmpty()) {
                end = Math.min(Long.parseLong(ends[1].trim()), length - 1);
            }
            if (start > end) {
                out.set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            out.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            partBytes.addAndGet(end - start + 1);
        }
        long count = end - start + 1;
        exchange.sendResponseHeaders(ranged ? 206 : 200, count > 0 ? count : -1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            OutputStream body = exchange.getResponseBody();
            byte[] piece = new byte[16 * 1024];
            while (count > 0) {
                int n = in.read(piece, 0, (int) Math.min(piece.length, count));
                body.write(piece, 0, n);
                body.flush();
                count -= n;
                if (pieceDelayMs > 0) {
                    Thread.sleep(pieceDelayMs);
                }
            }
        }
    }
}
