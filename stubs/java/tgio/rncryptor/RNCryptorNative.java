// Stands in for tgio.rncryptor.RNCryptorNative, a JNI wrapper of RNCryptor whose native library does
// not load on the JVM. It hands the work on to JNCryptor (org.cryptonode.jncryptor), RNCryptor v3 in Java.
package tgio.rncryptor;

import android.util.Base64;

import org.cryptonode.jncryptor.AES256JNCryptor;

import java.nio.charset.StandardCharsets;

public class RNCryptorNative {

    /**
     * Decrypts RNCryptor v3 password-based data given as Base64 text; returns the plain text as UTF-8,
     * or an empty string when the data cannot be decoded or decrypted with this password.
     */
    public String decrypt(String encrypted, String password) {
        try {
            byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
            byte[] plain = new AES256JNCryptor().decryptData(data, password.toCharArray());
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
