/*
 * A unit of work run once per call, which may throw.
 */
package com.belnetra.caas.runtime.task;

public interface Task {
  public void execute() throws Exception;
}
