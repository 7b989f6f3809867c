/*
 * Normalises user lists of spam senders, where each entry is a full address or a whole domain.
 * Each entry is trimmed, lower-cased and checked for form. Domain-only entries are rewritten to
 * "@domain", so "example.com", "@example.com" and "*@example.com" become one entry. The result is
 * sorted, free of duplicates, and capped at HOECHSTENS entries.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;

import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Prüft und vereinheitlicht Listen von Spam-Absendern. Geprüft wird nur die Form der Einträge.
 */
public final class SpamAbsender {

    /** Höchstzahl der Einträge auf einer Liste. */
    public static final int HOECHSTENS = 500;

    /** Eine Domain mit mindestens einem Punkt. */
    private static final Pattern DOMAIN = Pattern.compile(
            "^([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}$");

    /** Erlaubte Zeichen im lokalen Teil einer Adresse. */
    private static final Pattern LOKAL = Pattern.compile("^[a-z0-9._%+=&'-]{1,64}$");

    private SpamAbsender() {}

    /**
     * Bringt eine Liste in eine sortierte Form ohne Doppelte, oder weist sie ab.
     *
     * @param eintraege was der Nutzer eingetragen hat
     * @param feld      Name des Feldes für die Fehlermeldung
     */
    public static List<String> normalisiere(List<String> eintraege, String feld) {
        /* TreeSet: geordnet und ohne Doppelte. */
        TreeSet<String> out = new TreeSet<>();
        // A null list yields an immutable empty list rather than an error.
        if (eintraege == null) return List.of();

        for (String roh : eintraege) {
            // Null and blank entries are skipped, so a list of only blanks gives an empty result.
            String e = roh == null ? "" : roh.trim().toLowerCase(Locale.ROOT);
            if (e.isEmpty()) continue;
            // Each entry is validated as it comes, so the first bad entry aborts the call even
            // when the list is also too long.
            out.add(eintrag(e, feld));
        }

        // The cap counts distinct normalised entries; 600 lines holding 300 different senders
        // pass.
        if (out.size() > HOECHSTENS) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "Mehr als " + HOECHSTENS + " Absender auf einer Liste. Der Spamfilter bleibt, wie er war.")
                    .hint("Fasse Adressen einer Domain zu @domain zusammen.")
                    .field(feld, "höchstens " + HOECHSTENS);
        }
        // The copy is immutable and keeps the TreeSet's sorted order.
        return List.copyOf(out);
    }

    private static String eintrag(String e, String feld) {
        // Dropping only the star turns "*@example.com" into "@example.com", which then parses as a
        // domain-only entry.
        if (e.startsWith("*@")) e = e.substring(1);
        // Splitting at the last '@' leaves any earlier '@' in the local part, where LOKAL rejects
        // it.
        int at = e.lastIndexOf('@');
        String lokal = at < 0 ? "" : e.substring(0, at);
        // With no '@' the whole entry is the domain, so "example.com" is accepted as
        // "@example.com".
        String domain = at < 0 ? e : e.substring(at + 1);

        boolean ok = DOMAIN.matcher(domain).matches()
                && (lokal.isEmpty() || LOKAL.matcher(lokal).matches());
        if (!ok) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED,
                    "\"" + e + "\" ist weder eine Adresse noch eine Domain. Der Spamfilter bleibt, wie er war.")
                    .hint("Erwartet wird name@example.com oder @example.com.")
                    .field(feld, e);
        }
        return lokal.isEmpty() ? "@" + domain : lokal + "@" + domain;
    }
}
