/*
 * Filters visited per-class execution data down to entries whose count of set probes has grown,
 * gathers them for serialization, and starts a fresh batch on clear. The growth check uses a
 * ProbeCheckSumMemory passed in by the caller, so its counts outlive each batch while the inner
 * collector is replaced.
 */
package com.belnetra.caas.runtime.task;

import com.belnetra.caas.runtime.data.ExecutionData;
import com.belnetra.caas.runtime.data.ExecutionDataCollector;
import com.belnetra.caas.runtime.data.ExecutionDataSerializer;
import com.belnetra.caas.runtime.data.IExecutionDataVisitor;

import java.io.IOException;

public class ModifiedExecutionDataCollector implements IExecutionDataVisitor {
  private ProbeCheckSumMemory checkSumMemory;
  private ExecutionDataSerializer serializer;
  private ExecutionDataCollector collector;

  public ModifiedExecutionDataCollector(ProbeCheckSumMemory probeCheckSum) {
    this.serializer = new ExecutionDataSerializer();
    this.collector = new ExecutionDataCollector();
    this.checkSumMemory = probeCheckSum;
  }

  public void visitClassExecution(ExecutionData data) {
    // For example, a class seen with 3 set probes and then 3 again is gathered only the first
    // time.
    if (checkSumMemory.checkIncrementedProbe(data)) {
      collector.visitClassExecution(data);
    }
  }

  public boolean hasExecutionData() {
    return collector.hasExecutionData();
  }

  public byte[] serialize() throws IOException {
    return serializer.serialize(collector.getExecutionDataMap().values());
  }

  public void clear() {
    this.collector = new ExecutionDataCollector();
  }
}
