package cn.lanriza.api.net.message;

import java.io.IOException;
import java.io.OutputStream;

public class HSMMessage extends AbstractSizedMessage<HSMMessage, HSMMessage> {

    /**
     * Always returns null, so the response handling in read() fails for this type.
     */
    @Override protected HSMMessage internalRead(byte[] content) {
        return null;
    }

    @Override protected void write(OutputStream stream) throws IOException {
        super.write(stream);
    }
}
