/*
 * Decides whether a point in time falls on a five-field cron schedule and lists the next matching
 * minutes. matches splits the expression on whitespace and checks minute, hour, day of month,
 * month and weekday in turn through passt. passt expands each field's text into the set of allowed
 * numbers with expand. isValid runs the same expansion only to see whether it throws, and nextRuns
 * calls matches once per minute. No state is kept, so every check parses the expression anew.
 */
package com.galrono.kastra.job;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wertet einen klassischen 5-Feld-Cron-Ausdruck aus (Minute Stunde Tag Monat
 * Wochentag). Unterstützt {@code *}, Listen ({@code 1,15}), Bereiche ({@code 1-5})
 * und Schritte ({@code *}/15, {@code 1-30/5}).
 *
 * <p>Enthält der Ausdruck <em>sowohl</em> Tag als Wochentag, gilt eine strenge
 * UND-Verknüpfung (beide müssen passen).
 */
public final class CronMatcher {

    private CronMatcher() { }

    /** Prüft, ob die Minute des Zeitpunkts zum Ausdruck passt. */
    public static boolean matches(String expr, ZonedDateTime zeit) {
        if (expr == null || expr.isBlank()) return false;
        String[] feld = expr.trim().split("\\s+");
        if (feld.length != 5) return false;
        // getValue counts Monday as 1 up to Sunday as 7, so modulo 7 maps Sunday to 0 and leaves
        // Monday to Saturday as 1 to 6.
        int wochentag = zeit.getDayOfWeek().getValue() % 7; // So = 0 .. Sa = 6
        // Seconds and nanoseconds are ignored. A field that fails to parse lets the exception from
        // expand escape, so isValid is the check that does not throw.
        return passt(feld[0], zeit.getMinute(), 0, 59)
                && passt(feld[1], zeit.getHour(), 0, 23)
                && passt(feld[2], zeit.getDayOfMonth(), 1, 31)
                && passt(feld[3], zeit.getMonthValue(), 1, 12)
                && passt(feld[4], wochentag, 0, 7); // 7 = Sonntag ebenfalls 0
    }

    /** Prüft den Ausdruck, ohne ihn auf einen Zeitpunkt anzuwenden. */
    public static boolean isValid(String expr) {
        if (expr == null) return false;
        String[] feld = expr.trim().split("\\s+");
        if (feld.length != 5) return false;
        int[][] grenzen = {{0, 59}, {0, 23}, {1, 31}, {1, 12}, {0, 7}};
        for (int i = 0; i < 5; i++) {
            try {
                expand(feld[i], grenzen[i][0], grenzen[i][1]);
            } catch (RuntimeException e) {
                return false;
            }
        }
        return true;
    }

    private static boolean passt(String expr, int wert, int min, int max) {
        // For a Sunday, wert is 0, so a field such as "7" or "5-7" matches only through the second
        // clause.
        return expand(expr, min, max).contains(wert)
                // Sonntag darf in expr wie dow=7 geschrieben sein, aber auch
                // über "0" — beide meinen denselben Tag.
                || (max == 7 && wert == 0 && (expand(expr, min, max).contains(0)
                        || expand(expr, min, max).contains(7)));
    }

    private static Set<Integer> expand(String expr, int min, int max) {
        Set<Integer> out = new HashSet<>();
        for (String teil : expr.split(",")) {
            int schritt = 1;
            String bereich = teil;
            int slash = teil.indexOf('/');
            if (slash >= 0) {
                bereich = teil.substring(0, slash);
                schritt = Integer.parseInt(teil.substring(slash + 1));
                if (schritt <= 0) throw new IllegalArgumentException("Schrittweite muss positiv sein");
            }
            int von;
            int bis;
            if (bereich.equals("*")) {
                von = min;
                bis = max;
            } else if (bereich.contains("-")) {
                String[] hl = bereich.split("-", 2);
                von = Integer.parseInt(hl[0]);
                bis = Integer.parseInt(hl[1]);
            } else {
                von = Integer.parseInt(bereich);
                bis = von;
            }
            // Bounds are checked per part, so "0" in the day-of-month field or a reversed range
            // like "5-3" throws instead of yielding nothing.
            if (von < min || bis > max || von > bis) {
                throw new IllegalArgumentException("Wert außerhalb des Bereichs");
            }
            for (int i = von; i <= bis; i += schritt) out.add(i);
        }
        return out;
    }

    /** Nächste {@code anzahl} Lauftermine nach {@code ab}. */
    public static List<ZonedDateTime> nextRuns(String expr, ZonedDateTime ab, int anzahl) {
        List<ZonedDateTime> out = new ArrayList<>(anzahl);
        // Starts at the next whole minute after ab, so ab itself is never returned even if it
        // matches.
        ZonedDateTime zeit = ab.withSecond(0).withNano(0).plusMinutes(1);
        // Nie endlos suchen: höchstens 366 Tage voraus.
        for (int minuten = 0; minuten < 60 * 24 * 366 && out.size() < anzahl; minuten++) {
            if (matches(expr, zeit)) out.add(zeit);
            zeit = zeit.plusMinutes(1);
        }
        return out;
    }
}
