/*
 * Builds and sends one multipart/form-data POST request over HttpURLConnection. The constructor
 * opens the connection and its output stream. addFormField and addFilePart then write parts
 * straight to that stream, in call order. finish writes the closing delimiter, checks the status
 * and returns the body. finish must come last, since it closes the stream and disconnects.
 */
package com.weltera.player;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.UUID;

/**
 * Sends a multipart/form-data POST request: form fields and files, then reads the answer.
 */
public class MultipartUtility {
    private static final String LINE_END = "\r\n";

    /**
     * A fresh random boundary for each request, so the file bytes are unlikely to contain it.
     */
    private final String boundary = "----" + UUID.randomUUID();
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream out;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the stream connects, so every header must already be set by this point.
        out = connection.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        // For name a and value b this writes --boundary, the Content-Disposition and Content-Type
        // lines, an empty line, then b, with each line ended by CRLF.
        write("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END
                + "Content-Type: text/plain; charset=" + charset + LINE_END + LINE_END
                + value + LINE_END);
    }

    public void addFilePart(String fieldName, File file) throws IOException {
        // Guessed from the file name's extension; null, as for an unknown extension, falls back to
        // application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        write("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                + "Content-Type: " + (contentType != null ? contentType : "application/octet-stream") + LINE_END + LINE_END);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        // The CRLF ends the file's bytes before the next boundary line.
        write(LINE_END);
    }

    /**
     * Ends the request and returns the server's answer; a status other than OK is an IOException.
     */
    public String finish() throws IOException {
        write("--" + boundary + "--" + LINE_END);
        // The body must be complete and closed before getResponseCode reads the server's reply.
        out.close();
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned status " + status);
            }
            try (Scanner scanner = new Scanner(connection.getInputStream(), charset)) {
                // An empty reply body returns an empty string instead of throwing.
                return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
        } finally {
            // Also runs when the status check throws.
            connection.disconnect();
        }
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(charset));
    }
}
