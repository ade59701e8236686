package cn.lanriza.api.net.message;

import java.io.IOException;
import java.io.OutputStream;

public class HSMMessage extends AbstractSizedMessage<HSMMessage, HSMMessage> {

    /**
     * The reply holds the received bytes and keeps the request's prefix width.
     */
    @Override protected HSMMessage internalRead(byte[] content) {
        return new HSMMessage().sized(sized).content(content);
    }

    @Override protected void write(OutputStream stream) throws IOException {
        super.write(stream);
    }
}
