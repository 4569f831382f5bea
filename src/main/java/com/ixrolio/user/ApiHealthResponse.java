/*
 * Turns an API health-check response into its status code and a pass flag. read rejects on status,
 * Content-Type and declared length before touching the body. It then buffers at most 16384 bytes
 * in 1024-byte chunks and parses them as one JSON object. The check passes only when status is
 * "ok" and service is "ixrolio-api". I/O errors propagate to the caller.
 */
package com.ixrolio.user;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Strictly parses only the API health payload. Error bodies, non-JSON 200 responses,
 * malformed JSON and oversized payloads count as not passed.
 */
final class ApiHealthResponse {
    final int statusCode;
    final boolean passed;

    private ApiHealthResponse(int statusCode, boolean passed) {
        this.statusCode = statusCode;
        this.passed = passed;
    }

    static ApiHealthResponse read(HttpURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        String contentType = connection.getContentType();
        // getContentLength returns -1 when the length is unknown, so chunked bodies get past this
        // check and are bounded by the read loop instead.
        if (status != HttpURLConnection.HTTP_OK || !isJson(contentType) || connection.getContentLength() > 16384) {
            return new ApiHealthResponse(status, false);
        }
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[1024];
            int read;
            while ((read = input.read(chunk)) != -1) {
                // Checked before writing, so a body of exactly 16384 bytes is accepted; with 16000
                // bytes buffered, a 1024-byte read gives 17024 > 16384 and fails.
                if (output.size() + read > 16384) {
                    return new ApiHealthResponse(status, false);
                }
                output.write(chunk, 0, read);
            }
            // The bytes are decoded as UTF-8 whatever charset the Content-Type names; text that is
            // not a JSON object throws JSONException and fails below.
            JSONObject body = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            // optString gives a default for a missing key, so an absent field fails the comparison
            // rather than throwing.
            return new ApiHealthResponse(status, "ok".equals(body.optString("status"))
                    && "ixrolio-api".equals(body.optString("service")));
        } catch (JSONException malformed) {
            return new ApiHealthResponse(status, false);
        }
    }

    private static boolean isJson(String contentType) {
        if (contentType == null) return false;
        // Parameters after the first semicolon, such as "; charset=utf-8", are dropped before the
        // case-insensitive compare.
        String mime = contentType.split(";", 2)[0].trim();
        return "application/json".equalsIgnoreCase(mime);
    }
}
