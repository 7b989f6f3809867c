/*
 * Einmalcodes wie eine Authenticator-App sie zeigt (RFC 6238: HOTP über 30-s-Schritte, HmacSHA1,
 * sechs Ziffern), unabhängig von TotpService gerechnet, damit die Tests dessen Rechnung prüfen.
 */
package com.galrono.kastra.security;

import java.nio.ByteBuffer;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Einmalcode {

    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private Einmalcode() {
    }

    /** Der aktuelle 30-s-Schritt. */
    public static long schritt() {
        return System.currentTimeMillis() / 1000 / 30;
    }

    /** Wartet, bis im laufenden Schritt noch mindestens fünf Sekunden bleiben. */
    public static void schrittMitLuft() throws InterruptedException {
        while (System.currentTimeMillis() / 1000 % 30 >= 25) Thread.sleep(250);
    }

    /** Der Code zum Base32-Geheimnis für einen Schritt. */
    public static String code(String geheimnis, long schritt) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(base32(geheimnis), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(schritt).array());
            int o = h[h.length - 1] & 0x0f;
            int wert = ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff;
            return String.format(Locale.ROOT, "%06d", wert % 1_000_000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] base32(String text) {
        ByteBuffer out = ByteBuffer.allocate(text.length() * 5 / 8);
        int puffer = 0;
        int bits = 0;
        for (char c : text.toUpperCase(Locale.ROOT).toCharArray()) {
            puffer = (puffer << 5) | BASE32.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (puffer >> (bits - 8)));
                bits -= 8;
            }
        }
        return out.array();
    }
}
