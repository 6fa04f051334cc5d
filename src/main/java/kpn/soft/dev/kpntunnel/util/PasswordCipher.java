/*
 * Encrypts and decrypts strings with PBEWithMD5AndDES, using a key derived from the password given
 * to the constructor, a fixed salt and 20 iterations. encrypt returns the ciphertext as
 * single-line Base64 and decrypt reverses it, so both sides need the same password. A null input
 * is treated as empty bytes.
 */
package kpn.soft.dev.kpntunnel.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PasswordCipher {

    private final String charset = "utf-8";
    private char[] password = null;
    /**
     * The salt is fixed, so the same password and plaintext always give the same ciphertext.
     */
    private final byte[] salt = "SmartVPN".getBytes();

    public PasswordCipher(String key) {
        password = key.toCharArray();
    }

    public String encrypt(String input) throws 
                 UnsupportedEncodingException, InvalidAlgorithmParameterException,
                 InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
                 BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        byte[] valueToEncrypt;
        if (input != null) {
            valueToEncrypt = input.getBytes(charset);
        } else {
            // An empty input still encrypts to one padded 8-byte block, which is 12 Base64
            // characters.
            valueToEncrypt = new byte[0];
        }

        // Derive the key
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        SecretKey key = factory.generateSecret(new PBEKeySpec(password));

        // Encrypt the data      
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
        AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, 20);
        cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
        byte[] encryptedValue = cipher.doFinal(valueToEncrypt);

        // NO_WRAP keeps the result on one line, so it can be stored as a single preference value.
        return new String(Base64.encode(encryptedValue,
                        Base64.NO_WRAP), charset);
    }

    public String decrypt(String input) throws 
                 UnsupportedEncodingException, InvalidAlgorithmParameterException,
                 InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
                 BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        byte[] encryptedValue;
        if (input != null) {
            // DEFAULT decoding accepts line breaks, so both wrapped and unwrapped Base64 decode.
            encryptedValue = Base64.decode(input, Base64.DEFAULT);
        } else {
            encryptedValue = new byte[0];
        }

        // Derive the key
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        SecretKey key = factory.generateSecret(new PBEKeySpec(password));

        // Decrypt the data      
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
        AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, 20);
        cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
        // A wrong password or altered text usually fails the padding check here and throws
        // BadPaddingException instead of returning text.
        byte[] decryptedValue = cipher.doFinal(encryptedValue);

        return new String(decryptedValue, charset);
    }
    
}
