/*
 * Provides two static card-payment helpers keyed by SM4 or DES. encrypt builds a PIN field and an
 * account field as hex text, decodes and XORs them, and encrypts the result in ECB mode. mac
 * CBC-encrypts data with an IV of zero bytes and returns the final ciphertext block. Both methods
 * share no state and return uppercase hex strings.
 */
package io.soft.algorithm.api;

import io.soft.algorithm.util.Checker;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

/**
 * <p>PIN主要用在于密码的交换中，由于password的长度不一致，
 * 通过掩码PIN方式将password规范化做填充处理
 * <p>
 * <p>这里采用ANSI Format 0：PIN掩码与账号掩码相异或得到
 *
 * <p> <i>注意：</i>PIN类不会针对Account来校验，因此账号是任意格式的字符串
 */
public class PIN {

    /**
     * PIN字段加密, PIN加密使用SM4/DES-ECB形式。
     * 账号超过12位时取右13位中不包括校验位在内的12位。
     *
     * @param alg     支持SM4/DES加密算法
     * @param key     密钥，长度需为8字节的整数倍
     * @param pin     4-12位PIN值
     * @param account PAN卡号
     * @return String 加密后的PIN串
     * @see SymmetricAlg
     */
    public static String encrypt(SymmetricAlg alg, byte[] key, String pin, String account) {
        // Only SM4 and DES pass; the key length must be a multiple of 8 bytes, and the PIN must be
        // 4 to 12 characters.
        Checker.check(alg == SymmetricAlg.SM4 || alg == SymmetricAlg.DES, "The algorithm only support SM4/DES");
        Checker.check(key != null && key.length % 8 == 0, "The key of DES must be 64/128/192 bits or the key of SM4 must be 128 bits");
        Checker.check(pin != null && pin.length() >= 4 && pin.length() <= 12, "The pin must not be null and in [4, 12] bytes");
        Checker.check(account != null && account.length() > 0, "The pin must not be null & empty");

        // 根据PIN生成掩码，ANSI Format 0
        int length = SymmetricAlg.SM4 == alg ? 32 : 16;
        // length counts hex characters: 32 for SM4 and 16 for DES, which decode to 16 and 8 bytes,
        // one cipher block each, so the NoPadding encryption below receives exactly one block.
        byte[] pinBlock = new byte[length];
        // 默认使用 F替换
        Arrays.fill(pinBlock, (byte) 0x46);
        // The field starts with the PIN length as two hex digits, then the PIN, and 'F' fills the
        // rest; PIN 1234 under DES gives 041234FFFFFFFFFF.
        byte[] pinBytes = String.format("%02X%s", pin.length(), pin).getBytes();
        System.arraycopy(pinBytes, 0, pinBlock, 0, pinBytes.length);

        // 根据账号生成掩码，ANSI Format 0
        byte[] accountBlock = new byte[length];
        Arrays.fill(accountBlock, (byte) 0x30);
        // When the account is longer than 12 characters, this takes the 12 characters left of the
        // last one; otherwise it takes the whole account. For 1234567890123456 that is
        // 456789012345, right-aligned over '0' fill to 0000456789012345 under DES.
        byte[] accountBytes = account.substring(Math.max(0, account.length() - 13),
                account.length() > 12 ? account.length() - 1 : account.length()).getBytes();
        System.arraycopy(accountBytes, 0, accountBlock, length - accountBytes.length, accountBytes.length);

        // PIN掩码与账号掩码相异或
        byte[] xored = new byte[length / 2];
        // Hex.decode packs two characters into each byte, giving 04 12 34 FF FF FF FF FF in the
        // example, so the PIN and account characters must be hex digits for decoding to succeed.
        byte[] pinBlockBytes = Hex.decode(pinBlock);
        byte[] accountBlockBytes = Hex.decode(accountBlock);
        // XORs the two fields byte by byte. With the examples the first bytes are 0x04 ^ 0x00 =
        // 0x04 and then 0x12 ^ 0x00 = 0x12.
        for (int index = 0; index < length / 2; index++) {
            xored[index] = (byte) (pinBlockBytes[index] ^ accountBlockBytes[index]);
        }

        // ECB模式加密PIN掩码
        return Hex.toHexString(SymmetricKey.newInstance(alg, key).encryptECB(xored, Padding.NoPadding)).toUpperCase();
    }

    /**
     * 计算MAC值
     *
     * @param alg     支持SM4/DES加密算法
     * @param key     密钥，长度需为8字节的整数倍
     * @param data    待计算的data
     * @param padding 支持ZeroPadding/OptionalZeroPadding/ISO_ICE_7816d4Padding/OptionalISO_ICE_7816d4Padding填充
     * @return String MAC值的十六进制串
     * @see SymmetricAlg
     */
    public static String mac(SymmetricAlg alg, byte[] key, byte[] data, Padding padding) {
        // The MAC is the last CBC ciphertext block, computed with an IV of blockSize zero bytes (8
        // for DES, 16 for SM4). For example, a 24-byte DES ciphertext yields bytes 16 to 23 as 16
        // uppercase hex characters.
        Checker.check(alg == SymmetricAlg.SM4 || alg == SymmetricAlg.DES, "The algorithm only support SM4/DES");
        Checker.check(key != null && key.length % 8 == 0, "The key of DES must be 64/128/192 bits or the key of SM4 must be 128 bits");
        Checker.check(data != null, "The data must not be null");
        // Only these four paddings pass; null or any other padding fails here before encryption
        // starts.
        Checker.check((padding == Padding.ZeroPadding) || (padding == Padding.OptionalZeroPadding) || (padding == Padding.ISO_ICE_7816d4Padding) || (padding == Padding.OptionalISO_ICE_7816d4Padding), "The padding only support ZeroPadding/OptionalZeroPadding/ISO10126Padding/OptionalISO10126Padding");

        // 分组大小
        int blockSize = alg == SymmetricAlg.DES ? 8 : 16;
        // CBC模式加密
        byte[] macBytes = new SymmetricKey(alg, key).encryptCBC(data, new byte[blockSize], padding);

        // 获取最后的计算的分组
        return Hex.toHexString(macBytes, macBytes.length - blockSize, blockSize).toUpperCase();
    }

}
