/*
 * JPA attribute converter for string columns. On write it prefixes the result of Secrets.encrypt
 * with VORSATZ when a key is available; on read it strips the prefix and calls decrypt. The
 * Secrets instance is shared statically and built lazily from the environment unless verwende
 * installs one first. Values without the prefix pass through unchanged in both directions, so
 * plaintext rows stay readable and are encrypted the next time they pass through
 * convertToDatabaseColumn.
 */
package com.galrono.kastra.util;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verschlüsselt sensible Freitexte vor dem Speichern in der Datenbank, sofern ein Schlüssel
 * ({@code KASTRA_SECRET_KEY}) gesetzt ist. Jeder verschlüsselte Wert trägt das Vorsatzkennzeichen
 * {@link #VORSATZ}.
 *
 * <p>Rückwärtskompatibel: Lesen reicht Werte ohne Vorsatz unverändert als Klartext-Altbestand durch,
 * Schreiben speichert Klartext, solange kein Schlüssel vorhanden ist.
 */
@Converter
public class GeheimnisConverter implements AttributeConverter<String, String> {

    private static final Logger log = LoggerFactory.getLogger(GeheimnisConverter.class);

    /** Kennzeichen eines verschlüsselten Wertes; fehlt es, gilt der Wert als Klartext-Altbestand. */
    public static final String VORSATZ = "enc:v1:";

    /** Schlüssel-Container, beim ersten Gebrauch aus {@code KASTRA_SECRET_KEY} erzeugt. */
    private static volatile Secrets secrets;

    private static Secrets verschluesselung() {
        // Double-checked locking on a volatile field: the unsynchronized read serves the common
        // case, and the second read inside the lock keeps two threads from both building a
        // Secrets. The stored instance stays until verwende replaces it.
        Secrets s = secrets;
        if (s == null) {
            synchronized (GeheimnisConverter.class) {
                s = secrets;
                if (s == null) {
                    s = new Secrets(System.getenv("KASTRA_SECRET_KEY"));
                    secrets = s;
                }
            }
        }
        return s;
    }

    /**
     * Gibt einen bereiten {@link Secrets} vor, statt den Schlüssel aus der Umgebungsvariable zu lesen,
     * und warnt, wenn er keinen Schlüssel enthält.
     */
    public static void verwende(Secrets s) {
        // This replaces any instance already built from the environment. Calling it before the
        // first conversion means KASTRA_SECRET_KEY is never read.
        secrets = s;
        if (!s.verfuegbar()) {
            log.warn("KASTRA_SECRET_KEY ist nicht gesetzt: CA-Schluessel, Server-Schluessel, Zertifikatsschluessel, "
                    + "Repository-Kennwoerter und Zugangsdaten der Sicherungsziele liegen im Klartext in der "
                    + "Datenbank. Ein Schluessel in /etc/kastra/control-plane.env stellt sie beim naechsten "
                    + "Start um.");
        }
    }

    @Override
    public String convertToDatabaseColumn(String klartext) {
        Secrets s = verschluesselung();
        if (klartext == null || klartext.isEmpty() || !s.verfuegbar()) {
            return klartext; // leer, oder (noch) kein Schlüssel da: nichts verschlüsseln
        }
        // This check makes writing idempotent: a value that already carries the prefix is stored
        // as it is.
        if (klartext.startsWith(VORSATZ)) {
            return klartext; // schon verschlüsselt, nicht doppelt einhüllen
        }
        return VORSATZ + s.encrypt(klartext);
    }

    @Override
    public String convertToEntityAttribute(String gespeichert) {
        // The prefix check comes before the key is fetched, so plaintext rows can be read even
        // when no key is configured.
        if (gespeichert == null || !gespeichert.startsWith(VORSATZ)) {
            return gespeichert; // Klartext-Altbestand unverändert durchreichen, rückwärtskompatibel
        }
        Secrets s = verschluesselung();
        if (!s.verfuegbar()) {
            // Throwing here, instead of returning the prefixed text, keeps ciphertext from
            // reaching the application as if it were the stored value.
            throw new IllegalStateException("Ein verschlüsselter Wert liegt vor, aber KASTRA_SECRET_KEY fehlt. "
                    + "Ohne den Schlüssel aus /etc/kastra/control-plane.env sind CA-Schlüssel und Sicherungskennwörter nicht lesbar.");
        }
        return s.decrypt(gespeichert.substring(VORSATZ.length()));
    }
}
