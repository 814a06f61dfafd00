// Stand-in for the data collector (profileconfig.xml SQMClientURL /sqm/client,
// SQMConnectionQualityURL /sqm/quality for Demeter records, SQMFalsePositiveURL /sqm/falsepositive,
// ServiceInterface.xml SQMConnectionURL /sqm/connection) and the log service (LogServiceURL
// /logs/ticket, then the upload URL the ticket names), as com.sollevel.sqm, demeter and jsonlog
// (TicketHelper, JsonLogUploader) send to them. What is accepted is kept for tests to read back
// (ReplacementServer.received, uploadedLog).
package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public final class RecordService implements HttpHandler {
    /** Largest log zip a ticket allows, in bytes. */
    static final long MAX_LOG_SIZE = 2 * 1024 * 1024;

    // ticket id -> uploaded zip (empty until uploaded)
    private static final Map<String, byte[]> LOGS =
            ReplacementServer.shared("records.logs", new ConcurrentHashMap<String, byte[]>());
    private static final AtomicInteger LAST_TICKET = ReplacementServer.shared("records.lastTicket", new AtomicInteger());

    /**
     * The zip uploaded for a ticket, null when none was.
     */
    public static byte[] uploadedLog(String ticketId) {
        byte[] zip = LOGS.get(ticketId);
        return (zip == null || zip.length == 0) ? null : zip.clone();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!ReplacementServer.isPost(exchange)) {
            ReplacementServer.notFound(exchange);
        } else if (path.equals("/sqm/client") || path.equals("/sqm/connection") || path.equals("/sqm/quality")
                || path.equals("/sqm/falsepositive")) {
            xmlRecords(exchange, path);
        } else if (path.equals("/logs/ticket")) {
            ticket(exchange);
        } else if (path.startsWith("/logs/upload/")) {
            upload(exchange, path.substring("/logs/upload/".length()));
        } else {
            ReplacementServer.notFound(exchange);
        }
    }

    /**
     * text/xml: one or more record elements (clientList, connectionList, sqmList ...). 200 when
     * well-formed with at least one element, else 400.
     */
    private void xmlRecords(HttpExchange exchange, String path) throws IOException {
        String body = ReplacementServer.body(exchange);
        String xml = body.trim().startsWith("<?xml") ? body.substring(body.indexOf("?>") + 2) : body;
        int records;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler()); // fail without printing
            Element root = builder.parse(new InputSource(new StringReader("<records>" + xml + "</records>")))
                    .getDocumentElement();
            records = 0;
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    records++;
                }
            }
        } catch (Exception e) {
            records = 0;
        }
        if (records == 0) {
            ReplacementServer.send(exchange, 400, "text/plain", "no well-formed records");
            return;
        }
        ReplacementServer.record(path, body);
        ReplacementServer.send(exchange, 200, "text/plain", "OK");
    }

    /**
     * JSON {installId, platform, ..., logDump: {size}, issue: {flow, ...}}: 201 with the ticket
     * and where to upload the zip (PUT, application/zip, at most MAX_LOG_SIZE); 400 without an
     * issue.
     */
    private void ticket(HttpExchange exchange) throws IOException {
        String body = ReplacementServer.body(exchange);
        JsonObject request = ReplacementServer.json(body);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        String now = iso.format(new Date());
        JsonObject answer = new JsonObject();
        if (request == null || !request.has("issue")) {
            answer.addProperty("errorCode", "INVALID_INPUT");
            answer.addProperty("message", "a JSON ticket request with an issue is required");
            answer.addProperty("timestamp", now);
            answer.addProperty("status", "400");
            ReplacementServer.sendJson(exchange, 400, answer);
            return;
        }
        ReplacementServer.record("/logs/ticket", body);
        String ticketId = "T" + LAST_TICKET.incrementAndGet();
        LOGS.put(ticketId, new byte[0]);

        JsonObject headers = new JsonObject();
        headers.addProperty("content-type", "application/zip");
        JsonObject config = new JsonObject();
        config.addProperty("method", "PUT");
        config.add("headers", headers);
        JsonObject fileUpload = new JsonObject();
        fileUpload.addProperty("scheme", "http");
        fileUpload.addProperty("url", ReplacementServer.base(exchange) + "/logs/upload/" + ticketId);
        fileUpload.addProperty("maxFileSize", MAX_LOG_SIZE);
        fileUpload.addProperty("expires", System.currentTimeMillis() + 3600 * 1000L);
        fileUpload.add("config", config);
        answer.addProperty("ticketId", ticketId);
        answer.addProperty("createdAt", now);
        answer.add("fileUpload", fileUpload);
        ReplacementServer.sendJson(exchange, 201, answer);
    }

    /**
     * The zip of a ticket: 200; 404 for an unknown ticket, 413 over the size, 400 for a non-zip.
     */
    private void upload(HttpExchange exchange, String ticketId) throws IOException {
        byte[] zip = ReplacementServer.bytes(exchange);
        if (!LOGS.containsKey(ticketId)) {
            ReplacementServer.notFound(exchange);
        } else if (zip.length > MAX_LOG_SIZE) {
            ReplacementServer.send(exchange, 413, "text/plain", "larger than the ticket allows");
        } else if (zip.length < 4 || zip[0] != 'P' || zip[1] != 'K') {
            ReplacementServer.send(exchange, 400, "text/plain", "not a zip file");
        } else {
            LOGS.put(ticketId, zip);
            ReplacementServer.record("/logs/upload", ticketId);
            ReplacementServer.send(exchange, 200, "text/plain", "OK");
        }
    }
}
