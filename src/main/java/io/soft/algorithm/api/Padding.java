/*
 * Maps symmetric padding modes to Bouncy Castle padding objects and applies or strips them on byte
 * arrays. Each constant carries a name string, which aliases such as PKCS5Padding and PKCS7Padding
 * share, and a factory for a fresh padding object. padding pads input to whole blocks, but returns
 * a plain copy for NoPadding and for the Optional modes when the length is already a block
 * multiple. minimizing undoes this; for the Optional modes it calls static helpers that strip
 * bytes only when the tail looks like their padding, and otherwise return the input.
 */
package io.soft.algorithm.api;

import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;

import java.util.Objects;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.ISO10126d2Padding;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.TBCPadding;
import org.bouncycastle.crypto.paddings.X923Padding;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;

/**
 * The symmetric padding mode.
 */
public enum Padding {
    /**
     * ISO-7816-4 Padding.
     */
    ISO7816d4Padding("ISO7816-4PADDING") {
        @Override
        BlockCipherPadding padding() {
            return new ISO7816d4Padding();
        }
    },
    /**
     * ISO-7816-4 Padding.
     */
    ISO_ICE_7816d4Padding("ISO7816-4PADDING") {
        @Override
        BlockCipherPadding padding() {
            return new ISO7816d4Padding();
        }
    },
    /**
     * ISO-10126-2 Padding.
     */
    ISO10126d2Padding("ISO10126-2PADDING") {
        @Override
        BlockCipherPadding padding() {
            return new ISO10126d2Padding();
        }
    },
    /**
     * ISO-10126-2 Padding.
     */
    ISO10126Padding("ISO10126-2PADDING") {
        @Override
        BlockCipherPadding padding() {
            return new ISO10126d2Padding();
        }
    },
    /**
     * PKCS-7 Padding.
     */
    PKCS7Padding("PKCS7PADDING") {
        @Override
        BlockCipherPadding padding() {
            return new PKCS7Padding();
        }
    },
    /**
     * PKCS-5 Padding.
     */
    PKCS5Padding("PKCS7PADDING") {
        @Override
        BlockCipherPadding padding() {
            return new PKCS7Padding();
        }
    },
    /**
     * TBC Padding.
     */
    TBCPadding("TBCPadding") {
        @Override
        BlockCipherPadding padding() {
            return new TBCPadding();
        }
    },
    /**
     * X9.23 Padding.
     */
    X923Padding("X9.23PADDING") {
        @Override
        BlockCipherPadding padding() {
            return new X923Padding();
        }
    },
    /**
     * X9.23 Padding.
     */
    Ansix923Padding("X9.23PADDING") {
        @Override
        BlockCipherPadding padding() {
            return new X923Padding();
        }
    },
    /**
     * Zero Padding.
     */
    ZeroBytePadding("ZeroBytePadding") {
        @Override
        BlockCipherPadding padding() {
            return new ZeroBytePadding();
        }
    },
    /**
     * Zero Padding.
     */
    ZeroPadding("ZeroBytePadding") {
        @Override
        BlockCipherPadding padding() {
            return new ZeroBytePadding();
        }
    },
    CTSPadding("CTSPadding") {
        @Override
        BlockCipherPadding padding() {
           // Both public methods throw AlgorithmCallingException for CTSPadding before this
           // factory is reached.
           throw new UnsupportedOperationException("Can not support "+ this.name);
        }
    },
    /**
     * No Padding.
     */
    NoPadding("NoPadding") {
        @Override
        BlockCipherPadding padding() {
            // Both public methods return early for NoPadding, so they never reach this factory for
            // it.
            throw new UnsupportedOperationException("Can not support "+ name);
        }
    },
    /**
     * Optional Zero Padding. It will be the NoPadding if the data length be integral multiple of the block length, else the ZeroPadding.
     */
    OptionalZeroPadding("NoPadding") {
        @Override
        BlockCipherPadding padding() {
            return new ZeroBytePadding();
        }
    },
    /**
     * Optional PKCS5 Padding.It will be the NoPadding if the data length be integral multiple of the block length, else the PKCS5Padding.
     */
    OptionalPKCS5Padding("NoPadding") {
        @Override
        BlockCipherPadding padding() {
            return new PKCS7Padding();
        }
    },
    /**
     * Optional PKCS7 Padding.It will be the NoPadding if the data length be integral multiple of the block length, else the PKCS7Padding.
     */
    OptionalPKCS7Padding("NoPadding") {
        @Override
        BlockCipherPadding padding() {
            return new PKCS7Padding();
        }
    },
    /**
     * Optional ISO 7816-4 Padding.It will be the NoPadding if the data length be integral multiple of the block length, else the ISO7816-4Padding.
     */
    OptionalISO_ICE_7816d4Padding("NoPadding") {
        @Override
        BlockCipherPadding padding() {
            return new ISO7816d4Padding();
        }
    };

    /**
     * Value returned by getName; several constants share one value, and every Optional constant
     * carries "NoPadding".
     */
    final String name;

    Padding(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Builds a new padding object on each call, so no padding state is shared between calls or
     * threads.
     */
    abstract BlockCipherPadding padding();

    /**
     * Copies length bytes starting at offset and pads them; blockSize must be positive, since zero
     * makes the remainder below throw ArithmeticException.
     */
    public byte[] padding(byte[] data, int offset, int length, int blockSize) {
        switch (this) {
            case NoPadding: {
                final byte[] buffer = new byte[length];
                System.arraycopy(data, offset, buffer, 0, length);
                return buffer;
            }
            case CTSPadding:{
                throw new AlgorithmCallingException("Can not support " + this.name);
            }
            case OptionalISO_ICE_7816d4Padding:
            case OptionalZeroPadding:
            case OptionalPKCS7Padding:
            case OptionalPKCS5Padding: {
                // In the Optional modes aligned input needs no padding and comes back as a plain
                // copy; unaligned input breaks out to the common padding path.
                if ((length % blockSize) == 0) {
                    final byte[] buffer = new byte[length];
                    System.arraycopy(data, offset, buffer, 0, length);
                    return buffer;
                }
                break;
            }
        }
        BlockCipherPadding padding = this.padding();
        // init takes a random source, and none is supplied here.
        padding.init(null);
        // The result always grows to the next block boundary: with block 16, 13 bytes become 16
        // and 16 bytes become 32, because aligned input gets a full extra block.
        final byte[] buffer = new byte[length + (blockSize - (length % blockSize))];
        System.arraycopy(data, offset, buffer, 0, length);
        // Writes the padding bytes from index length to the end of the buffer.
        padding.addPadding(buffer, length);
        return buffer;
    }

    /**
     * Expects the decrypted data including its whole last block; the padding is measured from the
     * end of the array.
     */
    public byte[] minimizing(int blockSize, byte[] data) {
        Checker.check(Objects.nonNull(data), "The data must not be null");
        switch (this) {
            case NoPadding:
                // Returns the same array, not a copy.
                return data;
            case CTSPadding: {
                throw new AlgorithmCallingException("Can not support " + this.name);
            }
            case OptionalISO_ICE_7816d4Padding:
                return unPadOptionalISO7816d4(blockSize, data);
            case OptionalZeroPadding:
                return unPadOptionalZero(blockSize, data);
            case OptionalPKCS7Padding:
            case OptionalPKCS5Padding:
                return unPadOptionalPKCS7(blockSize, data);
        }
        try {
            BlockCipherPadding padding = this.padding();
            padding.init(null);
            // padCount reads the trailing bytes; for PKCS7 a last byte of 5 means 5 pad bytes, and
            // a malformed tail raises InvalidCipherTextException, wrapped below.
            final int padSize = padding.padCount(data);
            // Zero-byte padding counts every trailing zero, so data ending in a long zero run can
            // exceed one block and end here.
            if (padSize > blockSize) {
                throw new AlgorithmCallingException("Pad size can not be more than blockSize");
            }
            final byte[] buffer = new byte[data.length - padSize];
            System.arraycopy(data, 0, buffer, 0, buffer.length);
            return buffer;
        } catch (InvalidCipherTextException e) {
            throw new AlgorithmCallingException(e.getMessage(), e);
        }
    }

    /**
     * Counts trailing zeros up to blockSize; padSize ends one past the count. With block 8 and
     * data ending 41 00 00 00, it stops at 4 and the copy drops 3 bytes. No trailing zero gives a
     * full copy, while blockSize zeros or more, or input shorter than a block, return the input
     * unchanged.
     */
    static byte[] unPadOptionalZero(int blockSize,final byte[] data) {
        if (data.length < blockSize) {
            return data;
        }
        int padSize = 1;
        // The bound is tested first, so a block-sized input never indexes below zero.
        while (padSize <= blockSize && data[data.length-padSize] == 0) {
            padSize++;
        }
        if (padSize > blockSize) {
            return data;
        }
        final byte[] buffer = new byte[data.length-padSize+1];
        System.arraycopy(data, 0, buffer, 0, buffer.length);
        return buffer;
    }

    /**
     * Strips only a pad whose last byte lies between 1 and blockSize-1 and repeats that many
     * times; with block 16, data ending 03 03 03 loses 3 bytes. A last byte of zero, of blockSize
     * or more, or above 127 (negative as a signed byte) means unpadded aligned data, as does any
     * mismatch in the run.
     */
    static byte[] unPadOptionalPKCS7(int blockSize, final byte[] data) {
        if (data.length < blockSize || data[data.length - 1] <= 0 || blockSize <= data[data.length - 1]) {
            return data;
        }
        byte padSize = data[data.length - 1];
        for (int i = 1; i <= padSize ; i++) {
            if (padSize != data[data.length - i]) {
                return data;
            }
        }
        final byte[] buffer = new byte[data.length - padSize];
        System.arraycopy(data, 0, buffer, 0, buffer.length);
        return buffer;
    }

    /**
     * Skips trailing zeros, then requires the 0x80 marker; the zeros and the marker are both
     * removed. With block 8 and data ending 80 00 00, padSize stops at 3 on the marker and 3 bytes
     * go.
     */
    static byte[] unPadOptionalISO7816d4(int blockSize,final byte[] data) {
        if (data.length < blockSize) {
            return data;
        }
        int padSize = 1;
        while (padSize <= blockSize && data[data.length-padSize] == 0) {
            padSize++;
        }
        // (byte)128 is the 0x80 marker, stored as -128; if the marker is absent, the trailing
        // zeros are kept as data.
        if (padSize > blockSize || data[data.length-padSize] != (byte)128) {
            return data;
        }
        final byte[] buffer = new byte[data.length-padSize];
        System.arraycopy(data, 0, buffer, 0, buffer.length);
        return buffer;
    }
}
