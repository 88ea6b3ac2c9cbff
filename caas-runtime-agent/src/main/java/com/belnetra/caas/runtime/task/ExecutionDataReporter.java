package com.belnetra.caas.runtime.task;

import com.belnetra.caas.runtime.data.RuntimeData;
import com.belnetra.caas.runtime.remote.SessionManager;
import com.belnetra.caas.runtime.remote.TransferException;
import com.belnetra.caas.runtime.remote.TransferService;
import com.belnetra.caas.runtime.util.Compressor;
import com.belnetra.caas.runtime.util.Logger;
import com.belnetra.caas.runtime.util.LoggerFactory;

/**
 * ExecutionDataReporter reports runtime coverage data.<br>
 * Only reporting coverage data that is updated since the last report.
 */
public class ExecutionDataReporter implements Task {
  private final Logger log = LoggerFactory.getLogger();
  private final RuntimeData data;
  private final SessionManager sessionManager;
  private final TransferService transferService;
  private final ProbeCheckSumMemory checkSumMemory;
  private final ModifiedExecutionDataCollector collector;

  /**
   * The checksum memory is created here and lives as long as this reporter, so change detection
   * spans every run.
   */
  public ExecutionDataReporter(
      RuntimeData data,
      SessionManager session,
      TransferService transferService) {
    this.data = data;
    this.sessionManager = session;
    this.transferService = transferService;
    this.checkSumMemory = new ProbeCheckSumMemory();
    this.collector = new ModifiedExecutionDataCollector(checkSumMemory);
  }

  /**
   * Report serialized, compressed coverage data to CaaS Server.<br>
   * A TransferException during the data transfer is logged, not raised;
   * other exceptions are rethrown.
   */
  @Override
  public void execute() throws Exception {
    // Only classes whose count of set probes rose since their last report reach the collector, so
    // a quiet interval leaves it empty and nothing is sent.
    data.collect(collector);

    if (!collector.hasExecutionData()) {
      return;
    }

    try {
      sessionManager.tryLogin();
      uploadExecutionData(collector);
      // Cleared only after a successful upload; on failure the collected data is kept and sent
      // with the next run.
      collector.clear();
    } catch (TransferException e) {
      // Transfer failures are swallowed so the periodic runner keeps going; any other exception
      // still marks the session disconnected before propagating.
      sessionManager.reportDisconnection();
      log.error(e.toString());
    } catch (Exception e) {
      sessionManager.reportDisconnection();
      throw e;
    }
  }

  private void uploadExecutionData(ModifiedExecutionDataCollector collector) throws Exception {
    transferService.transfer(Compressor.packRaw(collector.serialize()));
  }
}
