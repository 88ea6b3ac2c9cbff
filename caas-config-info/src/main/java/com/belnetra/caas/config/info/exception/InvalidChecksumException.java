/*
 * Thrown when a loaded file's stored checksum fails verification.
 */
package com.belnetra.caas.config.info.exception;

public class InvalidChecksumException extends Exception {
    public InvalidChecksumException(String message) {
        super(message);
    }
}
