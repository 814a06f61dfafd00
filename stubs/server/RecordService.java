// Stand-in for the data collector (profileconfig.xml SQMClientURL /sqm/client,
// SQMConnectionQualityURL /sqm/quality for Demeter records, SQMFalsePositiveURL /sqm/falsepositive,
// ServiceInterface.xml SQMConnectionURL /sqm/connection) and the log service (LogServiceURL
// /logs/ticket, then the upload URL the ticket names), as com.sollevel.sqm, demeter and jsonlog
// (TicketHelper, JsonLogUploader) send to them. What is accepted is kept for tests to read back
// (ReplacementServer.received, uploadedLog, demeterPayloads).
package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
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

    /**
     * The JSON of each Demeter payload accepted on /sqm/quality (e.g. {"active":{...}}), oldest
     * first.
     */
    public static List<String> demeterPayloads() {
        return ReplacementServer.received(DEMETER_PAYLOADS);
    }

    private static final String DEMETER_PAYLOADS = "/sqm/quality#demeter";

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
     * well-formed with at least one element (and every Demeter payload decodes to JSON), else 400.
     */
    private void xmlRecords(HttpExchange exchange, String path) throws IOException {
        String body = ReplacementServer.body(exchange);
        String xml = body.trim().startsWith("<?xml") ? body.substring(body.indexOf("?>") + 2) : body;
        int records;
        List<String> payloads = new ArrayList<String>();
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
            // Demeter: <payload payloadType="demeter">Base64(gzip(JSON))</payload>, one per diag.
            NodeList payloadElements = root.getElementsByTagName("payload");
            for (int i = 0; i < payloadElements.getLength(); i++) {
                Element payload = (Element) payloadElements.item(i);
                if ("demeter".equals(payload.getAttribute("payloadType"))) {
                    payloads.add(ReplacementServer.json(gunzip(Base64.getDecoder().decode(
                            payload.getTextContent().trim()))).toString());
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
        for (String payload : payloads) {
            ReplacementServer.record(DEMETER_PAYLOADS, payload);
        }
        ReplacementServer.send(exchange, 200, "text/plain", "OK");
    }

    private static String gunzip(byte[] data) throws IOException {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), ReplacementServer.UTF_8);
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
