package aries.base.vm;

import aries.base.ThreadStack;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * The input stream of a socket, wrapped to count the bytes read and to take the stack of its user on demand.
 */
public class SocketInputStream extends FilterInputStream implements SocketStream {
    public final Socket socket;
    public volatile long bytes;
    public StackTraceElement[] stack;
    /** take the stack at the next read */
    public volatile boolean newStack;
    private volatile boolean closed;

    public SocketInputStream(Socket socket, InputStream in, boolean newStack) {
        super(in);
        this.socket = socket;
        this.newStack = newStack;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        count(b < 0 ? 0 : 1);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        count(n);
        return n;
    }

    private void count(int n) {
        if (n > 0) {
            bytes += n;
        }
        if (newStack) {
            newStack = false;
            stack = ThreadStack.getStack(2);
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
        super.close();
    }

    @Override
    public boolean isClosed() {
        return closed || socket == null || socket.isClosed();
    }
}
