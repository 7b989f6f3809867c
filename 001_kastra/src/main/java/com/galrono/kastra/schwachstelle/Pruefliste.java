/*
 * Reads and checks a plain-text list in which each line acknowledges one vulnerability for named
 * finding IDs, and decides which open findings may appear in such a list at all. genutztVon works
 * out from the reported Nutzung entries which software uses a finding's package. ausschluss takes
 * that result and applies fixed checks in order, returning the first exclusion reason or null.
 * lesen splits an answer text into lines, starts after the first header line and hands each
 * remaining line to zeile. zeile validates the fields and returns either a complete Zeile or one
 * that carries only an error. anleitung describes this same format.
 */
package com.galrono.kastra.schwachstelle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Die Quittierliste als reiner Text. Eine Zeile je Lücke:
 * {@code Kennung | Paket | Befund-IDs | Grund}, eingeleitet von der Kopfzeile {@link #KOPF}.
 */
public final class Pruefliste {

    /**
     * Compared against stripped lines ignoring case, so an indented or upper-case header also
     * starts a list; anleitung quotes it verbatim as the required first line.
     */
    public static final String KOPF = "kastra-quittierung v1";
    public static final String ART = "kastra-schwachstellen-pruefliste";
    public static final int FORMAT_NUTZUNG = 4;
    /** Höchstlänge des Grundes einer Zeile. */
    public static final int MAX_GRUND = 1000;
    public static final int MAX_TEXT = 1_000_000;

    /** Kategorien, deren Befunde sich per Liste quittieren lassen. */
    static final Set<String> KATEGORIEN = Set.of("offen", "geringfuegig", "pro", "behebbar");

    /** Quellen, deren Befunde über das Quellpaket einem {@link Nutzung}-Eintrag zugeordnet werden. */
    private static final Set<String> DPKG_QUELLEN = Set.of("debian", "ubuntu", "php");

    /**
     * An identifier must start with a letter or digit and may then hold only letters, digits,
     * dots, underscores, colons and hyphens, so an inner space makes the line invalid.
     */
    private static final Pattern KENNUNG = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._:-]*");

    /**
     * At most 18 digits, so every ID that passes fits a long and Long.parseLong in zeile cannot
     * overflow; a 19-digit number is reported as not an ID.
     */
    private static final Pattern ID = Pattern.compile("[0-9]{1,18}");

    private Pruefliste() {
    }

    /** Ein vom Agenten gemeldetes Paket und die Software, die es nutzt. */
    public record Nutzung(String name, String quellpaket, String genutzt) {
    }

    public record CveText(String beschreibung, Double cvss) {
    }

    /**
     * Welche Software einen Befund betrifft, soweit die gemeldete Nutzung es zeigt.
     *
     * @return {@code null}, wenn sich das nicht feststellen lässt; eine leere Menge, wenn keine
     *         Software das Paket nutzt.
     */
    public static Set<String> genutztVon(SchwachstellenDaten.Befund b, List<Nutzung> nutzung) {
        // When Aktualisierung.lieferant yields a vendor name for the package, entries are matched
        // by their name; otherwise they are matched by source package, and only for the sources in
        // DPKG_QUELLEN.
        String lieferant = Aktualisierung.lieferant(b.paket());
        List<Nutzung> treffer = new ArrayList<>();
        if (!lieferant.isEmpty()) {
            // Pakete eines Lieferanten: Zuordnung über den Namen des Eintrags.
            for (Nutzung n : nutzung) {
                if (lieferant.equals(n.name())) {
                    treffer.add(n);
                }
            }
            if (treffer.isEmpty()) {
                // No entry carries the vendor's name, so the finding's own group is taken as the
                // using software.
                return b.gruppe() == null ? null : Set.of(b.gruppe());
            }
        } else {
            // Sonst nur für dpkg-nahe Quellen, und zwar über das Quellpaket.
            if (!DPKG_QUELLEN.contains(b.quelle())) {
                return b.gruppe() == null ? null : Set.of(b.gruppe());
            }
            for (Nutzung n : nutzung) {
                if (b.paket().equals(n.quellpaket())) {
                    treffer.add(n);
                }
            }
            if (treffer.isEmpty()) {
                // A dpkg-type package that no entry reports falls back to ohneAngabe, so the
                // result may be null and ausschluss then gives UNBEKANNT.
                return ohneAngabe(b);
            }
        }
        // The TreeSet keeps names sorted and removes duplicates across all matching entries.
        Set<String> out = new TreeSet<>();
        for (Nutzung n : treffer) {
            // Ohne gemeldete Nutzung ist keine Einschätzung möglich.
            if (n.genutzt() == null) {
                // A single matching entry without a genutzt value voids the whole answer, even if
                // other matches did report usage.
                return ohneAngabe(b);
            }
            // Splitting on one space yields empty pieces for double spaces, and the blank check
            // drops them: "php  nginx php" becomes {nginx, php}. An empty genutzt gives an empty
            // set, which ausschluss treats as FREMD.
            for (String g : n.genutzt().split(" ")) {
                if (!g.isBlank()) {
                    out.add(g);
                }
            }
        }
        return out;
    }

    /** Die Gruppe des Befunds, sofern vorhanden und nicht {@code system}; sonst {@code null}. */
    private static Set<String> ohneAngabe(SchwachstellenDaten.Befund b) {
        // A group of "system" counts as no information, so such a finding yields null rather than
        // {system}.
        return b.gruppe() == null || b.gruppe().isEmpty() || "system".equals(b.gruppe())
                ? null : Set.of(b.gruppe());
    }

    /** Warum ein offener Befund nicht quittierbar ist; {@code null} heißt: darf rein. */
    public enum Ausschluss {
        ERLEDIGT("Der Befund ist nicht mehr offen."),
        KATEGORIE("Lebensende, ein ausstehender Neustart und nicht erfasste Software lassen sich nicht per Liste quittieren."),
        OHNE_KENNUNG("Eine Sammelzeile ohne Kennung lässt sich nicht per Liste quittieren."),
        AKTIV_AUSGENUTZT("Die Lücke wird aktiv ausgenutzt; sie wird einzeln im Bereich des Nodes geprüft und quittiert."),
        AKTUALISIERBAR("Der Fix lässt sich mit „Aktualisieren“ einspielen; das ist der Weg statt einer Quittierung."),
        FREMD("Fremde Software: keine Software von Kastra braucht dieses Paket. Kastra weiß nicht, wie sie benutzt wird; sie wird einzeln im Bereich des Nodes quittiert."),
        UNBEKANNT("Der Agent dieses Nodes meldet noch nicht, welche Software ein Paket braucht. Nach seinem Update und der nächsten Prüfung lässt sich der Befund per Liste quittieren.");

        private final String meldung;

        Ausschluss(String meldung) {
            this.meldung = meldung;
        }

        public String meldung() {
            return meldung;
        }
    }

    /**
     * Darf der Befund in eine Quittierliste? Liefert den ersten zutreffenden Ausschlussgrund
     * oder {@code null}.
     */
    public static Ausschluss ausschluss(SchwachstellenDaten.Befund b, Set<String> genutztVon,
                                        boolean aktualisierbar) {
        // The checks run in a fixed order and the first match wins, so a finding that is both
        // closed and actively exploited reports ERLEDIGT.
        if (b.erledigtAm() != null) {
            return Ausschluss.ERLEDIGT;
        }
        if (!KATEGORIEN.contains(b.kategorie())) {
            return Ausschluss.KATEGORIE;
        }
        if (b.kennung() == null || b.kennung().isBlank()) {
            return Ausschluss.OHNE_KENNUNG;
        }
        // Aktive Ausnutzung geht dem verfügbaren Fix vor.
        if (b.kev()) {
            return Ausschluss.AKTIV_AUSGENUTZT;
        }
        if (aktualisierbar) {
            return Ausschluss.AKTUALISIERBAR;
        }
        // Usage decides only after every property of the finding has passed: null gives UNBEKANNT,
        // an empty set gives FREMD, and any named software lets the finding in.
        if (genutztVon == null) {
            return Ausschluss.UNBEKANNT;
        }
        if (genutztVon.isEmpty()) {
            return Ausschluss.FREMD;
        }
        return null;
    }

    /** Eine Zeile. {@code fehler} gesetzt heißt: ungültig, der Rest der Liste wird trotzdem
     *  geprüft. */
    public record Zeile(int nummer, String text, String kennung, String paket,
                        List<Long> ids, String grund, String fehler) {
    }

    /** {@code kopf} false heißt: der Text enthält keine Quittierliste. */
    public record Gelesen(boolean kopf, List<Zeile> zeilen) {
    }

    /**
     * Zerlegt den Text. Gelesen wird ab der ersten Kopfzeile; leere Zeilen, Kommentare mit
     * {@code #} und weitere Kopfzeilen werden übersprungen, ein Codeblock-Ende beendet die Liste.
     */
    public static Gelesen lesen(String text) {
        // Zeilenenden vereinheitlichen.
        String[] zeilen = (text == null ? "" : text).replace("\r\n", "\n")
                .replace('\r', '\n').split("\n", -1);
        // Index of the first header line; everything above it, such as introductory prose, is
        // ignored.
        int start = -1;
        for (int i = 0; i < zeilen.length; i++) {
            if (istKopf(zeilen[i])) {
                start = i;
                break;
            }
        }
        if (start < 0) {
            // With no header anywhere, kopf is false, which tells a text without a list apart from
            // a list with no entries.
            return new Gelesen(false, List.of());
        }
        List<Zeile> out = new ArrayList<>();
        for (int i = start + 1; i < zeilen.length; i++) {
            String s = zeilen[i].strip();
            if (s.isEmpty() || s.startsWith("#") || istKopf(s)) {
                continue;
            }
            // The fence test comes after comments and headers are skipped, and the first fence
            // below the header ends the list, so text after it is never parsed.
            if (s.startsWith("```")) {
                break;
            }
            // The number is 1-based over the normalised text and counts the lines above the
            // header, so messages point at the line the user sees.
            out.add(zeile(i + 1, s));
        }
        return new Gelesen(true, out);
    }

    private static boolean istKopf(String zeile) {
        return zeile.strip().equalsIgnoreCase(KOPF);
    }

    private static Zeile zeile(int nummer, String s) {
        // Limit 4 keeps further pipes inside the reason: "CVE-1 | nginx | 12 | see a | b" gives
        // the reason "see a | b". Fewer than three pipes yields fewer than four parts.
        String[] teile = s.split("\\|", 4);
        if (teile.length < 4) {
            return fehler(nummer, s, "Erwartet: Kennung | Paket | Befund-IDs | Grund.");
        }
        String kennung = teile[0].strip();
        String paket = teile[1].strip();
        String grund = teile[3].strip();
        // Fields are checked in order and the first error ends the check, so an invalid line
        // carries exactly one message.
        if (!KENNUNG.matcher(kennung).matches()) {
            return fehler(nummer, s, "„" + kennung + "“ ist keine Kennung einer Lücke.");
        }
        if (paket.isEmpty()) {
            return fehler(nummer, s, "Das Paket fehlt.");
        }
        Set<Long> ids = new LinkedHashSet<>();
        // Commas, semicolons and any whitespace separate IDs, and a leading '#' is optional: " 12,
        // #57;12" splits into "", "12", "#57", "12" and yields [12, 57], with the LinkedHashSet
        // dropping the repeat but keeping first order.
        for (String t : teile[2].split("[,;\\s]+")) {
            if (t.isEmpty()) {
                continue;
            }
            String ohneRaute = t.startsWith("#") ? t.substring(1) : t;
            // Only one '#' is removed, so "##5" fails the pattern and rejects the whole line.
            if (!ID.matcher(ohneRaute).matches()) {
                return fehler(nummer, s, "„" + t + "“ ist keine Befund-ID.");
            }
            ids.add(Long.parseLong(ohneRaute));
        }
        if (ids.isEmpty()) {
            return fehler(nummer, s, "Keine Befund-ID genannt.");
        }
        if (grund.isEmpty()) {
            return fehler(nummer, s, "Der Grund fehlt. Ohne Grund wird nichts quittiert.");
        }
        // The limit applies to the stripped reason, so surrounding spaces don't count toward the
        // 1000 characters.
        if (grund.length() > MAX_GRUND) {
            return fehler(nummer, s, "Der Grund ist länger als " + MAX_GRUND + " Zeichen.");
        }
        return new Zeile(nummer, s, kennung, paket, List.copyOf(ids), grund, null);
    }

    private static Zeile fehler(int nummer, String s, String fehler) {
        // An error line keeps its number and original text but has empty fields and no IDs, so
        // callers must check fehler before using the other fields.
        return new Zeile(nummer, s, "", "", List.of(), "", fehler);
    }

    /** Die Anleitung zum Beurteilen und zum Format der Antwort. */
    public static List<String> anleitung() {
        // KOPF and MAX_GRUND are built into the text, so the instructions follow any change to the
        // header or the limit. zeile accepts more than described here, such as semicolons, spaces
        // or a leading '#' between IDs.
        return List.of(
                "Offene Sicherheitslücken in Software, die Kastra betreibt, zum Beurteilen. "
                        + "Nicht enthalten: fremde Software, aktiv ausgenutzte Lücken "
                        + "und solche, die „Aktualisieren“ beheben kann (gezählt unter "
                        + "ausgelassen).",
                "Quittiert wird nur, was nachweislich nicht greift: die betroffene "
                        + "Funktion, das Modul, die Option oder der Weg dorthin wird so, "
                        + "wie Kastra die Software einrichtet, nicht benutzt. "
                        + "genutztVon nennt, welche Software das Paket braucht.",
                "Antwort als Textblock. Erste Zeile: " + KOPF,
                "Darunter je Lücke eine Zeile: Kennung | Paket | Befund-IDs durch "
                        + "Komma getrennt | Grund",
                "Kennung und Paket genau wie in dieser Liste, die IDs aus befunde. "
                        + "Der Grund (höchstens " + MAX_GRUND + " Zeichen) steht danach "
                        + "am Befund und im Audit-Log.",
                "Zeilen mit # am Anfang sind Kommentare. Was nicht sicher ausgeschlossen "
                        + "ist, bleibt weg.",
                "Beispiel: CVE-2024-7347 | nginx | 12, 57 | Betrifft nur die Direktive "
                        + "mp4 (ngx_http_mp4_module); Kastra setzt sie in keiner "
                        + "Konfiguration.");
    }
}
