/*
 * Serves two endpoints on a loopback port picked by the system: sign-in always answers 200 with
 * the session cookie, and uploads are gunzipped, decoded and stored unless refused. Tests read
 * uploads and set refuseUploads from their own thread while the handlers run on the server's
 * thread.
 */
package com.belnetra.caas.runtime;

import com.belnetra.caas.config.info.CaaSConfig;
import com.belnetra.caas.config.info.CaaSConfigInfo;
import com.belnetra.caas.runtime.data.ExecutionData;
import com.belnetra.caas.runtime.data.ExecutionDataStreamReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * A local HTTP peer in place of the coverage service: it signs in with a session cookie and keeps
 * each execution-data upload it accepts. It writes a key file that points at itself.
 */
public class LocalUploadPeer implements AutoCloseable {
  /**
   * A thread-safe list, because the handler thread appends while the test thread reads.
   */
  public final List<Map<String, ExecutionData>> uploads = new CopyOnWriteArrayList<>();
  public volatile int refuseUploads;
  private final HttpServer server;

  public LocalUploadPeer(Path keyFile) throws Exception {
    // Port 0 lets the system pick a free port, which is read back below for the key file's URL.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/auth/login/token", exchange -> {
      exchange.getResponseHeaders().add("Set-Cookie", "caas.sc=session-1; Path=/");
      reply(exchange, 200);
    });
    server.createContext("/java-execution-data", this::upload);
    server.start();
    CaaSConfigInfo key = CaaSConfigInfo.builder().apiKey("test-key").issuedTime(1L)
        .apiUrl("http://127.0.0.1:" + server.getAddress().getPort()).build();
    Files.write(keyFile, CaaSConfig.writeValueAsBytes(key));
  }

  private void upload(HttpExchange exchange) throws IOException {
    // The cookie check runs first, so a request without the session cookie does not use up a
    // refusal. With refuseUploads at 1, the next signed-in upload sees 1 > 0 and is refused,
    // leaving 0, and the one after is accepted.
    if (!"caas.sc=session-1".equals(exchange.getRequestHeaders().getFirst("Cookie")) || refuseUploads-- > 0) {
      exchange.getResponseHeaders().add("x-caas-auth-failure", "AUTH-TOKEN-INVALID-AUTHENTICATION");
      reply(exchange, 401);
      return;
    }
    ExecutionDataStreamReader reader = new ExecutionDataStreamReader();
    reader.read(new GZIPInputStream(exchange.getRequestBody()));
    uploads.add(reader.getExecutionDataCollector().getExecutionDataMap());
    reply(exchange, 200);
  }

  private static void reply(HttpExchange exchange, int status) throws IOException {
    // -1 tells the server there is no response body.
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
