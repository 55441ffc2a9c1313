package smsnet;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedList;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * An "sms://" connection of the stand-in SMS network (see SmsNetwork): a client connection sends
 * text messages to its address; a server connection sends to each message's own address and
 * receives the messages arriving on its port, telling its listener of each one.
 */
final class SmsConnection implements MessageConnection {

    /** The client connection's address; null for a server connection. */
    private final String address;
    /** The server connection's port; null for a client connection. */
    private final String port;
    private final LinkedList<Message> arrived = new LinkedList<Message>();
    private MessageListener listener;
    private boolean closed;

    SmsConnection(String address, String port) {
        this.address = address;
        this.port = port;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        // Only text messages are made here; JSR-120 makes BINARY_MESSAGE ones too.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new SmsMessage(address, null, null);
    }

    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("closed");
        }
        SmsNetwork.send(message.getAddress(), ((TextMessage) message).getPayloadText());
    }

    /** Waits for the next message arriving on the port. */
    public synchronized Message receive() throws IOException {
        if (port == null) {
            throw new IOException("a client connection receives nothing");
        }
        while (arrived.isEmpty()) {
            if (closed) {
                throw new InterruptedIOException("closed");
            }
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        return arrived.removeFirst();
    }

    public synchronized void setMessageListener(MessageListener listener) throws IOException {
        if (closed) {
            throw new IOException("closed");
        }
        // A client connection takes a listener here; JSR-120 throws IOException.
        this.listener = listener;
    }

    public int numberOfSegments(Message message) {
        // Always throws here; JSR-120 returns the segment count, 0 when unsendable.
        throw new UnsupportedOperationException("not used by the program");
    }

    public synchronized void close() {
        closed = true;
        listener = null;
        if (port != null) {
            SmsNetwork.close(port, this);
        }
        notifyAll();
    }

    /** A message delivered to the port: kept for receive, and the listener told of it. */
    void arrive(Message message) {
        MessageListener told;
        synchronized (this) {
            if (closed) {
                return;
            }
            arrived.addLast(message);
            notifyAll();
            told = listener;
        }
        if (told != null) {
            told.notifyIncomingMessage(this);
        }
    }
}
