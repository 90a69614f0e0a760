/*
 * Sends one HTTP POST built from the headers and entities set beforehand, then caches the answer's
 * status and body for every later read. Set headers and entities before the first execute or
 * getter. send runs only once, so changes made after it has succeeded have no effect. The four
 * body getters all go through the synchronized execute, so callers on different threads share one
 * request. send opens the connection, streams every entity into it, reads the normal or the error
 * stream depending on the status, and always disconnects.
 */
package unnamed;

import com.raltevan.sdk.exception.ServiceCallException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * One POST to the payment host. The request is sent once, on the first call of
 * {@link #execute()}, {@link #getResponseBody()}, {@link #getResponseBytes()} or
 * {@link #getResponse()}; later calls return the same body. The body is returned whatever the
 * status (a 500 carries the host's error answer), and is null when empty. A host that cannot be
 * reached gives a ServiceCallException.
 */
public class HttpServiceClient {

    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;

    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Not final: setEntities replaces the whole list, and a null list sends an empty body.
     */
    private List<HttpEntity> entities = new ArrayList<>();

    /**
     * Set only after send returns normally, so a call that threw a ServiceCallException leaves it
     * false and the next call sends the request again.
     */
    private boolean executed;
    private byte[] responseBody;
    private int statusCode;

    public HttpServiceClient(String url) {
        this.url = url;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setEntities(ArrayList<HttpEntity> entities) {
        this.entities = entities;
    }

    /**
     * The lock makes a second caller wait for the first request and then get its cached body,
     * instead of posting a second time.
     */
    public synchronized byte[] execute() throws ServiceCallException {
        if (!executed) {
            send();
            executed = true;
        }
        return responseBody;
    }

    public byte[] getResponseBody() throws ServiceCallException {
        return execute();
    }

    public byte[] getResponseBytes() throws ServiceCallException {
        return execute();
    }

    public byte[] getResponse() throws ServiceCallException {
        return execute();
    }

    /** The HTTP status of the answer; 0 before the request has run. */
    public int getStatusCode() {
        return statusCode;
    }

    private void send() throws ServiceCallException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Closing the stream ends the request body before getResponseCode is asked. With no
            // entities the stream is still opened and closed, so the POST goes out with an empty
            // body.
            try (OutputStream out = connection.getOutputStream()) {
                if (entities != null) {
                    for (HttpEntity entity : entities) {
                        entity.writeTo(out);
                    }
                }
            }
            statusCode = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream for error statuses, so any status of
            // 400 or more is read from getErrorStream, which can return null when the answer has
            // no body.
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = in == null ? null : readAll(in);
            // A missing stream and a zero-length body both end up as null.
            responseBody = body == null || body.length == 0 ? null : body;
        } catch (IOException | RuntimeException e) {
            // A MalformedURLException is an IOException and lands here too. When the exception has
            // no message, its toString is used so the text is never null. statusCode may already
            // hold a code if reading the body failed.
            throw new ServiceCallException(e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // The try-with-resources closes the stream that was passed in.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
