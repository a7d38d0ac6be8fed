/*
 * Stand-in for the node agent: binds a CommandService as "cs" in an SSL RMI registry on the
 * node's port (loopback only, client certificate required; the keystore and truststore come from
 * the javax.net.ssl.* system properties). It answers checkFileExists from this machine's file
 * system, runs execute's command with ProcessBuilder and keeps its output for getOutput under the
 * command words joined with " ". Launched by the node's node-manager/bin/agent.sh.
 *
 *   java com.fensalor.lb.agent.core.Agent <port>
 */
package com.fensalor.lb.agent.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.rmi.ssl.SslRMIClientSocketFactory;

public class Agent implements CommandService {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private static Agent running; // held here, since the registry keeps only its stub

    private final Map<String, byte[]> outputs = new ConcurrentHashMap<>();

    /** Starts an agent on the port; the returned registry holds it until unexported. */
    public static Registry start(int port) throws Exception {
        System.setProperty("java.rmi.server.hostname", LOOPBACK.getHostAddress());
        SslRMIClientSocketFactory client = new SslRMIClientSocketFactory();
        RMIServerSocketFactory server = p -> {
            SSLServerSocket socket = (SSLServerSocket) SSLServerSocketFactory.getDefault().createServerSocket(p, 50, LOOPBACK);
            socket.setNeedClientAuth(true);
            return socket;
        };
        Registry registry = LocateRegistry.createRegistry(port, client, server);
        running = new Agent();
        registry.bind("cs", UnicastRemoteObject.exportObject(running, port, client, server));
        return registry;
    }

    /** Whether the path exists here; flag (false from every caller) is not looked at. */
    @Override
    public boolean checkFileExists(boolean flag, String path) {
        return new File(path).exists();
    }

    @Override
    public void execute(Execute execute) throws RemoteException {
        try {
            Process process = new ProcessBuilder(execute.getCommands()).redirectErrorStream(true).start();
            try (InputStream in = process.getInputStream()) {
                outputs.put(String.join(" ", execute.getCommands()), in.readAllBytes());
            }
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            throw new RemoteException("cannot run " + String.join(" ", execute.getCommands()), e);
        }
    }

    @Override
    public byte[] getOutput(GetOutput getOutput) {
        return outputs.getOrDefault(getOutput.getCmd(), new byte[0]);
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        System.out.println("node agent listening on " + LOOPBACK.getHostAddress() + ":" + args[0]);
    }
}
