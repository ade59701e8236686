/*
 * Checks the PIN class with a fixed DES key and account number. PIN encryption must give a known
 * cipher text and must differ between PINs. SM4 must give 32 hex digits. The MAC must equal the
 * tail of a plain CBC encryption.
 */
package io.soft.algorithm.api;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PINTest {

    private static final byte[] DES_KEY = Hex.decode("0123456789ABCDEF");
    private static final String PAN = "6222021234567890123";

    @Test
    void pinBlockFormat0() {
        // DES(0123456789ABCDEF) of 06123456FFFFFFFF XOR 0000123456789012, computed with the JDK's DES
        assertEquals("26D7F7D9E065CE55", PIN.encrypt(SymmetricAlg.DES, DES_KEY, "123456", PAN));
        assertNotEquals(PIN.encrypt(SymmetricAlg.DES, DES_KEY, "999999", PAN),
                PIN.encrypt(SymmetricAlg.DES, DES_KEY, "123456", PAN));
        // An SM4 block is 16 bytes, so its hex form is 32 characters. Only the length is pinned
        // here, not the value.
        assertEquals(32, PIN.encrypt(SymmetricAlg.SM4, Hex.decode("0123456789abcdeffedcba9876543210"), "1234", PAN).length());
    }

    @Test
    void macIsTheLastCbcBlock() {
        byte[] data = "0123456789abcdefXYZ".getBytes();
        byte[] cbc = SymmetricKey.newInstance(SymmetricAlg.DES, DES_KEY).encryptCBC(data, new byte[8], Padding.ZeroPadding);
        // The expected MAC is the last 8 bytes of the CBC output, upper-case hex. The IV is all
        // zeros and the padding is zero padding, matching what mac is given.
        assertEquals(Hex.toHexString(cbc, cbc.length - 8, 8).toUpperCase(),
                PIN.mac(SymmetricAlg.DES, DES_KEY, data, Padding.ZeroPadding));
    }
}
