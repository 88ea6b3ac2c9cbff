/*
 * Contract for authenticating with the server; failures surface as exceptions.
 */
package com.belnetra.caas.runtime.remote;

public interface LoginService {
    void login() throws Exception;
}
