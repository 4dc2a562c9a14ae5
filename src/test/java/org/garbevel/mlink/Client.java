/*
 * Connects to a Unix domain socket at a file path and talks to it line by line. ask writes one
 * UTF-8 line ending in a newline and then reads one reply line through a buffered reader over the
 * same channel, so each call expects exactly one answer line.
 */
package org.garbevel.mlink;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

/** A client of one of the app's local sockets, as the daemon would be. */
final class Client implements Closeable {
    final SocketChannel channel;
    final BufferedReader in;

    Client(File path) throws IOException {
        channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        channel.connect(UnixDomainSocketAddress.of(path.toPath()));
        in = new BufferedReader(new InputStreamReader(Channels.newInputStream(channel), StandardCharsets.UTF_8));
    }

    /**
     * Loops because a single channel write may take only part of the buffer; it returns once every
     * byte has been written.
     */
    void send(byte[] b) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(b);
        while (buf.hasRemaining()) channel.write(buf);
    }

    /** Sends a line and reads the answer. */
    String ask(String line) throws IOException {
        send((line + "\n").getBytes(StandardCharsets.UTF_8));
        // Returns null if the other side closes before a full line arrives.
        return in.readLine();
    }

    @Override public void close() throws IOException { channel.close(); }
}
