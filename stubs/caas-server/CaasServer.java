/*
 * Stand-in for the remote CaaS coverage service, so the toolkit can be tried on this machine.
 * It is not the service: sessions live in memory, uploaded execution data is only printed, and
 * instrumentation adds a single probe per source (set when the class is loaded).
 *
 * Run with the JDK's source launcher on the class path of the runtime's embedded library:
 *   java -cp caas-runtime-agent/target/jacoco-lib/caas-runtime-lib.jar stubs/caas-server/CaasServer.java PORT API_KEY KEY_FILE
 * It writes KEY_FILE for API_KEY (apiUrl http://127.0.0.1:PORT) and listens on 127.0.0.1 only.
 */

import com.belnetra.caas.config.info.CaaSConfig;
import com.belnetra.caas.config.info.CaaSConfigInfo;
import com.belnetra.caas.runtime.data.ExecutionData;
import com.belnetra.caas.runtime.data.ExecutionDataStreamReader;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class CaasServer {
    private static final String COOKIE = "caas.sc";
    private static final String BUFFER = "$belnetra_cover_coverage_buffer";
    private static final String BUFFER_INIT = BUFFER + "_init";
    /** The first class declaration on a line that is no comment, up to its body's opening brace. */
    private static final Pattern CLASS_BODY = Pattern.compile("(?m)^[^/*\"\\n]*?\\bclass\\s+[\\w$]+[^;{]*\\{");

    private static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private static final ObjectMapper mapper = new ObjectMapper();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String apiKey = args[1];
        CaaSConfigInfo keyFile = CaaSConfigInfo.builder()
                .apiKey(apiKey)
                .issuedTime(System.currentTimeMillis())
                .apiUrl("http://127.0.0.1:" + port)
                .build();
        Files.write(Paths.get(args[2]), CaaSConfig.writeValueAsBytes(keyFile));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/auth/login/token", exchange -> login(exchange, apiKey));
        server.createContext("/java-execution-data", exchange -> {
            if (signedIn(exchange)) {
                executionData(exchange);
            }
        });
        server.createContext("/java-instrumentation", exchange -> {
            if (signedIn(exchange)) {
                instrument(exchange);
            }
        });
        server.start();
        System.out.println("CaaS stand-in on http://127.0.0.1:" + port + ", key file " + args[2]);
    }

    private static void login(HttpExchange exchange, String apiKey) throws IOException {
        String token = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (token.isEmpty()) {
            reply(exchange, 400, "AUTH-TOKEN-LOGIN-BAD-PARAMETER");
        } else if (!token.equals(apiKey)) {
            reply(exchange, 404, "AUTH-TOKEN-LOGIN-WORKSPACE-NOT-FOUND");
        } else {
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
            reply(exchange, 200, "");
        }
    }

    private static boolean signedIn(HttpExchange exchange) throws IOException {
        String session = null;
        for (String cookie : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String part : cookie.split(";")) {
                if (part.trim().startsWith(COOKIE + "=")) {
                    session = part.trim().substring(COOKIE.length() + 1);
                }
            }
        }
        if (session != null && sessions.contains(session)) {
            return true;
        }
        exchange.getResponseHeaders().add("x-caas-auth-failure",
                session == null ? "AUTH-TOKEN-ANONYMOUS-AUTHENTICATION" : "AUTH-TOKEN-INVALID-AUTHENTICATION");
        reply(exchange, 401, "");
        return false;
    }

    private static void executionData(HttpExchange exchange) throws IOException {
        ExecutionDataStreamReader reader = new ExecutionDataStreamReader();
        reader.read(new GZIPInputStream(exchange.getRequestBody()));
        for (ExecutionData data : reader.getExecutionDataCollector().getExecutionDataMap().values()) {
            int hit = 0;
            for (boolean probe : data.getProbes()) {
                hit += probe ? 1 : 0;
            }
            System.out.println(String.format("%s: %d / %d probes hit", data.getInstrId(), hit, data.getProbes().length));
        }
        reply(exchange, 200, "");
    }

    private static void instrument(HttpExchange exchange) throws IOException {
        JsonNode request = mapper.readTree(exchange.getRequestBody());
        String path = request.path("path").asText();
        String encoding = request.path("encoding").asText("UTF-8");
        byte[] packed = request.path("sourceCode").binaryValue();
        String source = new String(new GZIPInputStream(new ByteArrayInputStream(packed)).readAllBytes(), encoding);

        Map<String, Object> response = new LinkedHashMap<>();
        Matcher classBody = CLASS_BODY.matcher(source);
        if (source.contains(BUFFER_INIT)) {
            response.put("status", "ALREADY_INSTRUMENTED");
        } else if (!classBody.find()) {
            response.put("status", "FUNCTION_COUNT_ZERO");
        } else {
            String id = path.replace("\\", "\\\\").replace("\"", "\\\"");
            // One line, so the original line numbers stay as they were.
            String probes = " private static final boolean[] " + BUFFER + " = " + BUFFER_INIT + "();"
                    + " private static boolean[] " + BUFFER_INIT + "() { try {"
                    + " return com.belnetra.caas.runtime.ProbeStore.getProbes(\"" + id + "\", 1);"
                    + " } catch (Exception e) { return new boolean[1]; } }"
                    + " static { " + BUFFER + "[0] = true; }";
            String instrumented = source.substring(0, classBody.end()) + probes + source.substring(classBody.end());
            response.put("status", "SUCCESS");
            response.put("instrumentedSourceCode", instrumented.getBytes(encoding));
            response.put("encoding", encoding);
        }
        System.out.println(String.format("instrument %s: %s", path, response.get("status")));
        byte[] body = mapper.writeValueAsBytes(response);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Error bodies go out with a Content-Length; an empty body with none. */
    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
