/*
 * Validates the editable PHP settings of a subscription before they are stored: sizes, integers,
 * enumerated texts, time zone, charset and the FPM spare-process limits. Every check is a static
 * method that either returns the normalized value or throws a KastraException with code
 * PHP_WERT_UNGUELTIG, a message saying nothing was saved, and usually a hint. pruefeGroesse relies
 * on normGroesse and bytes, which share one pattern, so both accept exactly the same spellings.
 * The remaining checks stand alone and keep no state.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import java.time.ZoneId;
import java.util.Locale;
import java.util.Set;

/**
 * Wertprüfung für die veränderbaren PHP-Direktiven der Subscription.
 * Reine Logik ohne Spring und Datenbank.
 */
public final class PhpWerte {

    /**
     * Only static members are offered; the private constructor keeps the class from being
     * instantiated.
     */
    private PhpWerte() {}

    /**
     * Accepted error-reporting levels for pruefeMeldungsstufe; the match is exact and
     * case-sensitive after trimming.
     */
    public static final Set<String> MELDUNGSSTUFEN =
            Set.of("nur_fehler", "produktion", "entwicklung");

    /**
     * Process-manager modes accepted by pruefeProzessverwaltung; pruefeReserven only checks the
     * spare limits when the mode is dynamic.
     */
    public static final Set<String> PROZESSVERWALTUNG =
            Set.of("ondemand", "dynamic", "static");

    /** Erlaubte Werte für session.cookie_samesite; leer ist zulässig. */
    public static final Set<String> SAMESITE =
            Set.of("", "Lax", "Strict", "None");

    /**
     * Prüft eine Größenangabe und liefert die Bytezahl. Erlaubt ist -1, wenn
     * unbegrenzt erlaubt ist; sonst eine Zahl mit höchstens einem K/M/G,
     * im Bereich [min, max].
     */
    public static long pruefeGroesse(String feld, String wert, long min, long max,
            boolean unbegrenztErlaubt) {
        // Normalizing first lets lowercase units and surrounding spaces pass, so " 256m " is read
        // as 256M.
        String w = normGroesse(wert);
        // -1 is recognized only here; bytes would report it as unparsable, and when
        // unbegrenztErlaubt is false it fails the pattern below.
        if (unbegrenztErlaubt && "-1".equals(w)) {
            return -1L;
        }
        if (!w.matches("\\d+[KMG]?")) {
            throw KastraException.of(ErrorCode.PHP_WERT_UNGUELTIG,
                    feld + ": \"" + wert + "\" ist keine gültige Größe. Es wurde nichts gespeichert.")
                    .hint("Eine Zahl, wahlweise mit K, M oder G -- etwa 256M oder 1G."
                            + (unbegrenztErlaubt ? " -1 hebt die Grenze auf." : ""));
        }
        // The pattern has already passed, so a negative result from bytes can only mean overflow
        // or more digits than a long holds. Example: 256M gives 256 × 2^20 = 268435456 bytes.
        long bytes = bytes(w);
        if (bytes < 0) {
            // Zahl mal Größenklasse läuft über.
            throw KastraException.of(ErrorCode.PHP_WERT_UNGUELTIG,
                    feld + ": \"" + wert + "\" ist zu groß. Es wurde nichts gespeichert.");
        }
        // Both bounds are inclusive. The hint shifts them right by 20 bits to show them in whole
        // megabytes, dropping any remainder, so min and max are expected in bytes.
        if (bytes < min || bytes > max) {
            throw KastraException.of(ErrorCode.PHP_WERT_UNGUELTIG,
                    feld + ": \"" + wert + "\" liegt außerhalb des zulässigen Bereichs. "
                            + "Es wurde nichts gespeichert.")
                    .hint("Zulässig ist " + (min >> 20) + "M bis " + (max >> 20) + "M.");
        }
        return bytes;
    }

    /** Parst eine Größe in Bytes; -1, wenn unparsbar oder Überlauf. */
    public static long bytes(String wert) {
        String w = normGroesse(wert);
        if (!w.matches("\\d+[KMG]?")) {
            return -1L;
        }
        // The last character decides the unit; for a plain number it is a digit, falls to the
        // default factor 1, and the whole string is then the number.
        char klasse = w.charAt(w.length() - 1);
        long faktor = switch (klasse) {
            case 'K' -> 1L << 10;
            case 'M' -> 1L << 20;
            case 'G' -> 1L << 30;
            default -> 1L;
        };
        String zahl = faktor == 1 ? w : w.substring(0, w.length() - 1);
        try {
            // multiplyExact throws on overflow instead of wrapping (9999999999G exceeds
            // Long.MAX_VALUE), and parseLong throws for too many digits; both cases end as -1.
            return Math.multiplyExact(Long.parseLong(zahl), faktor);
        } catch (ArithmeticException | NumberFormatException ex) {
            return -1L;
        }
    }

    /** Normierte Schreibweise einer Größe: getrimmt und in Großbuchstaben. */
    public static String normGroesse(String wert) {
        // null becomes the empty string, which fails the size pattern in both callers.
        return wert == null ? "" : wert.trim().toUpperCase(Locale.ROOT);
    }

    /** Prüft eine Ganzzahl im Bereich [min, max]. */
    public static int pruefeZahl(String feld, int wert, int min, int max) {
        // Both bounds are inclusive; the value is already an int, so only the range needs
        // checking.
        if (wert < min || wert > max) {
            throw KastraException.of(ErrorCode.PHP_WERT_UNGUELTIG,
                    feld + ": " + wert + " liegt außerhalb des zulässigen Bereichs. "
                            + "Es wurde nichts gespeichert.")
                    .hint("Zulässig ist " + min + " bis " + max + ".");
        }
        return wert;
    }

    public static String pruefeMeldungsstufe(String wert) {
        // Only null falls back to produktion; an empty or blank string is trimmed to "" and
        // rejected because the set does not contain it.
        String stufe = wert == null ? "produktion" : wert.trim();
        if (!MELDUNGSSTUFEN.contains(stufe)) {
            throw KastraException.of(ErrorCode.PHP_WERT_UNGUELTIG,
                    "\"" + stufe + "\" ist keine bekannte Meldungsstufe. Es wurde nichts gespeichert.")
                    .hint("Zulässig sind nur_fehler, produktion und entwicklung.");
        }
        return stufe;
    }

    /** Leer ergibt Europe/Berlin als Vorgabe. */
    public static String pruefeZeitzone(String wert) {
        String w = wert == null ? "" : wert.trim();
        if (w.isEmpty()) {
            return "Europe/Berlin";
        }
        // The name must equal an ID from the running JVM's zone list exactly, so "UTC" and
        // "Europe/Berlin" pass while "utc" or "europe/berlin" are rejected.
        if (!java.time.ZoneId.getAvailableZoneIds().contains(w)) {
            throw KastraException.of(ErrorCode.PHP_WERT_UNGUELTIG,
                    "\"" + w + "\" ist keine bekannte Zeitzone. Es wurde nichts gespeichert.")
                    .hint("Erwartet wird ein Name aus der Zeitzonendatenbank, etwa Europe/Berlin oder UTC.");
        }
        return w;
    }

    /**
     * Zeichensatzname aus Buchstaben, Ziffern und Bindestrich, höchstens 32 Zeichen.
     * Leer ergibt UTF-8.
     */
    public static String pruefeZeichensatz(String wert) {
        String w = wert == null ? "" : wert.trim();
        if (w.isEmpty()) {
            return "UTF-8";
        }
        // Only letters, digits and hyphens, 1 to 32 of them: ISO-8859-15 passes, "UTF 8" or
        // "utf_8" fails. Whether PHP knows the name is not checked.
        if (!w.matches("[A-Za-z0-9-]{1,32}")) {
            throw KastraException.of(ErrorCode.PHP_WERT_UNGUELTIG,
                    "\"" + w + "\" ist kein gültiger Zeichensatzname. Es wurde nichts gespeichert.")
                    .hint("Erwartet wird ein Name wie UTF-8 oder ISO-8859-15.");
        }
        return w;
    }

    public static String pruefeSamesite(String wert) {
        // null and blank both become "", which is a member of SAMESITE and is returned as is;
        // other values must match case exactly, so "lax" is rejected.
        String w = wert == null ? "" : wert.trim();
        if (!SAMESITE.contains(w)) {
            throw KastraException.of(ErrorCode.PHP_WERT_UNGUELTIG,
                    "\"" + w + "\" ist kein Wert für SameSite. Es wurde nichts gespeichert.")
                    .hint("Zulässig sind Lax, Strict, None oder leer.");
        }
        return w;
    }

    public static String pruefeProzessverwaltung(String wert) {
        // Unlike the time zone and charset checks there is no default: null and blank become ""
        // and are rejected.
        String w = wert == null ? "" : wert.trim();
        if (!PROZESSVERWALTUNG.contains(w)) {
            throw KastraException.of(ErrorCode.PHP_WERT_UNGUELTIG,
                    "\"" + w + "\" ist keine Prozessverwaltung von PHP-FPM. "
                            + "Es wurde nichts gespeichert.")
                    .hint("Zulässig sind ondemand, dynamic und static.");
        }
        return w;
    }

    /**
     * Prüft, dass die Reserven zusammenpassen:
     * min. Reserve ≤ Start ≤ max. Reserve ≤ Höchstzahl Prozesse. Nur bei dynamic.
     */
    public static void pruefeReserven(String pm, int maxChildren, int start, int min, int max) {
        // For ondemand, static or a null mode the spare-process values are not checked at all.
        if (!"dynamic".equals(pm)) {
            return;
        }
        // Inclusive chain: maxChildren 10, min 2, start 3, max 5 passes; max 12 fails because it
        // exceeds maxChildren, and start 1 fails because it is below min.
        if (min > max || start < min || start > max || max > maxChildren) {
            throw KastraException.of(ErrorCode.PHP_WERT_UNGUELTIG,
                    "Die Reserven passen nicht zusammen: min. " + min + ", Start " + start
                            + ", max. " + max + " bei höchstens " + maxChildren + " Prozessen. "
                            + "Es wurde nichts gespeichert.")
                    .hint("Bei dynamic gilt: min. Reserve \u2264 Start \u2264 max. Reserve \u2264 Höchstzahl Prozesse.");
        }
    }
}
