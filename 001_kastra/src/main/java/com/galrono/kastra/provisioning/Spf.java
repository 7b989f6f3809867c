/*
 * Plain text helpers for SPF TXT contents. ohneAnfuehrung joins the quoted chunks, and zerlegen
 * splits the result into terms with "v=spf1" first. ergaenzen and kuerzen build a new term list
 * from that split and return it joined by single spaces, or null when nothing changes. lookups
 * counts the terms whose names are in KOSTET_ABFRAGE.
 */
package com.galrono.kastra.provisioning;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Was in einem SPF-Eintrag stehen darf – ergänzen, kürzen und zählen.
 */
public final class Spf {

    private static final List<String> KOSTET_ABFRAGE = List.of("a", "mx", "ptr", "exists", "include", "redirect");

    /** SPF erlaubt zehn Abfragen. */
    public static final int MAX_LOOKUPS = 10;

    private Spf() {}

    /** Ob der Inhalt mit v=spf1 beginnt. */
    public static boolean istSpf(String inhalt) {
        return ohneAnfuehrung(inhalt).toLowerCase(Locale.ROOT).startsWith("v=spf1");
    }

    /**
     * Fügt einen Mechanismus ein. Die Auskunft lautet {@code null}, wenn es nichts zu tun gibt:
     * der Eintrag enthält ihn schon, oder es gibt keinen SPF-Eintrag, in den er hineindürfte.
     *
     * Der neue Eintrag geht vor {@code all}, {@code redirect=} oder {@code exp=} und nicht ans Ende.
     */
    public static String ergaenzen(String vorhanden, String wort) {
        List<String> teile = zerlegen(vorhanden);
        // Non-SPF content splits to an empty list, so a term is never added to a record that is
        // not SPF.
        if (teile.isEmpty() || wort == null || wort.isBlank()) return null;
        // The term is compared case-insensitively, so "MX" counts as already present when "mx" is
        // in the record.
        for (String t : teile) if (t.equalsIgnoreCase(wort)) return null;

        int stelle = teile.size();
        // Starting at index 1 keeps "v=spf1" in front. Example: "v=spf1 mx -all" plus "include:x"
        // gives "v=spf1 mx include:x -all".
        for (int i = 1; i < teile.size(); i++) {
            String t = teile.get(i).toLowerCase(Locale.ROOT);
            if (istAll(t) || t.startsWith("redirect=") || t.startsWith("exp=")) { stelle = i; break; }
        }
        List<String> neu = new ArrayList<>(teile);
        neu.add(stelle, wort);
        // The result is the unquoted, space-joined form, not the original quoting.
        return String.join(" ", neu);
    }

    /**
     * Nimmt einen Mechanismus heraus. {@code null}, wenn er nicht darin steht.
     */
    public static String kuerzen(String vorhanden, String wort) {
        List<String> teile = zerlegen(vorhanden);
        if (teile.isEmpty()) return null;
        List<String> neu = new ArrayList<>();
        boolean entfernt = false;
        for (String t : teile) {
            // Every case-insensitive match is removed, not just the first; a null term matches
            // nothing and yields null.
            if (t.equalsIgnoreCase(wort)) { entfernt = true; continue; }
            neu.add(t);
        }
        return entfernt ? String.join(" ", neu) : null;
    }

    /** Zählt die Mechanismen, die eine DNS-Abfrage kosten. */
    public static int lookups(String eintrag) {
        int n = 0;
        for (String t : zerlegen(eintrag)) {
            String wort = t.toLowerCase(Locale.ROOT);
            // The qualifier is stripped first, so "-include:x" counts like "include:x".
            if (wort.startsWith("+") || wort.startsWith("-") || wort.startsWith("~") || wort.startsWith("?")) {
                wort = wort.substring(1);
            }
            // The name ends at the first ':' or, failing that, '=' or '/'. So "redirect=x" counts, while
            // "v=spf1" and "all" do not.
            String name = wort.contains(":") ? wort.substring(0, wort.indexOf(':'))
                    : wort.contains("=") ? wort.substring(0, wort.indexOf('='))
                    : wort.contains("/") ? wort.substring(0, wort.indexOf('/')) : wort;
            if (KOSTET_ABFRAGE.contains(name)) n++;
        }
        return n;
    }

    /** Zerlegt einen SPF-Eintrag in seine Mechanismen. */
    public static List<String> zerlegen(String eintrag) {
        String roh = ohneAnfuehrung(eintrag);
        if (!roh.toLowerCase(Locale.ROOT).startsWith("v=spf1")) return List.of();
        List<String> out = new ArrayList<>();
        // The returned list still starts with "v=spf1", which callers skip or keep as the first
        // term.
        for (String t : roh.trim().split("\\s+")) if (!t.isBlank()) out.add(t);
        return out;
    }

    /**
     * Fügt die Teile in Anführungszeichen zusammen. Text vor dem ersten Anführungszeichen bleibt,
     * Text zwischen den Teilen fällt weg.
     */
    public static String ohneAnfuehrung(String inhalt) {
        if (inhalt == null) return "";
        StringBuilder sb = new StringBuilder();
        boolean innen = false;
        boolean hatteAnfuehrung = false;
        for (int i = 0; i < inhalt.length(); i++) {
            char c = inhalt.charAt(i);
            // An unmatched quote leaves the rest of the text inside. Example: "\"v=spf1 \" \"mx
            // -all\"" becomes "v=spf1 mx -all" because the space between the chunks is dropped.
            if (c == '"') { innen = !innen; hatteAnfuehrung = true; continue; }
            if (innen || !hatteAnfuehrung) sb.append(c);
        }
        return sb.toString().trim();
    }

    private static boolean istAll(String wort) {
        // Callers pass lower-cased terms, so "-all", "~all", "+all", "?all" and "all" all match,
        // while "xall" does not.
        return wort.equals("all")
                || (wort.length() == 4 && wort.endsWith("all") && "+-~?".indexOf(wort.charAt(0)) >= 0);
    }
}
