/*
 * Static helpers for random values and digests: bytes from one shared SecureRandom, tokens as
 * lowercase hex (n bytes give 2n characters from 0-9 and a-f, URL-safe, and at least 16 for the
 * 10 bytes of a recovery code), lowercase SHA-256 hex of text (UTF-8) or bytes, and a comparison
 * whose running time does not depend on where two strings differ.
 */
package com.galrono.kastra.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

/** Zufallswerte, Tokens und SHA-256-Prüfsummen. */
public final class Hashing {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Hashing() {
    }

    /** {@code n} kryptographisch zufällige Bytes. */
    public static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** Token aus {@code n} Zufallsbytes, als Hex in Kleinbuchstaben ({@code 2n} Zeichen). */
    public static String randomToken(int n) {
        return HexFormat.of().formatHex(randomBytes(n));
    }

    /** SHA-256 des Textes in UTF-8, als Hex in Kleinbuchstaben. */
    public static String sha256Hex(String text) {
        return sha256Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    /** SHA-256 der Bytes, als Hex in Kleinbuchstaben. */
    public static String sha256Hex(byte[] daten) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(daten));
        } catch (NoSuchAlgorithmException e) {
            // Jede Java-Plattform muss SHA-256 anbieten.
            throw new IllegalStateException(e);
        }
    }

    /** Vergleich in konstanter Zeit; null ist keinem Wert gleich. */
    public static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}
