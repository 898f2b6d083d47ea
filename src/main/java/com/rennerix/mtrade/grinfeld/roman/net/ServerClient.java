/*
 * Keeps one TCP socket per instance for a single request-reply round trip with the socket server.
 * Calls must go in order: connect(), send(), then readResponse() for text or downloadTo() for a
 * zip file, and finally disconnect(). After a failed connect the socket is null, so the later
 * steps return at once without touching the network. lastError holds the text of the latest
 * failure from any step.
 */
package com.rennerix.mtrade.grinfeld.roman.net;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One exchange with the socket ("APP") server: connect, send a request (text ending in "<EOF>",
 * followed by a half-close), read the reply up to its "<EOF>" marker, disconnect. Failures never
 * throw: connect() returns false, and readResponse() and getLastError() return the error text
 * with "<ERR>".
 */
public class ServerClient {
    /**
     * send() does not append this marker, so the request text must already end with it.
     * readResponse() stops reading once the marker has arrived.
     */
    private static final String EOF = "<EOF>";
    private final FtpConfig config;
    /**
     * Null until connect() succeeds and again after disconnect(); every method that uses it checks
     * for null first.
     */
    private Socket socket;
    /**
     * Starts empty, so getLastError() before any failure returns just "<ERR>".
     */
    private String lastError = "";

    public ServerClient(FtpConfig config) {
        this.config = config;
    }

    public boolean connect() {
        try {
            // A fresh socket is made on each connect. Both timeouts come from config in seconds:
            // the default 60 gives 60000 ms, and a read that waits longer fails as an IOException
            // in readResponse or downloadTo.
            socket = new Socket();
            socket.connect(new InetSocketAddress(config.host, config.port), config.timeout * 1000);
            socket.setSoTimeout(config.timeout * 1000);
            return true;
        } catch (Exception e) {
            // The message names the host and port, e.g. host h with port 11000 gives "…h:11000:
            // <cause>".
            lastError = String.format("Не удалось подключиться к серверу %s:%s: %s", config.host, config.port, e.getMessage());
            // Closes and clears the half-made socket, so later send and read calls see null and
            // return at once.
            disconnect();
            return false;
        }
    }

    public void send(String request) {
        // Without a connected socket nothing is sent. readResponse then reports the connect
        // failure from lastError.
        if (socket == null)
            return;
        try {
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Half-closes the output so the server sees end of stream after the request, while the
            // input stays open for the reply.
            socket.shutdownOutput();
        } catch (IOException e) {
            // Not thrown. The read that follows still runs and may fail on its own.
            lastError = "Ошибка отправки: " + e.getMessage();
        }
    }

    /** The reply text before "<EOF>"; on failure the error text followed by "<ERR>". */
    public String readResponse() {
        if (socket == null)
            return lastError + "<ERR>";
        try {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Reads 8 KB chunks and decodes the whole buffer after each one, so a marker split
            // across two chunks is still found.
            while ((count = in.read(buffer)) != -1) {
                reply.write(buffer, 0, count);
                if (reply.toString("UTF-8").contains(EOF))
                    break;
            }
            String text = reply.toString("UTF-8");
            int end = text.indexOf(EOF);
            // Only the text before the first marker is returned: "abc<EOF>xyz" gives "abc". A
            // stream that ends with no marker returns all of it, so "abc" gives "abc".
            return end >= 0 ? text.substring(0, end) : text;
        } catch (IOException e) {
            // A read timeout also lands here, as an IOException.
            lastError = "Ошибка чтения ответа: " + e.getMessage();
            return lastError + "<ERR>";
        }
    }

    /**
     * Saves the reply to the file: a zip (starting with "PK") up to the end of the stream. Any
     * other reply is an error text, kept as the last error.
     */
    public boolean downloadTo(String path) {
        if (socket == null)
            return false;
        try {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Unlike readResponse, this reads to the end of the stream and ignores any "<EOF>"
            // marker, since zip bytes are binary.
            while ((count = in.read(buffer)) != -1)
                reply.write(buffer, 0, count);
            byte[] data = reply.toByteArray();
            // A zip needs at least two bytes, so a reply of zero or one byte is never written to
            // the file.
            if (data.length > 1 && data[0] == 'P' && data[1] == 'K') {
                try (FileOutputStream out = new FileOutputStream(path)) {
                    out.write(data);
                }
                return true;
            }
            // A non-zip reply is decoded as text with both markers stripped, so getLastError()
            // adds exactly one "<ERR>": "No data<EOF>" becomes "No data".
            lastError = data.length == 0 ? "Пустой ответ сервера" : new String(data, StandardCharsets.UTF_8).replace(EOF, "").replace("<ERR>", "");
        } catch (IOException e) {
            // This also catches failures to create or write the target file, since the file write
            // sits inside the same try.
            lastError = "Ошибка загрузки файла: " + e.getMessage();
        }
        return false;
    }

    /**
     * Can be called more than once. Close errors are ignored and the field is cleared either way,
     * so a later connect() starts fresh.
     */
    public void disconnect() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
    }

    public String getLastError() {
        // Always appends "<ERR>", even when lastError is empty, so the result is never empty.
        return lastError + "<ERR>";
    }
}
