/*
 * Decides which open findings trigger a notification and renders them as a subject and a body
 * text. In bewerten, mode aus reports nothing. Every other mode reports actively exploited
 * findings, and, except in kev, lifecycle-end findings in a separate list. Only mode behebbar also
 * reports fixable and kernel-restart findings at or above a minimum urgency, and automatically
 * updated fixes first wait out a grace period. The flags neu and lebensendeNeu tell whether any
 * selected finding has never been reported. text groups the chosen findings by group and package
 * in first-seen order and caps the body at ZEILEN lines.
 */
package com.galrono.kastra.schwachstelle;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Entscheidet, welche offenen Befunde eine Mitteilung auslösen, und baut deren Text.
 */
public final class AlarmRegel {

    /** Höchstzahl der Zeilen im Mitteilungstext; der Rest wird nur gezählt. */
    static final int ZEILEN = 60;

    private AlarmRegel() {}

    /** Die zu meldenden Befunde, getrennt nach Schwachstellen und Lebensende. */
    public record Entscheidung(
            List<SchwachstellenDaten.Befund> schwachstellen,
            boolean kritisch,
            boolean neu,
            List<SchwachstellenDaten.Befund> lebensende,
            boolean lebensendeNeu) {}

    /**
     * @param jetzt Bezugszeitpunkt für die Karenz
     */
    public static Entscheidung bewerten(
            List<SchwachstellenDaten.Befund> offen, String modus, String mindest, int karenzStunden, Instant jetzt) {
        var schwach = new ArrayList<SchwachstellenDaten.Befund>();
        var ende = new ArrayList<SchwachstellenDaten.Befund>();
        if ("aus".equals(modus)) {
            return new Entscheidung(schwach, false, false, ende, false);
        }
        // Negative hours are clamped to zero. With jetzt at 12:00 and karenzStunden 24, karenzBis
        // is 12:00 the day before.
        Instant karenzBis = jetzt.minus(Duration.ofHours(Math.max(0, karenzStunden)));
        boolean kritisch = false;
        for (var b : offen) {
            // Acknowledged or settled findings never trigger, whatever their category.
            if (b.quittiertAm() != null || b.erledigtAm() != null) {
                continue;
            }
            // Lebensende wird getrennt gemeldet, im Modus kev gar nicht.
            if ("lebensende".equals(b.kategorie())) {
                if (!"kev".equals(modus)) {
                    ende.add(b);
                }
                continue;
            }
            // KEV findings ignore mindest and the grace period; geringfuegig and nicht_erfasst are
            // excluded, and kritisch records that at least one was selected.
            if (b.kev() && !"geringfuegig".equals(b.kategorie()) && !"nicht_erfasst".equals(b.kategorie())) {
                // Aktiv ausgenutzte Lücken melden sich in jedem Modus außer aus.
                schwach.add(b);
                kritisch = true;
                continue;
            }
            // Past this point only mode behebbar reports; kev and other modes stop after the KEV
            // and lifecycle-end checks.
            if (!"behebbar".equals(modus)) {
                continue;
            }
            // A missing first-seen time counts as elapsed. isAfter is strict, so a finding first
            // seen exactly at karenzBis is due.
            boolean karenzVorbei = b.erstmalsGesehen() == null || !b.erstmalsGesehen().isAfter(karenzBis);
            // Automatisch aktualisierbare Befunde warten die Karenz ab.
            if ("behebbar".equals(b.kategorie())
                    && Eintrag.rang(b.dringlichkeit()) >= Eintrag.rang(mindest)
                    && (!b.automatisch() || karenzVorbei)) {
                // Reached when the urgency rank meets mindest and either the fix is not applied
                // automatically or the grace period is over.
                schwach.add(b);
            } else if ("kernel".equals(b.kategorie())
                    && Eintrag.rang(b.dringlichkeit()) >= Eintrag.rang(mindest)
                    && karenzVorbei) {
                // Kernel-restart findings always wait out the grace period, automatic or not.
                schwach.add(b);
            }
        }
        // Set as soon as one selected finding has no gemeldetAm; this is independent of kritisch.
        boolean neu = schwach.stream().anyMatch(b -> b.gemeldetAm() == null);
        boolean endeNeu = ende.stream().anyMatch(b -> b.gemeldetAm() == null);
        return new Entscheidung(schwach, kritisch, neu, ende, endeNeu);
    }

    /** Betreff und Text einer Mitteilung. */
    public record Text(String betreff, String einzelheiten) {}

    /**
     * Die Mitteilung als Text, geordnet nach Gruppe und Paket.
     *
     * @param art {@code lebensende} wählt den Betreff für Software ohne Sicherheitsupdates
     * @param domains die betroffenen Domains je Befund
     */
    public static Text text(
            String node,
            List<SchwachstellenDaten.Befund> befunde,
            String art,
            Function<SchwachstellenDaten.Befund, List<String>> domains) {
        // LinkedHashMap keeps groups in order of first appearance, so the order of befunde decides
        // the layout; nothing is sorted here.
        var jeGruppe = new LinkedHashMap<String, List<SchwachstellenDaten.Befund>>();
        for (var b : befunde) {
            jeGruppe.computeIfAbsent(b.gruppe(), k -> new ArrayList<>()).add(b);
        }
        // An unknown group key shows up raw in the subject.
        var titel = jeGruppe.keySet().stream()
                .map(g -> Bestand.GRUPPEN_TITEL.getOrDefault(g, g))
                .toList();
        String betreff =
                ("lebensende".equals(art) ? "Software ohne Sicherheitsupdates auf " : "Sicherheitslücken auf ")
                        + node
                        + ": "
                        + String.join(", ", titel);
        var zeilen = new ArrayList<String>();
        for (var g : jeGruppe.entrySet()) {
            var jePaket = new LinkedHashMap<String, List<SchwachstellenDaten.Befund>>();
            for (var b : g.getValue()) {
                jePaket.computeIfAbsent(b.paket(), k -> new ArrayList<>()).add(b);
            }
            for (var p : jePaket.entrySet()) {
                // Header, installed version, hint and domains come only from a package's first
                // finding; later findings add just their own line.
                var erster = p.getValue().get(0);
                String kopf = Bestand.GRUPPEN_TITEL.getOrDefault(g.getKey(), g.getKey()) + " – " + p.getKey();
                // Shown only when it differs: group openssl, package openssl and pakete "libssl3"
                // give "OpenSSL – openssl (libssl3)".
                if (!erster.pakete().isEmpty() && !erster.pakete().equals(p.getKey())) {
                    kopf += " (" + erster.pakete() + ")";
                }
                zeilen.add(kopf);
                if (!erster.fassung().isEmpty()) {
                    zeilen.add("  installiert: " + erster.fassung());
                }
                for (var b : p.getValue()) {
                    var z = new StringBuilder("  ");
                    // Findings without an identifier, such as kernel restarts, are labelled by
                    // their category instead.
                    z.append(b.kennung().isEmpty() ? kategorieText(b.kategorie()) : b.kennung());
                    z.append(" – ").append(stufeText(b.dringlichkeit()));
                    if (b.kev()) {
                        z.append(", aktiv ausgenutzt");
                    }
                    if (!b.fixFassung().isEmpty()) {
                        z.append(", behoben in ").append(b.fixFassung());
                    }
                    zeilen.add(z.toString());
                }
                if (!erster.hinweis().isEmpty()) {
                    zeilen.add("  " + erster.hinweis());
                }
                var d = domains.apply(erster);
                if (!d.isEmpty()) {
                    // With 11 domains the first 8 are listed, followed by "und 3 weitere".
                    zeilen.add("  betrifft: "
                            + (d.size() <= 8
                                    ? String.join(", ", d)
                                    : String.join(", ", d.subList(0, 8)) + " und " + (d.size() - 8) + " weitere"));
                }
            }
        }
        // Counts lines, not findings, so a package block can be cut mid-way. With 75 lines the
        // first 60 stay and one more line names the other 15.
        if (zeilen.size() > ZEILEN) {
            int rest = zeilen.size() - ZEILEN;
            zeilen = new ArrayList<>(zeilen.subList(0, ZEILEN));
            zeilen.add("… und " + rest + " weitere Zeilen im Panel.");
        }
        return new Text(betreff, String.join("\n", zeilen));
    }

    /** Die Dringlichkeit als Wort für den Text. */
    static String stufeText(String s) {
        // A null urgency is mapped to the unknown text instead of reaching the switch.
        return switch (s == null ? "" : s) {
            case "kritisch" -> "kritisch";
            case "hoch" -> "hoch";
            case "mittel" -> "mittel";
            case "niedrig" -> "niedrig";
            default -> "Dringlichkeit unbekannt";
        };
    }

    /** Die Kategorie als Text für Zeilen ohne Kennung. */
    static String kategorieText(String k) {
        // Unlisted categories such as offen or pro appear as their raw key.
        return switch (k) {
            case "kernel" -> "Neustart nötig";
            case "lebensende" -> "Lebensende erreicht";
            case "behebbar" -> "Sicherheitsupdate verfügbar";
            default -> k;
        };
    }
}
