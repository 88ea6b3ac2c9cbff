/*
 * Thrown when the config file is absent or cannot be read or parsed.
 */
package com.belnetra.caas.config.info.exception;

public class NotFoundCaaSConfigException extends Exception {
    public NotFoundCaaSConfigException(String message) {
        super(message);
    }
}
