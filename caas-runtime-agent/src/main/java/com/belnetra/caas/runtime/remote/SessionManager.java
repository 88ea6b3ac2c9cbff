/*
 * Tracks a connected flag around a login service: tryLogin does nothing while the flag is set, and
 * reportDisconnection clears it so the next tryLogin calls the service again.
 */
package com.belnetra.caas.runtime.remote;

import com.belnetra.caas.runtime.util.Logger;
import com.belnetra.caas.runtime.util.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;

public class SessionManager {

    private final Logger log = LoggerFactory.getLogger();

    private LoginService loginService;
    private AtomicBoolean connected = new AtomicBoolean(false);

    public SessionManager(LoginService loginService){
        this.loginService = loginService;
    }

    public void tryLogin(){
        if(connected.get()) return;
        // Exceptions from the login are logged, not rethrown to the caller.
        try {
            loginService.login();
        }catch (LoginException e){
            log.error(e.toString());
        }catch (Exception e){
            log.error("Exception occurred when login", e);
        }
        connected.set(true);
    }

    public void reportDisconnection(){
        connected.set(false);
    }
}
