/*
 * Time-based one-time passwords after RFC 6238 with the usual authenticator-app settings: 30-second
 * steps, HmacSHA1 and six digits, with the secret as Base32 text. generateSecret makes a new
 * 160-bit secret, provisioningUri the otpauth:// address for the QR code. schritt accepts a code
 * from the current step or one step either side and returns the matched step, so the caller can
 * store it and refuse the same code a second time; verify only says whether a code fits.
 */
package com.galrono.kastra.security;

import com.galrono.kastra.util.Hashing;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Service;

/**
 * TOTP (RFC 6238): 30-s-Schritte, HmacSHA1, 6 Ziffern, Geheimnis in Base32.
 */
@Service
public class TotpService {

    /** Dauer eines Zeitschritts in Sekunden. */
    private static final long SCHRITT_SEKUNDEN = 30;

    /** Angenommene Schritte vor und nach dem aktuellen, für Uhren, die etwas abweichen. */
    private static final int FENSTER = 1;

    private static final int ZIFFERN = 6;

    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /** Neues Geheimnis: 20 Zufallsbytes (160 Bit) als Base32 ohne Auffüllzeichen. */
    public String generateSecret() {
        return base32(Hashing.randomBytes(20));
    }

    /** Adresse für die Authenticator-App, etwa otpauth://totp/Kastra:admin?secret=…&issuer=Kastra. */
    public String provisioningUri(String issuer, String account, String secret) {
        return "otpauth://totp/" + enc(issuer) + ":" + enc(account)
                + "?secret=" + secret + "&issuer=" + enc(issuer)
                + "&algorithm=SHA1&digits=" + ZIFFERN + "&period=" + SCHRITT_SEKUNDEN;
    }

    /** Passt der Code zum Geheimnis (aktueller Schritt ± {@value #FENSTER})? */
    public boolean verify(String secret, String code) {
        return schritt(secret, code, null) != null;
    }

    /**
     * Der Zeitschritt, zu dem der Code passt, oder null, wenn der Code fehlt, falsch ist oder sein
     * Schritt nicht nach {@code lastStep} liegt (schon verbraucht).
     */
    public Long schritt(String secret, String code, Long lastStep) {
        if (secret == null || code == null) return null;
        // Apps show the code as "123 456"; the blank is ignored.
        String eingabe = code.replace(" ", "").trim();
        if (eingabe.length() != ZIFFERN || !eingabe.chars().allMatch(Character::isDigit)) return null;
        byte[] schluessel = base32Decode(secret);
        long jetzt = System.currentTimeMillis() / 1000 / SCHRITT_SEKUNDEN;
        for (long s = jetzt - FENSTER; s <= jetzt + FENSTER; s++) {
            if (lastStep != null && s <= lastStep) continue;
            if (MessageDigest.isEqual(code(schluessel, s).getBytes(StandardCharsets.US_ASCII),
                    eingabe.getBytes(StandardCharsets.US_ASCII))) {
                return s;
            }
        }
        return null;
    }

    /** HOTP-Wert (RFC 4226) für einen Zähler, mit führenden Nullen auf sechs Stellen. */
    private static String code(byte[] schluessel, long zaehler) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(schluessel, "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(zaehler).array());
            int versatz = h[h.length - 1] & 0x0f;
            int wert = ((h[versatz] & 0x7f) << 24) | ((h[versatz + 1] & 0xff) << 16)
                    | ((h[versatz + 2] & 0xff) << 8) | (h[versatz + 3] & 0xff);
            return String.format("%06d", wert % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA1 nicht verfügbar", e);
        }
    }

    private static String base32(byte[] daten) {
        StringBuilder sb = new StringBuilder();
        int puffer = 0;
        int bits = 0;
        for (byte b : daten) {
            puffer = (puffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                sb.append(BASE32.charAt((puffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) sb.append(BASE32.charAt((puffer << (5 - bits)) & 31));
        return sb.toString();
    }

    /** Base32 lesen; Groß-/Kleinschreibung, Leerzeichen und '=' am Ende zählen nicht. */
    private static byte[] base32Decode(String text) {
        String s = text.replace(" ", "").replace("=", "").toUpperCase();
        ByteBuffer out = ByteBuffer.allocate(s.length() * 5 / 8);
        int puffer = 0;
        int bits = 0;
        for (char c : s.toCharArray()) {
            int v = BASE32.indexOf(c);
            if (v < 0) throw new IllegalArgumentException("Kein Base32-Zeichen: " + c);
            puffer = (puffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (puffer >> (bits - 8)));
                bits -= 8;
            }
        }
        return out.array();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
