package com.selvalix.accounts.common;

import android.os.Build;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 对称加密与解密类. 密钥由本机MAC地址生成，MAC地址不同会导致解密失败.
 *
 */

public final class AesCipher {

    /**
     * Returns the uppercase hex SHA-256 of the MAC string: 64 characters. Returns "" if the digest
     * is unavailable. Encrypt and decrypt must see the same MAC, or decryption fails.
     */
    private static String getMacHash() {
        String macHash = "";
        try {
            String mac = Util.getMac();
            MessageDigest digest = MessageDigest.getInstance("sha-256");

            // Uses the platform default charset. The MAC string is ASCII hex and colons.
            byte[] bytes = mac.getBytes();

            byte[] result = digest.digest(bytes);
            macHash = toHex(result);
        } catch (NoSuchAlgorithmException e) {
        }

        return macHash;
    }

    /**
     * AES 加密
     *
     * @param str
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static String encrypt(String str) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        String strMacHash = getMacHash();

        byte[] keyBytes = generateKey(strMacHash.getBytes());
        // The plaintext is encoded with the default charset, and decrypt decodes with the same
        // default.
        byte[] input = str.getBytes();
        byte[] encrypted = encryptBytes(keyBytes, input);

        // The output is uppercase hex, the form hexToBytes expects.
        return toHex(encrypted);

    }

    /**
     * 将byte数组转换为Hex字符串
     *
     * @param pData
     * @return
     */
    public static String toHex(byte[] pData) {
        String result;

        if (pData == null) {
            result = "";
        } else {
            StringBuffer buf = new StringBuffer(pData.length * 2);

            for (int i = 0; i < pData.length; i++) {
                appendHexByte(buf, pData[i]);
            }

            result = buf.toString();
        }

        return result;
    }

    /**
     * Hex码
     */
    private static final String HEX = "0123456789ABCDEF";

    /**
     * 将byte转换为Hex码
     *
     * @param pBuffer
     * @param pByte
     */
    private static void appendHexByte(StringBuffer pBuffer, byte pByte) {
        // Masking undoes sign extension: (byte)0xAB >> 4 is -6, and & 0x0F gives 10, which is 'A'.
        pBuffer.append(HEX.charAt((pByte >> 4) & 0x0F)).append(HEX.charAt(pByte & 0x0F));
    }

    /**
     * @param secretKey
     * @param input
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    private static byte[] encryptBytes(byte[] secretKey, byte[] input) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Key key = new SecretKeySpec(secretKey, "AES");
        // The bare "AES" lets the provider pick mode and padding. encryptBytes and decryptBytes
        // must keep the same transformation string.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(input);
    }

    /**
     * AES 解密
     *
     * @param str
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static String decrypt(String str) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        String strMacHash = getMacHash();
        byte[] keyBytes = generateKey(strMacHash.getBytes());
        // Expects an even-length hex string from encrypt.
        byte[] input = hexToBytes(str);

        byte[] decrypted = decryptBytes(keyBytes, input);

        return new String(decrypted);

    }

    /**
     * 按照SHA1PRNG算法生成密钥
     *
     * @return
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    private static byte[] generateKey(byte[] seed) throws NoSuchAlgorithmException,
            NoSuchProviderException {
        // The key must come out identical for encrypt and decrypt. So the generator is seeded with
        // the MAC hash before any output is drawn, and the key size stays 256 bits.
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = null;
        // From API 17 the provider is named explicitly. Changing it can change the derived key and
        // break decryption of stored data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            } catch (NoSuchProviderException e) {
                // Newer platforms have no "Crypto" provider, and their SHA1PRNG ignores the seed.
                // There the key is the SHA-256 of the seed, the same for encrypt and decrypt.
                return MessageDigest.getInstance("sha-256").digest(seed);
            }
        } else {
            sr = SecureRandom.getInstance("SHA1PRNG");
        }
        sr.setSeed(seed);
        kgen.init(256, sr);
        return kgen.generateKey().getEncoded();
    }

    /**
     * @param secretKey
     * @param input
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    private static byte[] decryptBytes(byte[] secretKey, byte[] input) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Key key = new SecretKeySpec(secretKey, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(input);
    }

    public static byte[] hexToBytes(String str) {
        // A trailing odd character is ignored. Non-hex pairs throw NumberFormatException. "0AFF"
        // gives {10, -1}.
        int len = str.length() / 2;
        byte[] buffer = new byte[len];
        for (int i = 0; i < len; i++) {
            buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
        }
        return buffer;
    }

}
