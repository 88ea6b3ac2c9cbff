/*
 * Checked exception for instrumentation failures, carrying a message and optionally the underlying
 * cause.
 */
package com.belnetra.caas.jacov.frontend.exceptions;

public class JavaInstrumentException extends Exception{

    public JavaInstrumentException(String errorMessage) {
        super(errorMessage);
    }

    public JavaInstrumentException(String errorMessage, Throwable t) {
        super(errorMessage, t);
    }
}
