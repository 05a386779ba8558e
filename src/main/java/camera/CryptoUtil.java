/*
 * Decrypts byte arrays with AES in CBC mode with PKCS5 padding, using a key supplied by the caller
 * and the class-wide iv array. Any failure is printed and returned as null.
 */
package camera;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtil {

    static byte[] iv = { (byte)0xCA, (byte)0xFE, (byte)0xCA, (byte)0xFE, (byte)0x12, (byte)0x34, (byte)0x56, (byte)0x78,
                          (byte)0xCA, (byte)0xFE, (byte)0xCA, (byte)0xFE, (byte)0x87, (byte)0x65, (byte)0x43, (byte)0x21};
    static byte[] key = { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};

    public static byte[] decrypt(byte[] keyBytes, byte[] data) {
        // 2 = Cipher.DECRYPT_MODE
        return transform(2, keyBytes, data);
    }

    /**
     * A new cipher is built on each call, so callers share only the static iv. The key must be 16,
     * 24 or 32 bytes long; any other length makes init throw, and the catch turns that into null.
     */
    private static byte[] transform(int mode, byte[] keyBytes, byte[] data) {

        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, secretKeySpec, ivParameterSpec);
            return cipher.doFinal(data);

        } catch (Exception e) {
            System.out.println(e);
            return null;
        }
    }
}
