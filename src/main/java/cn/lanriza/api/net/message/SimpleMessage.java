/*
 * Sends its content bytes with no framing. It reads a reply by collecting everything until the
 * peer closes the stream or no data arrives within the read timeout. read() swaps the socket's
 * SO_TIMEOUT for readTimeout while collecting and puts the old value back afterwards. readTimeout
 * is either set explicitly or taken from the socket when a connection is attached.
 */
package cn.lanriza.api.net.message;

import cn.lanriza.api.Args;
import cn.lanriza.api.logger.Logger;
import cn.lanriza.api.logger.LoggerFactory;
import cn.lanriza.api.net.Connection;
import cn.lanriza.api.net.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

public class SimpleMessage extends Message<SimpleMessage, SimpleMessage> {
    private static final Logger log = LoggerFactory.getLogger(SimpleMessage.class);
    private byte[] content = new byte[0];
    /**
     * Null means no timeout has been chosen yet; once set, the value is in milliseconds.
     */
    private Integer readTimeout;

    public SimpleMessage content(byte[] content) {
        // Refuses null and empty arrays.
        Args.check(content != null && content.length > 0, "Content must not be null or empty");
        this.content = content;
        return this;
    }

    public byte[] content() {
        return content;
    }

    public SimpleMessage readTimeout(int time, TimeUnit unit) {
        Args.notNegative(time, "time");
        Args.notNull(unit, "time-unit");
        // Converted to milliseconds and narrowed to int, so 5 SECONDS becomes 5000.
        this.readTimeout = (int)unit.toMillis(time);
        return this;
    }

    @Override
    public void sendingSocket(Connection sendingSocket) throws SocketException {
        super.sendingSocket(sendingSocket);
        //还没有设置readTimeout，使用socket的timeout
        if (readTimeout == null) {
            this.readTimeout = sendingSocket.socket().getSoTimeout();
        }
    }

    @Override public LoggedSupplier loggedSupplier() {
        return new SimpleLoggedSupplier(content);
    }

    @Override public SimpleMessage read(InputStream stream) throws IOException {
        int soTimeout = sendingSocket.socket().getSoTimeout();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int size = 8192;
        byte[] buffer = new byte[size];
        int read;
        sendingSocket.socket().setSoTimeout(readTimeout);
        try {
            // The timeout applies to each read, so the loop ends at end of stream (-1) or after
            // readTimeout ms without data, and a value of 0 waits until the peer closes. A timeout
            // is the normal end of a reply here, so it is only logged.
            while ((read = stream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
        } catch (SocketTimeoutException e) {
            // ignore
            log.info("Read message timeout with {} ms", readTimeout);
        }
        byte[] content = outputStream.toByteArray();
        // Restores the socket's previous timeout for later use of the connection.
        sendingSocket.socket().setSoTimeout(soTimeout);
        // content() applies its non-empty check to the received bytes as well.
        SimpleMessage message = new SimpleMessage().content(content);
        if (sendingSocket != null) {
            // Attaching the socket also sets the reply's readTimeout from the socket's restored
            // SO_TIMEOUT, through the override above.
            message.sendingSocket(sendingSocket);
        }
        if (sendingPool != null) {
            message.sendingPool(sendingPool);
        }

        message.logRead(log);
        return message;
    }

    @Override protected void write(OutputStream stream) throws IOException {
        logWrite(log);
        stream.write(content);
        stream.flush();
    }
}
