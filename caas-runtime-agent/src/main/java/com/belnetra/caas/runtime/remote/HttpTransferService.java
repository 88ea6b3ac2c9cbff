/*
 * Uploads serialized execution data by POSTing the raw bytes to the configured base URL plus a
 * fixed path, and treats only HTTP 200 as success. Any other status becomes a TransferException
 * carrying the code and an auth-failure header value.
 */
package com.belnetra.caas.runtime.remote;

import com.belnetra.caas.runtime.util.AuthConfig;
import com.belnetra.caas.runtime.util.Logger;
import com.belnetra.caas.runtime.util.LoggerFactory;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class HttpTransferService implements TransferService {
    private final Logger log = LoggerFactory.getLogger();

    private final String endpoint;

    public HttpTransferService(AuthConfig authConfig){
        endpoint = authConfig.getBaseUrl() + "/java-execution-data";
    }

    public void transfer(byte[] data) throws Exception{
        URL url = new URI(endpoint).normalize().toURL();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-type", "application/octet-stream");
        connection.setRequestProperty("Content-Length", String.valueOf(data.length));
        connection.setDoOutput(true);

        // Closing the body stream here finishes the request body before getResponseCode reads the
        // reply.
        try(BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream())){
            bos.write(data);
        }
        if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
            log.debug("Transfer Success: " +  data.length + "bytes");
        }
        else{
            throwTransferException(connection);
        }
    }

    private void throwTransferException(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        String message = readHeaderMessage(connection);
        throw new TransferException(code, message);
    }

    /**
     * Returns null when the header is absent; it is protected so a subclass can take the message
     * from elsewhere.
     */
    protected String readHeaderMessage(HttpURLConnection connection) throws IOException {
        return connection.getHeaderField("x-caas-auth-failure");
    }

}
