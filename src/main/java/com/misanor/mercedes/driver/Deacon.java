/*
 * Keeps one push connection alive on a background thread: each pass of the reader loop opens a
 * socket to host and port, sends the channel line, turns every received line into a push or a
 * parse error, and once the connection ends waits RECONNECT_DELAY milliseconds before the next
 * pass, for as long as running stays true. Every event goes through tell, which posts it to the
 * main looper, so observers run on the main thread in the order the events happened. joinChannel
 * and register come before start; stop clears running, wakes the sleep and closes the socket so a
 * blocked read ends quietly.
 */
package com.misanor.mercedes.driver;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Push client of the dispatch server. It keeps a connection to the server's push port, joins one
 * channel and hands each push to the registered observers on the main thread. A lost connection
 * is reported and made again.
 * The client sends the channel and a line end; the server then sends a line a push,
 * "channel:payload".
 */
public class Deacon {
    /**
     * Milliseconds between the end of one connection, or of one failed attempt, and the next
     * attempt.
     */
    static final int RECONNECT_DELAY = 3000;
    /**
     * Event codes that tell maps to observer callbacks; they only need to differ from each other.
     */
    private static final int PUSH = 0, UP = 1, DOWN = 2, ERROR = 3, DISCONNECT = 4, RECONNECT = 5;

    private final String host;
    private final int port;
    private String channel;
    private final List<DeaconObserver> observers = new ArrayList<DeaconObserver>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean running;
    /**
     * Volatile so that stop, running on another thread, closes the socket the reader thread made
     * last.
     */
    private volatile Socket socket;
    private Thread reader;

    public Deacon(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void joinChannel(String channel) {
        this.channel = channel;
    }

    public void register(DeaconObserver observer) {
        observers.add(observer);
    }

    public void start() {
        running = true;
        reader = new Thread() {
            public void run() {
                boolean again = false;
                while (running) {
                    listen(again);
                    // Set after the first pass whether or not it connected, so a later successful
                    // connect also reports RECONNECT.
                    again = true;
                    try {
                        sleep(RECONNECT_DELAY);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        reader.start();
    }

    public void stop() {
        running = false;
        // The interrupt only wakes the sleep; a blocked connect or readLine ends when the socket
        // is closed below.
        reader.interrupt();
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
        }
    }

    // One connection, until it drops.
    private void listen(boolean again) {
        boolean connected = false;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 15000);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            // The server sends nothing until it has read the channel and its line end.
            out.write(channel + "\n");
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            connected = true;
            tell(UP, null, null);
            if (again) tell(RECONNECT, null, null);
            String line;
            while ((line = in.readLine()) != null) {
                // Splits at the first colon only, so the payload may hold more colons:
                // "12:[{"type":"32"}]" gives channel "12" and payload [{"type":"32"}].
                int colon = line.indexOf(':');
                if (colon < 0) {
                    // The line is reported, but the connection stays open and reading goes on.
                    tell(ERROR, null, new DeaconError(new IOException("unreadable push: " + line), DeaconErrorType.PushParseError));
                } else {
                    tell(PUSH, new DeaconResponse(line.substring(0, colon), line.substring(colon + 1)), null);
                }
            }
            // A clean close by the server takes the same path as a failure, so it too is reported
            // as a disconnect.
            throw new EOFException("push connection closed by the server");
        } catch (IOException e) {
            // Once stop has run, the socket it closed lands here and nothing is reported.
            if (!running) return;
            DeaconError error = new DeaconError(e, DeaconErrorType.ConnectionError);
            try {
                socket.close();
            } catch (IOException closing) {
            }
            // After the channel was sent, a drop gives DISCONNECT then DOWN; a failed connect or
            // send gives ERROR only.
            if (connected) {
                tell(DISCONNECT, null, error);
                tell(DOWN, null, null);
            } else {
                tell(ERROR, null, error);
            }
        }
    }

    private void tell(final int what, final DeaconResponse res, final DeaconError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DeaconObserver observer : observers) {
                    switch (what) {
                        case PUSH: observer.onPush(res); break;
                        // Both flags carry the same value; no separate authentication step happens
                        // here.
                        case UP: observer.onStateChanged(true, true); break;
                        case DOWN: observer.onStateChanged(false, false); break;
                        case ERROR: observer.onError(error); break;
                        case DISCONNECT: observer.onDisconnect(error); break;
                        case RECONNECT: observer.onReconnect(); break;
                    }
                }
            }
        });
    }
}
