/*
 * Serves sign-in and instrumentation on a loopback port picked by the system. Tests change
 * loginStatus and setCookie between calls to shape the sign-in reply. The instrumentation handler
 * decodes the gzipped source from the JSON request, puts MARKER in front and returns it in the
 * request's encoding. It marks the result SUCCESS only when the session cookie came along.
 */
package com.belnetra.caas.jacov.frontend;

import com.belnetra.caas.config.info.CaaSConfig;
import com.belnetra.caas.config.info.CaaSConfigInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * A local HTTP peer in place of the coverage service: it signs in and prefixes each source with a
 * marker line. It writes the key file at CAAS_CONFIG_PATH and makes CaaSConfig read it again.
 */
public class LocalCaasPeer implements AutoCloseable {
    public static final String MARKER = "// instrumented\n";

    public int loginStatus = 200;
    public boolean setCookie = true;
    private final HttpServer server;

    public LocalCaasPeer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/auth/login/token", this::login);
        server.createContext("/java-instrumentation", this::instrument);
        server.start();
        CaaSConfigInfo key = CaaSConfigInfo.builder().apiKey("test-key").issuedTime(1L)
                .apiUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/").build();
        Files.write(Paths.get(System.getenv("CAAS_CONFIG_PATH")), CaaSConfig.writeValueAsBytes(key));
        // Without this, a key cached by an earlier peer would still point at that peer's closed
        // port.
        CaaSConfig.getInstance(true);
    }

    private void login(HttpExchange exchange) throws IOException {
        if (setCookie) {
            exchange.getResponseHeaders().add("Set-Cookie", "caas.sc=session-1; Path=/");
        }
        // A refused sign-in carries the error code as its body; a 200 reply has none.
        reply(exchange, loginStatus, loginStatus == 200 ? "" : "AUTH-TOKEN-LOGIN-WORKSPACE-NOT-FOUND");
    }

    private void instrument(HttpExchange exchange) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode request = mapper.readTree(exchange.getRequestBody());
        String encoding = request.get("encoding").asText();
        // binaryValue decodes the base64 text that Jackson uses for bytes, and the result is then
        // gunzipped.
        byte[] source = new GZIPInputStream(new ByteArrayInputStream(request.get("sourceCode").binaryValue())).readAllBytes();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        // A wrong or missing cookie still gets HTTP 200, with the failure shown only in status.
        String status = "caas.sc=session-1".equals(cookie) ? "SUCCESS" : "FAIL_ANALYSIS";
        // Jackson writes the byte array as base64, the same form the handler reads back above.
        reply(exchange, 200, mapper.writeValueAsString(Map.of("status", status, "encoding", encoding,
                "instrumentedSourceCode", (MARKER + new String(source, encoding)).getBytes(encoding))));
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // Zero bytes means no body, sent as -1; the 404 body, 36 bytes long, is sent with its
        // length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
