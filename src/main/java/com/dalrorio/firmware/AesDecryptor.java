/*
 * Decrypts AES/CBC/PKCS5Padding data from one stream into another, passing 1024-byte chunks
 * through a CipherOutputStream. The key is the caller's string bytes and the IV is a constant
 * string. Every checked exception is caught and logged or printed rather than thrown.
 */
package com.dalrorio.firmware;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {

    /**
     * Returns false when the key is unusable or the stream fails partway, so the caller can drop
     * the output.
     */
    static public boolean decryptStream(InputStream stream, OutputStream out, String key) {

        final String keyString = key;
        // The bytes use the platform default charset, and AES accepts only 16, 24 or 32 of them,
        // so any other length fails init and returns false. A null key throws here, outside every
        // catch.
        final SecretKeySpec keySpec = new SecretKeySpec(keyString.getBytes(), "AES");
        final String ivString = "PLACEHOLDER_IV16";
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(ivString.getBytes()));
        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        } catch (final NoSuchPaddingException e) {
            e.printStackTrace();
            return false;
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return false;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return false;
        }
        // Plaintext reaches out only as whole blocks are decrypted, and the padded last block
        // waits for close().
        CipherOutputStream cos = new CipherOutputStream(out, cipher);
        try {
            final byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, and a 0-byte read writes nothing.
            while ((length = stream.read(buffer)) >= 0) {
                cos.write(buffer, 0, length);
            }
            cos.flush();
            // Closing cos also closes out.
            cos.close();
            stream.close();
        } catch (final IOException ex) {
            Log.e("AES", "aes exception :" + ex.toString());
            return false;
        }
        return true;
    }

}
