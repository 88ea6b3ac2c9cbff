/*
 * Drives ExecutionDataReporter through four execute calls and checks which class ids each accepted
 * upload carried.
 */
package com.belnetra.caas.runtime.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnetra.caas.runtime.LocalUploadPeer;
import com.belnetra.caas.runtime.data.RuntimeData;
import com.belnetra.caas.runtime.remote.HttpTransferService;
import com.belnetra.caas.runtime.remote.SessionManager;
import com.belnetra.caas.runtime.remote.TokenLoginService;
import com.belnetra.caas.runtime.util.AuthConfig;
import com.belnetra.caas.runtime.util.CaasAuthConfigFile;

import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The reporter wired as the agent wires it, against a local peer.
 */
class ExecutionDataReporterTest {
  @Test
  void sendsOnlyClassesWithMoreProbesSetAndRetriesARefusedUpload() throws Exception {
    try (LocalUploadPeer peer = new LocalUploadPeer(Paths.get(System.getenv("CAAS_CONFIG_PATH")))) {
      AuthConfig config = new CaasAuthConfigFile();
      RuntimeData data = new RuntimeData();
      ExecutionDataReporter reporter = new ExecutionDataReporter(data,
          new SessionManager(new TokenLoginService(config)), new HttpTransferService(config));
      // The array is kept so the test can set a probe later; the reporter is expected to see that
      // change through data.
      boolean[] a = data.getExecutionData("A", 2).getProbes();
      data.getExecutionData("B", 2);

      reporter.execute();
      // With no probe changed since the first upload, this call is expected to send nothing.
      reporter.execute();
      a[1] = true;
      // Makes the peer refuse the next signed-in upload with 401. Across the next two calls,
      // exactly one upload, holding only A, is expected to be accepted.
      peer.refuseUploads = 1;
      reporter.execute();
      reporter.execute();

      List<Set<String>> sent = peer.uploads.stream().map(upload -> upload.keySet()).collect(Collectors.toList());
      assertEquals(List.of(Set.of("A", "B"), Set.of("A")), sent);
    }
  }
}
