package org.garbevel.mlink.stubs;

import android.net.Credentials;
import android.net.LocalSocketAddress;
import android.os.Process;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import jdk.net.ExtendedSocketOptions;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Stand-in for the native part of android.net.LocalSocketImpl, built on Java's UNIX-domain
 * channels, so that real clients connect to the app's local sockets.
 * - FILESYSTEM names are bound at their path. ABSTRACT names have no Java address: each is
 *   a socket file named after it in the folder ABSTRACT_DIR (java.io.tmpdir/mlink-abstract).
 * - Java cannot pass file descriptors over a socket: setFileDescriptorsForSend sends none, and
 *   the data written with it goes out alone.
 * - The peer's credentials: this app's uid when the peer runs as this process's OS user, -1
 *   otherwise. */
@Implements(className = "android.net.LocalSocketImpl")
public class ShadowLocalSocketImpl {
    public static final File ABSTRACT_DIR = new File(System.getProperty("java.io.tmpdir"), "mlink-abstract");
    /** The bound sockets by descriptor, so a LocalServerSocket made from a descriptor finds its channel. */
    private static final Map<FileDescriptor, ShadowLocalSocketImpl> BOUND = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "local-socket-timeouts");
        t.setDaemon(true);
        return t;
    });

    @RealObject private Object real;
    private final FileDescriptor fd = new FileDescriptor();
    private ServerSocketChannel server;
    private SocketChannel channel;
    private LocalSocketAddress address;
    private File abstractFile;
    private volatile int timeoutMs;

    @Implementation
    public void create(int sockType) {}

    @Implementation
    public void bind(LocalSocketAddress endpoint) throws IOException {
        File path = new File(endpoint.getName());
        if (endpoint.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            ABSTRACT_DIR.mkdirs();
            path = abstractFile = new File(ABSTRACT_DIR, endpoint.getName());
            path.delete(); // an abstract name dies with its process: a file left behind is stale
        }
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path.toPath()));
        address = endpoint;
        BOUND.put(fd, this);
    }

    /** The socket bound under this descriptor: this one, or the one a descriptor names. */
    private ShadowLocalSocketImpl bound() throws IOException {
        if (server != null) return this;
        ShadowLocalSocketImpl b = BOUND.get(ReflectionHelpers.<FileDescriptor>getField(real, "fd"));
        if (b == null) throw new IOException("socket not bound");
        return b;
    }

    @Implementation
    protected void listen(int backlog) throws IOException { bound(); }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object s) throws IOException {
        ShadowLocalSocketImpl accepted = Shadow.extract(s);
        accepted.channel = bound().server.accept();
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() { return fd; }

    @Implementation
    public LocalSocketAddress getSockAddress() throws IOException { return bound().address; }

    @Implementation
    public void setOption(int optID, Object value) {
        if (optID == SocketOptions.SO_TIMEOUT) timeoutMs = (Integer) value;
    }

    @Implementation
    public void setFileDescriptorsForSend(FileDescriptor[] fds) {}

    @Implementation
    public Credentials getPeerCredentials() throws IOException {
        String peer = channel.getOption(ExtendedSocketOptions.SO_PEERCRED).user().getName();
        return new Credentials(0, peer.equals(System.getProperty("user.name")) ? Process.myUid() : -1, 0);
    }

    @Implementation
    protected void shutdownInput() throws IOException { channel.shutdownInput(); }

    @Implementation
    public void close() throws IOException {
        BOUND.remove(fd);
        if (server != null) server.close();
        if (channel != null) channel.close();
        if (abstractFile != null) abstractFile.delete();
    }

    /** Reads the channel itself: a stream of Channels holds the channel's lock while it reads,
     * which would stall a writer on another thread. */
    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) return 0;
                int timeout = timeoutMs;
                boolean[] expired = {false};
                ScheduledFuture<?> dog = timeout <= 0 ? null : TIMER.schedule(() -> {
                    expired[0] = true;
                    try { channel.shutdownInput(); } catch (IOException ignored) {}
                }, timeout, TimeUnit.MILLISECONDS);
                int n = channel.read(ByteBuffer.wrap(b, off, len));
                if (dog != null) dog.cancel(false);
                if (expired[0]) throw new SocketTimeoutException("read timed out");
                return n;
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }

            @Override public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buf = ByteBuffer.wrap(b, off, len);
                while (buf.hasRemaining()) channel.write(buf);
            }
        };
    }
}
