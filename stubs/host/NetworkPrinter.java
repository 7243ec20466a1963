// Stand-in for a network (Ethernet/Wi-Fi) ticket printer: a TCP listener on this machine's
// loopback, port 9100 (the raw printing port the app writes to), that keeps every byte it
// receives, all connections appended to one buffer, so a run can read the ticket that reached it.
// A user enters 127.0.0.1 as the printer's IP. A printer set up on a port of its own listens on a
// free port instead.
package stubs.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

public final class NetworkPrinter {

    private static NetworkPrinter running;

    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private Thread keeper;

    /** Starts the printer, or returns the one already listening in this JVM. */
    public static synchronized NetworkPrinter start() throws IOException {
        if (running != null && running.keeper.isAlive()) {
            return running;
        }
        final NetworkPrinter printer = new NetworkPrinter();
        try {
            printer.keeper = PortOwner.claim("stubs.host.NetworkPrinter", new Runnable() {
                @Override
                public void run() {
                    try {
                        printer.server.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        try {
            printer.server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9100));
        } catch (IOException e) {
            PortOwner.release(printer.keeper);
            throw e;
        }
        printer.listen();
        running = printer;
        return printer;
    }

    /**
     * Starts another printer on a free port of 127.0.0.2 (this machine's loopback), one set up on a
     * port of its own, where nothing answers on 9100.
     */
    public static NetworkPrinter startOnFreePort() throws IOException {
        final NetworkPrinter printer = new NetworkPrinter();
        printer.server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0));
        printer.listen();
        return printer;
    }

    private void listen() {
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "network-printer");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private NetworkPrinter() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread reader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        read(socket);
                    }
                }, "network-printer-connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void read(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                synchronized (received) {
                    received.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Every byte received since the start or the last clear. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /** The bytes received, read in the given charset (tickets are GBK or GB2312). */
    public String receivedText(Charset charset) {
        return new String(received(), charset);
    }

    public void clear() {
        synchronized (received) {
            received.reset();
        }
    }

    /** Stops listening and frees the port. */
    public synchronized void stop() throws IOException {
        if (keeper == null) {
            server.close();
        } else {
            PortOwner.release(keeper);
        }
    }
}
