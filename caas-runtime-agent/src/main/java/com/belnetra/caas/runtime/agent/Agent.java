/*
 * Builds and holds the process-wide agent: a shared RuntimeData plus a TaskRunner that runs a
 * reporting task, started at creation and interrupted by a JVM shutdown hook. The no-argument
 * getInstance builds the task from the auth config file through the login, session and HTTP
 * transfer services. The two-argument form takes a ready-made data object and task.
 */
package com.belnetra.caas.runtime.agent;

import com.belnetra.caas.config.info.exception.InvalidChecksumException;
import com.belnetra.caas.config.info.exception.NotFoundCaaSConfigException;
import com.belnetra.caas.runtime.data.RuntimeData;
import com.belnetra.caas.runtime.remote.HttpTransferService;
import com.belnetra.caas.runtime.remote.SessionManager;
import com.belnetra.caas.runtime.remote.TokenLoginService;
import com.belnetra.caas.runtime.remote.TransferService;
import com.belnetra.caas.runtime.task.ExecutionDataReporter;
import com.belnetra.caas.runtime.task.Task;
import com.belnetra.caas.runtime.task.TaskRunner;
import com.belnetra.caas.runtime.util.AuthConfig;
import com.belnetra.caas.runtime.util.CaasAuthConfigFile;

public class Agent {

	/**
	 * Interval handed to each TaskRunner, in milliseconds.
	 */
	private static final long executionIntervalMS = 5000;
	private static Agent singleton;

	private final RuntimeData data;
	private final TaskRunner taskRunner;

	/**
	 * Creates the agent only on the first call, and synchronized so concurrent first calls build
	 * one agent. Config errors from the auth file propagate and leave the singleton null, so a
	 * later call tries again.
	 */
	public static synchronized Agent getInstance() throws NotFoundCaaSConfigException, InvalidChecksumException {
		if (singleton == null) {
			RuntimeData data = new RuntimeData();
			Task coverageTransferTask = createRuntimeDataTransferTask(data);
			TaskRunner taskRunner = new TaskRunner(coverageTransferTask, executionIntervalMS);
			singleton = startupAgent(data, taskRunner);
		}
		return singleton;
	}

	private static Task createRuntimeDataTransferTask(RuntimeData data) throws NotFoundCaaSConfigException, InvalidChecksumException {
		AuthConfig config = new CaasAuthConfigFile();
		TokenLoginService loginService = new TokenLoginService(config);
		SessionManager sessionManager = new SessionManager(loginService);
		TransferService transferService = new HttpTransferService(config);
		return new ExecutionDataReporter(data, sessionManager, transferService);
	}

	/**
	 * Neither reads nor sets the singleton, so each call starts a new runner and registers another
	 * shutdown hook.
	 */
	public static synchronized Agent getInstance(RuntimeData data, Task task) {
		TaskRunner taskRunner = new TaskRunner(task, executionIntervalMS);
		return startupAgent(data, taskRunner);
	}

	private static Agent startupAgent(RuntimeData data, TaskRunner taskRunner) {
		Agent agent = new Agent(data, taskRunner);
		agent.startup();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				agent.shutdown();
			}
		});
		return agent;
	}

	Agent(RuntimeData data, TaskRunner taskRunner) {
		this.data = data;
		this.taskRunner = taskRunner;
	}

	void startup() {
		// A null runner can come only through the package-private constructor, and it makes
		// startup and shutdown no-ops.
		if(taskRunner != null)
			taskRunner.start();
	}

	void shutdown() {
		if(taskRunner != null)
			taskRunner.interrupt();
	}

	RuntimeData getData() {
		return data;
	}
}
