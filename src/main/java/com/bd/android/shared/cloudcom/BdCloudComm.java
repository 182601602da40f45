/*
 * Sends one JSON body by POST to a cloud endpoint and wraps the status code and body text in a
 * response object. An IOException, including a malformed server address, is logged and turns into
 * a null result. The connection is always disconnected.
 */
package com.bd.android.shared.cloudcom;

import com.bd.android.shared.BDUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Posts a JSON request to the cloud at {@code <server>/<method>}. The server address is the
 * system property {@value #SERVER_PROPERTY}.
 */
public class BdCloudComm {

    public static final String SERVER_PROPERTY = "bd.cloud.server";
    /**
     * Used when the system property is unset.
     */
    private static final String DEFAULT_SERVER = "http://localhost:8484";
    private static final String TAG = "BdCloudComm";
    /**
     * Applied separately to connecting and to reading, 15 seconds each.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * @return the server's answer, or null when the server can't be reached
     */
    public BdCloudCommResponse request(String method, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + "/" + method);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                // A null body is sent as the text "null".
                out.write(String.valueOf(body).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // For codes 400 and above the body comes from the error stream, which can be null; the
            // response then has a null body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new BdCloudCommResponse(code, in == null ? null : read(in));
        } catch (IOException e) {
            BDUtils.logDebugError(TAG, "request " + method + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Closes the stream it is given and decodes the body as UTF-8, whatever charset the server
     * declares.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
