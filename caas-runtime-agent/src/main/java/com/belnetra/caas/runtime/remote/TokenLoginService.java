/*
 * Logs in by POSTing the configured token as plain text to the base URL plus a fixed path, and a
 * non-200 reply becomes a LoginException with the status and the response body. The constructor
 * installs a new CookieManager as the JVM-wide default cookie handler. Cookies set by the login
 * reply are then stored and sent on later HttpURLConnection requests in the process, such as the
 * transfer upload.
 */
package com.belnetra.caas.runtime.remote;

import com.belnetra.caas.runtime.util.AuthConfig;
import com.belnetra.caas.runtime.util.Logger;
import com.belnetra.caas.runtime.util.LoggerFactory;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class TokenLoginService implements LoginService {
    private final Logger log = LoggerFactory.getLogger();
    private final String endpoint;
    private CookieManager cookieManager;
    private String token;

    public TokenLoginService(AuthConfig authConfig) {
        endpoint = authConfig.getBaseUrl() + "/auth/login/token";
        cookieManager = new CookieManager();
        // Replaces any default handler already installed, and each new instance installs its own
        // manager.
        CookieHandler.setDefault(cookieManager);
        token = authConfig.getToken();
    }

    public void login() throws Exception{
        URL url = new URI(endpoint).normalize().toURL();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-type", "text/plain");
        // Length and body both come from getBytes with the platform charset, so they match.
        connection.setRequestProperty("Content-Length", String.valueOf(token.getBytes().length));
        connection.setDoOutput(true);

        try(BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream())){
            bos.write(token.getBytes());
        }

        if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
            log.debug("Login Success");
        }
        else{
            throwLoginException(connection);
        }
    }

    private void throwLoginException(HttpURLConnection connection) throws Exception{
        int code = connection.getResponseCode();
        // Example: a 401 whose body is AUTH-TOKEN-LOGIN-BAD-PARAMETER yields a LoginException
        // whose description is Invalid Login Token.
        String message = readMessage(connection, code);
        throw new LoginException(code, message);
    }

    private String readMessage(HttpURLConnection connection, int code) throws IOException {
        // The body is read to its end, with or without a Content-Length; an error response
        // without a body gives an empty message.
        byte[] buffer = new byte[0];
        // Codes from 201 to 399, such as 302, also reach this branch, and their body is read from
        // the normal input stream.
        if (code >= 200 && code < 400){
            buffer = IOUtils.toByteArray(connection.getInputStream());
        }
        else if(connection.getErrorStream() != null){
            buffer = IOUtils.toByteArray(connection.getErrorStream());
        }
        return new String(buffer);
    }
}
