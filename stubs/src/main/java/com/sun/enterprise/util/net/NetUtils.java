/* Stand-in for the application server's NetUtils: a real socket probe. */
package com.sun.enterprise.util.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class NetUtils {

    private NetUtils() {
    }

    public static boolean isRunning(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
