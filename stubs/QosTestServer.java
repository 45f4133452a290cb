// Stand-in for the maker's QoS test server, on loopback (free ports). TCP: a client sends 'D' and a
// byte count and receives that many bytes, or sends 'U', a byte count and the bytes, and receives
// the count that arrived. UDP: every datagram is echoed back unchanged. serverList() is the JSON
// server list that the SDK's qtServers setting takes.
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class QosTestServer {
    private ServerSocket tcp;
    private DatagramSocket udp;

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket(0, 50, loopback);
        udp = new DatagramSocket(0, loopback);
        daemon(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        });
        daemon(new Runnable() {
            @Override
            public void run() {
                echoLoop();
            }
        });
    }

    public void stop() {
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
        udp.close();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    /** One server entry at the given coordinates, in the format QtServerParser reads. */
    public String serverEntry(double latitude, double longitude) {
        String host = tcp.getInetAddress().getHostAddress();
        return "{\"server\":\"" + host + ":" + udpPort() + "\",\"downloadThroughput\":\"" + host + ":" + tcpPort()
                + "\",\"uploadThroughput\":\"" + host + ":" + tcpPort() + "\",\"latitude\":" + latitude
                + ",\"longitude\":" + longitude + "}";
    }

    public String serverList() {
        return "[" + serverEntry(0, 0) + "]";
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "QosTestServer");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                final Socket socket = tcp.accept();
                daemon(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int mode = in.readByte();
            long size = in.readLong();
            byte[] buffer = new byte[16384];
            if (mode == 'D') {
                for (long sent = 0; sent < size; ) {
                    int n = (int) Math.min(buffer.length, size - sent);
                    out.write(buffer, 0, n);
                    sent += n;
                }
            } else {
                InputStream raw = socket.getInputStream();
                long received = 0;
                int n;
                while (received < size && (n = raw.read(buffer, 0, (int) Math.min(buffer.length, size - received))) > 0) {
                    received += n;
                }
                new DataOutputStream(out).writeLong(received);
            }
            out.flush();
        } catch (IOException ignored) {
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void echoLoop() {
        byte[] buffer = new byte[65507];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                udp.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }
}
