/*
 * Holds one fetched advisory as an immutable record of plain strings, together with helpers that
 * rank severity names so that overlapping entries can keep the most urgent one.
 */
package com.galrono.kastra.schwachstelle;

/**
 * Eine abgerufene Meldung. Der kürzere Konstruktor setzt {@code importe} leer.
 */
public record Eintrag(String bereich, String paket, String kennung, String status,
                      String fixFassung, String betroffen, String dringlichkeit,
                      boolean sicherheitsquelle, String verweis, String importe) {

    public static final String BEHOBEN = "behoben";
    public static final String OFFEN = "offen";

    public static final String PRO = "pro";

    public static final String GERINGFUEGIG = "geringfuegig";

    /** Status für ein erreichtes Lebensende. */
    public static final String LEBENSENDE = "lebensende";

    /** Konstruktor ohne {@code importe}. */
    public Eintrag(String bereich, String paket, String kennung, String status, String fixFassung,
                   String betroffen, String dringlichkeit, boolean sicherheitsquelle, String verweis) {
        // The short constructor passes an empty string, never null, for importe.
        this(bereich, paket, kennung, status, fixFassung, betroffen, dringlichkeit, sicherheitsquelle, verweis, "");
    }

    /** Rangfolge der Dringlichkeit – für „höchste gewinnt“ bei überlappenden Meldungen. */
    public static int rang(String dringlichkeit) {
        // Null and unrecognised names, including differently cased ones such as "Hoch", rank 0
        // like a missing severity.
        if (dringlichkeit == null) return 0;
        return switch (dringlichkeit) {
            case "kritisch" -> 4;
            case "hoch" -> 3;
            case "mittel" -> 2;
            case "niedrig" -> 1;
            default -> 0;
        };
    }

    /** Die höchste der beiden Dringlichkeiten. */
    public static String hoechste(String a, String b) {
        // On equal rank the first argument wins: hoechste("hoch", "unbekannt") returns "hoch", and
        // hoechste(null, "niedrig") returns "niedrig".
        return rang(b) > rang(a) ? b : a;
    }
}
