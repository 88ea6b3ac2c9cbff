/*
 * Remembers, per instrumentation id, how many probes were last seen set, and tells whether a
 * class's count is new or higher.
 */
package com.belnetra.caas.runtime.task;

import com.belnetra.caas.runtime.data.ExecutionData;

import java.util.HashMap;
import java.util.Map;

public class ProbeCheckSumMemory {
  private Map<String, Integer> checkSum; 

  public ProbeCheckSumMemory() {
    this.checkSum = new HashMap<String, Integer>();
  }

  public boolean checkIncrementedProbe(ExecutionData data) {
    String instrId = data.getInstrId();

    Integer prevCheckSum = checkSum.get(instrId);
    int currentCheckSum = countCheckedProbe(data);

    // A first sighting of an id always counts as incremented, even with zero set probes.
    if (prevCheckSum == null) {
      checkSum.put(instrId, currentCheckSum);
      return true;

    } else {
      // Stored 4 and current 6 stores 6 and returns true; an equal or lower count returns false
      // and keeps the stored value.
      if (prevCheckSum < currentCheckSum) {
        checkSum.put(instrId, currentCheckSum);
        return true;
      }
    }

    return false;
  }

  private int countCheckedProbe(ExecutionData data) {
    int checkSum = 0;

    for (boolean probe : data.getProbes()) {
      if (probe) {
        checkSum++;
      }
    }

    return checkSum;
  }
}
