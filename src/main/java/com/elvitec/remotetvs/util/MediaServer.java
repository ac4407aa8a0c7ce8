/*
 * Serves device content to the TV over plain HTTP on port 8089. The constructor binds the port and
 * starts a daemon thread running accept(), which hands each connection to its own thread running
 * serve(). serve() reads only the request line, decodes the part after "uri=" into a Uri and
 * streams it through the content resolver. stop() closes the listening socket, which ends the
 * accept loop.
 */
package com.elvitec.remotetvs.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * A small HTTP server on this device for the content shared to the TV: GET /?uri=<content or file
 * URI> answers with that content as the content resolver reads it, so the TV's player can fetch
 * it. It runs on its own thread from construction until stop().
 */
public class MediaServer {
    public static final int PORT = 8089;
    private static final String TAG = "MediaServer";

    private final Context context;
    private final ServerSocket serverSocket;

    public MediaServer(Context context) throws IOException {
        this.context = context.getApplicationContext();
        // If the port is already bound this throws, so construction fails with an IOException and
        // no thread is started.
        serverSocket = new ServerSocket(PORT);
        Thread thread = new Thread(this::accept, TAG);
        // A daemon thread does not keep the process alive once every other thread has ended.
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            Log.w(TAG, "stop", e);
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                // accept() blocks until a client connects; once stop() closes the socket it
                // throws, and the catch below returns and ends the loop.
                Socket socket = serverSocket.accept();
                new Thread(() -> serve(socket), TAG).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            // Only the request line is read; headers are ignored. A null line becomes "null",
            // which splits into one element and so gets the 404.
            String[] request = String.valueOf(reader.readLine()).split(" ");
            // For "GET /?uri=content%3A%2F%2Fx HTTP/1.1", request[1] is "/?uri=content%3A%2F%2Fx"
            // and indexOf gives 2, so substring(6) below starts just after "uri=".
            int query = request.length > 1 ? request[1].indexOf("uri=") : -1;
            if (query < 0) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            // Everything from just after "uri=" to the end of the target is decoded and taken as
            // the URI.
            Uri uri = Uri.parse(URLDecoder.decode(request[1].substring(query + 4), "UTF-8"));
            String type = context.getContentResolver().getType(uri);
            // If the stream cannot be opened, the exception comes before any header is written, so
            // the client gets no response and the socket is closed.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                // There is no Content-Length header; with Connection: close, the body ends when
                // the socket closes.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            Log.w(TAG, "serve", e);
        }
    }
}
