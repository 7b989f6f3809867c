/*
 * Symmetric encryption of short secrets with AES-256-GCM. The key is 32 bytes given as standard
 * base64 (for example from KASTRA_SECRET_KEY); a null or blank key leaves the instance without a
 * key, which verfuegbar() reports. encrypt returns base64url without padding of a fresh 12-byte IV
 * followed by ciphertext and 128-bit tag; the text carries no prefix (GeheimnisConverter adds
 * enc:v1:). decrypt reverses it and throws on any input that does not decrypt and authenticate.
 */
package com.galrono.kastra.util;

import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ver- und Entschlüsselung von Geheimnissen (Kennwörter, Schlüssel, Tokens) mit dem Schlüssel aus
 * {@code KASTRA_SECRET_KEY}.
 */
public class Secrets {

    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    /** null, wenn kein Schlüssel gesetzt ist. */
    private final SecretKey key;

    /**
     * @param keyOrNull 32 Byte als Base64, oder null bzw. leer für „kein Schlüssel“
     * @throws IllegalStateException wenn ein Schlüssel gesetzt, aber nicht brauchbar ist
     */
    public Secrets(String keyOrNull) {
        if (keyOrNull == null || keyOrNull.isBlank()) {
            this.key = null;
            return;
        }
        byte[] roh;
        try {
            roh = Base64.getDecoder().decode(keyOrNull.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("KASTRA_SECRET_KEY ist kein gültiges Base64. "
                    + "Einen passenden Schlüssel erzeugt: head -c 32 /dev/urandom | base64", e);
        }
        if (roh.length != 32) {
            throw new IllegalStateException("KASTRA_SECRET_KEY muss 32 Byte (AES-256) lang sein, hat aber "
                    + roh.length + ". Einen passenden Schlüssel erzeugt: head -c 32 /dev/urandom | base64");
        }
        this.key = new SecretKeySpec(roh, "AES");
    }

    /** Ob ein Schlüssel vorhanden ist. */
    public boolean verfuegbar() {
        return key != null;
    }

    /** Verschlüsselt den Text; das Ergebnis ist URL-tauglich und trägt keinen Vorsatz. */
    public String encrypt(String klartext) {
        byte[] iv = Hashing.randomBytes(IV_BYTES);
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, schluessel(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] chiffre = c.doFinal(klartext.getBytes(StandardCharsets.UTF_8));
            byte[] alles = ByteBuffer.allocate(iv.length + chiffre.length).put(iv).put(chiffre).array();
            return Base64.getUrlEncoder().withoutPadding().encodeToString(alles);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Verschlüsselung fehlgeschlagen", e);
        }
    }

    /**
     * Entschlüsselt einen Wert aus {@link #encrypt}.
     *
     * @throws IllegalArgumentException wenn der Wert nicht mit diesem Schlüssel verschlüsselt wurde
     *         oder verändert ist
     */
    public String decrypt(String chiffretext) {
        SecretKey k = schluessel();
        byte[] alles = Base64.getUrlDecoder().decode(chiffretext);
        if (alles.length < IV_BYTES + TAG_BITS / 8) {
            throw new IllegalArgumentException("Der verschlüsselte Wert ist zu kurz.");
        }
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(TAG_BITS, alles, 0, IV_BYTES));
            byte[] klar = c.doFinal(alles, IV_BYTES, alles.length - IV_BYTES);
            return new String(klar, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Der verschlüsselte Wert passt nicht zum Schlüssel "
                    + "oder wurde verändert.", e);
        }
    }

    private SecretKey schluessel() {
        if (key == null) {
            throw KastraException.of(ErrorCode.INTERNAL_ERROR,
                            "Es ist kein Schlüssel zum Verschlüsseln von Geheimnissen eingerichtet.")
                    .hint("Trage KASTRA_SECRET_KEY (32 Byte als Base64, etwa aus "
                            + "head -c 32 /dev/urandom | base64) in /etc/kastra/control-plane.env ein "
                            + "und starte das Panel neu.");
        }
        return key;
    }
}
