/*
 * Logback listener that, when started, publishes the coverage log directory as the context
 * property COVER_LOGGING_PATH so logging configuration can use it. The directory is computed once
 * and cached in a static field shared by all instances.
 */
package com.belnetra.caas.jacov.frontend.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggerContextListener;
import ch.qos.logback.core.Context;
import ch.qos.logback.core.spi.ContextAwareBase;
import ch.qos.logback.core.spi.LifeCycle;

public class LoggingListener extends ContextAwareBase implements LoggerContextListener, LifeCycle {
    private static final String CODESCROLL_TM_INSTALL_PATH = "CODESCROLL_TM_INSTALL_PATH";
    private static final String AGENT_LOG_DIR_NAME = "logs";
    private static final String DEFAULT_LOG_PATH = ".cvlogs";
    private static final String COVER_LOGGING_PATH = "COVER_LOGGING_PATH";
    private static final String COVER_DEBUG_ENABLE_FLAG = "Y";

    private boolean started = false;

    private static String logPath = null;

    public static String getLogPath() {
        // Computed only on the first call: an unset or empty value falls back to the relative
        // .cvlogs, or, when CODESCROLL_TM_INSTALL_PATH is set, to its logs subfolder, e.g. /opt/tm
        // gives /opt/tm/logs on Unix.
        if (logPath == null || logPath.length() == 0){
            logPath = DEFAULT_LOG_PATH;

            String agentHome = System.getenv(CODESCROLL_TM_INSTALL_PATH);
            if (agentHome != null) {
                logPath = agentHome.concat(System.getProperty("file.separator")).concat(AGENT_LOG_DIR_NAME);
            }
        }

        // Checked on every call; any case of y, such as -Dcover.debug=y, prints where the log
        // goes.
        String coverDebug = System.getProperty("cover.debug");
        if (coverDebug != null && coverDebug.toUpperCase().equals(COVER_DEBUG_ENABLE_FLAG)) {
            // Guide that debugging mode is operation on
            System.out.println(String.format("[INFO] Coverage build log is recorded under the %s directory.", logPath));
        }

        return logPath;
    }

    @Override
    public void start() {
        // The guard keeps repeated start() calls from setting the property again.
        if (!started){
            Context context = getContext();
            context.putProperty(COVER_LOGGING_PATH, getLogPath());
            started=true;
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isResetResistant() {
        return false;
    }

    @Override
    public void onStart(LoggerContext context) {

    }

    @Override
    public void onReset(LoggerContext context) {

    }

    @Override
    public void onStop(LoggerContext context) {

    }

    @Override
    public void onLevelChange(Logger logger, Level level) {

    }
}
