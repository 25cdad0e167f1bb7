/*
 * Encrypts and decrypts short strings with AES, using a key derived from a password: the
 * password's UTF-8 bytes are SHA-1 hashed and the first 16 bytes become the key. Ciphertext is
 * carried as Base64 with no line wrapping. Each public call runs deriveKey first, because the
 * cipher is initialised from the shared static keySpec that deriveKey sets. Both methods catch
 * every exception and return null, so callers must check for null.
 */
package p2p;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {
    private static final byte[] defaultKeyBytes =
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static byte[] keyBytes;
    private static SecretKeySpec keySpec;

    /**
     * Reverses encrypt by Base64-decoding, decrypting with the password's key, and building a
     * String with the platform default charset. Any exception returns null, including a null
     * argument, malformed Base64 or a padding error from a wrong password.
     */
    public static String decrypt(String password, String encryptedData) {
        String decrypted = null;
        try {
            deriveKey(password);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            decrypted = new String(cipher.doFinal(Base64.decode(encryptedData, Base64.NO_WRAP)));
        } catch (Exception e) {
            decrypted = null;
        }
        return decrypted;
    }

    /**
     * The plaintext is encoded as UTF-8 before encryption. A null password or data, or any cipher
     * failure, returns null rather than throwing.
     */
    public static String encrypt(String password, String data) {
        String encrypted = null;
        try {
            deriveKey(password);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            encrypted = Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            encrypted = null;
        }
        return encrypted;
    }

    public static String getDeviceAddress(Context context) {
        return "11:22:33";

    }

    /**
     * SHA-1 yields 20 bytes, and copyOf keeps the first 16, which gives an AES-128 key. If either
     * checked exception occurs, keySpec keeps its value from the previous call. A null password
     * throws a NullPointerException that is not caught here but is caught by encrypt or decrypt.
     */
    private static void deriveKey(String password) {
        MessageDigest digest;
        try {
            keyBytes = password.getBytes("UTF-8");
            digest = MessageDigest.getInstance("SHA-1");
            keyBytes = digest.digest(keyBytes);
            keyBytes = Arrays.copyOf(keyBytes, 16); // use only first 128 bit
            keySpec = new SecretKeySpec(keyBytes, "AES");
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
