/*
 * Sends a batch of GPS points to a socket server over one connection and turns the reply into an
 * UploadResult. UploadRequestBuilder collects the address, user name and point list, and build()
 * fixes them into an UploadRequest. execute() then formats the text, writes it, half-closes the
 * socket, reads until the server closes its side, and judges the reply.
 */
package com.rennerix.mtrade.grinfeld.roman.net;

import com.rennerix.mtrade.grinfeld.roman.entity.Geolocation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * GPS points upload over TCP: "GPS;<user>;" then "provider|time|lat|lon|speed|accuracy;" per
 * point and "<EOF>"; the server answers "OK<EOF>".
 */
public class UploadRequests {
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 60000;

    public static class UploadRequestBuilder {
        private InetSocketAddress address;
        private String userName;
        private List<Geolocation> geolocations;

        public UploadRequestBuilder address(InetSocketAddress address) {
            this.address = address;
            return this;
        }

        public UploadRequestBuilder userName(String userName) {
            this.userName = userName;
            return this;
        }

        public UploadRequestBuilder geolocations(List<Geolocation> geolocations) {
            this.geolocations = geolocations;
            return this;
        }

        /**
         * Nothing is checked here; the address, name and list are all needed only when execute()
         * runs.
         */
        public UploadRequest build() {
            return new UploadRequest(address, userName, geolocations);
        }
    }

    public static class UploadRequest {
        private final InetSocketAddress address;
        private final String userName;
        private final List<Geolocation> geolocations;

        /**
         * Package-private, so instances come only from the builder.
         */
        UploadRequest(InetSocketAddress address, String userName, List<Geolocation> geolocations) {
            this.address = address;
            this.userName = userName;
            this.geolocations = geolocations;
        }

        public UploadResult execute() {
            StringBuilder request = new StringBuilder(String.format("GPS;%s;", userName));
            for (Geolocation g : geolocations) {
                // Locale.ENGLISH keeps the decimal separator a dot whatever the device locale.
                // Provider gps, time 1234, latitude 55.75, longitude 37.6, speed 1.5 and accuracy
                // 10 become "gps|1234|55.750000|37.600000|1.50|10.00;".
                request.append(String.format(Locale.ENGLISH, "%s|%d|%.6f|%.6f|%.2f|%.2f;", g.getProvider(), g.getTime(),
                        g.getLatitude(), g.getLongitude(), g.getSpeed(), g.getAccuracy()));
            }
            // With an empty list the whole request is just "GPS;<user>;<EOF>".
            request.append("<EOF>");
            // try-with-resources closes the socket on every path, failures included.
            try (Socket socket = new Socket()) {
                socket.connect(address, TIMEOUT);
                socket.setSoTimeout(TIMEOUT);
                OutputStream out = socket.getOutputStream();
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
                // The half-close tells the server the request is complete. The reply is then read
                // until the server closes the connection, not until a marker.
                socket.shutdownOutput();
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1)
                    reply.write(buffer, 0, count);
                // "OK<EOF>" becomes "OK"; the marker is removed wherever it appears.
                String text = reply.toString("UTF-8").replace("<EOF>", "");
                // Any reply not starting with "OK", including an empty one, counts as failure. The
                // text is kept and also wrapped in an IOException as the error.
                return text.startsWith("OK") ? new UploadResult(text, null) : new UploadResult(text, new IOException(text));
            } catch (IOException e) {
                // A failure to connect, write, read, or a timeout gives no reply text, only the
                // exception.
                return new UploadResult(null, e);
            }
        }
    }
}
