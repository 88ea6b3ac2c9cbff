/*
 * Contract for sending a serialized data payload; failures surface as exceptions.
 */
package com.belnetra.caas.runtime.remote;

public interface TransferService {
    void transfer(byte[] data) throws Exception;
}
