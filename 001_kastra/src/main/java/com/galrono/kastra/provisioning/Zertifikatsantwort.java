/*
 * Reads the agent's JSON reply to a certificate action and copies validity data onto a
 * Certificate, and with zustand also the issuer and serial. lesen turns the text into an object
 * node or null, and zeit turns one field into an Instant or null. The public methods write only
 * fields that were actually read, so a bad reply leaves earlier values in place. Read failures are
 * logged at debug level and never thrown.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.domain.Certificate;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Liest die Antwort einer Zertifikatsaktion des Agenten, ein JSON-Objekt etwa der Form
 * <pre>{@code {"notAfter":"<ISO-8601>"}}</pre>
 *
 * <p>Eine leere oder unlesbare Antwort ist kein Fehler. Das Zertifikat bleibt dann unverändert.
 */
public final class Zertifikatsantwort {

    private static final Logger log = LoggerFactory.getLogger(Zertifikatsantwort.class);
    /**
     * A single shared mapper, used only for readTree.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private Zertifikatsantwort() {}

    /**
     * Übernimmt die Laufzeit aus der Antwort des Agenten ins Zertifikat.
     * Fehlt sie oder ist sie nicht lesbar, bleibt das Zertifikat unberührt.
     */
    public static void uebernehmen(Certificate cert, String payload) {
        Instant bis = laufzeit(payload);
        if (bis != null) {
            cert.setNotAfter(bis);
        }
    }

    /**
     * Übernimmt Aussteller, Seriennummer und Gültigkeitszeitraum aus der Antwort, soweit
     * vorhanden und lesbar. Liefert {@code true} nur, wenn {@code notAfter} gelesen wurde.
     */
    public static boolean zustand(Certificate cert, String payload) {
        JsonNode n = lesen(payload);
        if (n == null) return false;
        // A blank issuer or serial is ignored, so an existing value is never overwritten with an
        // empty one.
        if (n.hasNonNull("issuer") && !n.get("issuer").asText().isBlank()) {
            cert.setIssuer(n.get("issuer").asText());
        }
        if (n.hasNonNull("serial") && !n.get("serial").asText().isBlank()) {
            cert.setSerial(n.get("serial").asText());
        }
        // notBefore is set on its own. A reply with notBefore and an unreadable notAfter still
        // changes notBefore, and possibly issuer and serial, yet returns false.
        Instant von = zeit(n, "notBefore");
        if (von != null) cert.setNotBefore(von);
        Instant bis = zeit(n, "notAfter");
        if (bis == null) return false;
        cert.setNotAfter(bis);
        return true;
    }

    /**
     * Die Laufzeit aus der Antwort, oder {@code null}, wenn sie nicht vorliegt.
     */
    public static Instant laufzeit(String payload) {
        JsonNode n = lesen(payload);
        return n == null ? null : zeit(n, "notAfter");
    }

    /** Antwort parsen. Leer, unlesbar oder kein Objekt heißt {@code null}. */
    private static JsonNode lesen(String payload) {
        if (payload == null || payload.isBlank()) return null;
        try {
            JsonNode n = JSON.readTree(payload);
            // An array, string or number is valid JSON but not an object, and also yields null.
            return (n == null || !n.isObject()) ? null : n;
        } catch (Exception e) {
            log.debug("Antwort des Nodes nicht lesbar: {}", e.getMessage());
            return null;
        }
    }

    /** Ein Zeitfeld lesen. Fehlt es oder ist es nicht lesbar, heißt das {@code null}. */
    private static Instant zeit(JsonNode n, String feld) {
        if (!n.hasNonNull(feld)) return null;
        try {
            // asText of a number node gives its digits, which Instant.parse rejects, so a numeric
            // timestamp yields null.
            return Instant.parse(n.get(feld).asText());
        } catch (Exception e) {
            log.debug("{} aus der Antwort des Nodes nicht lesbar: {}", feld, e.getMessage());
            return null;
        }
    }
}
