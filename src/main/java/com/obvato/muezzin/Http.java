/*
 * Sends one HTTP request per call through HttpURLConnection: get sends no body and returns the
 * answer, post sends a JSON body and drops the answer, and both go through call. call writes any
 * body, checks the status and reads the whole reply as UTF-8 text. A non-2xx status becomes
 * Refused, which carries the code. Other connection or read failures reach callers as plain
 * IOExceptions, so callers can tell a refusal from a failed connection.
 */
package com.obvato.muezzin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The app's plain HTTP calls to its servers: JSON out, UTF-8 text back. */
final class Http {
    private Http() {}

    /** The server answered, but not with a 2xx; status tells callers such as TvCheck why. */
    static final class Refused extends IOException {
        final int status;

        Refused(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    /** The body of a 2xx answer. */
    static String get(String url) throws IOException {
        return call(url, null);
    }

    /**
     * The reply body is still read in full but then dropped. Only a non-2xx status or an I/O error
     * reaches the caller.
     */
    static void post(String url, String json) throws IOException {
        call(url, json);
    }

    private static String call(String url, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The same timeouts as AppUpdate's download.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (json != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // Integer division keeps only the hundreds digit. For example, 204/100 is 2 and
            // passes, while 404/100 is 4 and throws Refused(404) before any body is read.
            if (status / 100 != 2) throw new Refused(status);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at end of stream. The whole body is
                // held in memory before it is decoded.
                for (int read; (read = in.read(buf)) != -1; ) body.write(buf, 0, read);
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Runs after success and after every throw, Refused included, so the connection is
            // released either way.
            conn.disconnect();
        }
    }
}
