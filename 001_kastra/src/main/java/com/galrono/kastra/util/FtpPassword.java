/*
 * Hashes FTP passwords before they are stored and sent to the node as password_hash. The format
 * is SHA-512 crypt ($6$<salt>$...), the crypt(3) form that FTP daemons and PAM on
 * Linux check directly, with the salt drawn from a SecureRandom.
 */
package com.galrono.kastra.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.apache.commons.codec.digest.Sha2Crypt;

/** Passwort-Hash für FTP-Zugänge im crypt-Format. */
public final class FtpPassword {

    private static final SecureRandom RANDOM = new SecureRandom();

    private FtpPassword() {
    }

    /** SHA-512-crypt des Passworts mit frischem Salz. */
    public static String hash(String passwort) {
        return Sha2Crypt.sha512Crypt(passwort.getBytes(StandardCharsets.UTF_8), null, RANDOM);
    }
}
