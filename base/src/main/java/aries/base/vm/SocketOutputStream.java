package aries.base.vm;

import aries.base.ThreadStack;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The output stream of a socket, wrapped to count the bytes written and to take the stack of its user on demand.
 */
public class SocketOutputStream extends FilterOutputStream implements SocketStream {
    public final Socket socket;
    public volatile long bytes;
    public StackTraceElement[] stack;
    /** take the stack at the next write */
    public volatile boolean newStack;
    private volatile boolean closed;

    public SocketOutputStream(Socket socket, OutputStream out, boolean newStack) {
        super(out);
        this.socket = socket;
        this.newStack = newStack;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        count(1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        count(len);
    }

    private void count(int n) {
        bytes += n;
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
