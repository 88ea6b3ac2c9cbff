package com.belnetra.caas.runtime.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnetra.caas.config.info.CaaSConfig;
import com.belnetra.caas.config.info.CaaSConfigInfo;
import com.belnetra.caas.runtime.data.ExecutionDataStreamReader;
import com.belnetra.caas.runtime.data.RuntimeData;
import com.belnetra.caas.runtime.remote.HttpTransferService;
import com.belnetra.caas.runtime.remote.SessionManager;
import com.belnetra.caas.runtime.remote.TokenLoginService;
import com.belnetra.caas.runtime.util.AuthConfig;
import com.belnetra.caas.runtime.util.CaasAuthConfigFile;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The reporter wired as the agent wires it, against a local peer that signs in with a cookie and
 * records the classes of each upload it accepts.
 */
class ExecutionDataReporterTest {
  private final List<Set<String>> uploads = new ArrayList<>();
  private int refuseUploads;
  private HttpServer server;

  @BeforeEach
  void startPeer() throws Exception {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/auth/login/token", exchange -> {
      exchange.getResponseHeaders().add("Set-Cookie", "caas.sc=session-1; Path=/");
      reply(exchange, 200);
    });
    server.createContext("/java-execution-data", this::upload);
    server.start();
    CaaSConfigInfo key = CaaSConfigInfo.builder().apiKey("test-key").issuedTime(1L)
        .apiUrl("http://127.0.0.1:" + server.getAddress().getPort()).build();
    Files.write(Paths.get(System.getenv("CAAS_CONFIG_PATH")), CaaSConfig.writeValueAsBytes(key));
  }

  @AfterEach
  void stopPeer() {
    server.stop(0);
  }

  private void upload(HttpExchange exchange) throws IOException {
    if (!"caas.sc=session-1".equals(exchange.getRequestHeaders().getFirst("Cookie")) || refuseUploads-- > 0) {
      exchange.getResponseHeaders().add("x-caas-auth-failure", "AUTH-TOKEN-INVALID-AUTHENTICATION");
      reply(exchange, 401);
      return;
    }
    ExecutionDataStreamReader reader = new ExecutionDataStreamReader();
    reader.read(new GZIPInputStream(exchange.getRequestBody()));
    uploads.add(new TreeSet<>(reader.getExecutionDataCollector().getExecutionDataMap().keySet()));
    reply(exchange, 200);
  }

  private static void reply(HttpExchange exchange, int status) throws IOException {
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }

  @Test
  void sendsOnlyClassesWithMoreProbesSetAndRetriesARefusedUpload() throws Exception {
    AuthConfig config = new CaasAuthConfigFile();
    RuntimeData data = new RuntimeData();
    ExecutionDataReporter reporter = new ExecutionDataReporter(data,
        new SessionManager(new TokenLoginService(config)), new HttpTransferService(config));
    boolean[] a = data.getExecutionData("A", 2).getProbes();
    data.getExecutionData("B", 2);

    reporter.execute();
    reporter.execute();
    a[1] = true;
    refuseUploads = 1;
    reporter.execute();
    reporter.execute();

    assertEquals(List.of(Set.of("A", "B"), Set.of("A")), uploads);
  }
}
