/*
 * Runs a single-threaded UDP loop that waits on port 50000 with a selector, reads each datagram
 * into one buffer attached to the channel's key, and answers with four bytes copied as a
 * little-endian float from the datagram's start. The reply goes from a channel bound to port 50001
 * to port 50001 on the host named by the RT_Target_Address setting, the addressing CaptureThread
 * uses for its acks. Read and reply errors are printed and the loop continues; only setup failures
 * end process.
 */
package com.raldavel.gui.capture;

import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

public class TestUDPServer {
    static int BUF_SZ = 4096;

    /**
     * One Con serves every datagram: req is reused and overwritten from position 0 on each read.
     */
    class Con {
        SocketAddress sa;
        ByteBuffer req;
        ByteBuffer resp;

        public Con() {
            req = ByteBuffer.allocate(BUF_SZ);
            req.order(ByteOrder.LITTLE_ENDIAN);
            resp = null;
        }

        public void respond(DatagramChannel ackSocket) throws IOException {
            resp = ByteBuffer.allocate(4);
            resp.order(ByteOrder.LITTLE_ENDIAN);
            // Echo back the first float (packet ID) of the received datagram
            resp.asFloatBuffer().put(req.getFloat(0));
            // Writing through the float view does not move resp's position, and with limit 4 all
            // four bytes are sent.
            resp.position(0);
            ackSocket.send(resp, new InetSocketAddress(InetAddress.getByName(Settings.get(SettingName.RT_Target_Address)), ACK_PORT));
            System.out.println("Responded!");
        }

    }

    private static final int RECEIVE_PORT = 50000;
    private static final int ACK_PORT = 50001;

    private void process() {
        try {
            Selector selector = Selector.open();
            DatagramChannel channelRead = DatagramChannel.open(StandardProtocolFamily.INET);
            // Reuse is set before the bind so it can take effect.
            channelRead.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            channelRead.setOption(StandardSocketOptions.SO_RCVBUF, BUF_SZ);
            channelRead.socket().bind(new InetSocketAddress(RECEIVE_PORT));
            channelRead.configureBlocking(false);

            DatagramChannel ackSocket = DatagramChannel.open(StandardProtocolFamily.INET);

            ackSocket.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            ackSocket.setOption(StandardSocketOptions.SO_SNDBUF, 64);
            ackSocket.bind(new InetSocketAddress(ACK_PORT));
            ackSocket.connect(new InetSocketAddress(InetAddress.getByName(Settings.get(SettingName.RT_Target_Address)), ACK_PORT));
            ackSocket.configureBlocking(false);

            SelectionKey clientKey = channelRead.register(selector, SelectionKey.OP_READ);
            clientKey.attach(new Con());

            while (true) {
                try {
                    // Waits at most 10 ms, so the loop also wakes with nothing selected.
                    selector.select(10);
                    Iterator selectedKeys = selector.selectedKeys().iterator();
                    while (selectedKeys.hasNext()) {
                        try {
                            SelectionKey key = (SelectionKey) selectedKeys.next();
                            // The selector never removes keys from its selected set itself;
                            // without this a handled key would come back on the next pass.
                            selectedKeys.remove();
                            if (!key.isValid()) {
                                continue;
                            }
                            if (key.isReadable()) {
                            	System.out.println("Read!");
                                read(key).respond(ackSocket);
                            }
                        } catch (IOException e) {
                            System.err.println("glitch, continuing... "
                                    + (e.getMessage() != null ? e.getMessage() : ""));
                        }
                    }
                } catch (IOException e) {
                    System.err.println("glitch, continuing... "
                            + (e.getMessage() != null ? e.getMessage() : ""));
                }
            }
        } catch (IOException e) {
            System.err.println("network error: "
                    + (e.getMessage() != null ? e.getMessage() : ""));
        }
    }

    private Con read(SelectionKey key) throws IOException {
        DatagramChannel chan = (DatagramChannel) key.channel();
        Con con = (Con) key.attachment();
        // Only the position is reset; the limit stays at capacity, so a datagram longer than
        // BUF_SZ bytes is cut to fit.
        con.req.position(0);
        con.sa = chan.receive(con.req);
        return con;
    }

    public static void main(String[] args) {
        TestUDPServer svr = new TestUDPServer();
        svr.process();
    }
}
