/*
 * Runs a task on a daemon thread with a fixed pause after each run until interrupt is called, then
 * runs it one final time on the caller's thread. start must come before interrupt, which uses the
 * worker it created.
 */
package com.belnetra.caas.runtime.task;

import com.belnetra.caas.runtime.util.Logger;
import com.belnetra.caas.runtime.util.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * TaskRunner runs a Task repeatedly at a fixed interval.
 */
public class TaskRunner implements Runnable {
  private final Logger log = LoggerFactory.getLogger();
  private final Task job;
  private final long intervalMills;
  private final AtomicBoolean running = new AtomicBoolean(false);
  private Thread worker;

  public TaskRunner(Task job, long intervalMills) {
    this.job = job;
    this.intervalMills = intervalMills;
  }

  public void start() {
    this.worker = new Thread(this);
    this.worker.setName("CoverDataTransfer");
    this.worker.setDaemon(true);
    this.worker.start();
  }

  public void interrupt() {
    this.running.set(false);
    this.worker.interrupt();

    try {
      // Waits at most one interval for the worker to end before the final run, so that run rarely
      // overlaps a loop run.
      this.worker.join(intervalMills);
      this.job.execute();

    } catch (Exception e) {
      log.error("Exception occurred while shutdown job", e);
    }
  }

  @Override
  public void run() {
    running.set(true);

    while (running.get()) {
      try {
        job.execute();

      } catch (Exception e) {
        log.error("Exception occurred while executing job", e);

      } finally {
        try {
          // An interrupt during this sleep ends the loop at once; the cleared running flag alone
          // would stop it only at the next check.
          Thread.sleep(intervalMills);
        } catch (InterruptedException e) {
          log.error("Exception occurred while waiting next execution", e);
          return;
        }
      }
    }
  }
}
