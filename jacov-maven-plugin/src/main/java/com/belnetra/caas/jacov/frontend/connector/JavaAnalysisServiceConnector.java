/*
 * Talks to a remote Java instrumentation service over HTTP. It signs in with an API key, then
 * posts instrumentation requests as JSON. Both URLs are built once in the constructor from the
 * configured base URL. The instance holds one cookie store and hands it to the short-lived client
 * that each method builds. A cookie set by the sign-in response therefore stays in the store and
 * is offered on later instrument requests from the same instance. Both methods report failures as
 * result objects rather than thrown exceptions, except uncaught runtime errors in the instrument
 * request.
 */
package com.belnetra.caas.jacov.frontend.connector;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.belnetra.caas.config.info.CaaSConfigInfo;
import com.belnetra.caas.jacov.frontend.constant.JavaInstrumentStatus;
import com.belnetra.caas.jacov.frontend.dto.JavaInstrumentRequestDTO;
import com.belnetra.caas.jacov.frontend.dto.JavaInstrumentResponseDTO;
import com.belnetra.caas.jacov.frontend.dto.WorkspaceAuthResponseDto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class JavaAnalysisServiceConnector {

    private final String JAVA_ANALYSIS_URL = "/java-instrumentation";
    private final String AUTH_URL = "/auth/login/token";
    private final String AUTH_COOKIE_NAME = "caas.sc";

    /**
     * Shared by every client this instance builds and the only state carried between calls, so
     * authentication cookies outlive each closed client.
     */
    private BasicCookieStore cookieStore;
    private ObjectMapper objectMapper;
    private CaaSConfigInfo caasConfigInfo;
    private String instrumentUrl;
    private String authUrl;

    public JavaAnalysisServiceConnector(CaaSConfigInfo caasConfigInfo) {
        this.objectMapper = new ObjectMapper();
        this.caasConfigInfo = caasConfigInfo;
        this.cookieStore = new BasicCookieStore();

        String caasUrl = caasConfigInfo.getCaaSUrl();
        // Drops one trailing slash so the joined path has a single separator, e.g. a base ending
        // in "svc/" becomes "svc/java-instrumentation" and "svc/auth/login/token".
        if (caasUrl.endsWith("/")) {
            caasUrl = caasUrl.substring(0, caasUrl.length()-1);
        }
        this.instrumentUrl = caasUrl.concat(JAVA_ANALYSIS_URL);
        this.authUrl = caasUrl.concat(AUTH_URL);
    }

    public WorkspaceAuthResponseDto signedWorkspaceByApiKey() {
        // A fresh client is built per call and closed by try-with-resources; only the cookie store
        // carries over to the next call.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create()
            .setDefaultCookieStore(cookieStore)
            .build()) {

            HttpPost postRequest = new HttpPost(authUrl);

            postRequest.setHeader("Content-Type", "text/plain; charset=UTF-8");
            // The API key is sent as the raw request body, not as JSON or a header.
            postRequest.setEntity(new StringEntity(caasConfigInfo.getApiKey()));

            HttpResponse response = httpClient.execute(postRequest);

            // A 200 status alone is not enough; success also needs the auth cookie to be present
            // in the store.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // Response Cookie Check
                List<Cookie> cookies = cookieStore.getCookies();
                // Counts cookies named AUTH_COOKIE_NAME with a non-empty value across the whole
                // shared store, so one kept from an earlier call on this instance also passes the
                // check.
                long cookieCount = cookies.stream()
                    .filter(ck -> AUTH_COOKIE_NAME.equals(ck.getName()) && !StringUtils.isEmpty(ck.getValue()))
                    .count();

                if ( cookieCount > 0L ) {
                    return WorkspaceAuthResponseDto.builder()
                        .isSigned(true)
                        .message("Successful authentication by API key.")
                        .build();
                } else {
                    return WorkspaceAuthResponseDto.builder()
                        .isSigned(false)
                        .message("Failed authentication by API key. (Cookie is empty)")
                        .build();
                }
            } else {
                // On a non-200 status the response body, read as UTF-8, is reported as the error
                // code next to the status code.
                String reason = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                StatusLine statusLine = response.getStatusLine();

                return WorkspaceAuthResponseDto.builder()
                    .isSigned(false)
                    .message(String.format("Failed authentication by API key. (StatusCode: %d, ErrorCode: %s)", statusLine.getStatusCode(), reason))
                    .build();
            }
        } catch (Exception e) {
            // Any exception, not only I/O, becomes an unsigned result that keeps the throwable for
            // the caller.
            return WorkspaceAuthResponseDto.builder()
                .isSigned(false)
                .message(String.format("Failed authentication by API key. Occurred unknown exception(message: %s)", e.getMessage()))
                .throwable(e)
                .build();
        }
    }

    public JavaInstrumentResponseDTO requestInstrumentedSource(JavaInstrumentRequestDTO javaInstrumentRequestDTO) {
        JavaInstrumentResponseDTO javaInstrumentResponseDTO;

        try (CloseableHttpClient httpClient = HttpClientBuilder.create()
            .setDefaultCookieStore(cookieStore)
            .build()) {

            HttpPost postRequest = new HttpPost(instrumentUrl);

            postRequest.setHeader("Accept", "application/json");
            postRequest.setHeader("Content-Type", "application/json; charset=UTF-8");

            // Serialization failure throws JsonProcessingException, which is an IOException, so it
            // lands in the catch below as FAIL_TRANSPORT.
            String jsonData = objectMapper.writeValueAsString(javaInstrumentRequestDTO);
            postRequest.setEntity(new StringEntity(jsonData, "UTF-8"));

            HttpResponse response = httpClient.execute(postRequest);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseEntity = EntityUtils.toString(response.getEntity());
                // On 200 the body is parsed straight into the response DTO, so its status and
                // message come from the service itself.
                javaInstrumentResponseDTO = objectMapper.readValue(responseEntity, JavaInstrumentResponseDTO.class);
            } else {
                StatusLine statusLine = response.getStatusLine();
                // Any other status becomes FAIL_TRANSPORT with the reason phrase and code, e.g.
                // "Not Found(code:404)".
                javaInstrumentResponseDTO = JavaInstrumentResponseDTO.builder()
                    .status(JavaInstrumentStatus.FAIL_TRANSPORT)
                    .message(String.format("%s(code:%d)", statusLine.getReasonPhrase(), statusLine.getStatusCode()))
                    .build();
            }
        } catch (IOException e) {
            // Connection, read and JSON errors all map to FAIL_TRANSPORT with the exception's
            // toString as message; runtime exceptions are not caught here and propagate.
            javaInstrumentResponseDTO = JavaInstrumentResponseDTO.builder()
                .status(JavaInstrumentStatus.FAIL_TRANSPORT)
                .message(e.toString())
                .build();
        }

        return javaInstrumentResponseDTO;
    }
}
