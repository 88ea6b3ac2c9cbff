/*
 * Java agent entry point that the JVM calls before main; it does no work.
 */
package com.belnetra.caas.runtime.agent;

import java.lang.instrument.Instrumentation;

/**
 * Literally nothing.
 */
public final class PreMain {

    private PreMain() {
    }

    public static void premain(final String options, final Instrumentation inst) throws Exception {

    }

}
