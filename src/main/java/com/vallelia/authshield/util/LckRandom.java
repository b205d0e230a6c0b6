/*
 * Static helpers that build random strings by drawing characters uniformly from an alphabet using
 * SecureRandom. createSecureRandom picks the first available algorithm from a fixed list of names,
 * and each call to createLck or createLckPass builds a new generator.
 */
package com.vallelia.authshield.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public class LckRandom {
    /**
     * The names are tried in order. The first entry comes from a system property and is null when
     * that property is unset, so it is skipped.
     */
    private static String secureRndNames[] = {
            System.getProperty("boticelli.securerandom"), "SHA1PRNG",
            "INNEFUSecureRandom"};

    private LckRandom() {
    }

    /**
     * Throws IllegalStateException when none of the names is available, so callers get no fallback
     * generator.
     */
    private static SecureRandom createSecureRandom() {
        SecureRandom secureRandom = null;
        for (int i = 0; i < secureRndNames.length; i++)
            try {
                if (secureRndNames[i]
                        == null)
                    continue;
                secureRandom = SecureRandom.getInstance(secureRndNames[i]);
                break;
            } catch (NoSuchAlgorithmException e) {
                continue;
            }

        if (secureRandom == null)
            throw new IllegalStateException(
                    "no secure random algorithm found. (tried " + Arrays.asList(secureRndNames) + ")");
        // Left self-seeded: a time-based seed would make the output predictable.
        return secureRandom;
    }

    public static String createWord(int length) {
        return createLck(length, null);
    }

    /**
     * Returns length characters drawn from chars, or from a default 24-character alphabet of
     * digits and the letters a to n. A length of 0 gives an empty string, and an empty chars array
     * makes nextInt throw.
     */
    public static String createLck(int length, char chars[]) {
        SecureRandom rnd = createSecureRandom();
        if (chars == null)
            chars = "1234567890abcdefghijklmn".toCharArray();
        StringBuffer buf = new StringBuffer(length);
        for (int i = 0; i < length; i++)
            buf.append(chars[rnd.nextInt(chars.length)]);
        return buf.toString();
    }

    /**
     * Same as createLck except that the default alphabet has all 36 digits and lowercase letters.
     * Example: 16 characters carry 16 × log2(36) ≈ 82 bits.
     */
    public static String createLckPass(int length, char chars[]) {
        SecureRandom rnd = createSecureRandom();
        if (chars == null)
            chars = "1234567890abcdefghijklmnopqrstuvwxyz".toCharArray();
        StringBuffer buf = new StringBuffer(length);
        for (int i = 0; i < length; i++)
            buf.append(chars[rnd.nextInt(chars.length)]);
        return buf.toString();
    }

    /**
     * Prints two 16-character strings from createLck as a manual check.
     */
    public static void main(String args[]) {
        String s = createLck(16, null);
        String s1 = createLck(16, null);
        System.out.println("Output===" + s);
        System.out.println("Output1===" + s1);
    }
}
