/*
 * Subtype of JavaInstrumentException that signals invalid instrumentation options, with a
 * constructor for a message alone and one that also takes a cause.
 */
package com.belnetra.caas.jacov.frontend.exceptions;

public class JavaIntrumentOptionsValidException extends JavaInstrumentException {
    public JavaIntrumentOptionsValidException(String errorMessage) {
        super(errorMessage);
    }

    public JavaIntrumentOptionsValidException(String errorMessage, Throwable t) {
        super(errorMessage, t);
    }
}
