/*
 * Accepts connections on the proxy port and gives each one its own thread. That thread reads the
 * request line, skips the headers, opens a socket to the host:port named there and then copies
 * bytes both ways. Each direction runs on its own thread, and the first one to end closes both
 * sockets, which ends the other. shutdown closes the listening socket, so accept throws and the
 * loop ends.
 */
package kpn.soft.dev.kpntunnel.cores;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.util.Logger;

// The local HTTP proxy that the SSH connection goes through: answers each CONNECT and relays both ways
class ProcessMonitor extends Thread {

    private ServerSocket server;

    ProcessMonitor(SocketService service) {
        try {
            server = new ServerSocket(App.getProxyPort(), 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException ex) {
            Logger.log("Proxy", ex.getMessage());
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                final Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        } catch (Exception ignored) {}
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            // The second space-separated word is the target, e.g. "CONNECT example.com:443
            // HTTP/1.1" gives "example.com:443". The loop after this reads up to the blank line
            // that ends the headers.
            String target = readLine(in).split(" ")[1];
            while (!readLine(in).isEmpty()) ;
            int colon = target.lastIndexOf(':');
            final Socket remote = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
            // The 200 reply is sent only after the remote socket has opened; a failed connect goes
            // to the catch, and the client is closed without a reply.
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            new Thread(() -> relay(remote, client)).start();
            relay(client, remote);
        } catch (Exception ex) {
            Logger.log("Proxy", ex.getMessage());
            close(client);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) throw new IOException("Proxy request ended early");
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private static void relay(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        } catch (IOException ignored) {
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {}
    }

    void shutdown() {
        close(server);
    }
}
