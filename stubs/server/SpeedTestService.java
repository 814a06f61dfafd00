// Stand-in for the connection profiler's speed-test server (omclientconfig/ConnectionsProfiler.XML:
// DownloadServers http://localhost:8080/speedtest, UploadServers .../speedtest/upload), as
// com.fendatro.smartconnect.connection.speedtest uses it: HEAD of the server for latency
// (LatencyAsyncTask), GET of <server>/<n>k.bin or <n>m.bin of that size (DownloadTestAsyncTask),
// and a multipart POST it reads to the end (UploadTest).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SpeedTestService implements HttpHandler {
    private static final Pattern RESOURCE = Pattern.compile("/speedtest/(\\d+)([kKmM])\\.bin");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher resource = RESOURCE.matcher(path);
        if (path.equals("/speedtest") || path.equals("/speedtest/")) {
            ReplacementServer.send(exchange, 200, "text/plain", "OK");
        } else if (path.equals("/speedtest/upload") && ReplacementServer.isPost(exchange)) {
            upload(exchange);
        } else if (resource.matches()) {
            long size = Long.parseLong(resource.group(1)) * (resource.group(2).equalsIgnoreCase("k") ? 1024 : 1024 * 1024);
            download(exchange, size);
        } else {
            ReplacementServer.notFound(exchange);
        }
    }

    private void download(HttpExchange exchange, long size) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(size));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, size);
        OutputStream out = exchange.getResponseBody();
        byte[] chunk = new byte[16 * 1024];
        for (long left = size; left > 0; left -= chunk.length) {
            out.write(chunk, 0, (int) Math.min(chunk.length, left));
        }
    }

    /**
     * Answers with the number of bytes received; keeps that number (ReplacementServer.received).
     */
    private void upload(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            total += read;
        }
        ReplacementServer.record("/speedtest/upload", String.valueOf(total));
        ReplacementServer.send(exchange, 200, "text/plain", String.valueOf(total));
    }
}
