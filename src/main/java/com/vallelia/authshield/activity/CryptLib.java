/*
 * AES/CBC/PKCS5Padding string encryption plus hex digest and random hex helpers. encrypt and
 * decrypt both go through encryptDecrypt. It loads the caller's key into a 32-byte buffer and the
 * fixed _initVector into a 16-byte IV, then runs the shared Cipher; ciphertext travels as Base64
 * text. The buffers and the Cipher are instance state reused by each call, so one instance serves
 * one caller at a time. The static helpers return lowercase hex, SHA256 and generateRandomIV cut
 * to a requested length.
 */
package com.vallelia.authshield.activity;

import android.util.Base64;

import com.vallelia.authshield.util.LckRandom;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptLib {

    private enum EncryptMode {
        ENCRYPT, DECRYPT
    }

    Cipher _cx;
    /**
     * Always 32 bytes; refilled from the caller's key on each call, zero-padded or truncated to
     * fit.
     */
    byte[] _key;
    byte[] _iv;
    /**
     * Copied into _iv on every call, so the IV does not vary between calls.
     */
    private final String _initVector = "0f5d6acb7a163c5c";

    public CryptLib() throws NoSuchAlgorithmException, NoSuchPaddingException {
        _cx = Cipher.getInstance("AES/CBC/PKCS5Padding"); // cipher is not thread
        // safe
        _key = new byte[32]; // AES-256 key
        _iv = new byte[16]; // AES-256 initialization vector
    }

    public static String SHA512(String inputString) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        digest.update(inputString.getBytes("UTF-8"));
        byte[] messageDigest = digest.digest();

        StringBuffer hexString = new StringBuffer();
        for (byte aMessageDigest : messageDigest) {
            // %02x prints a byte's unsigned value as two digits, e.g. -1 becomes ff, so the
            // 64-byte digest yields 128 hex characters.
            hexString.append(String.format("%02x", aMessageDigest));
        }

        return hexString.toString();
    }

    private String encryptDecrypt(String inputText, String key, EncryptMode mode) throws UnsupportedEncodingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

        String output = "";
        // Keys longer than 32 UTF-8 bytes are cut to their first 32; a 10-byte key fills bytes 0-9
        // and, after the fill below, leaves 10-31 zero.
        int len = key.getBytes("UTF-8").length; // length of the key provided
        if (key.getBytes("UTF-8").length > _key.length)
            len = _key.length;

        int ivlen = _initVector.getBytes("UTF-8").length;
        // The 16-character vector encodes to 16 UTF-8 bytes, exactly filling _iv.
        if (_initVector.getBytes("UTF-8").length > _iv.length)
            ivlen = _iv.length;

        Arrays.fill(_key, (byte) 0); // no bytes of a longer earlier key stay behind
        System.arraycopy(key.getBytes("UTF-8"), 0, _key, 0, len);
        System.arraycopy(_initVector.getBytes("UTF-8"), 0, _iv, 0, ivlen);

        SecretKeySpec keySpec = new SecretKeySpec(_key, "AES");

        IvParameterSpec ivSpec = new IvParameterSpec(this._iv);
        // The two checks are separate, but EncryptMode has only these two values, so exactly one
        // branch sets output.
        if (mode.equals(EncryptMode.ENCRYPT)) {
            // Encryption
            _cx.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] results = _cx.doFinal(inputText.getBytes("UTF-8"));
            // Base64.DEFAULT inserts line breaks into the encoded text.
            output = Base64.encodeToString(results, Base64.DEFAULT);
        }

        if (mode.equals(EncryptMode.DECRYPT)) {
            _cx.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // getBytes() here and new String below use the platform default charset, whereas
            // encryption encodes the plain text as UTF-8; a wrong key or altered ciphertext
            // normally surfaces from doFinal as BadPaddingException.
            byte[] decodedValue = Base64.decode(inputText.getBytes(), Base64.DEFAULT);
            byte[] decryptedVal = _cx.doFinal(decodedValue);
            output = new String(decryptedVal);
        }

        return output;
    }

    public static String SHA256(String inputString, int size) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(inputString.getBytes("UTF-8"));
        byte[] messageDigest = digest.digest();

        StringBuffer hexString = new StringBuffer();
        for (byte aMessageDigest : messageDigest) {
            hexString.append(String.format("%02x", aMessageDigest));
        }

        // Cuts the 64-character hex digest to size when size is 64 or less, e.g. size 32 gives the
        // first 32 characters; a larger size returns all 64, and a negative one makes substring
        // throw.
        return size > hexString.toString().length() ? hexString.toString() : hexString.toString().substring(0, size);
    }

    public String encrypt(String plainText, String key) throws InvalidKeyException, UnsupportedEncodingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        return encryptDecrypt(plainText, key, EncryptMode.ENCRYPT);
    }

    public String decrypt(String encryptedText, String key) throws InvalidKeyException, UnsupportedEncodingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        return encryptDecrypt(encryptedText, key, EncryptMode.DECRYPT);
    }

    public static String generateRandomIV(int size) {
        SecureRandom ranGen = new SecureRandom();
        // Always 16 random bytes, i.e. 32 hex characters; size only truncates the hex string, and
        // any size of 32 or more returns all of it.
        byte[] ivBytes = new byte[16];
        ranGen.nextBytes(ivBytes);
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < ivBytes.length; i++) {
            hexString.append(String.format("%02x", ivBytes[i]));
        }

        return size > hexString.toString().length() ? hexString.toString() : hexString.toString().substring(0, size);

    }

    public static void main(String args[]) {
        try {
            CryptLib _crypt = new CryptLib();
            String key = LckRandom.createLck(16, null);
            System.out.println("randomKey===" + key);
            // Hashing and cutting to 32 hex characters gives a 32-byte UTF-8 key that fills _key
            // exactly, so no zero padding applies.
            key = CryptLib.SHA256(key, 32);
            // Same literal as _initVector and only printed; the cipher takes its IV from the
            // field.
            String IV = "0f5d6acb7a163c5c";
            System.out.println("key===" + key + "===" + key.length());
            System.out.println("iv===" + IV);

            String plainText = "This is the text to be encrypted.";

            String encryptedText = _crypt.encrypt(plainText, key);
            // Decrypts with the same key to complete the round trip; the result is not printed.
            _crypt.decrypt(encryptedText, key);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
