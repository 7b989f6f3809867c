/*
 * Compares and range-matches version strings in a semantic-versioning style. zerlege turns a
 * string into a list of numbers and a pre-release tail, vergleiche orders two such results, and
 * every other method builds on it. imBereich splits a range into alternatives and conditions,
 * turns each condition into a Bedingung predicate via bedingung, and accepts when every condition
 * of any one alternative matches. verstanden runs the same parsing without evaluating, so an
 * unsupported syntax can be told apart from a plain non-match. zweig and ohneMavenZusatz prepare
 * strings for such comparisons.
 */
package com.galrono.kastra.schwachstelle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Vergleicher für Versionen nach semantischen Regeln.
 *
 * <p>Die von {@link #imBereich} unterstützte Syntax: alternative Bereiche durch
 * {@code ||}, verundete Bedingungen durch Leerzeichen, dazu pro Bedingung
 * {@code * / <fassung / <=fassung / >fassung / >=fassung}, {@code ^1.2.3},
 * {@code ~1.2}, Platzhalter wie {@code 1.2.x} und genaue Fassungen.
 */
public final class Fassung {

    private Fassung() {}

    /** Semantischer Vergleich: kleiner, gleich oder größer 0. */
    public static int vergleiche(String a, String b) {
        Zerlegt x = zerlege(a);
        Zerlegt y = zerlege(b);
        // Missing positions count as 0, so "1.2" and "1.2.0" compare equal, while "1.2" is below
        // "1.2.1".
        int n = Math.max(x.zahlen.size(), y.zahlen.size());
        for (int i = 0; i < n; i++) {
            long p = i < x.zahlen.size() ? x.zahlen.get(i) : 0L;
            long q = i < y.zahlen.size() ? y.zahlen.get(i) : 0L;
            if (p != q) return Long.compare(p, q);
        }
        // gleicher Zahlenkern – die Fassung ohne Vorab-Zusatz ist die höhere
        if (x.vorab.isEmpty() && !y.vorab.isEmpty()) return 1;
        if (!x.vorab.isEmpty() && y.vorab.isEmpty()) return -1;
        // Two pre-release tails are compared as plain strings with String.compareTo, for example
        // "alpha" before "beta".
        return x.vorab.compareTo(y.vorab);
    }

    /**
     * Maven-Zusatz am Ende abstreifen: {@code 16.0.2.final → 16.0.2},
     * {@code 1.0-RELEASE → 1.0}.
     */
    public static String ohneMavenZusatz(String fassung) {
        if (fassung == null) return "";
        // Only one suffix at the very end is removed, case-insensitively, and it may be followed
        // by one more segment starting with a letter: "5.3.1.Final-jdk11" becomes "5.3.1".
        return fassung.trim().replaceFirst("(?i)[.-](final|ga|release)([-.][a-z][a-z0-9-]*)?$", "");
    }

    /** Erste {@code teile} Versionsstellen als Zweig — {@code 2.4.54 → 2.4}. */
    public static String zweig(String fassung, int teile) {
        Zerlegt z = zerlege(fassung);
        StringBuilder sb = new StringBuilder();
        // Fewer numbers than teile give a shorter branch: zweig("7", 2) is "7", and a non-positive
        // teile gives "".
        for (int i = 0; i < Math.min(teile, z.zahlen.size()); i++) {
            if (i > 0) sb.append('.');
            sb.append(z.zahlen.get(i));
        }
        return sb.toString();
    }

    /**
     * Liegt die Fassung im betroffenen Bereich? Alternative Bereiche durch {@code ||}
     * sind mit Oder, die Bedingungen innerhalb eines Bereichs mit Und verknüpft.
     */
    public static boolean imBereich(String fassung, String bereich) {
        if (bereich == null || bereich.isBlank()) return false;
        for (String oder : bereich.split("\\|\\|")) {
            String teil = oder.trim();
            // An empty alternative, as in "1.0 ||", is skipped rather than matching everything.
            if (teil.isEmpty()) continue;
            if (alleTreffen(fassung, teil)) return true;
        }
        return false;
    }

    /**
     * Kann diese Lese-Routine die Syntax dieses Bereichs verstehen?
     * Jede Bedingung jeder Alternative muss erkannt sein; ein leerer Bereich gilt als nicht verstanden.
     */
    public static boolean verstanden(String bereich) {
        if (bereich == null || bereich.isBlank()) return false;
        for (String oder : bereich.split("\\|\\|")) {
            for (String b : oder.trim().split("\\s+")) {
                if (b.isEmpty()) continue;
                if (bedingung(b) == null) return false;
            }
        }
        return true;
    }

    private static boolean alleTreffen(String fassung, String und) {
        for (String b : und.split("\\s+")) {
            if (b.isEmpty()) continue;
            Bedingung c = bedingung(b);
            // An unknown condition makes its whole alternative fail, so imBereich reports false
            // instead of throwing.
            if (c == null || !c.trifft(fassung)) return false;
        }
        return true;
    }

    /** Baut die Prüfung einer einzelnen Bedingung, {@code null}, wenn die Syntax unbekannt ist. */
    private static Bedingung bedingung(String b) {
            // The two-character prefixes must be tested before ">" and "<". Otherwise ">=1.0"
            // would be read as ">" with the operand "=1.0".
            if (b.equals("*") || b.equalsIgnoreCase("x")) return f -> true;
            if (b.startsWith(">=")) { String g = b.substring(2); return f -> vergleiche(f, g) >= 0; }
            if (b.startsWith("<=")) { String g = b.substring(2); return f -> vergleiche(f, g) <= 0; }
            if (b.startsWith(">"))  { String g = b.substring(1); return f -> vergleiche(f, g) > 0; }
            if (b.startsWith("<"))  { String g = b.substring(1); return f -> vergleiche(f, g) < 0; }
            if (b.startsWith("^")) {
                String g = b.substring(1);
                Zerlegt z = zerlege(g);
                if (z.zahlen.isEmpty()) return null;
                // The caret bound raises the first non-zero number (or the last given one if all
                // are zero): "^1.2.3" accepts [1.2.3, 2.0.0), "^0.2.3" accepts [0.2.3, 0.3.0).
                int stelle = 0;
                while (stelle < z.zahlen.size() - 1 && z.zahlen.get(stelle) == 0) stelle++;
                StringBuilder grenze = new StringBuilder();
                for (int i = 0; i < Math.max(3, stelle + 1); i++) {
                    if (i > 0) grenze.append('.');
                    grenze.append(i < stelle ? z.zahlen.get(i) : i == stelle ? z.zahlen.get(i) + 1 : 0);
                }
                String obergrenze = grenze.toString();
                return f -> vergleiche(f, g) >= 0 && vergleiche(f, obergrenze) < 0;
            }
            if (b.startsWith("~")) {
                String g = b.substring(1);
                Zerlegt z = zerlege(g);
                if (z.zahlen.size() < 2) return null;
                // The tilde needs at least two numbers and bumps the minor version: "~1.2" accepts
                // [1.2, 1.3.0), while "~1" is rejected as unknown.
                String obergrenze = z.zahlen.get(0) + "." + (z.zahlen.get(1) + 1) + ".0";
                return f -> vergleiche(f, g) >= 0 && vergleiche(f, obergrenze) < 0;
            }
            String g = b.startsWith("=") ? b.substring(1) : b;
            // Wildcards may only trail the numbers. "1.2.x" and "1.x.x" match this pattern, while
            // "1.x.3" falls through and ends as null.
            if (g.matches("[0-9]+(\\.[0-9]+)*(\\.[xX*])+")) {
                String[] teile = g.split("\\.");
                List<Long> vorn = new ArrayList<>();
                for (String t : teile) {
                    if (t.equalsIgnoreCase("x") || t.equals("*")) break;
                    vorn.add(Long.parseLong(t));
                }
                // Only the leading numbers are checked, so "1.2.x" accepts "1.2.9" and "1.2.0-rc1"
                // but not "1.3" or the shorter "1".
                return f -> {
                    Zerlegt z = zerlege(f);
                    for (int i = 0; i < vorn.size(); i++) {
                        if (i >= z.zahlen.size() || !z.zahlen.get(i).equals(vorn.get(i))) return false;
                    }
                    return true;
                };
            }
            // An exact version is checked with vergleiche, so "=1.2" also matches "1.2.0".
            if (g.matches("v?[0-9]+(\\.[0-9]+)*(-[0-9A-Za-z.]+)?")) return f -> vergleiche(f, g) == 0;
            return null;
    }

    private interface Bedingung { boolean trifft(String fassung); }

    private record Zerlegt(List<Long> zahlen, String vorab) {}

    private static Zerlegt zerlege(String fassung) {
        String v = fassung == null ? "" : fassung.trim();
        if (v.startsWith("v") || v.startsWith("V")) v = v.substring(1);
        // Build-Metadaten (nach +) zählen für die Rangfolge nicht
        int plus = v.indexOf('+');
        if (plus >= 0) v = v.substring(0, plus);
        List<Long> zahlen = new ArrayList<>();
        String vorab = "";
        // Trace: "1.0.0-rc.1" splits into "1", "0", "0-rc" and "1". The third segment yields the
        // number 0 and starts the tail "rc.1", which gives [1, 0, 0] with tail "rc.1". Likewise
        // "2.0.beta" gives [2, 0] with tail "beta".
        String[] teile = v.split("\\.");
        for (int i = 0; i < teile.length; i++) {
            String t = teile[i];
            int k = 0;
            while (k < t.length() && Character.isDigit(t.charAt(k))) k++;
            if (k == 0) {
                // das Segment beginnt nicht mit einer Ziffer → Rest ist der Vorab-Zusatz
                vorab = String.join(".", Arrays.copyOfRange(teile, i, teile.length));
                break;
            }
            try { zahlen.add(Long.parseLong(t.substring(0, k))); }
            catch (NumberFormatException e) { zahlen.add(Long.MAX_VALUE); }
            if (k < t.length()) {
                // Zahl und Zusatz in einem Segment (z.B. 0-rc1) → Zusatz ab hier
                String rest = t.substring(k).replaceFirst("^[-_]", "");
                List<String> uebrig = new ArrayList<>();
                uebrig.add(rest);
                for (int j = i + 1; j < teile.length; j++) uebrig.add(teile[j]);
                vorab = String.join(".", uebrig).toLowerCase(Locale.ROOT);
                break;
            }
        }
        return new Zerlegt(zahlen, vorab);
    }
}
