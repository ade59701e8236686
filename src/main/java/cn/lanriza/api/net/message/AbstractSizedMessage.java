/*
 * Frames messages as a length prefix followed by a body of exactly that many bytes. The nested
 * Sized enum chooses the prefix form: two or four big-endian unsigned bytes, or eight ASCII
 * decimal digits. write() encodes the current content's length, appends the content and sends both
 * together. read() decodes a prefix from the stream, reads that many body bytes and passes them to
 * the subclass's internalRead to build the reply. The concrete subclasses pass this message's
 * prefix width on to the reply, so a reply is framed the same way as its request.
 */
package cn.lanriza.api.net.message;

import cn.lanriza.api.Args;
import cn.lanriza.api.logger.Logger;
import cn.lanriza.api.logger.LoggerFactory;
import cn.lanriza.api.net.Message;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.SocketTimeoutException;

/**
 * 内容分为两部分，size+content
 *
 * @param <Request>  此类型必须与实现类保持一致
 * @param <Response> 返回结果类型
 */
public abstract class AbstractSizedMessage<Request extends AbstractSizedMessage<?, ?>, Response extends AbstractSizedMessage<?, ?>>
        extends Message<Request, Response> {

    private static final Logger log = LoggerFactory.getLogger(AbstractSizedMessage.class);

    /**
     * Each constant fixes a prefix width in bytes (num) and its format: decode reads that many
     * bytes from the stream and returns the body length, and encode builds the prefix for a given
     * body length.
     */
    public enum Sized {
        TWO(2) {
            @Override public int decode(InputStream stream) throws IOException {
                byte[] msgHeader = new byte[2];
                int headerSize = stream.read(msgHeader);
                // -1 means the stream ended before any prefix byte arrived, for example when the
                // peer closed between messages; this is reported as an IOException rather than
                // decoded as a length.
                if (headerSize == -1) {
                    throw new IOException("Can not read anything, No byte is available because the stream is at end of file.");
                }
                // A short read is completed, so a prefix split across segments is read whole.
                stream.readNBytes(msgHeader, headerSize, msgHeader.length - headerSize);
                // Big-endian unsigned: bytes 0x01 0x2C give 300.
                return new BigInteger(1, msgHeader).intValue();
            }

            @Override public byte[] encode(int length) {
                byte[] header = new byte[2];
                // 300 encodes as 0x01 0x2C; a content length of 65536 or more does not fit.
                Args.check(length <= 0xFFFF, "Content length %s does not fit a two-byte prefix", length);
                header[0] = (byte) (length >>> 8 & 0xFF);
                header[1] = (byte) (length & 0xFF);
                return header;
            }
        },

        FOUR(4) {
            @Override public int decode(InputStream stream) throws IOException {
                byte[] msgHeader = new byte[4];
                int headerSize = stream.read(msgHeader);
                if (headerSize == -1) {
                    throw new IOException("Can not read anything, No byte is available because the stream is at end of file.");
                }
                stream.readNBytes(msgHeader, headerSize, msgHeader.length - headerSize);
                // The bytes are decoded as unsigned, but intValue keeps only the low 32 bits, so a
                // prefix of 0x80 0x00 0x00 0x00 gives -2147483648, which read() rejects as a
                // negative length.
                return new BigInteger(1, msgHeader).intValue();
            }

            @Override public byte[] encode(int length) {
                byte[] header = new byte[4];
                // Big-endian order: a length of 70000 (0x11170) becomes 0x00 0x01 0x11 0x70.
                header[0] = (byte) (length >>> 24 & 0xFF);
                header[1] = (byte) (length >>> 16 & 0xFF);
                header[2] = (byte) (length >>> 8 & 0xFF);
                header[3] = (byte) (length & 0xFF);
                return header;
            }
        },

        EIGHT(8) {
            @Override public int decode(InputStream stream) throws IOException {
                byte[] msgHeader = new byte[8];
                int headerSize = stream.read(msgHeader);
                if (headerSize == -1) {
                    throw new IOException("Can not read anything, No byte is available because the stream is at end of file.");
                }
                stream.readNBytes(msgHeader, headerSize, msgHeader.length - headerSize);
                // The eight bytes are read as decimal text, so "00000300" gives 300; text that is
                // not a decimal int makes parseInt throw NumberFormatException.
                return Integer.parseInt(new String(msgHeader, "US-ASCII"));
            }

            @Override public byte[] encode(int length) {
                // Zero-padded to eight digits: 300 becomes "00000300".
                return String.format("%08d", length).getBytes();
            }
        };

        /**
         * Prefix width in bytes, which of() matches against.
         */
        private final int num;

        Sized(int num) {this.num = num;}

        public abstract int decode(InputStream stream) throws IOException;

        public abstract byte[] encode(int length);

        /**
         * Looks up a constant by its width, so of(4) returns FOUR; any width other than 2, 4 or 8
         * throws IllegalArgumentException.
         */
        public static Sized of(int num) {
            for (Sized s : Sized.values()) {
                if (s.num == num) {
                    return s;
                }
            }
            throw new IllegalArgumentException("Can not support " + num);
        }

    }

    /**
     * Defaults to a two-byte prefix; read() decodes with this width and write() encodes with it.
     */
    protected Sized sized = Sized.TWO;
    /**
     * Starts empty, so writing a fresh message sends a zero-length frame, for example 0x00 0x00
     * with TWO.
     */
    protected byte[] content = new byte[0];

    /**
     * The unchecked cast is erased at runtime, so it holds only when Request is the subclass
     * itself; a mismatch surfaces as a ClassCastException where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public Request sized(Sized sized) {
        this.sized = Args.notNull(sized, "sized");
        return (Request) this;
    }

    @SuppressWarnings("unchecked")
    public Request content(byte[] content) {
        this.content = Args.notNull(content, "content");
        return (Request) this;
    }

    public Sized sized() {
        return sized;
    }

    /**
     * Returns the stored array, not a copy.
     */
    public byte[] content() {
        return content;
    }

    @Override public LoggedSupplier loggedSupplier() {
        return new SimpleLoggedSupplier(content);
    }

    @Override protected Response read(InputStream stream) throws IOException {
        Args.notNull(stream, "stream");
        /**
         * 还有可能是connected状态, 但远程主机强制断开了连接，这时服务器端会抛出
         * java.net.SocketException: Connection reset异常
         */
        int size = sized.decode(stream);
        // Only FOUR with its top bit set, or EIGHT text carrying a minus sign, can yield a
        // negative length here.
        if (size < 0) {
            throw new IOException(sendingSocket + " received invalid message length " + size);
        }
        byte[] content;
        // A zero prefix is a valid empty body, so no body bytes are read.
        if (size == 0) {
            content = new byte[0];
        } else {
            // The buffer capacity and chunk size are capped at 8192, so a large announced length
            // does not allocate its full size before data arrives; for example, a size of 20000
            // takes at least three reads with an 8192-byte chunk.
            ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(size, 8192));
            byte[] chunk = new byte[Math.min(size, 8192)];
            int readSize = 0;
            // The socket's SO_TIMEOUT is reused as a budget for the whole body, not per read; a
            // value of 0 waits without limit, as the socket does.
            int timeout = sendingSocket.socket().getSoTimeout();
            long readStart = System.currentTimeMillis();

            while (readSize < size) {
                long peerReadStart = System.currentTimeMillis();
                // Each read asks for no more than the bytes still missing, so bytes of a following
                // message stay in the stream.
                int len = stream.read(chunk, 0, Math.min(chunk.length, size - readSize));
                // If the stream ends mid-body, an EOFException reports both the expected count and
                // the count received.
                if (len == -1) {
                    throw new EOFException(sendingSocket + " read " + size + " bytes data, but the stream ended after " + readSize);
                }
                log.debug("{} read {} bytes data, time-consuming {}ms", sendingSocket, len, System.currentTimeMillis() - peerReadStart);
                received.write(chunk, 0, len);
                readSize += len;
                // Checked only after a read returns and only while the body is incomplete, so a
                // single blocked read is still bounded by the socket's own SO_TIMEOUT, and a body
                // that completes late does not fail.
                if (timeout > 0 && (System.currentTimeMillis() - readStart >= timeout) && size != readSize) {
                    throw new SocketTimeoutException(sendingSocket + " read " + size + " bytes data timeout (" + timeout + "ms)");
                }
            }
            content = received.toByteArray();
        }

        // The subclass receives exactly size bytes; the reply is then given this message's
        // connection and pool when they are set.
        Response response = internalRead(content);
        if (sendingSocket != null) {
            response.sendingSocket(sendingSocket);
        }
        if (sendingPool != null) {
            response.sendingPool(sendingPool);
        }
        response.logRead(log);
        return response;
    }

    /**
     * Subclasses build the reply from the body alone, since the prefix has already been consumed.
     */
    protected abstract Response internalRead(byte[] content) throws IOException;

    /**
     * The prefix and body are assembled in memory first, so they reach the stream in one write
     * followed by a flush; logWrite runs before sending. Subclasses that derive content from other
     * state set it before calling this method.
     */
    @Override protected void write(OutputStream stream) throws IOException {
        Args.notNull(stream, "stream");
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(sized.encode(content.length));
        outputStream.write(content);
        byte[] msg = outputStream.toByteArray();
        logWrite(log);
        stream.write(msg);
        stream.flush();
    }
}
